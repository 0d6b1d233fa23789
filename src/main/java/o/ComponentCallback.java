package o;

/**
 * Implemented by BaseActionMode.
 */
public interface ComponentCallback {
}
