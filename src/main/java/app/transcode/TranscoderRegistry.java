/*
 * Maps a resource class and a wanted transcode class to a ResourceTranscoder. Entries are searched
 * in registration order, so the earliest match wins. When the wanted class already covers the
 * resource class, the entries are skipped. All methods synchronize on the registry.
 */
package app.transcode;

import java.util.ArrayList;
import java.util.List;

public class TranscoderRegistry {
    private final List entries = new ArrayList();

    private static final class TranscoderEntry {
        final Class sourceClass;
        final ResourceTranscoder transcoder;
        final Class resourceClass;

        TranscoderEntry(Class cls, Class cls2, ResourceTranscoder resourceTranscoder) {
            this.sourceClass = cls;
            this.resourceClass = cls2;
            this.transcoder = resourceTranscoder;
        }

        public boolean matches(Class cls, Class cls2) {
            // An entry matches when its source is the requested class or a supertype, and its
            // result is the wanted class or a subtype. A Bitmap-to-BitmapDrawable entry answers a
            // Bitmap-to-Drawable request.
            return this.sourceClass.isAssignableFrom(cls) && cls2.isAssignableFrom(this.resourceClass);
        }
    }

    public synchronized ResourceTranscoder getTranscoder(Class cls, Class cls2) {
        if (cls2.isAssignableFrom(cls)) {
            return IdentityTranscoder.getInstance();
        }
        for (TranscoderEntry transcoderEntry : (List<TranscoderEntry>) this.entries) {
            if (transcoderEntry.matches(cls, cls2)) {
                return transcoderEntry.transcoder;
            }
        }
        throw new IllegalArgumentException("No transcoder registered to transcode from " + cls + " to " + cls2);
    }

    /**
     * Unlike getTranscoder, returns an empty list instead of throwing when nothing matches.
     */
    public synchronized List getTranscodeTypes(Class cls, Class cls2) {
        ArrayList arrayList = new ArrayList();
        if (cls2.isAssignableFrom(cls)) {
            arrayList.add(cls2);
            return arrayList;
        }
        for (TranscoderEntry transcoderEntry : (List<TranscoderEntry>) this.entries) {
            if (transcoderEntry.matches(cls, cls2) && !arrayList.contains(transcoderEntry.resourceClass)) {
                arrayList.add(transcoderEntry.resourceClass);
            }
        }
        return arrayList;
    }

    public synchronized void register(Class cls, Class cls2, ResourceTranscoder resourceTranscoder) {
        this.entries.add(new TranscoderEntry(cls, cls2, resourceTranscoder));
    }
}
