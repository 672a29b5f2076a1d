package app.io;

import C4.e_2;
import C4.i_2;
import C4.z_2;

import U3.l_2;

import V3.k_2;

import java.io.IOException;

/**
 * Forwards to the delegate sink. The first IOException is handed to onException,
 * after which all further calls are ignored and written bytes are discarded.
 */
public class ErrorCatchingSink extends i_2 {
    private boolean failed;
    private final l_2 onException;

    public ErrorCatchingSink(z_2 delegate, l_2 onException) {
        super(delegate);
        k_2.f(delegate, "delegate");
        k_2.f(onException, "onException");
        this.onException = onException;
    }

    @Override
    public void close() {
        if (!this.failed) {
            try {
                super.close();
            } catch (IOException e) {
                // Once failed is set every later call returns at once, so onException sees only
                // the first IOException.
                this.failed = true;
                this.onException.g(e);
            }
        }
    }

    @Override
    public void flush() {
        if (!this.failed) {
            try {
                super.flush();
            } catch (IOException e) {
                this.failed = true;
                this.onException.g(e);
            }
        }
    }

    @Override
    public void z(e_2 source, long byteCount) {
        k_2.f(source, "source");
        if (this.failed) {
            // drop the bytes instead of writing them
            source.a(byteCount);
            return;
        }
        try {
            super.z(source, byteCount);
        } catch (IOException e) {
            this.failed = true;
            this.onException.g(e);
        }
    }
}
