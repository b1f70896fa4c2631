/*
 * Runs one Bluetooth discovery pass and updates the reader list held by the owner's presenter.
 * start registers for device-found and discovery-finished broadcasts, then begins the scan. Each
 * found device whose name equals a known reader's label marks that reader as seen, and other names
 * are collected. When the scan finishes, readers that were neither seen nor named are set to
 * Unavailable unless they are Connected, Connecting or SettingUp. Both collected sets are then
 * cleared. The pending flag makes repeated start or stop calls no-ops.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.roam.model.DeviceInfo;
import app.roam.types.ReaderConnectionState;
import app.settings.peripherals.ReaderManagerPresenter;
import app.settings.peripherals.ReaderManagerPresenter.ManagerDiscoveryCallback;

import java.util.ArrayList;
import java.util.List;

public final class DiscoveryReceiver extends BroadcastReceiver {
    /**
     * This flag is true between start and stop, so the receiver is never registered or
     * unregistered twice.
     */
    public boolean pending;
    /**
     * The owner must be a ManagerDiscoveryCallback, because onReceive casts it to reach the
     * presenter.
     */
    public DiscoveryListener owner;
    public interface DiscoveryListener {}

    public DiscoveryReceiver() {
    }

    /**
     * Listens for discovery results on behalf of owner and starts a Bluetooth scan. A receiver
     * already started is left as it is.
     */
    public void start(Context context, DiscoveryListener owner) {
        if (!pending) {
            this.owner = owner;
            // The receiver is registered before discovery begins, so no found-device broadcast can
            // arrive unheard.
            context.registerReceiver(this, BluetoothScanner.INSTANCE.createFilter());
            pending = true;
            BluetoothScanner.INSTANCE.startDiscovery();
        }
    }

    /** Stops the scan and the listening; results still queued are dropped with the owner. */
    public void stop(Context context) {
        if (pending) {
            BluetoothScanner.INSTANCE.cancelDiscovery();
            context.unregisterReceiver(this);
            pending = false;
            owner = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ReaderConnectionState unavailStatus = ReaderConnectionState.Unavailable;
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = device.getName();
            ReaderManagerPresenter controller = ((ManagerDiscoveryCallback) owner).controller;
            // Find the first known reader with the discovered device's name.
            DeviceInfo match = null;
            if (name != null) {
                for (DeviceInfo reader : controller.availableReaders) {
                    if (reader.label.equals(name)) {
                        match = reader;
                        break;
                    }
                }
            }
            // A matched reader is recorded as seen. If it was Unavailable, for example after an
            // earlier pass missed it, it becomes Connectable and its listeners are told.
            if (match != null) {
                controller.pairedReaders.add(match);
                if (match.state == unavailStatus) {
                    match.state = ReaderConnectionState.Connectable;
                    match.notifyListeners();
                }
            }
            else {
                // Unmatched names, including a null name, are kept for the finish step, which
                // skips readers whose label is among them.
                controller.pairedNames.add(name);
            }
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            ReaderManagerPresenter controller = ((ManagerDiscoveryCallback)owner).controller;
            // Readers not seen during this discovery are marked unavailable unless they are in use.
            List<DeviceInfo> remaining = new ArrayList<>();
            for (DeviceInfo reader : controller.availableReaders) {
                if (!controller.pairedReaders.contains(reader)) {
                    remaining.add(reader);
                }
            }
            for (DeviceInfo unpaired : remaining) {
                if (!controller.pairedNames.contains(unpaired.label)) {
                    ReaderConnectionState status = unpaired.state;
                    // Readers in active use keep their state even when this scan did not find
                    // them.
                    if (status != ReaderConnectionState.Connected &&
                            status != ReaderConnectionState.Connecting &&
                            status != ReaderConnectionState.SettingUp) {
                        unpaired.state = unavailStatus;
                        unpaired.notifyListeners();
                    }
                }
            }
            // Clearing both sets means the next discovery pass starts with nothing marked as seen.
            controller.pairedNames.clear();
            controller.pairedReaders.clear();
        }
    }
}
