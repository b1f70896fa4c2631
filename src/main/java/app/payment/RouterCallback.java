/*
 * Serves as the callback handed to the gateway for one request type. Each method looks up the
 * router's handler for eventType when it is called and forwards to it. When no handler is
 * registered, dialogs go into savedDialogs and result data into savedProgress, for
 * registerEventHandler to replay. Responses go through EventRouter.postResponse, which delivers or
 * saves them the same way. The first response turns enabled off, and every later call on the
 * instance is then ignored.
 */
package app.payment;

import app.common.util.StringUtils;
import app.money.imaging.Logger;
import payment.callback.DialogCallback;
import payment.callback.InputOptions;
import app.roam.types.DisplayMessage;
import app.roam.types.ServerRequest;

import java.util.Map;

/**
 * Use *once* to route a response
 * to the correct handler.
 */
public class RouterCallback<K, V> extends DialogCallback<K, V> {

    public EventRouter router;
    public ServerRequest eventType;
    /**
     * Cleared by onResponse; every method checks it first, which makes each instance good for a
     * single response.
     */
    public boolean enabled = true;

    public RouterCallback(EventRouter src, ServerRequest type) {
        router = src;
        eventType = type;
    }

    @Override
    public void onTransactionPrompt(DisplayMessage primaryData, DisplayMessage secondaryData, DialogType callbackType,
                                    InputOptions options, DialogChoice mode) {
        if (enabled) {
            // The lookup happens per event rather than at construction, so a handler registered
            // after the request was sent still receives later events.
            DialogCallback handler = this.router.getEventHandler(eventType);
            if (handler != null) {
                handler.onTransactionPrompt(primaryData, secondaryData, callbackType, options, mode);
            } else {
                // Only the display data is kept and both ids stay null, so registerEventHandler
                // replays this through onTransactionPrompt.
                SavedDialog saved = new SavedDialog(primaryData, null, secondaryData, null, callbackType, options, mode);
                synchronized (this.router.savedDialogs) {
                    this.router.savedDialogs.put(eventType, saved);
                }
                Logger.log("f", "postDialog:: dialog data saved. No registered event handler", Logger.LogLevel.WARN);
                Logger.logStackTrace("f", Logger.LogLevel.WARN);
            }
        }
    }

    @Override
    public void onMessagePrompt(String primaryMsgId, String secondaryMsgId, DialogType callbackType,
                                InputOptions options, DialogChoice choice) {
        if (enabled) {
            DialogCallback handler = this.router.getEventHandler(eventType);
            if (handler != null) {
                handler.onMessagePrompt(primaryMsgId, secondaryMsgId, callbackType, options, choice);
            } else {
                // A non-null secondary id keeps this replayed through onMessagePrompt.
                SavedDialog saved = new SavedDialog(null, primaryMsgId, null, secondaryMsgId != null ? secondaryMsgId : "", callbackType, options, choice);
                synchronized (this.router.savedDialogs) {
                    this.router.savedDialogs.put(eventType, saved);
                }
                Logger.log("f", "postDialog:: dialog data saved. No registered event handler", Logger.LogLevel.WARN);
                Logger.logStackTrace("f", Logger.LogLevel.WARN);
            }
        }
    }

    /**
     * Card events are not saved: with no registered handler they are only logged and dropped.
     */
    @Override
    public void onCardError(DisplayMessage data, String key) {
        if (enabled) {
            DialogCallback handler = this.router.getEventHandler(eventType);
            if (handler != null) {
                // Without a key the data is passed on as a plain card event
                if (key == null) {
                    handler.onCardEvent(data);
                } else {
                    handler.onCardError(data, key);
                }
            } else {
                Logger.log("f", "postProgress:: No registered event handler", Logger.LogLevel.WARN);
                Logger.logStackTrace("f", Logger.LogLevel.WARN);
            }
        }
    }

    @Override
    public void onResponse(Map<K, V> response) {
        if (enabled) {
            // Cleared before posting, so any further call on this instance, including one made
            // while postResponse is still running, is ignored.
            enabled = false;
            this.router.postResponse(eventType, (Map) response);
        }
    }

    @Override
    public void onResultData(Map<String, String> data) {
        if (enabled) {
            DialogCallback handler = this.router.getEventHandler(eventType);
            if (handler != null) {
                Logger.log("f", StringUtils.builder("postProgress::").append(eventType.toString()).append(" to registered event handler").toString(), Logger.LogLevel.INFO);
                handler.onResultData(data);
                // Drops progress saved earlier for this type, so a later registration does not
                // replay data older than what was just delivered.
                this.router.removeSavedProgress(eventType);
            } else {
                Logger.log("f", StringUtils.builder("postProgress::").append(eventType.toString()).append(" saved since no registered event handler").toString(), Logger.LogLevel.WARN);
                Logger.log("f", this.router.handlers.toString(), Logger.LogLevel.DEBUG);
                synchronized (this.router.savedProgress) {
                    // Overwrites any earlier saved progress for the type, so only the newest data
                    // map is replayed.
                    this.router.savedProgress.put(eventType, data);
                }
            }
        }
    }

    @Override
    public void onCardEvent(DisplayMessage data) {
        // Passing a null key makes onCardError call the handler's onCardEvent, so both entry
        // points share the enabled check and the no-handler logging.
        onCardError(data, null);
    }
}
