package com.valnetia.roamreaderunifiedapi.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's background worker. Tasks run one at a time, in the order given.
 */
public class Runner {

    private static Runner instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "reader runner");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized Runner getInstance() {
        if (instance == null) {
            instance = new Runner();
        }
        return instance;
    }

    public void run(Runnable task) {
        executor.execute(task);
    }
}
