/*
 * Fans out headset jack broadcasts from one shared receiver to a list of listeners. start
 * registers the receiver with a context, and registers again only when a different context object
 * is passed. register adds a listener at most once, and unregister removes it. onReceive reads the
 * broadcast's state extra: 1 calls onPlugged on every listener, and 0 calls onUnplugged. Any other
 * value, including the -1 default used when the extra is absent, is ignored.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.money.imaging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches headset plugged/unplugged broadcasts to registered listeners.
 *
 * @see HeadsetPlugReceiver.HeadsetListener
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

    /**
     * Receive headset plugged/unplugged intents.
     *
     * @see HeadsetPlugReceiver#register(HeadsetListener)
     * @see HeadsetPlugReceiver#unregister(HeadsetListener)
     */
    public interface HeadsetListener {
        void onUnplugged();
        /**
         * sticky is true when the call comes from the broadcast replayed at registration, which
         * reports a jack already plugged in rather than a new plug event.
         */
        void onPlugged(boolean sticky);
    }
    public static final String TAG = HeadsetPlugReceiver.class.getSimpleName();

    /** The singleton instance. */
    @SuppressLint("StaticFieldLeak")
    public static final HeadsetPlugReceiver INSTANCE = new HeadsetPlugReceiver();
    /** The registered listeners. */
    public final List<HeadsetListener> listeners = new ArrayList<>();

    /**
     * Context
     */
    public Context context;

    /**
     * Listens for the headset plug broadcasts in the given (application) context.
     */
    public void start(Context context) {
        // Contexts are compared by reference, so calling again with the same context does nothing
        // and avoids duplicate deliveries.
        if (this.context != context) {
            this.context = context;
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    /**
     * Register for audio jack connect/disconnect Intents.
     */
    public void register(HeadsetListener listener) {
        Logger.log(TAG, "register " + listener, Logger.LogLevel.DEBUG);
        // This check keeps a listener from being called twice for one broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    /**
     * Unregister a listener.
     */
    public void unregister(HeadsetListener listener) {
        Logger.log(TAG, "unregister " + listener, Logger.LogLevel.DEBUG);
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            int state = intent.getIntExtra("state", -1);
            if (state == 1) {
                Logger.log(TAG, "received action: PLUGGED", Logger.LogLevel.DEBUG);

                // Tell listeners whether this is the sticky broadcast replayed on registration.
                boolean intentIsSticky = isInitialStickyBroadcast();

                // Looping over a copy lets a listener register or unregister during its callback
                // without a ConcurrentModificationException.
                for (HeadsetListener listener : new ArrayList<>(listeners)) {
                    Logger.log(TAG, "postPluggedAction to " + listener, Logger.LogLevel.DEBUG);
                    listener.onPlugged(intentIsSticky);
                }

            }
            else if (state == 0) {
                Logger.log(TAG, "received action: UNPLUGGED", Logger.LogLevel.DEBUG);

                for (HeadsetListener listener : new ArrayList<>(listeners)) {
                    Logger.log(TAG, "postUnpluggedAction to " + listener, Logger.LogLevel.DEBUG);
                    listener.onUnplugged();
                }

            }
        }
    }
}
