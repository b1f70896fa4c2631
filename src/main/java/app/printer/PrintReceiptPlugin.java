package app.printer;

import android.content.Context;

import java.util.List;
import java.util.Map;

import app.money.imaging.Logger;
import app.payment2.PosMapper;
import app.roam.model.PrintJob;
import app.roam.model.ReaderDevice;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderCommType;
import app.roam.types.RoamAction;
import device.pairing.PairedDeviceStore;
import payment.callback.DialogCallback;
import payment.callback.ProcessListener;
import payment.device.ReaderSession;
import printer.core.PrinterAdapter;
import printer.core.PrinterConnection;
import printer.core.callback.ConnectionCallback2;
import printer.core.callback.PrinterResultCallback;
import printer.core.info.PrinterCommunicationInfo;
import printer.core.info.PrinterResponse;

/**
 * The receipt-printer session that CardReader drives: connects to the selected paired printer
 * through printer.core and prints receipt jobs on it.
 */
public final class PrintReceiptPlugin extends ReaderSession {
    public static PrintReceiptPlugin instance;

    public final ConnectionListener connectionListener = new ConnectionListener();
    public DialogCallback<String, String> callback;
    public PrinterConnection connection;
    public boolean busy;

    @Override
    public void start() {
        if (connection != null && !connection.isConnected()) {
            connection.connect();
        }
    }

    @Override
    public void stop() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void setCallback(DialogCallback<String, String> callback) {
        this.callback = callback;
    }

    @Override
    public List<ReaderDevice> getDevices() {
        return PairedDeviceStore.getPairedPrinters();
    }

    /**
     * Sets up the connection to the paired printer whose identifier is serialNum; it opens on start.
     */
    @Override
    public boolean connect(Context context, PrinterManufacturer manufacturer, String serialNum, ReaderCommType commType) {
        PrinterConnection.Manufacturer maker = PairedDeviceStore.toDeviceType(manufacturer);
        PrinterConnection.CommunicationInterface io = PairedDeviceStore.toConnectionType(commType);
        PrinterAdapter adapter = maker == null ? null : PairedDeviceStore.createPrinterAdapter(context, maker, serialNum, io);
        if (adapter == null) {
            return false;
        }
        connection = adapter.createConnection(new PrinterCommunicationInfo(maker, adapter.getModelName(), serialNum, io, null));
        connection.addCallback(connectionListener);
        return true;
    }

    @Override
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    /**
     * Prints the job and answers the callback with DF39 "0000", or the printer's error code.
     */
    @Override
    public void requestSetup(final DialogCallback<String, String> dialogCallback, PrintJob printJob) {
        busy = true;
        connection.print(PairedDeviceStore.toPrintData(printJob), new PrinterResultCallback() {
            @Override
            public void onResult(PrinterResponse result) {
                busy = false;
                Logger.log("PrintReceiptPlugin", "print result " + result, Logger.LogLevel.DEBUG);
                Map<String, String> map = PosMapper.requestParams(RoamAction.PrintReceipt, result.code);
                dialogCallback.onResponse(map);
                if (connectionListener.listener != null) {
                    connectionListener.listener.onResult(PairedDeviceStore.toReaderResponse(result));
                }
            }
        });
    }

    @Override
    public void processDevice(ReaderDevice device) {
        PairedDeviceStore.setPairedDevice(device);
    }

    /**
     * Forwards the printer connection state to CardReader's listener while one is attached.
     */
    public final class ConnectionListener implements ConnectionCallback2 {
        public ProcessListener listener;

        @Override
        public void onConnected() {
            if (listener != null) {
                listener.onStart2();
            }
        }

        @Override
        public void onDisconnected() {
            if (listener != null) {
                listener.onStop2();
            }
        }

        @Override
        public void onError(PrinterResponse error) {
            if (listener != null) {
                listener.onResult(PairedDeviceStore.toReaderResponse(error));
            }
        }
    }
}
