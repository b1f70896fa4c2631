/*
 * Tracks USB devices with one specific vendor id and relays their attachment and detachment to
 * registered listeners, posting each callback through DeviceUtils.post2 rather than running it
 * inline. start must run before scanConnectedDevices, because it gets the UsbManager from the
 * application context and registers both broadcast receivers. After that, broadcasts and rescans
 * keep attachedDevice set to the supported device seen most recently. The isInitial flag tells
 * listeners whether the event came from a scan (true) or from a live attach broadcast (false).
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import device.util.DeviceUtils;

import app.money.imaging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbDeviceMonitor {

    public static final UsbDeviceMonitor INSTANCE = new UsbDeviceMonitor();
    public final List<UsbDeviceListener> listeners = new ArrayList<>();

    public interface UsbDeviceListener {
        void onDeviceAttached(UsbDevice usbDevice, boolean isInitial);

        void onDeviceDetached(UsbDevice usbDevice);
    }

    public boolean isStarted;
    public boolean isRegistered;
    public UsbManager usbManager;
    public UsbDevice attachedDevice;
    public Context context;

    public final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The detach event is posted first, and then attachedDevice is cleared. The check
                // is by vendor id only, not against the device that was recorded.
                if (device != null && isSupportedDevice(device)) {
                    postDetachedEvent(device);
                    attachedDevice = null;
                }
            }
        }
    };

    public final BroadcastReceiver attachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && isSupportedDevice(device)) {
                    attachedDevice = device;
                    postAttachedEvent(device, false);
                }
            }
        }
    };

    /**
     * Logs every check. The vendor id is the only criterion; product id and device class are not
     * consulted.
     */
    public static boolean isSupportedDevice(UsbDevice device) {
        int vendorId = device.getVendorId();
        Logger.log("h0", "isSupportedDevice::" + (9969 == vendorId) + "::" + device, Logger.LogLevel.DEBUG);
        return 9969 == vendorId;
    }

    public final void postAttachedEvent(final UsbDevice usbDevice, final boolean fromPermissionRequest) {
        Logger.log("h0", "postAttachedEvent::" + usbDevice, Logger.LogLevel.DEBUG);
        for (final UsbDeviceListener l : listeners) {
            // Each listener gets its own posted task, which captures the device and the flag.
            DeviceUtils.post2(() -> l.onDeviceAttached(usbDevice, fromPermissionRequest));
        }
    }

    private void postDetachedEvent(final UsbDevice usbDevice) {
        Logger.log("h0", "postDetachedEvent::" + usbDevice, Logger.LogLevel.DEBUG);
        for (final UsbDeviceListener l : listeners) {
            DeviceUtils.post2(() -> l.onDeviceDetached(usbDevice));
        }
    }

    public final void register(UsbDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Listens for attach and detach broadcasts, then reports the supported devices already
     * connected. A second call only rescans.
     */
    public final void start(Context context) {
        if (!isStarted) {
            // The application context is kept so the receivers are not tied to a short-lived
            // activity; the passed context is used only when no application context is available.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
            this.context.registerReceiver(attachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            this.context.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            isRegistered = true;
            isStarted = true;
        }
        scanConnectedDevices();
    }

    public final void scanConnectedDevices() {
        // Posts every supported device it finds. When there are several, attachedDevice ends up as
        // the last one in the HashMap's iteration order.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (device != null && isSupportedDevice(device)) {
                attachedDevice = device;
                postAttachedEvent(device, true);
            }
        }
    }
}
