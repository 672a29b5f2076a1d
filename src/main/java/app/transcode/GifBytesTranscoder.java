package app.transcode;

import app.util.ByteBufferUtil;

import app.load.Options;

import app.engine.Resource;

import app.bytes.SimpleResource;

import app.gif.GifDrawable;

public class GifBytesTranscoder implements ResourceTranscoder {
    @Override
    public Resource transcode(Resource resource, Options options) {
        // Copies the GIF's backing buffer into a byte array. Unlike the bitmap path, the input is
        // not recycled here.
        return new SimpleResource(ByteBufferUtil.toBytes(((GifDrawable) resource.get()).getBuffer()));
    }
}
