/*
 * Builds a twelve-cell month grid for the rank screen, and a tap on any cell opens the rank detail
 * screen. Every constructor inflates one layout into this LinearLayout and then wires all twelve
 * cells in setupViews, so the month fields are set before any outside call. Each cell gets a fixed
 * click action, a two-digit label, and a title and background colour from month-numbered
 * resources. Data arrives later through bindMonthData, which hands each cell the JSON array stored
 * under its month key. The labels and the keys use the same strings, "01" to "12".
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;
import com.google.gson.JsonObject;

/**
 * Holds no state besides the twelve cell references; every per-month difference lives in the
 * resources and constants chosen inside setupViews.
 */
public class RankMonthsContainer extends LinearLayout {
    /**
     * Public cell references, one per month in calendar order: month1Item maps to layout id
     * rankItem1, key "01" and colour resources rank_month_1_*, and so on up to month 12. They are
     * set once in setupViews and never reassigned.
     */
    public RankMonthItem month1Item, month2Item, month3Item, month4Item, month5Item, month6Item, month7Item, month8Item, month9Item, month10Item, month11Item, month12Item;

    /**
     * All three constructors call super first, because setupViews needs the context and resources
     * that the superclass constructor sets up.
     */
    public RankMonthsContainer(Context context) {
        super(context);
        setupViews();
    }

