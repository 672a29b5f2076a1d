package app.resource;

import m0.v_2;

public abstract class ResourceHolder implements v_2 {
    protected final Object value;

    public ResourceHolder(Object value) {
        this.value = G0.k_2.d(value);
    }

    /**
     * The size is always reported as 1, whatever value holds.
     */
    @Override
    public final int b() {
        return 1;
    }

    @Override
    public Class c() {
        return this.value.getClass();
    }

    @Override
    public final Object get() {
        return this.value;
    }

    /**
     * Does nothing, so the held value is never released here.
     */
    @Override
    public void recycle() {
    }
}
