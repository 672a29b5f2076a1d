/*
 * Drives ErrorCatchingSink over a delegate that throws on its second write and on every flush. The
 * first write passes through unchanged. The failure is reported exactly once and is the same
 * exception object. Later writes never reach the delegate, and their input is still drained. The
 * flush failure adds no second report.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import okio.Buffer;
import okio.ForwardingSink;

public class ErrorCatchingSinkTest {

    @Test
    public void forwardsUntilTheDelegateFailsThenReportsOnceAndDrops() throws IOException {
        Buffer target = new Buffer();
        IOException failure = new IOException("disk full");
        // A one-element array, so the anonymous sink can increment a counter that the test reads
        // afterwards.
        int[] writes = {0};
        ForwardingSink delegate = new ForwardingSink(target) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                if (++writes[0] == 2) {
                    throw failure;
                }
                super.write(source, byteCount);
            }

            @Override
            public void flush() throws IOException {
                throw new IOException("second failure");
            }
        };
        List<Throwable> reported = new ArrayList<>();
        ErrorCatchingSink sink = new ErrorCatchingSink(delegate, e -> {
            // The callback returns Unit because the sink takes a Kotlin function type.
            reported.add((Throwable) e);
            return Unit.INSTANCE;
        });

        sink.write(new Buffer().writeUtf8("abc"), 3);
        assertEquals("abc", target.snapshot().utf8());

        Buffer lost = new Buffer().writeUtf8("def");
        sink.write(lost, 3);
        Buffer dropped = new Buffer().writeUtf8("ghi");
        sink.write(dropped, 3);
        sink.flush();
        sink.close();

        assertEquals(1, reported.size());
        assertSame(failure, reported.get(0));
        // Okio's sink contract removes the written bytes from the source, and the dropped write
        // must still consume them.
        assertEquals(0, dropped.size());
        assertEquals("abc", target.readUtf8());
        // A count of exactly two shows the third write never reached the delegate.
        assertEquals(2, writes[0]);
    }
}
