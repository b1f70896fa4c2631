package app.device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One background pool for short jobs that must not run on the main thread (network posts). */
public final class SharedExecutor {

    public static final SharedExecutor instance = new SharedExecutor();

    public final ExecutorService executor = Executors.newCachedThreadPool();
}
