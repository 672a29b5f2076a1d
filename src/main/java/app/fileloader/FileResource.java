package app.fileloader;

import java.io.File;

import app.resource.m_2;

/**
 * Resource wrapper that hands the file straight to the m_2 base.
 */
public class FileResource extends m_2 {

    public FileResource(File file) {
        super(file);
    }
}
