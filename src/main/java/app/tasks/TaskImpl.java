/*
 * Completes a task at most once under a shared lock, then hands each queued listener to its
 * executor outside that lock. The three completion methods set state and call flush. enqueue
 * either queues a listener or, if the task is already done, dispatches it immediately. The success
 * and failure wrappers check state when they run, so each fires only for its own outcome.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A task completed once, by setResult, setException or cancel. Listeners added before completion
 * run when it completes; listeners added later run at once.
 */
public final class TaskImpl<TResult> extends Task<TResult> {

    public final Object lock = new Object();
    public boolean completed;
    public boolean cancelled;
    public TResult result;
    public Exception exception;
    public final List<Runnable> pending = new ArrayList<>();

    public void setResult(TResult result) {
        synchronized (lock) {
            // A second completion throws IllegalStateException, so result, exception and the
            // cancelled flag are each fixed once.
            checkNotComplete();
            this.result = result;
            completed = true;
        }
        // flush holds the lock only while copying the queue, so listeners run without it.
        flush();
    }

    public void setException(Exception exception) {
        synchronized (lock) {
            checkNotComplete();
            this.exception = exception;
            completed = true;
        }
        flush();
    }

    public void cancel() {
        synchronized (lock) {
            checkNotComplete();
            cancelled = true;
            completed = true;
        }
        flush();
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return enqueue(executor, () -> {
            if (isSuccessful()) {
                listener.onSuccess(result);
            }
        });
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return enqueue(executor, () -> {
            // A cancelled task reports no failure, so onFailure fires only after setException.
            if (!cancelled && exception != null) {
                listener.onFailure(exception);
            }
        });
    }

    @Override
    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener listener) {
        return enqueue(executor, () -> listener.onComplete(this));
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            return completed && !cancelled && exception == null;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            if (!completed) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (cancelled) {
                throw new IllegalStateException("Task is already canceled.");
            }
            if (exception != null) {
                throw new IllegalStateException(exception);
            }
            return result;
        }
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<TResult> enqueue(Executor executor, Runnable listener) {
        // Wrapping the executor call gives queued entries and immediate dispatch the same form.
        Runnable call = () -> executor.execute(listener);
        synchronized (lock) {
            // Checking and queuing under one lock means a listener added during completion is
            // either queued before flush copies the list or run directly, never lost.
            if (!completed) {
                pending.add(call);
                return this;
            }
        }
        call.run();
        return this;
    }

    public void checkNotComplete() {
        if (completed) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void flush() {
        List<Runnable> calls;
        synchronized (lock) {
            // Copying then clearing under the lock hands each queued call to exactly one flush.
            calls = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable call : calls) {
            call.run();
        }
    }
}
