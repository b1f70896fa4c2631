package printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import printer.core.PrinterAdapter;
import printer.core.PrinterConnection;
import printer.core.callback.PrinterMarker;
import printer.core.callback.PrinterResultCallback;
import printer.core.concurrent.ThreadPoolManager;
import printer.core.data.EscPosPrintData;
import printer.core.data.PlainTextPrintData;
import printer.core.data.PrintData;
import printer.core.info.PrinterCommunicationInfo;
import printer.core.info.PrinterResponse;
import printer.utils.PrinterUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Bixolon receipt printers on a Bluetooth serial (SPP) link. Text and ESC/POS jobs are sent as
 * bytes, each followed by a status request; connection, print and battery work runs on the shared
 * printer thread pool.
 */
public class BluetoothPrinterAdapter extends PrinterAdapter {

    /** The well-known Serial Port Profile service id. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Real-time status request (DLE EOT 2): one byte back, bit 2 set with the cover open, bit 5 with the paper out. */
    public static final byte[] STATUS_REQUEST = {0x10, 0x04, 0x02};
    /** Battery request (DLE EOT 'B'): one byte back, '0' (full) to '3', as PrinterUtils.toBatteryPercent reads it. */
    public static final byte[] BATTERY_REQUEST = {0x10, 0x04, 'B'};

    public BluetoothPrinterAdapter(Context context, PrinterConnection.CommunicationInterface communicationInterface, String modelName) {
        super(context, PrinterConnection.Manufacturer.BIXOLON, modelName, communicationInterface);
    }

    @Override
    public PrinterConnection createConnection(PrinterCommunicationInfo info) {
        return new BluetoothPrinterConnection(context, info);
    }

    public static class BluetoothPrinterConnection extends PrinterConnection {

        public BluetoothSocket socket;

        public BluetoothPrinterConnection(Context context, PrinterCommunicationInfo info) {
            super(context, PrinterConnection.Manufacturer.BIXOLON, info.identifier, info);
        }

        @Override
        public void connect() {
            ThreadPoolManager.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    PrinterResponse error = null;
                    synchronized (lock) {
                        BluetoothSocket s = null;
                        try {
                            s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(identifier)
                                    .createRfcommSocketToServiceRecord(SPP_UUID);
                            s.connect();
                            socket = s;
                            connected = true;
                        } catch (IOException | RuntimeException e) {
                            if (s != null) {
                                try {
                                    s.close();
                                } catch (IOException ignored) {
                                    // the link is gone either way
                                }
                            }
                            connected = false;
                            error = PrinterUtils.toPrinterResponse(2004);
                        }
                    }
                    notifyConnectionState(new ArrayList<>(callbacks), connected, error);
                }
            });
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        /**
         * Only print data can be written; any other marker is ignored.
         */
        @Override
        public void write(PrinterMarker data) {
            if (data instanceof PrintData) {
                print((PrintData) data, null);
            }
        }

        /**
         * Plain text is sent followed by a line feed; ESC/POS command strings are sent byte for
         * byte (one char per byte). Other formats are answered as unknown errors.
         */
        @Override
        public void print(final PrintData fileToPrint, final PrinterResultCallback receiptListener) {
            ThreadPoolManager.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    PrinterResponse result;
                    synchronized (lock) {
                        if (!connected || socket == null) {
                            result = PrinterUtils.toPrinterResponse(2004);
                        } else if (fileToPrint instanceof PlainTextPrintData) {
                            result = status(send((((PlainTextPrintData) fileToPrint).text + "\n").getBytes(StandardCharsets.UTF_8)));
                        } else if (fileToPrint instanceof EscPosPrintData) {
                            result = status(send(((EscPosPrintData) fileToPrint).command.getBytes(StandardCharsets.ISO_8859_1)));
                        } else {
                            result = PrinterUtils.toPrinterResponse(0);
                        }
                    }
                    if (receiptListener != null) {
                        receiptListener.onResult(result);
                    }
                }
            });
        }

        private PrinterResponse send(byte[] bytes) {
            try {
                socket.getOutputStream().write(bytes);
                socket.getOutputStream().flush();
                return new PrinterResponse(0, null);
            } catch (IOException e) {
                return PrinterUtils.toPrinterResponse(2004);
            }
        }

        /**
         * After a job was sent, the printer's status tells whether it printed: an open cover or
         * no paper is its error.
         */
        private PrinterResponse status(PrinterResponse sent) {
            if (sent.code != 0) {
                return sent;
            }
            int status = ask(STATUS_REQUEST);
            return status < 0 ? PrinterUtils.toPrinterResponse(2004)
                    : (status & 0x04) != 0 ? PrinterUtils.toPrinterResponse(201)
                    : (status & 0x20) != 0 ? PrinterUtils.toPrinterResponse(203) : sent;
        }

        /** Sends a request and reads the printer's one-byte answer; -1 when the link fails. */
        private int ask(byte[] request) {
            try {
                socket.getOutputStream().write(request);
                socket.getOutputStream().flush();
                return socket.getInputStream().read();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public void requestBatteryLevel(final PrinterResultCallback callback) {
            ThreadPoolManager.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    int answer;
                    synchronized (lock) {
                        answer = connected && socket != null ? ask(BATTERY_REQUEST) : -1;
                    }
                    callback.onResult(answer < 0 ? PrinterUtils.toPrinterResponse(2004)
                            : new PrinterResponse(PrinterUtils.toBatteryPercent(answer), null));
                }
            });
        }

        @Override
        public void disconnect() {
            synchronized (lock) {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ignored) {
                    // the link is gone either way
                }
                socket = null;
                connected = false;
            }
            notifyConnectionState(new ArrayList<>(callbacks), false, null);
        }
    }
}
