/*
 * Exercises the transcoders and their registry on real bitmaps and GIF data under Robolectric. In
 * the registry, Bitmap to Object resolves to the shared identity transcoder. A registered pair
 * resolves to its first registration, and an unknown source throws. A bitmap becomes encoded image
 * bytes and its source is recycled. Drawables are routed by type to the bitmap or GIF transcoder,
 * or to null. A GIF drawable yields exactly the bytes its decoder read. A bitmap is wrapped in a
 * BitmapDrawable that shares it.
 */
package app.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TranscodersTest {
    /**
     * The application context supplies the Resources for the drawables and the context for the GIF
     * drawable.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void registryPicksIdentityThenFirstRegisteredRouteElseThrows() {
        TranscoderRegistry registry = new TranscoderRegistry();
        ResourceTranscoder toBytes = new BitmapBytesTranscoder();
        registry.register(Bitmap.class, byte[].class, toBytes);
        // A second transcoder registered for the same pair does not replace the first one.
        registry.register(Bitmap.class, byte[].class, new GifBytesTranscoder());

        assertSame(toBytes, registry.getTranscoder(Bitmap.class, byte[].class));
        assertSame(IdentityTranscoder.getInstance(), registry.getTranscoder(Bitmap.class, Object.class));
        // The registered pair lists only byte[]. An unregistered source gives an empty list, while
        // getTranscoder throws for it.
        assertEquals(Collections.singletonList(byte[].class), registry.getTranscodeTypes(Bitmap.class, byte[].class));
        assertTrue(registry.getTranscodeTypes(String.class, byte[].class).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> registry.getTranscoder(String.class, byte[].class));
    }

    @Test
    public void bitmapBecomesEncodedBytesAndIsRecycled() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // BitmapPoolAdapter keeps nothing, so recycling the resource recycles the bitmap itself,
        // which the last assertion relies on.
        Resource<Bitmap> resource = BitmapResource.obtain(bitmap, new BitmapPoolAdapter());

        // PNG is lossless, so decoding the bytes must give back the 3-pixel width and the red
        // fill. Null options are accepted.
        byte[] png = (byte[]) new BitmapBytesTranscoder(Bitmap.CompressFormat.PNG, 100).transcode(resource, null).get();

        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(1, 1));
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void drawableGoesToTheBitmapOrGifRouteOrNowhere() {
        ResourceTranscoder bytes = new BitmapBytesTranscoder(Bitmap.CompressFormat.PNG, 100);
        // The GIF route is a lambda returning a marker string, so the test can see which route a
        // drawable took.
        ResourceTranscoder gif = (resource, options) -> new SimpleResource<>("gif");
        DrawableTranscoder transcoder = new DrawableTranscoder(new BitmapPoolAdapter(), bytes, gif);
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

        // A BitmapDrawable takes the bitmap route and comes out as non-empty encoded bytes.
        Object out = transcoder.transcode(new SimpleResource<Drawable>(new BitmapDrawable(context.getResources(), bitmap)), null).get();
        assertTrue(out instanceof byte[] && ((byte[]) out).length > 0);
        assertEquals("gif", transcoder.transcode(new SimpleResource<Drawable>(gifDrawable()), null).get());
        // A ColorDrawable fits neither route, so transcode returns null instead of a resource.
        assertNull(transcoder.transcode(new SimpleResource<Drawable>(new ColorDrawable(Color.BLUE)), null));
    }

    @Test
    public void gifBecomesItsOwnBytes() {
        byte[] out = (byte[]) new GifBytesTranscoder().transcode(new SimpleResource<>(gifDrawable()), null).get();
        // Comparing with the array that was fed to the decoder shows the transcoder returns the
        // source data unchanged.
        assertArrayEquals(GIF, out);
    }

    @Test
    public void lazyBitmapDrawableWrapsTheBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Resource<?> out = new ResourceBitmapTranscoder(context.getResources()).transcode(new SimpleResource<>(bitmap), null);
        assertSame(bitmap, ((BitmapDrawable) out.get()).getBitmap());
        // A null Resources is rejected when the transcoder is built, before any transcode.
        assertThrows(NullPointerException.class, () -> new ResourceBitmapTranscoder(null));
    }

    // A 1x1 GIF image.
    private static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0,
            0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};

    private GifDrawable gifDrawable() {
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        // The decoder reads a copy, so the shared constant stays intact whatever the decoder does
        // with its input.
        decoder.read(Arrays.copyOf(GIF, GIF.length));
        // One frame of 1x1 with a 1x1 first-frame bitmap. UnitTransformation leaves frames
        // unchanged.
        return new GifDrawable(context, decoder, UnitTransformation.get(), 1, 1, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    }
}
