package o;

/**
 * The base of BaseActionMode.
 */
public abstract class BaseComponent {
}
