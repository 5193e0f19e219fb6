/*
 * A LinearLayoutManager whose smooth-scroll time grows with the estimated distance, up to a cap.
 * smoothScrollToPosition estimates the pixel gap to the target from the first attached child and
 * hands it to an inner LinearSmoothScroller. That scroller turns the gap into a total duration and
 * then spreads the time over each scroll step.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Simply layout manager which provide smart scrolling
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {
    /**
     * Total duration in milliseconds, used when the estimated distance is 10000 px or more.
     */
    private final int maxScrollTime;

    /**
     * @param maxScrollTime
     *            scroll time used for long distances
     */
    public ScrollingLinearLayoutManager(Context context, int orientation,
                                        boolean reverseLayout, int maxScrollTime) {
        super(context, orientation, reverseLayout);
        this.maxScrollTime = maxScrollTime;
    }

    private class PositionSmoothScroller extends LinearSmoothScroller {

        /**
         * Kept as a float so that calculateTimeForScrolling divides in floating point; integer
         * division would truncate small steps to zero.
         */
        private final float distance;
        private final float scrollDuration;

        public PositionSmoothScroller(Context context, int distance, int maxScrollTime) {
            super(context);
            this.distance = distance;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float millisPerPx = calculateSpeedPerPixel(dm);

            // Below 10000 px, the base scroller's per-pixel speed sets the time: 1000 px at 0.5 ms
            // per px gives 500 ms. At 15000 px the time is maxScrollTime. The cast drops
            // fractional milliseconds.
            if (distance < 10000) {
                scrollDuration = (int) (Math.abs(distance) * millisPerPx);
            } else {
                scrollDuration = maxScrollTime;
            }
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            // Each step gets its share of the total. With a distance of 1000 and a duration of
            // 500, a dx of 200 gives 200 / 1000 * 500 = 100 ms.
            return (int) (dx / distance * scrollDuration);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to LinearLayoutManager, so the direction follows this manager's
            // orientation and reverseLayout.
            return ScrollingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        View topView = recyclerView.getChildAt(0);
        // With no attached children, no scroll is started at all.
        if (topView != null) {
            int itemHeight = topView.getHeight();
            int currentPosition = recyclerView.getChildAdapterPosition(topView);
            // The estimate assumes every row has the top child's height. From position 2 to 12
            // with 100 px rows, delta is 10 * 100 = 1000.
            int delta = Math.abs((currentPosition - position) * itemHeight);

            if (delta == 0) {
                // no distance from the positions: use the top child's offset instead
                delta = (int) Math.abs(topView.getY());
            }

            PositionSmoothScroller smoothScroller;
            smoothScroller = new PositionSmoothScroller(recyclerView.getContext(), delta, maxScrollTime);
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }
}
