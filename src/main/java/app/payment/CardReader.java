/*
 * Wraps an optional ReaderSession used as the receipt printer, and nearly every printer operation
 * checks that the session exists before doing anything. initPrinter stores the print mode and
 * connects, and selectPrinter records the chosen device. startPrinterDelayed wires
 * PrinterListenerBroadcaster into the session and starts it five seconds later, after which
 * buildPrintJob and printReceipt produce and send receipts. The broadcaster copies each session
 * event onto the selected device's connection state and fans it out to printerListeners. shutDown
 * detaches the broadcaster, cancels a pending delayed start and stops the session.
 */
package app.payment;

import android.content.Context;
import android.os.Handler;

import app.money.imaging.Logger;
import payment.callback.ProcessListener;
import payment.device.ReaderSession;
import app.printer.PrintReceiptPlugin;
import app.roam.model.PrintJob;
import app.roam.model.ProductItem;
import app.roam.model.ReaderDevice;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ServerRequest;
import app.roam.model.PrinterResponse;
import app.money.imaging.ReceiptBuilder;
import app.money.imaging.CurrencyUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CardReader extends EventRouter {
    /**
     * Final, so isPrinterAvailable gives the same answer for this object's whole life; a null
     * session turns every printer operation into a no-op.
     */
    public final ReaderSession readerSession;
    /**
     * The one listener handed to the session; it updates selectedPrinter's state and then forwards
     * the event to printerListeners.
     */
    public final ProcessListener printerBroadcaster = new PrinterListenerBroadcaster();
    public final List<ProcessListener> printerListeners = new ArrayList<ProcessListener>();
    /**
     * Set by initPrinter and passed to ReceiptBuilder on every buildPrintJob; it stays 0 until
     * initPrinter runs with a session present.
     */
    public int printerMode;
    /**
     * Set by selectPrinter; notifyPrinterState does nothing while it is null.
     */
    public ReaderDevice selectedPrinter;
    /**
     * Created lazily on the first startPrinterDelayed and kept so shutDown can cancel a start that
     * is still waiting; null until then.
     */
    private Handler startHandler;

    @Override
    public void shutDown() {
        Logger.log("b", "ShutDown", Logger.LogLevel.VERBOSE);
        if (isPrinterAvailable()) {
            final PrintReceiptPlugin printerSessionPlugin = (PrintReceiptPlugin) readerSession;
            printerSessionPlugin.connectionListener.listener = null;
        }
        // Removing all callbacks drops a start still waiting out its five-second delay, which
        // would otherwise start the session again after disconnectPrinter stops it below.
        if (startHandler != null) {
            startHandler.removeCallbacksAndMessages(null);
        }
        disconnectPrinter();
        super.shutDown();
    }

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread's
     * Looper. Calling it twice before the delay ends queues two starts on the same Handler.
     */
    public void startPrinterDelayed() {
        if (isPrinterAvailable()) {
            final PrintReceiptPlugin printerSessionPlugin = (PrintReceiptPlugin) readerSession;
            printerSessionPlugin.connectionListener.listener = printerBroadcaster;
            // Marks selectedPrinter Connecting and sends onFinish to printerListeners before the
            // start is even posted.
            printerBroadcaster.onFinish();

            // Start printer session:
            if (startHandler == null) {
                startHandler = new Handler();
            }
            startHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readerSession.start();
                }
            }, 5000);
        }
    }

    /**
     * Returns null when there is no session. Otherwise it builds the receipt from printerMode, the
     * terminal info and a currency formatter for the merchant config, passing ROUND_HALF_UP and 2
     * as the last two arguments.
     */
    public PrintJob buildPrintJob(Map<String, String> inputParams, List<ProductItem> productItems, ReceiptBuilder.CopyType copyType) {
        PrintJob printJob = null;
        if (isPrinterAvailable()) {
            printJob = new ReceiptBuilder().buildReceipt(printerMode, copyType, inputParams, productItems,
                    core.serviceManager.getTerminalInfo(), CurrencyUtils.formatterFor(core.serviceManager.getMerchantConfig()),
                    BigDecimal.ROUND_HALF_UP, 2);
        }
        return printJob;
    }

    public CardReader(PaymentCore paymentCore, ReaderSession readerSession) {
        super(paymentCore);
        this.readerSession = readerSession;
    }

    /**
     * Without a session both steps are skipped, so printerMode keeps its old value.
     */
    public void initPrinter(Context context, PrinterManufacturer manufacturer, String model, final ReaderCommType connectionType, int mode) {
        if (isPrinterAvailable()) {
            Logger.log("b", "Initializing printer", Logger.LogLevel.DEBUG);
            printerMode = mode;
            readerSession.connect(context, manufacturer, model, connectionType);
        }
    }

    /**
     * device must be non-null whenever a session exists, since toString is called on it for the
     * log line.
     */
    public void selectPrinter(ReaderDevice device) {
        if (isPrinterAvailable()) {
            Logger.log("b", "selectPrinter: " + device.toString(), Logger.LogLevel.DEBUG);
            selectedPrinter = device;
            readerSession.processDevice(device);
        }
    }

    /**
     * Starts the session at once, unlike startPrinterDelayed, and does not install the
     * broadcaster.
     */
    public void resetPrinter() {
        if (isPrinterAvailable()) {
            readerSession.start();
        }
    }

    public void disconnectPrinter() {
        if (isPrinterAvailable()) {
            readerSession.stop();
        }
    }

    /**
     * False whenever the session is null, so callers need no separate availability check.
     */
    public boolean canPrint() {
        return isPrinterAvailable() && readerSession.isConnected();
    }

    public boolean canSelect() {
        return isPrinterAvailable() && readerSession.isBusy();
    }

    public boolean isPrinterAvailable() {
        return readerSession != null;
    }

    /**
     * Sends the job through requestSetup with a RouterCallback bound to this router and tagged
     * PrintReceipt; without a session nothing is sent and nothing is reported.
     */
    public final void printReceipt(PrintJob printJob) {
        if (isPrinterAvailable()) {
            readerSession.requestSetup(new RouterCallback<>(this, ServerRequest.PrintReceipt), printJob);
        }
    }

    /**
     * Ignored without a session. A listener already in the list is not added again, so each one
     * gets a single call per event.
     */
    public void addPrinterListener(ProcessListener listener) {
        if (isPrinterAvailable()) {
            if (!printerListeners.contains(listener)) {
                printerListeners.add(listener);
            }
        }
    }

    public void removePrinterListener(ProcessListener listener) {
        if (isPrinterAvailable()) {
            printerListeners.remove(listener);
        }
    }

    /**
     * Does nothing until selectPrinter has set a device. The state is written onto that device
     * object, so any holder of the same object sees the change.
     */
    public final void notifyPrinterState(ReaderConnectionState state) {
        if (isPrinterAvailable() && selectedPrinter != null) {
            selectedPrinter.setConnectionState(state);
        }
    }

    /**
     * Adds nothing to RouterCallback beyond fixing both type arguments to String.
     */
    public static class PrinterResponseCallback extends RouterCallback<String, String> {
        public PrinterResponseCallback(EventRouter router, ServerRequest operation) {
            super(router, operation);
        }
    }

    /**
     * Each event first updates selectedPrinter's state and then forwards to printerListeners in
     * registration order. onStart2 sets Connected, onStop2 and onResult set Connectable, and
     * onFinish sets Connecting.
     */
    public class PrinterListenerBroadcaster implements ProcessListener {
        @Override
        public void onStart2() {
            notifyPrinterState(ReaderConnectionState.Connected);
            for (ProcessListener listener : printerListeners) {
                listener.onStart2();
            }
        }

        @Override
        public void onStop2() {
            notifyPrinterState(ReaderConnectionState.Connectable);
            for (ProcessListener listener : printerListeners) {
                listener.onStop2();
            }
        }

        @Override
        public void onResult(PrinterResponse response) {
            notifyPrinterState(ReaderConnectionState.Connectable);
            for (ProcessListener listener : printerListeners) {
                listener.onResult(response);
            }
        }

        @Override
        public void onFinish() {
            notifyPrinterState(ReaderConnectionState.Connecting);
            for (ProcessListener listener : printerListeners) {
                listener.onFinish();
            }
        }
    }
}
