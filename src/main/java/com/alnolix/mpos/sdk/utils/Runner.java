package com.alnolix.mpos.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread on which the SDK queues its calls into the native layer, so they run in
 * the order they were made and never on the caller's (UI) thread.
 */
public final class Runner {
    public static Runner instance;

    public final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mpos-sdk-runner");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized Runner getInstance() {
        if (instance == null) {
            instance = new Runner();
        }
        return instance;
    }

    public void run(Runnable runnable) {
        executor.execute(runnable);
    }
}
