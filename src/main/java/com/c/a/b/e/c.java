package com.c.a.b.e;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.c.a.b.a.e;
import com.c.a.b.a.h;

/**
 * Target with no view behind it. Size and scale type are fixed at construction, and setting a
 * bitmap or drawable does nothing but still reports success.
 */
public class c implements a_2 {

    protected final e b;
    protected final h c;
    protected final String a;

    public c(String key, e imageSize, h scaleType) {
        if (imageSize == null) throw new IllegalArgumentException("imageSize must not be null");
        if (scaleType == null) throw new IllegalArgumentException("scaleType must not be null");
        this.a = key;
        this.b = imageSize;
        this.c = scaleType;
    }

    @Override
    public int a() {
        return b.a();
    }

    @Override
    public int b() {
        return b.b();
    }

    @Override
    public h c() {
        return c;
    }

    @Override
    public View d() {
        return null;
    }

    @Override
    public boolean e() {
        // With no view it can never be collected, so it never counts as gone.
        return false;
    }

    @Override
    public int f() {
        // Targets with the same non-empty key share an id. With an empty or null key the id is
        // this instance's own hash.
        return TextUtils.isEmpty(a) ? super.hashCode() : a.hashCode();
    }

    @Override
    public boolean a(Bitmap bitmap) {
        return true;
    }

    @Override
    public boolean a(Drawable drawable) {
        return true;
    }
}
