/*
 * Glide ResourceDecoder that casts the model to File and wraps it, unread, in a FileResource. It
 * ignores the width, height and options, and isSupported returns true for every file, so handles
 * accepts any File model.
 */
package app.fileloader;

import java.io.File;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

public class FileModelLoader implements ResourceDecoder {

    @Override
    public Resource decode(Object model, int width, int height, Options options) {
        return loadFile((File) model, width, height, options);
    }

    @Override
    public boolean handles(Object model, Options options) {
        return isSupported((File) model, options);
    }

    public Resource loadFile(File image, int width, int height, Options options) {
        return new FileResource(image);
    }

    public boolean isSupported(File file, Options options) {
        return true;
    }
}
