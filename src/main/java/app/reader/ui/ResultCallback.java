package app.reader.ui;

/**
 * Simple callback interface used to notify interested parties of the result of
 * an operation.
 */
public interface ResultCallback
{
    /**
     * Reports whether the operation succeeded, along with a description string.
     */
    public abstract void onResult(final boolean isSuccess, final String descr);
}
