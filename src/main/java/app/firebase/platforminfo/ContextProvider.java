package app.firebase.platforminfo;

/** Reads a library version out of a context (for example from the package's metadata). */
public interface ContextProvider<T> {
    String extract(T context);
}
