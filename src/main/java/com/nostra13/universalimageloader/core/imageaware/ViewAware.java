/*
 * Base for image targets that hold a view through a weak reference, so the wrapper never keeps the
 * view alive and reports itself collected once the view is gone. Size comes from the measured view
 * when allowed, otherwise from its layout parameters, and the id follows the view's hash. Setting
 * an image succeeds only on the main thread while the view still exists. It then calls the
 * subclass hook that writes into the concrete view type.
 */
package com.nostra13.universalimageloader.core.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class ViewAware implements ImageAware {

    protected Reference<View> viewRef;
    /**
     * When false, only layout parameter sizes are used, never the measured size.
     */
    protected boolean checkActualViewSize;

    /**
     * Called only from the main thread with a live view; subclasses write the drawable into their
     * own view type.
     */
    protected abstract void setImageDrawableInto(Drawable drawable, View view);

    protected abstract void setImageBitmapInto(Bitmap bitmap, View view);

    public ViewAware(View view) {
        this(view, true);
    }

    public ViewAware(View view, boolean checkActualViewSize) {
        if (view == null) {
            throw new IllegalArgumentException("view must not be null");
        }
        viewRef = new WeakReference<>(view);
        this.checkActualViewSize = checkActualViewSize;
    }

    @Override
    public int getWidth() {
        int width = 0;
        View view = viewRef.get();
        if (view != null) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            // The measured size is skipped for wrap_content. If it is 0, as before layout, the
            // layout value is used: params.width 200 gives 200, while match_parent gives -1.
            if (checkActualViewSize && params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                width = view.getWidth(); // Get actual image width
            }
            if (width <= 0 && params != null) {
                width = params.width; // Get layout width parameter
            }
        }

        return width;
    }

    @Override
    public int getHeight() {
        int height = 0;
        View view = viewRef.get();
        if (view != null) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            if (checkActualViewSize && params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = view.getHeight(); // Get actual image height
            }
            if (height <= 0 && params != null) {
                height = params.height; // Get layout height parameter
            }
        }

        return height;
    }

    @Override
    public ViewScaleType getScaleType() {
        return ViewScaleType.CROP;
    }

    @Override
    public View getWrappedView() {
        return viewRef.get();
    }

    @Override
    public boolean isCollected() {
        return viewRef.get() == null;
    }

    @Override
    public int getId() {
        View view = viewRef.get();
        // Once the view is collected, the id switches to this wrapper's own hash.
        return view == null ? super.hashCode() : view.hashCode();
    }

    @Override
    public boolean setImageBitmap(final Bitmap bitmap) {
        // Off the main thread nothing is written: a warning is logged and false is returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final View view = viewRef.get();
            if (view != null) {
                setImageBitmapInto(bitmap, view);
                return true;
            }
        } else {
            com.nostra13.universalimageloader.utils.L.w("Can't set a bitmap into view. You should call ImageLoader on UI thread for it.");
        }

        return false;
    }

    @Override
    public boolean setImageDrawable(Drawable drawable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            View view = viewRef.get();
            if (view != null) {
                setImageDrawableInto(drawable, view);
                return true;
            }
        } else {
            com.nostra13.universalimageloader.utils.L.w("Can't set a drawable into view. You should call ImageLoader on UI thread for it.");
        }

        return false;
    }
}
