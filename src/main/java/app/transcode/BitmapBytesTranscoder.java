/*
 * Compresses a Bitmap resource into a byte-array resource in the configured format and quality,
 * and releases the source resource once its bytes are written.
 */
package app.transcode;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bytes.BytesResource;

public class BitmapBytesTranscoder implements ResourceTranscoder {
    private final Bitmap.CompressFormat format;
    private final int quality;

    /**
     * Defaults to JPEG at quality 100.
     */
    public BitmapBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapBytesTranscoder(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ((Bitmap) resource.get()).compress(this.format, this.quality, byteArrayOutputStream);
        // Recycled only after compress has written its pixels into the stream. The returned
        // resource holds just the bytes.
        resource.recycle();
        return new BytesResource(byteArrayOutputStream.toByteArray());
    }
}
