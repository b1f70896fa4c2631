/*
 * Routes callbacks for each ServerRequest type to at most one registered DialogCallback, and keeps
 * what arrives while none is registered so it can be replayed later. Four EnumMaps, each with its
 * own lock, hold the handlers and the saved responses, dialogs and progress data. RouterCallback
 * writes into the saved dialog and progress maps, and postResponse fills savedResponses.
 * registerEventHandler then delivers at most one saved item and removes it, preferring a response
 * over a dialog over progress. Whenever handlers is locked together with another map, handlers is
 * locked first.
 */
package app.payment;

import app.common.util.StringUtils;
import app.money.imaging.Logger;
import payment.callback.DialogCallback;
import payment.callback.MapCallback;
import app.roam.types.ServerRequest;
import app.terminal.config.TerminalConfig;

import java.util.EnumMap;
import java.util.Map;

/**
 * Superclass for event processing. Saves dialog requests and responses
 * and forwards them to registered event handlers.
 * Each manager has one instance, to separate event traffic by source.
 */
public abstract class EventRouter {

    /**
     * Gives subclasses access to the sibling managers; getConfig reads the merchant configuration
     * through core.serviceManager.
     */
    public final PaymentCore core;

    /**
     * One handler per request type; registering again for the same type replaces the earlier
     * handler.
     */
    public final Map<ServerRequest, DialogCallback> handlers =
            new EnumMap<ServerRequest, DialogCallback>(ServerRequest.class);
    /**
     * The response posted for a type while no handler was registered; a later post for the same
     * type overwrites it, so only the latest is replayed.
     */
    public final Map<ServerRequest, Map> savedResponses =
            new EnumMap<ServerRequest, Map>(ServerRequest.class);
    /**
     * Filled by RouterCallback's prompt methods when no handler is registered, one dialog per type
     * with the newest kept.
     */
    public final Map<ServerRequest, SavedDialog> savedDialogs =
            new EnumMap<ServerRequest, SavedDialog>(ServerRequest.class);
    /**
     * Filled by RouterCallback.onResultData when no handler is registered, one data map per type
     * with the newest kept.
     */
    public final Map<ServerRequest, Map> savedProgress =
            new EnumMap<ServerRequest, Map>(ServerRequest.class);

    public EventRouter(PaymentCore core) {
        this.core = core;
    }

    public TerminalConfig getConfig() {
        return core.serviceManager.getMerchantConfig();
    }

    /**
     * Holding the handlers lock for the whole call keeps postResponse and shutDown from running in
     * between, so a saved item is either replayed here or reaches the new handler directly, not
     * both.
     */
    public void registerEventHandler(ServerRequest type, DialogCallback event) {
        Logger.log("f", StringUtils.builder("registerEventHandler:").append(type.toString()).toString(), Logger.LogLevel.INFO);

        synchronized(handlers) {
            boolean found = false;
            synchronized(savedResponses) {
                found = savedResponses.containsKey(type);
            }
            // With a saved response the handler only receives that response and is not put into
            // handlers, so later events for this type find no handler until it registers again.
            if (found) {
                Logger.log("f", "return saved response:" + type.toString(), Logger.LogLevel.WARN);
                Map<String, String> response = getSavedResponse(type);
                removeSavedResponse(type);
                event.onResponse(response);

            } else {
               handlers.put(type, event);
               synchronized(savedDialogs) {
                   found = savedDialogs.containsKey(type);
               }
               if (found) {
                   SavedDialog saved = getSavedDialog(type);
                   // A null secondaryId marks a saved transaction prompt, which carries
                   // DisplayMessage data; a message prompt always stores a non-null secondaryId
                   // and is replayed with its message ids.
                   if (saved.getSecondaryId() == null) {
                       event.onTransactionPrompt(saved.getPrimaryData(), saved.getSecondaryData(), saved.getCallbackType(), saved.getOptions(), saved.getMode());
                   } else {
                       event.onMessagePrompt(saved.getPrimaryId(), saved.getSecondaryId(), saved.getCallbackType(), saved.getOptions(), saved.getMode());
                   }
                   // Removed after replay so that the next registration for this type does not
                   // show the same dialog again.
                   removeSavedDialog(type);
               } else {
                    synchronized(savedProgress) {
                        found = savedProgress.containsKey(type);
                    }
                    if (found) {
                        Logger.log("f", "return saved progress:" + type.toString(), Logger.LogLevel.WARN);
                        Map<String, String> response = getSavedProgress(type);
                        removeSavedProgress(type);
                        event.onResultData(response);
                    }
               }

            }
        }
    }

    public void unregisterEventHandler(ServerRequest type) {
        Logger.log("f", StringUtils.builder("unregisterEventHandler:").append(type.toString()).toString(), Logger.LogLevel.DEBUG);

        synchronized(handlers) {
           handlers.remove(type);
        }
    }

    public DialogCallback getEventHandler(ServerRequest type) {
        synchronized(handlers) {
            return handlers.get(type);
        }
    }

    /**
     * The handlers lock stays held while getEventHandler takes it again, which Java's reentrant
     * monitors allow. A delivered response also clears any older saved response for the type, so a
     * later registration does not replay stale data.
     */
    public void postResponse(ServerRequest type, Map<String, String> response) {
        synchronized(handlers) {
            MapCallback callback = getEventHandler(type);
            if (callback != null) {
                Logger.log("f", StringUtils.builder("postResponse::").append(type.toString()).append(" to registered event handler").toString(), Logger.LogLevel.INFO);
                callback.onResponse(response);
                removeSavedResponse(type);

            } else {
                Logger.log("f", StringUtils.builder("postResponse::").append(type.toString()).append(" saved since no registered event handler").toString(), Logger.LogLevel.WARN);
                synchronized(savedResponses) {
                    savedResponses.put(type, response);
                }
            }
        }
    }

    public final void removeSavedResponse(ServerRequest type) {
        synchronized(savedResponses) {
            Logger.log("f", "remove saved response data for " + type.toString(), Logger.LogLevel.DEBUG);
            savedResponses.remove(type);
        }
    }

    public final void removeSavedDialog(ServerRequest type) {
        synchronized(savedDialogs) {
            Logger.log("f", "remove saved dialog data for " + type.toString(), Logger.LogLevel.DEBUG);
            savedDialogs.remove(type);
        }
    }

    public final void removeSavedProgress(ServerRequest type) {
        synchronized(savedProgress) {
            Logger.log("f", "remove saved progress data for " + type.toString(), Logger.LogLevel.DEBUG);
            savedProgress.remove(type);
        }
    }

    public final Map<String, String> getSavedResponse(ServerRequest type) {
        synchronized(savedResponses) {
            return savedResponses.get(type);
        }
    }

    public final SavedDialog getSavedDialog(ServerRequest type) {
        synchronized(savedDialogs) {
            return savedDialogs.get(type);
        }
    }

    public final Map<String, String> getSavedProgress(ServerRequest type) {
        synchronized(savedProgress) {
            return savedProgress.get(type);
        }
    }

    /**
     * Saved data is cleared before the handlers, all under the handlers lock, so a registration
     * running at the same time cannot replay an entry that is about to be discarded.
     */
    public void shutDown() {
        synchronized(handlers) {
            synchronized(savedProgress) {
                savedProgress.clear();
            }
            synchronized(savedDialogs) {
                savedDialogs.clear();
            }
            synchronized(savedResponses) {
                savedResponses.clear();
            }
            handlers.clear();
        }

    }
}
