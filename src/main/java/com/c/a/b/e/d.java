package com.c.a.b.e;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.c.a.b.a.h;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Base for targets backed by a view. The view is held only weakly, so a pending load does not keep
 * it alive.
 */
public abstract class d implements a_2 {

    protected Reference<View> a;
    protected boolean b;

    protected abstract void a(Drawable drawable, View view);

    protected abstract void a(Bitmap bitmap, View view);

    public d(View view) {
        this(view, true);
    }

    public d(View view, boolean checkActualViewSize) {
        if (view == null) {
            throw new IllegalArgumentException("view must not be null");
        }
        a = new WeakReference<>(view);
        b = checkActualViewSize;
    }

    @Override
    public int a() {
        int width = 0;
        View view = a.get();
        if (view != null) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            // The measured size is used only when checking is on and the layout is not
            // WRAP_CONTENT. Before layout getWidth() is 0, so the layout width is used instead,
            // which can be negative: an unmeasured MATCH_PARENT view gives -1.
            if (b && params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                width = view.getWidth(); // Get actual image width
            }
            if (width <= 0 && params != null) {
                width = params.width; // Get layout width parameter
            }
        }

        return width;
    }

    @Override
    public int b() {
        int height = 0;
        View view = a.get();
        if (view != null) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            if (b && params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = view.getHeight(); // Get actual image height
            }
            if (height <= 0 && params != null) {
                height = params.height; // Get layout height parameter
            }
        }

        return height;
    }

    @Override
    public h c() {
        return h.CROP;
    }

    @Override
    public View d() {
        return a.get();
    }

    @Override
    public boolean e() {
        // Becomes true once the view has been garbage collected.
        return a.get() == null;
    }

    @Override
    public int f() {
        View view = a.get();
        // Targets on the same view share an id. Once the view is collected, the target's own hash
        // is used.
        return view == null ? super.hashCode() : view.hashCode();
    }

    @Override
    public boolean a(final Bitmap bitmap) {
        // Views may only be touched on the main thread. Off it, this logs and returns false. It
        // also returns false when the view is gone.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final View view = a.get();
            if (view != null) {
                a(bitmap, view);
                return true;
            }
        } else {
            com.c.a.c.c.c("Can't set a bitmap into view. You should call ImageLoader on UI thread for it.");
        }

        return false;
    }

    @Override
    public boolean a(Drawable drawable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            View view = a.get();
            if (view != null) {
                a(drawable, view);
                return true;
            }
        } else {
            com.c.a.c.c.c("Can't set a drawable into view. You should call ImageLoader on UI thread for it.");
        }

        return false;
    }
}
