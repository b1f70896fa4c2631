/*
 * Runs one Bluetooth discovery session at a time for a given reader model. start resets any
 * previous session through stop, registers for the scanner's broadcast filter and begins
 * discovery. onReceive turns found devices whose names match a prefix filter into DeviceInfo
 * entries for the single Listener. Posted callbacks read the listener field again when they run,
 * so stop, which nulls it, silences events still queued from the old session.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.money.imaging.Logger;
import app.roam.model.DeviceInfo;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReaderModel;
import device.util.DeviceUtils;

public final class BluetoothScanReceiver extends BroadcastReceiver {

    public static final String TAG = BluetoothScanReceiver.class.getSimpleName();
    public boolean registered;
    public Context context;
    public BluetoothScanner scanner;
    public ReaderModel device;
    public String[] nameFilters;
    public Listener listener;

    /**
     * Fills in the fields, registers for discovery broadcasts and starts a Bluetooth scan for
     * readers of the given model whose names start with one of nameFilters. Returns false, and
     * leaves nothing registered, when discovery cannot start (no adapter, Bluetooth off).
     */
    public boolean start(Context context, BluetoothScanner scanner, ReaderModel device, String[] nameFilters, Listener listener) {
        Logger.log(TAG, "start", Logger.LogLevel.DEBUG);
        // Stopping first cancels a running scan and unregisters, so the registration below cannot
        // register the receiver twice.
        stop();
        this.context = context;
        this.scanner = scanner;
        this.device = device;
        this.nameFilters = nameFilters;
        this.listener = listener;
        context.registerReceiver(this, scanner.createFilter());
        registered = true;
        if (!scanner.startDiscovery()) {
            // This undoes the registration made just above; without it the receiver would stay
            // registered with no scan running.
            stop();
            return false;
        }
        return true;
    }

    /**
     * Stops the Bluetooth discovery.
     */
    public void stop() {
        Logger.log(TAG, "stop", Logger.LogLevel.DEBUG);
        // Guarded so that calling stop when nothing runs, as start does on first use, skips
        // cancelDiscovery and unregisterReceiver.
        if (registered) {
            scanner.cancelDiscovery();
            context.unregisterReceiver(this);
            listener = null;
            nameFilters = null;
            device = null;
            context = null;
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (bluetoothDevice != null) {
                String name = bluetoothDevice.getName();
                Logger.log(TAG, "discovered: " + name, Logger.LogLevel.DEBUG);

                boolean matched = false;
                // Null or empty names never match, and neither does anything after stop has
                // cleared nameFilters.
                if (!TextUtils.isEmpty(name) && nameFilters != null) {
                    for (String deviceName : nameFilters) {
                        // Prefix match: with filters {"ABC"}, a device named "ABC-1234" matches
                        // and one named "XABC" does not.
                        if (name.startsWith(deviceName)) {
                            matched = true;
                            break;
                        }
                    }
                }

                if (matched) {
                    // The model is the one passed to start, and the connection state starts as
                    // Connectable.
                    final DeviceInfo item = new DeviceInfo(device, ReaderCommType.Bluetooth, name, bluetoothDevice.getAddress(),
                            "", ReaderConnectionState.Connectable);

                    if (listener != null) {
                        Logger.log(TAG, "postReaderDiscoveredEvent to listener", Logger.LogLevel.DEBUG);
                        DeviceUtils.post2(() -> {
                            // Reading the field inside the task, rather than capturing it earlier,
                            // drops the event if stop ran after it was posted.
                            Listener current = listener;
                            if (current != null)
                                current.onReaderDiscovered(item);
                        });
                    }
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Logger.log(TAG, "discovery finished", Logger.LogLevel.DEBUG);
            if (listener != null) {
                Logger.log(TAG, "postDiscoveryCompleteEvent to listener", Logger.LogLevel.DEBUG);
                DeviceUtils.post2(() -> {
                    Listener current = listener;
                    if (current != null)
                        current.onDiscoveryFinished();
                });
            }
        }
    }

    public interface Listener {
        void onReaderDiscovered(DeviceInfo item);

        void onDiscoveryFinished();
    }
}
