/*
 * Abstract class that joins BaseComponent with ComponentCallback and declares no members of its
 * own.
 */
package o;

public abstract class BaseActionMode extends BaseComponent implements ComponentCallback {
}
