/*
 * Tracks whether the device has network connectivity in static state and tells registered
 * listeners whenever that state changes. init builds the single receiver instance; its constructor
 * reads the current state from ConnectivityManager and registers for connectivity broadcasts. Each
 * broadcast updates the connected flag, then notifies every listener. The flag and the listener
 * list are shared through the static lock, and listener callbacks always run while that lock is
 * held.
 */
package app.reader.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import app.money.imaging.Logger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class ConnectivityReceiver extends BroadcastReceiver
{
    public static final String TAG = ConnectivityReceiver.class.getSimpleName();
    /**
     * Set once by init; a second init call throws instead of registering a second receiver.
     */
    public static ConnectivityReceiver instance;
    public static final Object lock = new Object();
    public static boolean connected;
    public static final List<ConnectivityListener> listeners;

    static
    {
        listeners = new ArrayList<ConnectivityListener>();
    }

    public ConnectivityReceiver(final Context context)
    {
        // Reads the state before registering, so the flag is already set when the first broadcast
        // or a listener query arrives.
        connected = checkConnectivity(context);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static boolean isConnected()
    {
        synchronized (lock)
        {
            return connected;
        }
    }

    /**
     * Connected only when there is an active network and it reports connected; no active network
     * gives false.
     */
    public static boolean checkConnectivity(final Context context)
    {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * isConnected takes the same lock again, which works because Java monitors are reentrant for
     * the thread that holds them.
     */
    public static void notifyListener(final ConnectivityListener listener)
    {
        synchronized (lock)
        {
            if (isConnected())
            {
                listener.onConnected();
            }
            else
            {
                listener.onDisconnected();
            }
        }
    }

    public static void addListener(final ConnectivityListener listener)
    {
        synchronized (lock)
        {
            // A null listener is ignored. A listener already in the list is not added twice and is
            // not notified again.
            if (null == listener) return;

            if (!listeners.contains(listener))
            {
                listeners.add(listener);
                // A new listener is told the current state at once, so it need not wait for the
                // next broadcast.
                notifyListener(listener);
            }
        }
    }

    public static synchronized void init(final Context context)
    {
        if (instance != null)
        {
            throw new IllegalStateException();
        }

        instance = new ConnectivityReceiver(context);
    }

    public static void removeListener(final ConnectivityListener listener)
    {
        synchronized (lock)
        {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Logger.log(TAG, StringUtils.newLogBuilder("ConnectivityChangeReceiver.onReceive")
                                     .append(intent.toString()).toString(), Logger.LogLevel.DEBUG);

        Bundle extras = intent.getExtras();
        // Logs every extra and its class at debug level; a null value is logged as the text "null"
        // so toString and getClass are not called on null.
        for (final String key: extras.keySet())
        {
            Object value = extras.get(key);
            if (value == null) value = "null";
            Logger.log(TAG, String.format("key/value: %s %s (%s)", key, value.toString(),
                                          value.getClass().getName()), Logger.LogLevel.DEBUG);
        }

        // EXTRA_NO_CONNECTIVITY, when present, decides the state directly, so true gives
        // disconnected; when it is absent the state is queried from ConnectivityManager instead.
        final boolean extra_available = intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
        final boolean extra_value = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (extra_available)
        {
            Logger.log(TAG, "EXTRA_NO_CONNECTIVITY: " + extra_value, Logger.LogLevel.DEBUG);

            synchronized (lock)
            {
                connected = !extra_value;
            }
        }
        else
        {
            Logger.log(TAG, "EXTRA_NO_CONNECTIVITY is missing.", Logger.LogLevel.DEBUG);
            boolean is_connected = checkConnectivity(context);

            synchronized (lock)
            {
                connected = is_connected;
            }
        }

        synchronized (lock)
        {
            // Iterates over a copy because callbacks run on this thread with the reentrant lock
            // held, so a listener calling addListener or removeListener would otherwise change the
            // list mid-loop and throw ConcurrentModificationException.
            final List<ConnectivityListener> copy = new ArrayList<>();
            copy.addAll(listeners);
            for (final ConnectivityListener listener: copy)
            {
                notifyListener(listener);
            }
        }
    }

    public interface ConnectivityListener
    {
        public abstract void onConnected();
        public abstract void onDisconnected();
    }
}
