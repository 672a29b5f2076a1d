/*
 * Converts a decoded Drawable by its runtime type. A BitmapDrawable's bitmap is wrapped in a
 * pooled BitmapResource and handed to the bitmap transcoder. A GifDrawable resource goes unchanged
 * to the gif transcoder, and any other drawable yields null.
 */
package app.transcode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public final class DrawableTranscoder implements ResourceTranscoder {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder bitmapTranscoder;
    private final ResourceTranscoder gifTranscoder;

    public DrawableTranscoder(BitmapPool bitmapPool, ResourceTranscoder bitmapTranscoder, ResourceTranscoder gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    /**
     * Returns its argument unchanged and serves only as the pass-through for the GIF branch.
     */
    private static Resource asResource(Resource resource) {
        return resource;
    }

    @Override // app.transcode.ResourceTranscoder
    public Resource transcode(Resource resource, Options options) {
        Drawable drawable = (Drawable) resource.get();
        if (drawable instanceof BitmapDrawable) {
            // BitmapResource.obtain ties the bitmap to bitmapPool, so recycling the wrapper
            // returns the bitmap to the pool.
            return this.bitmapTranscoder.transcode(BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), this.bitmapPool), options);
        }
        if (drawable instanceof GifDrawable) {
            return this.gifTranscoder.transcode(asResource(resource), options);
        }
        return null;
    }
}
