package context;

/**
 * A set of elements looked up by key; the caller of app.cancel hands one in.
 */
public interface ContextHolder {

    /** The element for the key, or null when this holder has none. */
    <E extends Element> E get(Key<E> key);

    /** An element a holder can contain. */
    interface Element {
    }

    /** The key of one element type. */
    interface Key<E extends Element> {
    }
}