    public RankMonthsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public RankMonthsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    private void setupViews() {
        // Passing this view as root with attach set to true makes the inflated cells children of
        // this container, which is what lets the findViewById calls below find them on this.
        LayoutInflater.from(getContext()).inflate(R.layout.include_rank_months, this, true);

        // Each cast needs the view with that id in include_rank_months to be a RankMonthItem, or
        // it throws ClassCastException. An id missing from the layout leaves the field null, and
        // the setOnClickListener call below then throws a NullPointerException.
        month1Item = (RankMonthItem) findViewById(R.id.rankItem1);
        month2Item = (RankMonthItem) findViewById(R.id.rankItem2);
        month3Item = (RankMonthItem) findViewById(R.id.rankItem3);
        month4Item = (RankMonthItem) findViewById(R.id.rankItem4);
        month5Item = (RankMonthItem) findViewById(R.id.rankItem5);
        month6Item = (RankMonthItem) findViewById(R.id.rankItem6);
        month7Item = (RankMonthItem) findViewById(R.id.rankItem7);
        month8Item = (RankMonthItem) findViewById(R.id.rankItem8);
        month9Item = (RankMonthItem) findViewById(R.id.rankItem9);
        month10Item = (RankMonthItem) findViewById(R.id.rankItem10);
        month11Item = (RankMonthItem) findViewById(R.id.rankItem11);
        month12Item = (RankMonthItem) findViewById(R.id.rankItem12);

        // Every cell's listener follows one pattern. It builds a PlaylistOnline from "0", a
        // month-specific number, the common_chart_play text and the month's own common_chart_tN
        // text, then starts RankDetailActivity with it. Only the number and the title resource
        // change from month to month.
        month1Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // getContext() here is the container's own, because the anonymous listener has
                // none of its own; both the intent and the activity start use that context.
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                // The second argument is the month number plus one. Month 1 passes 2 and, counting
                // on, month 12 passes 13; keep that offset when adding or reordering cells.
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 2,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t1),
                        "");
                // The playlist travels as an intent extra under the literal key
                // "EXTRA_PLAYLIST_INFO", so any reader has to use that exact spelling. putExtra
                // takes the object only as a Parcelable or Serializable.
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });

        // Month 2 follows the same pattern with second argument 3 and title resource
        // common_chart_t2.
        month2Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 3,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t2),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });

        month3Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 4,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t3),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });

        month4Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 5,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t4),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });

        // Month 5: second argument 6, title resource common_chart_t5.
        month5Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 6,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t5),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });

        month6Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 7,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t6),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });

        month7Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 8,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t7),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });
        // Month 8: second argument 9, title resource common_chart_t8.
        month8Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 9,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t8),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });

        month9Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 10,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t9),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });
        // Month 10: second argument 11, title resource common_chart_t10. The suffix of the
        // resource name still matches the month, not the argument.
        month10Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 11,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t10),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });
        month11Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 12,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t11),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });
        // Last cell. Its second argument is 13 and its title resource common_chart_t12, the upper
        // end of the month-plus-one sequence.
        month12Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RankDetailActivity.class);
                PlaylistOnline mPlaylistOnline = new PlaylistOnline("0", 13,
                        getResources().getString(R.string.common_chart_play),
                        getResources().getString(R.string.common_chart_t12),
                        "");
                intent.putExtra("EXTRA_PLAYLIST_INFO", mPlaylistOnline);
                getContext().startActivity(intent);
            }
        });

        // Title colours are per month, resolved from rank_month_N_tv_month through
        // ContextCompat.getColor with this view's context.
        month1Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_1_tv_month));
        month2Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_2_tv_month));
        month3Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_3_tv_month));
        month4Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_4_tv_month));
        month5Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_5_tv_month));
        month6Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_6_tv_month));
        month7Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_7_tv_month));
        month8Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_8_tv_month));
        month9Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_9_tv_month));
        month10Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_10_tv_month));
        month11Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_11_tv_month));
        month12Item.title.setTextColor(ContextCompat.getColor(getContext(), R.color.rank_month_12_tv_month));

        // These are the same zero-padded strings that bindMonthData uses as JSON keys. Cell N
        // shows its month as two digits and receives the array stored under that same text.
        month1Item.title.setText("01");
        month2Item.title.setText("02");
        month3Item.title.setText("03");
        month4Item.title.setText("04");
        month5Item.title.setText("05");
        month6Item.title.setText("06");
        month7Item.title.setText("07");
        month8Item.title.setText("08");
        month9Item.title.setText("09");
        month10Item.title.setText("10");
        month11Item.title.setText("11");
        month12Item.title.setText("12");

        // Background colours come from one rank_month_N_bannner_view resource per month, resolved
        // the same way as the title colours above.
        month1Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_1_bannner_view));
        month2Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_2_bannner_view));
        month3Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_3_bannner_view));
        month4Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_4_bannner_view));
        month5Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_5_bannner_view));
        month6Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_6_bannner_view));
        month7Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_7_bannner_view));
        month8Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_8_bannner_view));
        month9Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_9_bannner_view));
        month10Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_10_bannner_view));
        month11Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_11_bannner_view));
        month12Item.backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rank_month_12_bannner_view));
    }

    /**
     * Binds month data by zero-padded two-digit keys "01" to "12"; a key absent from jsonContainer
     * is passed on to bindData as whatever getAsJsonArray returns for it.
     */
    public void bindMonthData(JsonObject jsonContainer) {
        // The calls run in month order, and any failure stops the rest. A null jsonContainer
        // throws at once. A value under a key that is not a JSON array makes getAsJsonArray throw
        // ClassCastException, so the later months keep their earlier data.
        month1Item.bindData(jsonContainer.getAsJsonArray("01"));
        month2Item.bindData(jsonContainer.getAsJsonArray("02"));
        month3Item.bindData(jsonContainer.getAsJsonArray("03"));
        month4Item.bindData(jsonContainer.getAsJsonArray("04"));
        month5Item.bindData(jsonContainer.getAsJsonArray("05"));
        month6Item.bindData(jsonContainer.getAsJsonArray("06"));
        month7Item.bindData(jsonContainer.getAsJsonArray("07"));
        month8Item.bindData(jsonContainer.getAsJsonArray("08"));
        month9Item.bindData(jsonContainer.getAsJsonArray("09"));
        month10Item.bindData(jsonContainer.getAsJsonArray("10"));
        month11Item.bindData(jsonContainer.getAsJsonArray("11"));
        month12Item.bindData(jsonContainer.getAsJsonArray("12"));
    }
}
