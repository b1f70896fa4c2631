package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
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
import device.util.DeviceUtils;
import payment.callback.DialogCallback;
import payment.callback.ProcessListener;
import payment.device.ReaderSession;
import printer.core.PrinterAdapter;
import printer.core.PrinterConnection;
import printer.core.callback.ConnectionCallback2;
import printer.core.callback.PrinterResultCallback;
import printer.core.info.PrinterCommunicationInfo;
import printer.core.info.PrinterResponse;
import printer.utils.PrinterUtils;

/**
 * The receipt-printer session that CardReader drives: connects to the selected paired printer
 * through printer.core, prints receipt jobs on it and reads its battery level. Answers come on the
 * main thread.
 */
public final class PrintReceiptPlugin extends ReaderSession {
    public static PrintReceiptPlugin instance;

    public final ConnectionListener connectionListener = new ConnectionListener();
    public DialogCallback<String, String> callback;
    /** The printer model chosen last (connect); the selected printer's connection is built from it. */
    public PrinterAdapter adapter;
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

    /**
     * Asks the connected printer for its battery level; the callback gets it as "BatteryLevel" in
     * percent, -1 when the printer does not tell.
     */
    @Override
    public void setCallback(final DialogCallback<String, String> callback) {
        this.callback = callback;
        connection.requestBatteryLevel(new PrinterResultCallback() {
            @Override
            public void onResult(PrinterResponse result) {
                final Map<String, String> map = new HashMap<>();
                map.put("DF39", "0000");
                map.put("BatteryLevel", Integer.toString(result.errorMessage == null ? result.code : -1));
                DeviceUtils.post2(() -> callback.onResponse(map));
            }
        });
    }

    /**
     * The printers of the chosen model that the system is paired with over Bluetooth, the model
     * told by each one's name.
     */
    @Override
    public List<ReaderDevice> getDevices() {
        List<ReaderDevice> devices = new ArrayList<>();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && bluetooth != null) {
            for (BluetoothDevice device : bluetooth.getBondedDevices()) {
                if (device.getName() != null && adapter.getModelName().equals(PrinterUtils.detectModel(device.getName()))) {
                    devices.add(PairedDeviceStore.toReaderDevice(PrinterCommunicationInfo.fromBluetoothDevice(
                            adapter.getManufacturer(), adapter.getModelName(), device)));
                }
            }
        }
        return devices;
    }

    /**
     * Takes the printer model (serialNum is the model name) that the next selected printer is
     * reached as.
     */
    @Override
    public boolean connect(Context context, PrinterManufacturer manufacturer, String serialNum, ReaderCommType commType) {
        PrinterConnection.Manufacturer maker = PairedDeviceStore.toDeviceType(manufacturer);
        PrinterConnection.CommunicationInterface io = PairedDeviceStore.toConnectionType(commType);
        adapter = maker == null ? null : PairedDeviceStore.createPrinterAdapter(context, maker, serialNum, io);
        return adapter != null;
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
     * Prints the job and answers the callback with DF39 "0000" and the printer's result as
     * "PrintReceiptResponseCode": 0 printed, else the printer's error code (4101 with no printer
     * connected). A failure also goes to CardReader's listener.
     */
    @Override
    public void requestSetup(final DialogCallback<String, String> dialogCallback, PrintJob printJob) {
        PrinterResultCallback answer = new PrinterResultCallback() {
            @Override
            public void onResult(final PrinterResponse result) {
                busy = false;
                Logger.log("PrintReceiptPlugin", "print result " + result, Logger.LogLevel.DEBUG);
                final Map<String, String> map = PosMapper.requestMap(RoamAction.PrintReceipt, "0000");
                map.put("PrintReceiptResponseCode", Integer.toString(result.code));
                DeviceUtils.post2(() -> {
                    dialogCallback.onResponse(map);
                    if (result.code != 0 && connectionListener.listener != null) {
                        connectionListener.listener.onResult(PairedDeviceStore.toReaderResponse(result));
                    }
                });
            }
        };
        if (connection == null) {
            answer.onResult(PrinterUtils.toPrinterResponse(2004));
            return;
        }
        busy = true;
        connection.print(PairedDeviceStore.toPrintData(printJob), answer);
    }

    /**
     * The selected printer is saved as paired, and reached from now on as the model chosen last;
     * the printer already connected to stays as it is.
     */
    @Override
    public void processDevice(ReaderDevice device) {
        PairedDeviceStore.setPairedDevice(device);
        if (adapter != null && (connection == null || !connection.identifier.equals(device.identifier))) {
            connection = adapter.createConnection(PairedDeviceStore.toPrinterInfo(device));
            connection.addCallback(connectionListener);
        }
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
