package context;

/**
 * A set of elements looked up by key; the caller of app.cancel hands one in.
 */
public interface ContextHolder {

    /** The element for the key, or null when this holder has none. */
    <E extends ElementKey> E get(KeyFactory<E> key);

    /** An element a holder can contain. */
    interface ElementKey {
    }

    /** The key of one element type. */
    interface KeyFactory<E extends ElementKey> {
    }
}
