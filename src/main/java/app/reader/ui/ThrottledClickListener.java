package app.reader.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * Ignores clicks that come within 500 ms of the previous click.
 *
 * @see #lastClickTime
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

  /**
   * The time of the last view click.
   */
  public static long lastClickTime = 0;

  /**
   * Id of the last clicked view. A click is passed on when it matches this listener's id.
   */
  public static int lastClickedViewId = 0;

  /**
   * This is compared with the id of the last clicked view. wrap always uses 0.
   */
  public final int viewId;
  public ThrottledClickListener(int viewId, ClickListenerWrapper wrapper) {
    this.viewId = viewId;
  }

  /**
   * Wraps and throttles (limits the frequency of executed event methods) an {@link View.OnClickListener}.
   *
   * @param listener Click listener to be wrapped.
   *
   * @return The throttled wrapper click listener.
   */
  public static View.OnClickListener wrap(View.OnClickListener listener) {
    return new ClickListenerWrapper(0, listener);
  }

  @Override
  public final void onClick(View view) {
    long currentTime = SystemClock.elapsedRealtime();

    boolean longTimeAgo = (currentTime - lastClickTime) >= 500;
    boolean sameViewId = (lastClickedViewId == viewId);
    // A click passes if at least 500 ms have gone by, or if the last clicked view's id equals this
    // listener's id. The cast holds only for ClickListenerWrapper instances.
    if (longTimeAgo || sameViewId) {((ClickListenerWrapper) this).listener.onClick(view);}

    // The stored id comes from the clicked view, not from viewId.
    lastClickedViewId = view.getId();
    // The time is updated even for ignored clicks. With clicks at 0, 300 and 600 ms, both later
    // clicks are ignored unless the ids match.
    lastClickTime = currentTime;
  }

}
