/*
 * Coordinates USB reader detection and connection through one shared instance. startMonitoring
 * hooks a UsbAttachListener into UsbDeviceMonitor. The first attach sets connecting and tells each
 * ReaderConnectionListener a reader is available; later attaches are ignored until a
 * ReaderStatusCallback outcome clears the flag. connect releases any connected reader through the
 * DeviceConfig in listener, then internalConnect initializes the USB readers and attaches
 * statusCallback, which detaches itself on its first outcome.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;

import app.common.util.CommonUtils;
import app.money.imaging.Logger;
import app.payment.DeviceConfig;
import payment.callback.StatusListener;
import app.reader.ui.BluetoothReaderState;
import app.roam.types.ReaderCommType;
import app.roam.types.ReceiptOption;

import java.util.ArrayList;
import java.util.List;

public final class UsbReaderHelper {

    public static final UsbReaderHelper INSTANCE = new UsbReaderHelper();
    /**
     * One instance, so the addListener in internalConnect and each removeListener in its handlers
     * refer to the same object.
     */
    public final StatusListener statusCallback = new ReaderStatusCallback();
    /**
     * Null until the first startMonitoring; non-null means the monitor is already running, and
     * later calls only rescan.
     */
    public UsbDeviceMonitor.UsbDeviceListener usbHandle;
    /**
     * connect does nothing while this is null, and internalConnect dereferences it without a
     * check, so it must be set before either runs.
     */
    public DeviceConfig listener;
    /**
     * Gate for attach notifications: true from the first handled attach until an outcome callback,
     * and reset to false when monitoring first starts.
     */
    public boolean connecting;
    public boolean pending;

    public final List<ReaderConnectionListener> listeners = new ArrayList<>();

    public static boolean isUsbOtgSupported(Context context) {
        boolean supported = context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        Logger.log("AndroidDeviceHelper", "isUsbOtgSupported::" + supported, Logger.LogLevel.DEBUG);
        // Both the USB host feature and ReaderRegistry.usbEnabled are required; the log line above
        // shows only the feature check.
        return supported && ReaderRegistry.usbEnabled;
    }

    public void connect(Context context, BluetoothReaderState state) {
        Logger.log("b1", "connect", Logger.LogLevel.DEBUG);
        if (listener != null) {
            if (listener.isConnected()) {
                // A connected reader is released first, and the new connection starts only in the
                // release callback, after the state's connected reader is cleared.
                listener.releaseReader(() -> {
                    state.setConnectedReader(null);
                    internalConnect(context, state);
                });
            } else {
                internalConnect(context, state);
            }
        }
    }

    public final void internalConnect(Context context, BluetoothReaderState state) {
        CommonUtils.logLatency("Start usb auto detection");
        Logger.log("b1", "internalConnect", Logger.LogLevel.DEBUG);
        // Clears the state's current reader before a new one is initialized.
        state.setCurrentReader(null);
        listener.initReader(context, ReaderRegistry.usbReaders(), ReaderCommType.Usb);
        listener.addListener(statusCallback);
    }

    public boolean isConnecting() {
        Logger.log("b1", "isConnecting: " + connecting, Logger.LogLevel.DEBUG);
        return connecting;
    }

    public void register(ReaderConnectionListener listener) {
        Logger.log("b1", "register " + listener.toString(), Logger.LogLevel.DEBUG);
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void startMonitoring(Context context) {
        Logger.LogLevel level = Logger.LogLevel.DEBUG;
        Logger.log("b1", "startMonitoringUsbDeviceAttachment", level);
        if (usbHandle == null) {
            connecting = false;
            usbHandle = new UsbAttachListener();
            UsbDeviceMonitor.INSTANCE.register(usbHandle);
            UsbDeviceMonitor.INSTANCE.start(context);
        } else {
            Logger.log("b1", "startMonitoringUsbDeviceAttachment:: already started, rescan", level);
            UsbDeviceMonitor.INSTANCE.scanConnectedDevices();
        }
    }

    public void unregister(ReaderConnectionListener listener) {
        Logger.log("b1", "unregister " + listener.toString(), Logger.LogLevel.DEBUG);
        listeners.remove(listener);
    }

    public interface ReaderConnectionListener {
        void onReaderAvailable(boolean physical);

        void onRelease();
    }

    public class UsbAttachListener implements UsbDeviceMonitor.UsbDeviceListener {
        @Override
        public void onDeviceDetached(UsbDevice device) {
            CommonUtils.logLatency("Release USB reader with device");
            // Detach notifies listeners but leaves connecting unchanged.
            for (ReaderConnectionListener listener : listeners)
                listener.onRelease();
        }

        @Override
        public void onDeviceAttached(UsbDevice device, boolean physical) {
            Logger.LogLevel level = Logger.LogLevel.DEBUG;
            Logger.log("b1", "attach: " + device.getVendorId(), level);

            // Two attach events in a row notify listeners once: the first sets connecting, and the
            // second finds it true and only logs.
            if (!connecting) {
                Logger.log("b1", "notifyListeners", level);
                connecting = true;
                for (ReaderConnectionListener listener : listeners)
                    listener.onReaderAvailable(physical);
            }
        }
    }

    /**
     * Five handlers (onReady, onWarning, onConnected, onSetup, onSigned) clear connecting and
     * remove this callback from the DeviceConfig, whatever their flag says. The other four do
     * nothing, so they neither unblock attaches nor detach it.
     */
    public class ReaderStatusCallback implements StatusListener {

        ReaderStatusCallback() {

        }

        @Override
        public void onReady(boolean deviceNotSupported) {
            Logger.log("b1", "deviceNotSupported", Logger.LogLevel.DEBUG);
            connecting = false;
            listener.removeListener(this);
        }

        @Override
        public void onWarning(boolean connectionFailed, String message) {
            Logger.log("b1", "connectionFailed", Logger.LogLevel.DEBUG);
            connecting = false;
            listener.removeListener(this);
        }

        @Override
        public void onConnected(boolean notReady) {
            Logger.log("b1", "notReady", Logger.LogLevel.DEBUG);
            connecting = false;
            listener.removeListener(this);
        }

        @Override
        public void onSetup(boolean deviceReady) {
            Logger.log("b1", "deviceReady", Logger.LogLevel.DEBUG);
            connecting = false;
            listener.removeListener(this);
        }

        @Override
        public void onSigned(boolean setupFailed) {
            Logger.log("b1", "setupFailed", Logger.LogLevel.DEBUG);
            connecting = false;
            listener.removeListener(this);
        }

        @Override
        public void onTransactionResult(boolean flag, String message, ReceiptOption option, boolean secondFlag, String detail) {
        }

        @Override
        public void onBusy(boolean busy) {

        }

        @Override
        public void onDeviceReady(boolean flag) {

        }

        @Override
        public void onDisconnected(boolean flag) {

        }

    }
}
