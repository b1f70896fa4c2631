package app.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import androidx.loader.content.Loader;

import app.money.imaging.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * A loader that runs {@link #loadInBackground} on a shared background thread pool and
 * delivers the result, or the exception it threw, through the handler of the thread
 * that created the loader.
 *
 * <p>Subclasses must implement {@link #loadInBackground}. The result that gets delivered
 *   is always the value returned from {@link #loadInBackground}, or an {@link Exception}.</p>
 *
 * @param <D> The data to return.
 */
public abstract class AsyncResultLoader<D> extends Loader<ResultOrException<D, Exception>> {

  public static ExecutorService sharedExecutor;
  public final ExecutorService executor;
  public final Handler mainHandler = new Handler();

  public AsyncResultLoader(Context context) {
    super(context);
    // Locking on the class means loaders built at the same time on different threads still create
    // only one pool.
    synchronized (AsyncResultLoader.class) {

      if (sharedExecutor == null) {
        ThreadFactory threadFactory = new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND);
        // The pool has one thread fewer than the processor count, and at least one. For example, 8
        // cores give 7 threads and 1 core gives 1.
        sharedExecutor = Executors.newFixedThreadPool(
          Math.max(1, Runtime.getRuntime().availableProcessors() - 1),
          threadFactory
        );
      }
    }

    executor = sharedExecutor;
  }

  public Future<Void> pendingFuture;
  public ResultOrException<D, Exception> result;

  private class LoadTask implements Callable<Void> {

    Future<Void> future;

    public final void deliverResult(ResultOrException<D, Exception> mResult) {
      if (future != pendingFuture) {
        return;
      }
      // This is cleared before the null check, so even a null result leaves no load marked as
      // pending.
      pendingFuture = null;

      if (mResult == null) {
        throw new NullPointerException("Loader returned null ResultOrException");
      }

      // The result is kept even when it isn't delivered, so onStartLoading can hand it out later
      // without reloading.
      result = mResult;

      if (!isAbandoned() && isStarted()) {
        AsyncResultLoader.this.deliverResult(mResult);
      }
    }

    @Override
    public Void call() {
      ResultOrException<D, Exception> mResult;
      try {
        // An exception thrown by loadInBackground becomes an exception result instead of ending
        // the task on the pool thread.
        mResult = loadInBackground();
      } catch (Exception ex) {
        mResult = new ResultOrException<>(ex);
      }
      ResultOrException<D, Exception> result = mResult;

      // The result is posted to the handler of the thread that created the loader, so
      // deliverResult and the fields it writes run there.
      mainHandler.post(() -> deliverResult(result));
      return null;
    }
  }

  //
  // Loader Methods
  //

  @Override
  public void onForceLoad() {
    try {
      if (pendingFuture != null) {
        pendingFuture.cancel(true);
      }

      LoadTask mTask = new LoadTask();
      pendingFuture = executor.submit(mTask);
      mTask.future = pendingFuture;
    } catch (RejectedExecutionException ex) {
      // If the pool refuses the task, the exception is delivered as the result right away.
      deliverResult(new ResultOrException<>(ex));
      Logger.log("b", ex.getMessage(), Logger.LogLevel.DEBUG);
    }
  }

  @Override
  public void onStartLoading() {
    // A cached result is delivered again; a new load starts only if the content changed.
    if (result != null) {
      deliverResult(result);
    }

    // Load again when the content changed, or when nothing is cached and no load is pending.
    final boolean starting = takeContentChanged();

    if (starting || (result == null && pendingFuture == null)) {
      forceLoad();
    }
  }

  @Override
  public void onAbandon() {
  }

  @Override
  public void onReset() {
    if (pendingFuture != null) {
      pendingFuture.cancel(true);
    }

    // Dropping the cached result makes the next start load again.
    result = null;
    pendingFuture = null;
  }

  @Override
  public void onStopLoading() {
  }

  /**
   * Loads the data on a background thread. An exception thrown here is delivered
   * as the result.
   *
   * @return The loaded result.
   */
  public abstract ResultOrException<D, Exception> loadInBackground();

}
