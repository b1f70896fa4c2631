package app.tasks;

import java.util.concurrent.Executor;

public final class TaskExecutors {

    /** Runs listeners on the thread that completes the task. */
    public static final Executor DIRECT = Runnable::run;
}
