/*
 * Wraps an Okio sink so that I/O failures go to a callback instead of the caller. Close, flush and
 * write share one failed flag. Each forwards to the delegate only while that flag is clear.
 */
package app.io;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

import java.io.IOException;

/**
 * Forwards to the delegate sink. The first IOException is handed to onException,
 * after which all further calls are ignored and written bytes are discarded.
 */
public class ErrorCatchingSink extends ForwardingSink {
    /**
     * Set by the first IOException from any of the three methods and never cleared. A failed write
     * therefore also turns later flush and close calls into no-ops.
     */
    private boolean failed;
    /**
     * Receives the caught IOException; whatever it returns is ignored.
     */
    private final Function1 onException;

    public ErrorCatchingSink(Sink delegate, Function1 onException) {
        super(delegate);
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        Intrinsics.checkNotNullParameter(onException, "onException");
        this.onException = onException;
    }

    @Override
    public void close() {
        if (!this.failed) {
            try {
                super.close();
            } catch (IOException e) {
                this.failed = true;
                this.onException.invoke(e);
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
                this.onException.invoke(e);
            }
        }
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        Intrinsics.checkNotNullParameter(source, "source");
        if (this.failed) {
            // drop the bytes instead of writing them
            source.skip(byteCount);
            return;
        }
        try {
            super.write(source, byteCount);
        } catch (IOException e) {
            this.failed = true;
            this.onException.invoke(e);
        }
    }
}
