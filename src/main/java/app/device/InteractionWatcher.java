package app.device;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Counts every edit of a field as user interaction: the callback runs after each change, once the
 * new text is in place, so it can read the field and reset idle counters.
 */
public class InteractionWatcher implements TextWatcher {

    /** Callback form with a named method; run() forwards to reset(). */
    public interface ResetListener extends Runnable {
        void reset();

        @Override
        default void run() {
            reset();
        }
    }

    public final Runnable callback;

    public InteractionWatcher(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        callback.run();
    }
}
