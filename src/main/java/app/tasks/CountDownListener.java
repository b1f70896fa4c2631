package app.tasks;

import java.util.concurrent.ExecutionException;

/**
 * Completes a combined task once each of count tasks has succeeded, failed or been cancelled:
 * with null when all succeeded, with an ExecutionException when any failed, else cancelled.
 */
public final class CountDownListener implements Task.OnSuccessListener<Object>, Task.OnFailureListener, Task.OnCompleteListener {

    public final Object lock = new Object();
    public final int total;
    public final TaskImpl<Void> combined;
    public int remaining;
    public int failures;
    public int cancellations;
    public Exception lastException;

    public CountDownListener(int total, TaskImpl<Void> combined) {
        this.total = total;
        this.remaining = total;
        this.combined = combined;
    }

    @Override
    public void onSuccess(Object result) {
        synchronized (lock) {
            remaining--;
            finishIfDone();
        }
    }

    @Override
    public void onFailure(Exception exception) {
        synchronized (lock) {
            remaining--;
            failures++;
            lastException = exception;
            finishIfDone();
        }
    }

    /** Success and failure are counted by their own callbacks; only cancellation counts here. */
    @Override
    public void onComplete(Task<?> task) {
        if (task instanceof TaskImpl && ((TaskImpl<?>) task).cancelled) {
            synchronized (lock) {
                remaining--;
                cancellations++;
                finishIfDone();
            }
        }
    }

    public void finishIfDone() {
        if (remaining != 0) {
            return;
        }
        if (failures > 0) {
            combined.setException(new ExecutionException(failures + " out of " + total + " underlying tasks failed", lastException));
        } else if (cancellations > 0) {
            combined.cancel();
        } else {
            combined.setResult(null);
        }
    }
}
