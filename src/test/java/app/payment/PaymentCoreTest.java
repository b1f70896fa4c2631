/*
 * Robolectric tests of the payment core. The first lets the application start, then checks that
 * the SDK component is wired in and that the background init work has finished. The others build a
 * PaymentCore around a stub processor that records each request. They send refunds and voids
 * through its session manager and check two things: which requests reach the processor, and what
 * responses the listeners receive. After each test, the static ConnectivityReceiver.instance is
 * cleared.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.allavik.roampayx.application.MainApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.device.ReaderRegistry;
import app.main.PaymentApplication;
import app.reader.ui.ConnectivityReceiver;
import app.payment2.IngenicoReaderAdapter;
import app.payment2.TransactionGateway;
import app.payment2.UserGateway;
import app.printer.PrintReceiptPlugin;
import app.roam.model.TransactionBasket;
import app.roam.types.ServerRequest;
import app.roam.types.TenderType2;
import payment.callback.DialogCallback;
import payment.device.PaymentProcessor;

@RunWith(RobolectricTestRunner.class)
public class PaymentCoreTest {

    /**
     * Runs after every test. Nulling the static instance means the next test's application does
     * not start out seeing the receiver set by the previous one.
     */
    @After
    public void endProcess() {
        // The application object is made anew for each test, in the same process
        ConnectivityReceiver.instance = null;
    }

    @Test
    public void bootAssemblesTheCoreAndFinishesInitTask() throws Exception {
        PaymentApplication app = PaymentApplication.instance;
        assertTrue(app instanceof MainApplication);
        // The application's sdk field and the static MainApplication.appComponent must be one and
        // the same object.
        assertSame(MainApplication.appComponent, app.sdk);
        assertTrue(app.sdk.cardManager.readerSession instanceof PrintReceiptPlugin);
        for (int i = 0; i < 200 && !app.appName.startsWith("RPX_"); i++) {
            Thread.sleep(10);
        }
        assertTrue(app.appName, app.appName.startsWith("RPX_"));
        assertTrue(ReaderRegistry.hasSupportedReaders);
    }

    /** A processor that needs a card reader for refunds and voids, and records what it is asked to run. */
    static final class ReaderBoundProcessor extends PaymentProcessor {
        /**
         * Every basket handed to startTransaction, in call order; the cash refund test reads
         * entries 0 and 1.
         */
        final List<TransactionBasket> started = new ArrayList<>();

        @Override public void setChoice(DialogCallback.DialogChoice choice) { }
        /**
         * Answers at once with DF39 "0000" and echoes the basket's DFD0, so the caller gets a
         * success tied to that request id. The basket must carry DFD0, because Map.of rejects null
         * values.
         */
        @Override public void startTransaction(TransactionBasket basket, DialogCallback<String, String> callback, boolean online) {
            started.add(basket);
            callback.onResponse(Map.of("DF39", "0000", "DFD0", basket.data.get("DFD0")));
        }
        @Override public ConfigInfo getConfig() {
            return new ConfigInfo("test", "1", false, false, false, false, false, true, true, false, false, false, false, false, false, false);
        }
        @Override public void cancel(DialogCallback<String, String> callback) { }
        @Override public void startRefund(TransactionBasket b, DialogCallback<String, String> c, boolean k, boolean s, boolean o) { }
        @Override public void startVoid(TransactionBasket b, DialogCallback<String, String> c, boolean o) { }
        @Override public void startSale(String address, DialogCallback<String, String> callback) { }
    }

    /**
     * Keeps only the last map passed to onResponse; response stays null until a response arrives.
     */
    static final class Capture extends DialogCallback<String, String> {
        Map<String, String> response;
        @Override public void onResponse(Map<String, String> map) { response = map; }
    }

    /**
     * Each call makes a new PaymentCore with fresh gateways and a fresh receipt plugin. The reader
     * adapter is the shared instance returned by getInstance.
     */
    private static PaymentCore coreWith(ReaderBoundProcessor processor) {
        return new PaymentCore(processor, IngenicoReaderAdapter.getInstance(), new TransactionGateway(), new UserGateway(), new PrintReceiptPlugin());
    }

    @Test
    public void cardRefundsAndVoidsWithoutReaderAreRefusedAndReplayedToALateListener() {
        ReaderBoundProcessor processor = new ReaderBoundProcessor();
        PaymentCore core = coreWith(processor);

        core.sessionManager.refundAgainstTransaction(TenderType2.Credit.toString(), "c1", "t1", null, null, null, BigDecimal.TEN);
        core.sessionManager.processVoid(TenderType2.Debit.toString(), null, null, "typo", "c1", "r1", "t1", null, BigDecimal.TEN);
        assertTrue(processor.started.isEmpty());

        Capture refund = new Capture();
        Capture voided = new Capture();
        core.sessionManager.registerEventHandler(ServerRequest.Refund, refund);
        core.sessionManager.registerEventHandler(ServerRequest.Void, voided);
        assertEquals("5001", refund.response.get("DF39"));
        assertEquals("5001", voided.response.get("DF39"));
        assertNull(core.sessionManager.getSavedResponse(ServerRequest.Refund));
    }

    @Test
    public void cashRefundGoesToTheProcessorWithItsOwnRequestId() {
        ReaderBoundProcessor processor = new ReaderBoundProcessor();
        PaymentCore core = coreWith(processor);
        core.serviceManager.guestMode = true;

        Capture first = new Capture();
        // Two identical cash refunds are sent back to back; only the first one's response is kept
        // for checking.
        core.sessionManager.processRefundAgainstTransaction(TenderType2.Cash.toString(), "c1", "t1", null, null, null, new BigDecimal("2.50"), first);
        core.sessionManager.processRefundAgainstTransaction(TenderType2.Cash.toString(), "c1", "t1", null, null, null, new BigDecimal("2.50"), new Capture());
        // Runs any work the core posted to the main looper, so the stub's answer has reached the
        // first capture before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals("0000", first.response.get("DF39"));
        // The amount reaches the processor as the string "2.50", scale kept. The second argument,
        // "c1", is carried in DFD4.
        assertEquals("2.50", processor.started.get(0).data.get("DF24"));
        assertEquals("c1", processor.started.get(0).data.get("DFD4"));
        // Identical inputs still give each request its own DFD0 id.
        assertNotEquals(processor.started.get(0).data.get("DFD0"), processor.started.get(1).data.get("DFD0"));
    }
}
