// Stand-in for the reader comm library's blocking byte queue.
package com.landicorp.robert.comm.link;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the reader comm library's blocking byte queue.
 */
public class SyncQueue<T> {

    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();

    public void clear() {
        queue.clear();
    }

    public void increase(T item) {
        queue.offer(item);
    }

    /**
     * The next item, waiting up to timeoutMs for one; null when none came.
     */
    public T decrease(int timeoutMs) {
        try {
            return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
