package app.reader.ui;

import android.view.View;

/**
 * Holds the listener that {@link ThrottledClickListener} forwards clicks to.
 */
public final class ClickListenerWrapper extends ThrottledClickListener {

  public final View.OnClickListener listener;

  public ClickListenerWrapper(int viewId, View.OnClickListener listener) {
    // Id 0 matches the id that wrap uses. The base constructor doesn't keep the second argument.
    super(viewId, null);
    this.listener = listener;
  }

}
