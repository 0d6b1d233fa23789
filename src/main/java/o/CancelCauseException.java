/*
 * Cancellation exception that records its source and can copy itself; the copy keeps the message
 * and source and takes the original as its cause, so a rethrown copy still leads back to the
 * first.
 */
package o;

import java.util.concurrent.CancellationException;

public final class CancelCauseException extends CancellationException implements CopyableThrowable {
    public final CancellationSource source;

    @Override
    public Throwable createCopy() {
        return copy();
    }

    public CancelCauseException(String message, CancellationSource source) {
        super(message);
        this.source = source;
    }

    /** Creates a new exception with the same message and source, caused by this one. */
    public CancelCauseException copy() {
        String message = getMessage();
        // A null message becomes empty, so copies never carry null.
        if (message == null) {
            message = "";
        }
        CancelCauseException cancelCauseException = new CancelCauseException(message, this.source);
        cancelCauseException.initCause(this);
        return cancelCauseException;
    }
}
