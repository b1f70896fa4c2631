package printer.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.common.util.CommonUtils;
import printer.core.callback.ConnectionCallback2;
import printer.core.callback.PrinterMarker;
import printer.core.callback.PrinterResultCallback;
import printer.core.concurrent.ThreadPoolManager;
import printer.core.data.PrintData;
import printer.core.info.PrinterCommunicationInfo;
import printer.core.info.PrinterResponse;

import java.util.ArrayList;
import java.util.List;

public abstract class PrinterConnection {
    public final Object lock = new Object();

    public final List<ConnectionCallback2> callbacks = new ArrayList<>();

    /**
     * Posts one notifier per callback to the main looper. Callbacks therefore run on the main
     * thread in list order, each receiving the same state.
     */
    public void notifyConnectionState(List<ConnectionCallback2> cbacks, boolean connected, PrinterResponse error) {
        for (ConnectionCallback2 cback : cbacks) {
            // makes sure the shared pool exists; callbacks run on the main thread
            ThreadPoolManager.getInstance();
            new Handler(Looper.getMainLooper()).post(
                    new ConnectionNotifier(this, error, cback, connected));
        }
    }

    public boolean connected;

    public final String identifier;

    public final PrinterCommunicationInfo info;


    public PrinterConnection(Context context, PrinterConnection.Manufacturer manufacturer, String identifier, PrinterCommunicationInfo info) {
        this.info = info;
        this.identifier = identifier;
    }

    /**
     * Adding a callback already present (by equals) has no effect, so each one is notified once
     * per state change.
     */
    public void addCallback(ConnectionCallback2 callback) {
        CommonUtils.checkNotNullWithMessage(callback, "Callback cannot be null");
        if (!this.callbacks.contains(callback)) {
            this.callbacks.add(callback);
        }
    }

    /**
     * Opens the connection to the printer
     */
    public abstract void connect();


    /**
     * @return whether the printer is connected
     */
    public abstract boolean isConnected();


    public abstract void write(PrinterMarker data);

    public abstract void print(PrintData fileToPrint, PrinterResultCallback receiptListener);

    /**
     * Asks the printer for its battery level: the callback's response code is the level in
     * percent, or, with an error message, the error.
     */
    public abstract void requestBatteryLevel(PrinterResultCallback callback);

    /**
     * close the connection
     */
    public abstract void disconnect();

    /**
     * available printer manufacturers
     */
    public enum Manufacturer {
        BIXOLON,
        SEIKO,
        CUSTOM
    }

    /**
     * Only Bluetooth is defined, and PrinterCommunicationInfo.fromBluetoothDevice sets it.
     */
    public enum CommunicationInterface {
        BLUETOOTH
    }
}
