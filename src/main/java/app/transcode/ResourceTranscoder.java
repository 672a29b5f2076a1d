package app.transcode;

import app.load.Options;

import app.engine.Resource;

/**
 * Turns one resource into another. Implementations may return the input itself or null.
 */
public interface ResourceTranscoder {
    Resource transcode(Resource resource, Options options);
}
