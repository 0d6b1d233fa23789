/*
 * Tests three small helpers: RadixUtils' character and radix checks, ContextHolder's delivery of
 * its context to listeners, and CancelCauseException's copies.
 */
package o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void radixUtilsKnowSpacesDigitsAndRadixes() {
        assertTrue(RadixUtils.isSpace('\t'));
        // A no-break space counts as a space too, so the check is wider than ASCII whitespace.
        assertTrue(RadixUtils.isSpace('\u00a0'));
        assertFalse(RadixUtils.isSpace('x'));
        // 'z' has the value 35, which is valid in radix 36. In radix 10 digit gives -1 instead of
        // throwing.
        assertEquals(35, RadixUtils.digit('z', 36));
        assertEquals(-1, RadixUtils.digit('z', 10));
        assertEquals(36, RadixUtils.checkRadix(36));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> RadixUtils.checkRadix(37));
        // The message shows the allowed radixes as the closed range 2..36.
        assertEquals("radix 37 was not in valid range 2..36", e.getMessage());
    }

    @Test
    public void contextHolderHandsTheContextToListenersRegisteredBeforeAndAfter() {
        ContextHolder holder = new ContextHolder();
        List<Context> before = new ArrayList<>();
        List<Context> after = new ArrayList<>();
        holder.register(before::add);
        Context context = new ContextWrapper(null);
        holder.updateContext(context);
        // A listener that registers after updateContext is called at once with the current
        // context.
        holder.register(after::add);
        assertEquals(List.of(context), before);
        assertEquals(List.of(context), after);
    }

    @Test
    public void contextHolderListenerGetsAContextSetWhileItRegisters() {
        ContextHolder holder = new ContextHolder();
        Context first = new ContextWrapper(null);
        Context second = new ContextWrapper(null);
        holder.updateContext(first);
        List<Context> received = new ArrayList<>();
        // While still inside its first call, the listener sets a second context from another
        // thread, and join waits for that update to finish. The holder must then deliver second to
        // this listener too, so the list reads first, second.
        holder.register(context -> {
            received.add(context);
            if (received.size() == 1) {
                Thread other = new Thread(() -> holder.updateContext(second));
                other.start();
                try {
                    other.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertEquals(List.of(first, second), received);
    }

    @Test
    public void cancelCauseExceptionCopiesKeepSourceAndCause() {
        CancellationSource source = new CancellationSource() { };
        CancelCauseException original = new CancelCauseException(null, source);
        CancelCauseException copy = (CancelCauseException) original.createCopy();
        // A null message copies as an empty one, while the source and the original, as cause, are
        // kept.
        assertEquals("", copy.getMessage());
        assertSame(source, copy.source);
        assertSame(original, copy.getCause());
    }
}
