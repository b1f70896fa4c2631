/*
 * Holds a lazily created shared executor: the first getInstance call builds the single instance,
 * whose fixed pool has four worker threads.
 */
package printer.core.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    public static ThreadPoolManager instance;
    public final Executor executor;

    public ThreadPoolManager() {
        this.executor = Executors.newFixedThreadPool(4);
    }

    public static ThreadPoolManager getInstance() {
        return instance == null ? (instance = new ThreadPoolManager()) : instance;
    }

}
