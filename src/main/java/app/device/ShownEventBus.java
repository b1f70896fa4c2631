/*
 * Process-wide registry for dialog events. postShownEvent fans a tag out to every ShownListener,
 * ResultListeners are kept as a deduplicated list, and tag-keyed StatusListeners live in one map
 * reachable under four field names. None of the collections are synchronized.
 */
package app.device;

import app.history.dialog.base.AlertDialogFragment;
import app.money.imaging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShownEventBus {
    public static final ShownEventBus INSTANCE = new ShownEventBus();
    /**
     * One entry per tag: putting a second listener under the same tag replaces the first.
     */
    public final Map<String, StatusListener> statusByTag = new HashMap<>();
    /** The same map as statusByTag, under the names the dialog hosts register with. */
    public final Map<String, StatusListener> listeners = statusByTag;
    public final Map<String, StatusListener> callbacks = statusByTag;
    public final Map<String, StatusListener> tagListeners = statusByTag;
    public final List<ResultListener> resultListeners = new ArrayList<>();
    public final List<ShownListener> shownListeners = new ArrayList<>();

    public void postShownEvent(String tag) {
        // Listeners run inline in registration order; with none registered, only a debug line is
        // logged.
        if (shownListeners.size() > 0) {
            Logger.log("e0", "postShownEvent::" + tag, Logger.LogLevel.DEBUG);
            for (ShownListener listener : shownListeners) {
                listener.onShown(tag);
            }
        } else {
            Logger.log("e0", "No registered shown event listener for " + tag, Logger.LogLevel.DEBUG);
        }
    }

    public void register(ResultListener listener) {
        // Compared by equals, so registering the same listener again is a no-op.
        if (!resultListeners.contains(listener))
            resultListeners.add(listener);
    }

    public interface ResultListener {
        void onResult(String tag, AlertDialogFragment.ButtonType button);
    }

    public interface StatusListener {
        void onTagFound(String tag);

        void onTagLost(String tag);

        void onTagError(String tag);
    }

    public interface ShownListener {
        void onShown(String tag);
    }
}
