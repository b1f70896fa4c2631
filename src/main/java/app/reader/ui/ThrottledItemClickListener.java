package app.reader.ui;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

import app.money.imaging.Logger;

/**
 * The same as {@link ThrottledClickListener} for list items: ignores item clicks
 * that come within 500 ms of the previous one.
 *
 */
public abstract class ThrottledItemClickListener implements AdapterView.OnItemClickListener {

  /**
   * The time of the last item click.
   */
  public static long lastItemClickTime = 0;

  private AdapterView.OnItemClickListener listener;
  private ThrottledItemClickListener(AdapterView.OnItemClickListener listener) {
    this.listener = listener;
  }
  public ThrottledItemClickListener() {}

  /**
   * Throttles (limits the frequency of executed event methods) an {@link AdapterView.OnItemClickListener}.
   *
   * @param listener Click listener to be wrapped.
   *
   * @return The throttled wrapper click listener.
   */
  public static AdapterView.OnItemClickListener wrap(final AdapterView.OnItemClickListener listener) {
    // An anonymous subclass is used because the class is abstract and this constructor is private.
    return new ThrottledItemClickListener(listener) { };
  }

  public static final String TAG = ThrottledItemClickListener.class.getSimpleName();

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // elapsedRealtime only moves forward, so changes to the wall clock don't affect the throttle.
    long currentTime = SystemClock.elapsedRealtime();

    // The timestamp is static, so one throttle covers all item listeners. It is separate from the
    // view click throttle.
    if ((currentTime - lastItemClickTime) >= 500) {
      listener.onItemClick(parent, view, position, id);

    } else {

      Logger.log(TAG, "ignored", Logger.LogLevel.DEBUG);
    }
    // This updates even for ignored clicks. With item clicks at 0, 400 and 800 ms, only the first
    // one passes.
    lastItemClickTime = currentTime;
  }

}
