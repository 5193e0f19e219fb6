// Stand-in for the blur image view library (not served): an ImageView that loads an image URL with
// Ion, blurs it with a box blur and shows the result.
package com.wingjay.blurimageviewlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class BlurImageView extends ImageView {
    // The image is shrunk until its longer side is at most this many pixels before it is blurred;
    // the view scales it back up, which blurs it further.
    private static final int BLUR_SIZE = 160;
    // Three box blurs in a row come close to a Gaussian blur
    private static final int BLUR_PASSES = 3;

    private int blurFactor = 8;
    private String imageUrl;
    private Bitmap sourceBitmap;
    private Future<Bitmap> loading;

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Loads the URL and shows it blurred. Until it has loaded, the image shown before stays; a
    // failed load keeps it too.
    public void setBlurImageByUrl(final String url) {
        if (url.equals(imageUrl) && (sourceBitmap != null || loading != null)) {
            return;
        }
        if (loading != null) {
            loading.cancel();
        }
        imageUrl = url;
        sourceBitmap = null;
        loading = Ion.with(getContext()).load(url).withBitmap().asBitmap();
        loading.setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap result) {
                // A result for a URL that has since been replaced is dropped.
                if (!url.equals(imageUrl)) {
                    return;
                }
                loading = null;
                if (e == null && result != null) {
                    sourceBitmap = result;
                    showBlurred();
                }
            }
        });
    }

    // The blur radius, in pixels of the shrunk image; 0 shows the image unblurred
    public void setBlurFactor(int blurFactor) {
        if (blurFactor == this.blurFactor) {
            return;
        }
        this.blurFactor = blurFactor;
        if (sourceBitmap != null) {
            showBlurred();
        }
    }

    private void showBlurred() {
        setImageBitmap(blur(sourceBitmap, blurFactor));
    }

    private static Bitmap blur(Bitmap source, int radius) {
        int longerSide = Math.max(source.getWidth(), source.getHeight());
        float scale = Math.min(1f, (float) BLUR_SIZE / longerSide);
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius > 0) {
            int[] buffer = new int[pixels.length];
            for (int pass = 0; pass < BLUR_PASSES; pass++) {
                boxBlur(pixels, buffer, width, height, radius, true);
                boxBlur(buffer, pixels, width, height, radius, false);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // Sets each pixel of out to the mean of the 2 * radius + 1 pixels of in around it, along its
    // row (horizontal) or its column; pixels past the edge count as the edge pixel.
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius,
                                boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[start + clamp(i, length) * step];
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (a / window) << 24 | (r / window) << 16
                        | (g / window) << 8 | b / window;
                int added = in[start + clamp(i + radius + 1, length) * step];
                int removed = in[start + clamp(i - radius, length) * step];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xFF) - ((removed >> 16) & 0xFF);
                g += ((added >> 8) & 0xFF) - ((removed >> 8) & 0xFF);
                b += (added & 0xFF) - (removed & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }
}
