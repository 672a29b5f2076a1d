package app.transcode;

import app.util.Preconditions;

import android.content.res.Resources;

import app.load.Options;

import app.engine.Resource;

import app.bitmap.ResourceBitmapConverter;

public class ResourceBitmapTranscoder implements ResourceTranscoder {
    private final Resources resources;

    public ResourceBitmapTranscoder(Resources resources) {
        // A null Resources fails here at construction, not later inside transcode.
        this.resources = (Resources) Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        return ResourceBitmapConverter.obtain(this.resources, resource);
    }
}
