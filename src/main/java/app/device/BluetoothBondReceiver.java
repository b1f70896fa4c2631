/*
 * Shared receiver that turns system Bluetooth broadcasts into Listener callbacks. start registers
 * it once per context for adapter on/off and bond-state changes. onReceive maps each broadcast to
 * one callback per registered listener, handed to DeviceUtils.post2 rather than called inline.
 * unregisterIfIdle tears everything down once no listener reports isActive, and teardown also
 * empties the listener list, so listeners must register again after the next start.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.money.imaging.Logger;
import device.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public final class BluetoothBondReceiver extends BroadcastReceiver {

    /**
     * Single shared instance; its listener list, registration flag and stored context are the
     * state every caller works on.
     */
    public static final BluetoothBondReceiver INSTANCE = new BluetoothBondReceiver();
    public static final String TAG = BluetoothBondReceiver.class.getSimpleName();
    public final List<Listener> listeners = new ArrayList<>();
    public boolean registered;
    public Context context;

    /**
     * Listens for Bluetooth on/off and bond-state broadcasts in the given (application) context;
     * unregisterIfIdle stops listening.
     */
    public void start(Context context) {
        // The identity check against the stored context keeps a repeated start with the same
        // context from registering the receiver twice.
        if (this.context != context) {
            this.context = context;
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void register(Listener listener) {
        Logger.log(TAG, "register " + listener.toString(), Logger.LogLevel.DEBUG);
        // Duplicates by equals are skipped, so a listener registered twice still gets each event
        // once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * With onDestroy true the isActive poll is skipped and the receiver is torn down at once;
     * otherwise one active listener keeps it registered. An empty listener list counts as idle.
     */
    public void unregisterIfIdle(boolean onDestroy) {
        if (registered) {
            boolean hasActive = false;

            if (!onDestroy) {
                for (Listener listener : listeners) {
                    if (listener.isActive()) {
                        hasActive = true;
                        break;
                    }
                }
            }

            if (!hasActive) {
                context.unregisterReceiver(this);
                context = null;
                registered = false;
                listeners.clear();
            }
        }
    }

    public void unregister(Listener listener) {
        Logger.log(TAG, "unregister " + listener.toString(), Logger.LogLevel.DEBUG);
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.LogLevel level = Logger.LogLevel.DEBUG;
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra falls back to BluetoothAdapter.ERROR, which matches neither branch,
            // so it and the turning-on and turning-off states post nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                Logger.log(TAG, "postEnabledEvent", level);
                for (Listener listener : listeners)
                    DeviceUtils.post2(listener::onBluetoothEnabled);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                Logger.log(TAG, "postDisabledEvent", level);
                for (Listener listener : listeners)
                    DeviceUtils.post2(listener::onBluetoothDisabled);
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothDevice.BOND_NONE) {
                Logger.log(TAG, "postDeviceBondingCancelledEvent", level);
                for (Listener listener : listeners)
                    DeviceUtils.post2(listener::onBondingCancelled);
            } else {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // This checks the device's own current bond state instead of the broadcast extra,
                // so a bonding-in-progress broadcast, or one with no bond-state extra, posts
                // nothing unless the device is already bonded.
                if (bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Logger.log(TAG, "postDeviceBondedEvent", level);
                    for (Listener listener : listeners)
                        DeviceUtils.post2(() -> listener.onDeviceBonded(new BluetoothDeviceInfo(bluetoothDevice)));
                }
            }
        }
    }

    public interface Listener {
        void onBluetoothEnabled();

        void onBluetoothDisabled();

        void onDeviceBonded(RemoteDevice device);

        void onBondingCancelled();

        /**
         * Polled only by unregisterIfIdle to decide whether the receiver may stop.
         */
        boolean isActive();
    }
}
