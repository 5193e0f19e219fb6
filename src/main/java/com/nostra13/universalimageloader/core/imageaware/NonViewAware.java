/*
 * Describes an image target that has no view, holding only a size, a scale type and a key, so the
 * loader can size an image without displaying it. Setting a bitmap or drawable stores nothing and
 * reports success.
 */
package com.nostra13.universalimageloader.core.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public class NonViewAware implements ImageAware {

    protected final ImageSize imageSize;
    protected final ViewScaleType scaleType;
    protected final String imageUri;

    public NonViewAware(String key, ImageSize imageSize, ViewScaleType scaleType) {
        // Size and scale type are required because getWidth, getHeight and getScaleType read them
        // directly; the key may be null.
        if (imageSize == null) throw new IllegalArgumentException("imageSize must not be null");
        if (scaleType == null) throw new IllegalArgumentException("scaleType must not be null");
        this.imageUri = key;
        this.imageSize = imageSize;
        this.scaleType = scaleType;
    }

    @Override
    public int getWidth() {
        return imageSize.getWidth();
    }

    @Override
    public int getHeight() {
        return imageSize.getHeight();
    }

    @Override
    public ViewScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public View getWrappedView() {
        return null;
    }

    @Override
    public boolean isCollected() {
        return false;
    }

    @Override
    public int getId() {
        // Identical non-empty keys give equal ids; with no key, each instance uses its own
        // identity-based hash.
        return TextUtils.isEmpty(imageUri) ? super.hashCode() : imageUri.hashCode();
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        return true;
    }

    @Override
    public boolean setImageDrawable(Drawable drawable) {
        return true;
    }
}
