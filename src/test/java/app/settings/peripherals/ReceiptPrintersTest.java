package app.settings.peripherals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.allavik.roampayx.library.ui.newsale.MainActivityTest.idle;
import static com.allavik.roampayx.library.ui.newsale.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.ui.newsale.MainActivity;
import com.allavik.roampayx.library.ui.newsale.MainActivityTest;
import com.allavik.roampayx.library.ui.newsale.TenderTest;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.history.dialog.detail.HistoryDetailsFragment;
import app.history.dialog.detail.HistoryFragment2;
import app.money.imaging.ReceiptBuilder;
import app.payment.tender.NewSaleFragment;
import app.payment.CardReader;
import app.printer.PrintReceiptPlugin;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ServerRequest;
import device.pairing.PairedDeviceStore;
import payment.callback.DialogCallback;
import printer.bluetooth.BluetoothPrinterAdapter;

/**
 * Receipt printers, signed in as the gateway stand-in's merchant: pairing a printer the device is
 * bonded with, its info and forget, printing a receipt from history. The printer's end of the
 * Bluetooth link is the shadow socket's pipes: the test reads what the app sends and feeds the
 * printer's one-byte answers in ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintersTest {

    private static final String ADDRESS = "00:11:22:AA:BB:01";

    private MainActivity home;
    private ShadowBluetoothSocket link;

    @After
    public void tearDown() {
        MainActivityTest.reset();
        // the payment core and its printer session are made once per process: no printer for the next test
        PrintReceiptPlugin.instance.connection = null;
        PrintReceiptPlugin.instance.adapter = null;
    }

    /** The device is bonded with a printer named after its model, Bluetooth on; then the merchant signs in. */
    private void signInWithBondedPrinter(String model) throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice printer = bluetooth.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName(model);
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(BluetoothPrinterAdapter.SPP_UUID);
        link = shadowOf(socket);

        home = MainActivityTest.signIn();
    }

    private ReceiptPrintersFragment openReceiptPrinters() {
        MainActivityTest.open(home, SettingsFragment.class);
        shadowOf((ListView) home.findViewById(R.id.fragment_settings_category_listview)).performItemClick(2);
        idle();
        return (ReceiptPrintersFragment) ((SettingsFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.activity_main_container)).getCurrentFragment();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void click(android.view.View view) {
        MainActivityTest.unthrottle();
        view.performClick();
        idle();
    }

    /** Pair button, the model's row, the bonded printer in the pairing dialog; then the listed printer is tapped. */
    private ReceiptPrintersFragment pairAndConnect(int modelRow) throws Exception {
        ReceiptPrintersFragment screen = openReceiptPrinters();
        click(screen.pairButton);
        shadowOf(((ConnectionTypeDialog) dialog("DIALOG_PERIPHERAL_SELECTION")).listView).performItemClick(modelRow);
        idle();
        ListView available = dialog(ReceiptPrintersFragment.TAG).getView().findViewById(R.id.settings_receiptprinters_dialog_pair_list_available);
        shadowOf(available).performItemClick(0);
        idle();
        shadowOf((ListView) screen.getView().findViewById(R.id.receiptprinters_list_myprinters)).performItemClick(0);
        waitFor(() -> screen.printers.get(0).connectionState == ReaderConnectionState.Connected);
        return screen;
    }

    @Test
    public void pairingAChosenModelListsThePrinterThenATapConnectsIt() throws Exception {
        signInWithBondedPrinter("SPP-R400");
        ReceiptPrintersFragment screen = openReceiptPrinters();
        assertFalse(screen.autoPrintToggle.isEnabled());

        screen = pairAndConnect(1);
        assertEquals(1, PairedDeviceStore.getPairedPrinters().size());
        assertEquals("SPP-R400", screen.printers.get(0).modelName);
        assertEquals(ADDRESS, screen.printers.get(0).identifier);
        assertTrue(home.getPreferences().canPrint());

        screen.autoPrintToggle.performClick();
        assertTrue(home.getTransaction().getDefaultPrinter().flagged);
    }

    @Test
    public void infoTellsModelAndBatteryAndForgetDropsThePrinter() throws Exception {
        signInWithBondedPrinter("SPP-R200III");
        ReceiptPrintersFragment screen = pairAndConnect(0);
        link.getInputStreamFeeder().write('2');

        click(screen.getView().findViewById(R.id.reader_button));
        PrinterInfoDialog info = (PrinterInfoDialog) dialog("DIALOG_PRINTER_INFO");
        waitFor(() -> info.batteryText.getVisibility() == android.view.View.VISIBLE);
        assertEquals("Bixolon SPP-R200III", info.modelNameText.getText().toString());
        assertEquals("50%", info.batteryText.getText().toString());

        click(info.forgetButton);
        click(info.confirmPanel);
        assertTrue(PairedDeviceStore.getPairedPrinters().isEmpty());
        assertTrue(screen.printers.isEmpty());
        assertFalse(home.getPreferences().canPrint());
    }

    /** A card sale of 25.00 through the payment SDK and the gateway stand-in, then History > its details > receipt. */
    private ReceiptDialogHolder openReceiptOfASale() throws Exception {
        final boolean[] done = {false};
        Ingenico.getInstance().payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                new Card("4111111111111111", "1230", "02139", "123", POSEntryMode.Keyed),
                new Amount("USD", 2500, 2500, 0, 0, null, 0), false), new TransactionCallback() {
                    public void updateProgress(Integer progressCode, String message) {
                    }

                    public void applicationSelection(List<ApplicationIdentifier> apps, ApplicationSelectionCallback callback) {
                    }

                    public void done(Integer code, TransactionResponse response) {
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0]);
        MainActivityTest.open(home, HistoryFragment2.class);
        HistoryFragment2 history = (HistoryFragment2) home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
        waitFor(() -> !history.getListFragment().transactions.isEmpty());
        history.getListFragment().selectItem(0);
        waitFor(() -> history.getDetailFragment() != null && history.getDetailFragment().transactionMap != null);
        HistoryDetailsFragment details = history.getDetailFragment();
        click(details.getView().findViewById(R.id.historydetails_button_sendreceipt));
        return new ReceiptDialogHolder(details, dialog("send_receipt").getView());
    }

    private static final class ReceiptDialogHolder {
        final HistoryDetailsFragment details;
        final android.view.View view;

        ReceiptDialogHolder(HistoryDetailsFragment details, android.view.View view) {
            this.details = details;
            this.view = view;
        }

        TextView customerStatus() {
            return view.findViewById(R.id.historyreceipt_label_printstatus_customer);
        }
    }

    private byte[] received(int count) throws Exception {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) link.getOutputStreamSink().read();
        }
        return bytes;
    }

    @Test
    public void historyReceiptCopiesReachThePrinterAsBuilt() throws Exception {
        signInWithBondedPrinter("SPP-R200III");
        pairAndConnect(0);
        ReceiptDialogHolder receipt = openReceiptOfASale();
        link.getInputStreamFeeder().write(0x12);

        click(receipt.view.findViewById(R.id.historyreceipt_button_print_customer));
        CardReader printers = home.getPreferences();
        byte[] customer = printers.buildPrintJob(receipt.details.transactionMap, receipt.details.products,
                ReceiptBuilder.CopyType.CUSTOMER).getData().getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(customer);
        expected.write(BluetoothPrinterAdapter.STATUS_REQUEST);
        assertArrayEquals(expected.toByteArray(), received(expected.size()));
        assertTrue(new String(customer, StandardCharsets.ISO_8859_1).contains("Customer Copy"));
        waitFor(() -> "Printed".contentEquals(receipt.customerStatus().getText()));
    }

    /** The sale: 7.89 three times (the cart line's +) and 4.20, cash, printed by itself; the header is the merchant's. */
    @Test
    public void autoPrintedSalePrintsItsItemLinesUnderTheMerchantsHeader() throws Exception {
        signInWithBondedPrinter("SPP-R200III");
        pairAndConnect(0).autoPrintToggle.performClick();
        link.getInputStreamFeeder().write(0x12);
        MainActivityTest.open(home, NewSaleFragment.class);
        TenderTest.keypad(home, "789");
        ListView lines = home.findViewById(R.id.cart_items_listview);
        shadowOf(lines).performItemClick(0);
        idle();
        TenderTest.click(lines.getChildAt(0), R.id.cart_item_button_increment);
        TenderTest.click(lines.getChildAt(0), R.id.cart_item_button_increment);
        TenderTest.picker(home, "420");
        TenderTest.tender(home, R.id.choosetender_button_cash);
        View cash = home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container).getView();
        TenderTest.type(cash, R.id.paymentcash_edittext_received, "3000");
        TenderTest.click(cash, R.id.paymentcash_button_next);
        waitFor(() -> "Printed".contentEquals(((TextView) home.findViewById(R.id.paymentreceipt_label_autoprintstatus)).getText()));

        List<String> printed = Arrays.asList(new String(received(link.getOutputStreamSink().available()), StandardCharsets.ISO_8859_1)
                .replaceAll("\u001B(@|a[01]|!.)", "").split("\r\n"));
        assertTrue(printed.contains("3 x Item 1              USD23.67"));
        assertTrue(printed.contains("   @ USD7.89"));
        assertTrue(printed.contains("1 x Item 4               USD4.20"));
        assertEquals(Arrays.asList("Corner Cafe", "12 Main Street ", "Springfield, IL  62701"),
                printed.subList(printed.indexOf("Corner Cafe"), printed.indexOf("Corner Cafe") + 3));
    }

    @Test
    public void aPrinterThatTellsOfAnOpenCoverFailsThePrint() throws Exception {
        signInWithBondedPrinter("SPP-R200III");
        pairAndConnect(0);
        ReceiptDialogHolder receipt = openReceiptOfASale();
        link.getInputStreamFeeder().write(0x12 | 0x04);

        click(receipt.view.findViewById(R.id.historyreceipt_button_print_customer));
        waitFor(() -> "Printing failed".contentEquals(receipt.customerStatus().getText()));
    }

    @Test
    public void printingWithNoPrinterConnectedAnswersNotConnected() throws Exception {
        signInWithBondedPrinter("SPP-R200III");
        final Map<String, String>[] answer = new Map[1];
        CardReader printers = home.getPreferences();
        printers.registerEventHandler(ServerRequest.PrintReceipt, new DialogCallback<String, String>() {
            @Override
            public void onResponse(Map<String, String> response) {
                answer[0] = response;
            }
        });
        printers.printReceipt(null);
        waitFor(() -> answer[0] != null);
        assertEquals("4101", answer[0].get("PrintReceiptResponseCode"));
        assertEquals("PrintReceipt", answer[0].get("DF48"));
    }
}
