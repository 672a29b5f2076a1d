package app.fileloader;

import java.io.File;

import k0.h_2;
import k0.j_2;

import m0.v_2;

public class FileModelLoader implements j_2 {

    /**
     * Adapter entry point; the model is cast to File, so any other model type throws
     * ClassCastException.
     */
    @Override
    public v_2 a(Object model, int width, int height, h_2 options) {
        return loadFile((File) model, width, height, options);
    }

    /**
     * Only File models are accepted here; others fail on the cast.
     */
    @Override
    public boolean b(Object model, h_2 options) {
        return isSupported((File) model, options);
    }

    public v_2 loadFile(File image, int width, int height, h_2 options) {
        return new FileResource(image);
    }

    /**
     * Every file is reported as supported; the options are ignored.
     */
    public boolean isSupported(File file, h_2 options) {
        return true;
    }
}
