/*
 * Wraps a bitmap resource in a LazyBitmapDrawableResource bound to the given Resources, so the
 * BitmapDrawable is built only when first requested.
 */
package app.transcode;

import com.bumptech.glide.util.Preconditions;

import android.content.res.Resources;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

public class ResourceBitmapTranscoder implements ResourceTranscoder {
    private final Resources resources;

    public ResourceBitmapTranscoder(Resources resources) {
        // checkNotNull rejects null Resources at construction by throwing NullPointerException.
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        return LazyBitmapDrawableResource.obtain(this.resources, resource);
    }
}
