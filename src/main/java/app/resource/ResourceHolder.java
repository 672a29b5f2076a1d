/*
 * Wraps a non-null object as a Glide Resource of fixed size 1. Its class is the wrapped object's
 * runtime class, and recycle frees nothing.
 */
package app.resource;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public abstract class ResourceHolder implements Resource {
    protected final Object value;

    public ResourceHolder(Object value) {
        // checkNotNull throws on null, so get and getResourceClass can rely on a value being
        // present.
        this.value = Preconditions.checkNotNull(value);
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public Class getResourceClass() {
        return this.value.getClass();
    }

    @Override
    public final Object get() {
        return this.value;
    }

    @Override
    public void recycle() {
    }
}
