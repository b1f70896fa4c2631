package app.tasks;

import java.util.concurrent.CountDownLatch;

/** Opens its latch when the task it listens to completes in any way. */
public final class BlockingTaskListener implements Task.OnSuccessListener<Object>, Task.OnFailureListener, Task.OnCompleteListener {

    public final CountDownLatch latch;

    /** A null latch gets a new one of count 1. */
    public BlockingTaskListener(CountDownLatch latch) {
        this.latch = latch != null ? latch : new CountDownLatch(1);
    }

    @Override
    public void onSuccess(Object result) {
        latch.countDown();
    }

    @Override
    public void onFailure(Exception exception) {
        latch.countDown();
    }

    @Override
    public void onComplete(Task<?> task) {
        latch.countDown();
    }
}
