/*
 * HelpersTest shows that CancelCauseException's createCopy sets the original as the copy's cause.
 */
package o;

/**
 * A throwable that can make a copy of itself.
 */
public interface CopyableThrowable {
    Throwable createCopy();
}
