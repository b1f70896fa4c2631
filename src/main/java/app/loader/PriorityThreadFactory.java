/*
 * Makes threads that set their own Android thread priority before running their task;
 * AsyncResultLoader builds its shared pool with it at background priority.
 */
package app.loader;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Starts threads that run with the given priority.
 */
public final class PriorityThreadFactory implements ThreadFactory {

  public final int priority;
  public PriorityThreadFactory(int priority) {
    this.priority = priority;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    Runnable wrapperRunnable = new Runnable() {
      @Override
      public void run() {
        // Called on the new thread, because this overload changes the priority of the calling
        // thread.
        Process.setThreadPriority(priority);
        runnable.run();
      }
    };
    return new Thread(wrapperRunnable, "Prioritized Thread prio " + priority);
  }

}
