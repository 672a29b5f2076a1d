package app.fileloader;

import java.io.File;

import app.resource.ResourceHolder;

/**
 * Resource wrapper that hands the file straight to the ResourceHolder base.
 */
public class FileResource extends ResourceHolder {

    public FileResource(File file) {
        super(file);
    }
}
