/*
 * Adapts an ImageView for the image loader. Width and height come from ViewAware's layout-based
 * size, with the view's maximum width or height as a fallback, and the scale type is read from the
 * view itself. Images are written with setImageBitmap or setImageDrawable, and animated drawables
 * are started once set.
 */
package com.nostra13.universalimageloader.core.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.lang.reflect.Field;

public class ImageViewAware extends ViewAware {

    public ImageViewAware(ImageView imageView) {
        super(imageView);
    }

    @Override
    public int getWidth() {
        int width = super.getWidth();
        // A non-positive size, such as -2 for a wrap_content view, falls back to the mMaxWidth
        // field; if that field is also unusable, the result is 0.
        if (width <= 0) {
            ImageView view = (ImageView) viewRef.get();
            if (view != null) {
                width = getImageViewFieldValue(view, "mMaxWidth");
            }
        }
        return width;
    }

    @Override
    public int getHeight() {
        int height = super.getHeight();
        if (height <= 0) {
            ImageView view = (ImageView) viewRef.get();
            if (view != null) {
                height = getImageViewFieldValue(view, "mMaxHeight");
            }
        }
        return height;
    }

    @Override
    public ViewScaleType getScaleType() {
        ImageView view = (ImageView) viewRef.get();
        if (view != null) {
            // Only a collected view falls back to ViewAware's default CROP.
            return ViewScaleType.fromImageView(view);
        }
        return super.getScaleType();
    }

    public ImageView getWrappedView() {
        return (ImageView) super.getWrappedView();
    }

    @Override
    protected void setImageBitmapInto(Bitmap bitmap, View view) {
        ((ImageView) view).setImageBitmap(bitmap);
    }

    @Override
    protected void setImageDrawableInto(Drawable drawable, View view) {
        ((ImageView) view).setImageDrawable(drawable);
        // An AnimationDrawable does not play until started, so it is started here once attached.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable)drawable).start();
        }
    }

    // Reads a private int field of ImageView by reflection; returns 0 when it is unset or unreadable
    private static int getImageViewFieldValue(Object object, String fieldName) {
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            // Rejects values of 0 or less and Integer.MAX_VALUE, so those also give 0.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                return fieldValue;
            }
        } catch (Exception e) {
            com.nostra13.universalimageloader.utils.L.e(e);
        }
        return 0;
    }
}
