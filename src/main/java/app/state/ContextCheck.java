/*
 * Declares two checks against an Android Context, one for support and one for availability.
 */
package app.state;

import android.content.Context;

public interface ContextCheck {
   boolean isSupported(Context context);
   boolean isAvailable(Context context);
}
