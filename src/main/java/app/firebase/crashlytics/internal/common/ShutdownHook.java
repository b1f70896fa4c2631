/*
 * Stops an executor in two stages: shutdown lets queued tasks finish while refusing new ones, then
 * awaitTermination waits up to timeout in unit, and shutdownNow interrupts whatever is still
 * running.
 */
package app.firebase.crashlytics.internal.common;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** At process exit, lets the pool finish queued work for up to the timeout, then stops it. */
public final class ShutdownHook implements Runnable {
    public final String name;
    public final ExecutorService executor;
    public final long timeout;
    public final TimeUnit unit;

    public ShutdownHook(String name, ExecutorService executor, long timeout, TimeUnit unit) {
        this.name = name;
        this.executor = executor;
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public void run() {
        try {
            executor.shutdown();
            // False means the timeout passed with tasks still running.
            if (!executor.awaitTermination(timeout, unit)) {
                Log.d("FirebaseCrashlytics", name + " did not shut down in the allocated time. Requesting immediate shutdown.");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupted wait still forces the pool down instead of leaving it running.
            Log.d("FirebaseCrashlytics", "Interrupted while waiting for " + name + " to shut down. Requesting immediate shutdown.");
            executor.shutdownNow();
        }
    }
}
