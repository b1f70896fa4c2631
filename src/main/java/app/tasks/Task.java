/*
 * Declares the contract for a one-shot asynchronous result. Callers register success, failure or
 * completion listeners, each paired with the executor that runs it, and read the outcome through
 * isSuccessful, getResult and getException. Each add method returns the task, so registrations can
 * be chained.
 */
package app.tasks;

import java.util.concurrent.Executor;

/** The outcome of an asynchronous operation, with listeners run on the given executor. */
public abstract class Task<TResult> {

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Exception exception);
    }

    public interface OnCompleteListener {
        void onComplete(Task<?> task);
    }

    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener listener);

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();
}
