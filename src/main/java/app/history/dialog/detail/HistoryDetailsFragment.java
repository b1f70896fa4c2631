/*
 * Shows one payment transaction's details in an expandable list and offers receipt, void, refund
 * and delete actions on it. onCreate reads the ids and permission flags from the arguments, or
 * restores the transaction from saved state. With no transaction yet, onResume registers the
 * response callbacks and calls loadTransaction, which either feeds stored post-auth data straight
 * into handleTransactionResponse or asks the gateway, whose answer comes back through
 * TransactionDetailsCallback. handleTransactionResponse builds the TransactionRecord and product
 * list, then populateDetails fills the sections and updateButtons decides which actions show.
 * Button clicks open dialogs or send gateway requests whose results return through the void,
 * refund, receipt and delete callbacks; onPause unregisters them and restores the earlier void
 * handler.
 */
package app.history.dialog.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.data.payment.TransactionRecord;
import app.device.AnalyticsTracker;
import app.device.DateTimeHelper;
import app.device.LocationHelper;
import app.device.OfflineUploader;
import app.device.ResourceUtils;
import payment.callback.DialogCallback;
import app.roam.model.ProductItem;
import app.roam.model.TransactionBasket;
import app.roam.types.CardBrand;
import app.roam.types.CardholderVerification;
import app.roam.types.EntryMode;
import app.roam.types.ServerRequest;
import app.roam.types.TenderType2;
import app.roam.types.RoamAction;
import app.payment.RouterCallback;
import app.payment2.TransactionGateway;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.reader.ui.ResultDialogFragment;
import app.reader.ui.ThrottledClickListener;
import app.ui.details.HistoryDetailsAdapter;
import app.ui.details.HistoryDetailsAdapter.DateRow;
import app.ui.details.HistoryDetailsAdapter.EntryModeRow;
import app.ui.details.HistoryDetailsAdapter.PaymentRow;
import app.ui.details.HistoryDetailsAdapter.ProductRow;
import app.ui.details.HistoryDetailsAdapter.ReceiptSectionRow;
import app.ui.details.HistoryDetailsAdapter.Row;
import app.ui.details.HistoryDetailsAdapter.Section;
import app.ui.details.HistoryDetailsAdapter.SectionType;
import app.ui.details.HistoryDetailsAdapter.TextRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is its own click and group listener; every button in onCreateView routes through
 * ThrottledClickListener.wrap(this) into onClick, and expand/collapse events go to
 * logGroupToggled2 for analytics.
 */
public final class HistoryDetailsFragment extends BaseFragment implements View.OnClickListener,
    ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {

    public static final String TAG = HistoryDetailsFragment.class.getSimpleName();

    /**
     * Amount shown in the refund-approved dialog; saved and restored with instance state so the
     * dialog can still be shown after the receipt email round trip.
     */
    public BigDecimal approvedRefundAmount;
    /**
     * Sum of refunds already made on this transaction, from previousRefundsTotal; onClick
     * subtracts it from the refundable amount only when it is above zero.
     */
    public BigDecimal refundedTotal;

    //Input arguments
    public boolean isPostAuthInfo;
    /**
     * These two flags choose the local data source in loadTransaction instead of a gateway
     * request; isPostAuthInfo also blocks refunds while offlineLogin is set.
     */
    public boolean isPostAuthRefund;
    /**
     * Read from the arguments, or recomputed from the restored transaction in onCreate;
     * onCreateView shows the void container if either void flag is set, but updateButtons later
     * uses isVoidButtonShown alone.
     */
    public boolean isVoidButtonShown;
    public boolean isVoidPermitted;
    /**
     * Both refund flags default to true when absent from the arguments, and the refund button is
     * visible only when both are true.
     */
    public boolean isRefundButtonShown;
    public boolean isRefundPermitted;
    /**
     * At least one of the two transaction ids must be non-empty for onResume to load anything;
     * gatewayTransactionId takes priority in loadTransaction.
     */
    public String clientTransactionId, gatewayTransactionId, gatewayPaymentId, clerkDisplay;

    /**
     * A copy of the last successful details response, kept only so it can be saved with instance
     * state.
     */
    public HashMap<String, String> transactionMap;
    /**
     * Never null after onCreate: a new empty list, or the restored one; handleTransactionResponse
     * clears and refills it in place, and populateDetails iterates it.
     */
    public ArrayList<ProductItem> products;
    /**
     * Null until a details response has been parsed or saved state restored; most click handling
     * and button logic checks it first.
     */
    public TransactionRecord transaction;

    /**
     * Overlay shown by showProgress and hidden by populateDetails or hideLoading; every request
     * path relies on one of those to remove it.
     */
    public ViewGroup loadingView;
    /**
     * Exactly one of these two button groups is made visible by updateButtons, depending on
     * whether the transaction has a client reference.
     */
    public View uploadErrorGroup, normalGroup;
    public TextView deleteLabel;
    public View deleteButton, postAuthSection, sendReceiptButton;
    public TextView issueRefundButton;
    public Button deleteCashButton;
    public Button voidButton, voidConfirmButton;
    public View voidContainer;

    public TextView loadingText;
    public HistoryDetailsAdapter adapter;
    /**
     * Substituted for the approved refund amount when the zero-refund capability is on and the
     * gateway reports zero.
     */
    public BigDecimal fullAmount;
    /**
     * The Void handler that was registered before onResume took over, put back in onPause so the
     * previous owner keeps receiving void responses.
     */
    public DialogCallback<String, String> voidRequest;
    public ExpandableListView expandableList;

    // Callbacks
    public TransactionDetailsCallback transactionDetailsCallback;
    public VoidCallback voidCallback;
    public SendReceiptCallback receiptCallback;
    public RefundCallback refundCallback;
    public DeleteCallback deleteCallback;

    /**
     * The refund and void flags tell SendReceiptCallback which approval dialog to show once the
     * follow-up receipt email finishes.
     */
    public boolean sendingReceipt, sendingReceiptForRefund, sendingReceiptForVoid;

    /**
     * True between the first void tap and either the confirm tap or a tap on the blank area; saved
     * and restored so the confirm button survives recreation.
     */
    public boolean voidConfirming;

    /**
     * The hosting activity, set in onAttach and cleared in onDetach; most methods call it without
     * a null check, so they expect the fragment to be attached.
     */
    public BaseFragment.ScreenHost listener;

    /**
     * Looks up every view, wires clicks, and sets initial visibility; content is filled
     * immediately only when a transaction was restored, otherwise it waits for the details
     * response.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root layout's own layout parameters do not depend on
        // the container.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_history_details, null, false);

        if (rootView != null) {
            View whiteSpace = rootView.findViewById(R.id.historydetails_whitespace);
            // Tapping the blank area cancels a pending void confirmation (see the whitespace
            // branch in onClick).
            whiteSpace.setOnClickListener(ThrottledClickListener.wrap(this));

            uploadErrorGroup = rootView.findViewById(R.id.historydetails_buttongroup_uploaderror);
            normalGroup = rootView.findViewById(R.id.historydetails_buttongroup_normal);
            deleteLabel = (TextView) rootView.findViewById(R.id.historydetails_label_delete);
            deleteButton = rootView.findViewById(R.id.historydetails_button_delete);
            deleteButton.setOnClickListener(ThrottledClickListener.wrap(this));

            postAuthSection = rootView.findViewById(R.id.historydetails_section_postauthinfo);

            expandableList = (ExpandableListView) rootView.findViewById(R.id.historydetails_expandable_list_view);

            // Starts with no sections; populateDetails assigns the section list and notifies the
            // adapter.
            adapter = new HistoryDetailsAdapter(null);
            expandableList.setAdapter(adapter);
            // Needs listener, so onAttach must already have run; the adapter formats product
            // amounts with this format.
            adapter.decimalFormat = listener.getAmountFormat();

            sendReceiptButton = rootView.findViewById(R.id.historydetails_button_sendreceipt);
            sendReceiptButton.setOnClickListener(ThrottledClickListener.wrap(this));

            voidButton = (Button) rootView.findViewById(R.id.historydetails_button_void);
            voidButton.setOnClickListener(ThrottledClickListener.wrap(this));

            voidContainer = rootView.findViewById(R.id.historydetails_button_void_container);
            // Initial visibility only; updateButtons, run from populateDetails, resets the
            // container from isVoidButtonShown.
            boolean showVoid = isVoidButtonShown || isVoidPermitted;

            voidContainer.setVisibility(showVoid ? View.VISIBLE : View.GONE);

            voidConfirmButton = (Button) rootView.findViewById(R.id.historydetails_button_void_confirm);
            voidConfirmButton.setOnClickListener(ThrottledClickListener.wrap(this));

            deleteCashButton = (Button) rootView.findViewById(R.id.historydetails_button_deletecash);
            deleteCashButton.setOnClickListener(ThrottledClickListener.wrap(this));

            issueRefundButton = (TextView) rootView.findViewById(R.id.historydetails_button_issuerefund);
            issueRefundButton.setOnClickListener(ThrottledClickListener.wrap(this));
            // Visible only when both the display flag and the permission flag are true.
            if (isRefundButtonShown && isRefundPermitted) {
                issueRefundButton.setVisibility(View.VISIBLE);
            } else {
                issueRefundButton.setVisibility(View.GONE);
            }

            // Both groups stay hidden until updateButtons knows whether the transaction has an
            // upload error.
            uploadErrorGroup.setVisibility(View.GONE);
            normalGroup.setVisibility(View.GONE);

            // Initialize callbacks
            transactionDetailsCallback = new TransactionDetailsCallback();
            // Created here and registered in onResume, which runs after view creation, so they
            // exist before any response can arrive.
            voidCallback = new VoidCallback();
            receiptCallback = new SendReceiptCallback();
            refundCallback = new RefundCallback();
            deleteCallback = new DeleteCallback();
            // Starts at zero, or at the restored transaction's earlier refunds, so the refund
            // subtraction has a value before any details response arrives.
            refundedTotal = (transaction != null && !TextUtils.isEmpty(transaction.previousRefundsTotal)) ?
                    new BigDecimal(transaction.previousRefundsTotal) : BigDecimal.ZERO;

            // populate view
            loadingText = (TextView) rootView.findViewById(R.id.loading_tv);
            loadingView = (ViewGroup) rootView.findViewById(R.id.loading);
            // Only a restored transaction is present here; a new screen fills in after
            // loadTransaction returns.
            if (transaction != null) {
                populateDetails();
            }

            // Restores the two-step void state: the confirm button replaces the void button if the
            // user was mid-confirmation.
            if (voidConfirming) {
                voidButton.setVisibility(View.GONE);
                voidConfirmButton.setVisibility(View.VISIBLE);
            } else {
                showVoidButton();
            }
        }

        return rootView;
    }

    /**
     * Rebuilds every section from the current transaction and products and hands them to the
     * adapter, then refreshes the buttons on the UI thread; it also clears the loading overlay, so
     * it ends any pending load.
     */
    @SuppressLint("DefaultLocale")
    public final void populateDetails() {
        // Called on both the restore path and after a details response, so any host progress
        // indicator is dismissed here.
        listener.hideProgress();
        loadingView.setVisibility(View.GONE);

        // Initialize the content of the sections
        ArrayList<Section> sections = new ArrayList<>();
        TransactionRecord txn = transaction;

        if (txn != null) {
            Resources res = getResources();

            // The post-auth info section appears only for transactions flagged with post-auth
            // info.
            postAuthSection.setVisibility(txn.hasPostAuthInfo ? View.VISIBLE : View.GONE);

            // One dimension resource sizes both titles and values of the detail rows.
            float x = res.getDimension(R.dimen.history_detail_text_size);
            Section section = new Section();
            section.headerType = SectionType.DETAILS;

            DateRow dateRow = new DateRow();
            dateRow.textSize = x;
            dateRow.valueTextSize = x;
            dateRow.title = getString(R.string.historydetails_label_date);
            // The display timestamp is parsed with the pattern yyyyMMddHHmmss in the transaction's
            // display timezone and re-formatted with the resource date pattern using US locale
            // rules.
            dateRow.value = DateTimeHelper.convertTimestamp(getString(R.string.historydetails_label_dateformat), txn.getDisplayTimestamp(), "yyyyMMddHHmmss", txn.getDisplayTimezone(), Locale.US);
            dateRow.valueDescription = "textView_date_value";
            section.rows.add(dateRow);

            // Without a gateway payment suffix a single transaction-id row is shown, using the
            // invoice suffix or, when that is empty, referenceNumber.
            if (TextUtils.isEmpty(txn.getGatewayPaymentSuffix())) {
                TextRow tidRow = new TextRow();
                tidRow.textSize = x;
                tidRow.valueTextSize = x;
                tidRow.title = getString(R.string.historydetails_label_transactionid);
                String invSuffix = txn.getInvoiceSuffix();
                tidRow.value = TextUtils.isEmpty(invSuffix) ? txn.referenceNumber : invSuffix;
                tidRow.valueDescription = "textView_txnid_value";
                section.rows.add(tidRow);

            } else {
                // With a gateway payment suffix, purchase and processor rows appear only when
                // their values are non-empty, while the payment-id row is always added.
                String invSuffix = transactionIdOrEmpty(txn);
                if (!TextUtils.isEmpty(invSuffix)) {
                    TextRow purchaseIdRow = new TextRow();
                    purchaseIdRow.textSize = x;
                    purchaseIdRow.valueTextSize = x;
                    purchaseIdRow.title = getString(R.string.historydetails_label_purchaseid);
                    purchaseIdRow.value = invSuffix;
                    section.rows.add(purchaseIdRow);
                }

                if (!TextUtils.isEmpty(txn.settlementDate)) {
                    TextRow procIdRow = new TextRow();
                    procIdRow.textSize = x;
                    procIdRow.valueTextSize = x;
                    procIdRow.title = getString(R.string.historydetails_label_processorid);
                    procIdRow.value = txn.settlementDate;
                    section.rows.add(procIdRow);
                }

                TextRow payIdRow = new TextRow();
                payIdRow.textSize = x;
                payIdRow.valueTextSize = x;
                payIdRow.title = getString(R.string.historydetails_label_paymentid);
                // paymentIdOf picks the first available id in a fixed order and never returns
                // null.
                payIdRow.value = paymentIdOf(transaction, res);
                section.rows.add(payIdRow);
            }

            PaymentRow payTypeRow = new PaymentRow();
            payTypeRow.textSize = x;
            payTypeRow.title = getString(R.string.historydetails_label_paymenttype);
            // Branches on enum declaration order: ordinals 0 and 1 get card branding, 2 gets the
            // cash icon, anything else no icon, so reordering TenderType2 changes this mapping.
            int paymentMethod = transaction.getPaymentMethod().ordinal();
            if (paymentMethod == 0 || paymentMethod == 1) {
                // Brand comes from authCode first; only when that yields UNKNOWN and a masked card
                // number exists is the brand detected from the number.
                CardBrand cardBrand = CardBrand.fromString(transaction.authCode);
                if (CardBrand.UNKNOWN == cardBrand && !TextUtils.isEmpty(transaction.maskedCardNumber)) {
                    cardBrand = getPaymentConfig().cardBrandResolver.detectBrand(transaction.maskedCardNumber);
                }
                int payImage = ResourceUtils.getCardLogoRes(cardBrand);
                payTypeRow.paymentTypeIcon = payImage;
                payTypeRow.paymentTypeDescription = "imageView_paymenttype";

                // set card last four digits
                payTypeRow.last4Digits = transaction.getCardLast4();
                payTypeRow.last4Description = "textView_paymenttype_last4digits";
            } else if (paymentMethod == 2) {
                payTypeRow.paymentTypeIcon = R.drawable.cash;
            } else {
                payTypeRow.paymentTypeIcon = 0;
            }

            // set decline or upload icon
            if (txn.isDeclined() || "0012".equals(txn.responseCode)) {
                payTypeRow.declineIcon = R.drawable.decline;
            } else if (txn.storedWhileOffline) {
                payTypeRow.declineIcon = R.drawable.upload_indicator;
            } else {
                // default case (no icon)
                payTypeRow.declineIcon = 0;
            }
            payTypeRow.declineDescription = "imageView_paymenttype_topright";

            // set refund icon
            if (txn.isRefund() || txn.isVoid()) {
                payTypeRow.refundIcon = R.drawable.refund;
            } else {
                payTypeRow.refundIcon = 0;
            }
            payTypeRow.refundDescription = "imageView_paymenttype_left";

            section.rows.add(payTypeRow);

            // The invoice-id row shows terminalId and is omitted when it is empty.
            if (!TextUtils.isEmpty(transaction.terminalId)) {
                TextRow invoiceIdRow = new TextRow();
                invoiceIdRow.textSize = x;
                invoiceIdRow.valueTextSize = x;
                invoiceIdRow.title = getString(R.string.historydetails_label_invoiceid);
                invoiceIdRow.value = transaction.terminalId;
                invoiceIdRow.valueDescription = "textView_invoiceid_value";
                section.rows.add(invoiceIdRow);
            }

            // Auth code, cardholder, status and entry mode rows are shown only for non-cash
            // payments, each only when its value exists.
            if (transaction.getPaymentMethod() != TenderType2.Cash) {
                if (!TextUtils.isEmpty(transaction.merchantReference)) {
                    TextRow authCodeRow = new TextRow();
                    authCodeRow.textSize = x;
                    authCodeRow.valueTextSize = x;
                    authCodeRow.title = getString(R.string.historydetails_label_authcode);
                    authCodeRow.value = transaction.merchantReference;
                    authCodeRow.valueDescription = "textView_authcode_value";
                    section.rows.add(authCodeRow);
                }

                if (!TextUtils.isEmpty(transaction.transactionDate)) {
                    TextRow cardholderRow = new TextRow();
                    cardholderRow.textSize = x;
                    cardholderRow.valueTextSize = x;
                    cardholderRow.title = getString(R.string.historydetails_label_cardholdername);
                    // Trimmed so padding in the stored value does not show in the row.
                    cardholderRow.value = transaction.transactionDate.trim();
                    cardholderRow.valueDescription = "textView_cardholdername_value";
                    section.rows.add(cardholderRow);
                }

                if (!TextUtils.isEmpty(clerkDisplay)) {
                    TextRow statusRow = new TextRow();
                    statusRow.textSize = x;
                    statusRow.valueTextSize = x;
                    statusRow.title = getString(R.string.historydetails_label_status);
                    statusRow.value = clerkDisplay;
                    statusRow.valueDescription = "textView_status_value";
                    section.rows.add(statusRow);
                }

                // Voids and transactions with an Unknown entry mode get no entry mode row.
                if (EntryMode.Unknown != transaction.entryModeType && !transaction.isVoid()) {
                    EntryModeRow entryModeRow = new EntryModeRow();
                    entryModeRow.textSize = x;
                    entryModeRow.valueTextSize = x;
                    entryModeRow.title = getString(R.string.historydetails_label_posentrymode);
                    entryModeRow.isContactless = transaction.entryModeType == EntryMode.EMVContactless;
                    EntryMode cardMode = transaction.entryModeType;
                    CardholderVerification verifyMode = transaction.entryMode;
                    String posEntryMode = null;

                    if (cardMode != null) {
                        // Keyed on the EntryMode ordinal; ordinal 4 and any unlisted ordinal leave
                        // the value null, and the row is still added with no text.
                        switch (cardMode.ordinal()) {
                            case 0:
                                posEntryMode = getString(R.string.historydetails_posentrymode_keyed);
                                break;
                            case 1:
                                posEntryMode = getString(R.string.historydetails_posentrymode_swiped);
                                break;
                            case 2:
                                // Ordinal 2 shows chip-and-PIN only when verification is Pin; any
                                // other verification, including null, shows chip-and-signature.
                                posEntryMode = verifyMode == CardholderVerification.Pin ?
                                        getString(R.string.historydetails_posentrymode_chip_pin) :
                                        getString(R.string.historydetails_posentrymode_chip_sign);
                                break;
                            case 3:
                                posEntryMode = getString(R.string.historydetails_posentrymode_contactless);
                                break;
                            case 5:
                                posEntryMode = getString(R.string.historydetails_posentrymode_virtualterminal);
                                break;
                        }
                    }

                    entryModeRow.value = posEntryMode;
                    entryModeRow.valueDescription = "textView_entrymode_value";
                    entryModeRow.contactlessDescription = "imageView_entrymode";
                    section.rows.add(entryModeRow);
                }
            }

            sections.add(section);

            // 		Construct the 'Order Summary' section
            section = new Section();
            section.headerType = SectionType.ORDER_SUMMARY;

            // products is never null after onCreate, so an empty list just yields a summary
            // section with only the totals rows.
            for (final ProductItem product : products) {
                final ProductRow row = new ProductRow();
                if (product.quantity != null) {
                    row.title = product.quantity;
                }
                row.imageData = product.sku;
                row.imageUrl = product.name;
                // The quantity comes from the DF7E_ value parsed as an int; a missing or
                // non-numeric value throws NumberFormatException here.
                row.quantity = Integer.parseInt(product.brand);
                // The row amount stays unset when the DF7F_ value is null or the fragment has no
                // listener.
                if (product.color != null && listener != null) {

                    BigDecimal d = new BigDecimal(product.color);
                    row.amount = d;
                }
                section.rows.add(row);
            }

            TextRow row = new TextRow();
            row.title = getString(R.string.historydetails_label_subtotal);
            // orZero turns an empty field into "0" so new BigDecimal does not throw on an empty
            // string.
            row.value = listener.formatAmountWithCurrency(new BigDecimal(orZero(txn.customerMessage)), txn.maskedPan);
            row.valueDescription = "textView_subtotal";
            section.rows.add(row);

            row = new TextRow();
            // A non-empty authorizationSource replaces the default discount label.
            row.title = TextUtils.isEmpty(txn.authorizationSource) ? getString(R.string.historydetails_label_discount) : txn.authorizationSource;
            // The discount is stored positive and shown negated, so "5.00" is displayed as -5.00
            // in the transaction's currency format.
            row.value = listener.formatAmountWithCurrency(new BigDecimal(orZero(txn.currencyCode)).negate(), txn.maskedPan);
            row.valueDescription = "textview_discount_value";
            section.rows.add(row);

            row = new TextRow();
            row.title = getString(R.string.historydetails_label_tax);
            row.value = listener.formatAmountWithCurrency(new BigDecimal(orZero(txn.merchantAddress)), txn.maskedPan);
            row.valueDescription = "textView_tax";
            section.rows.add(row);

            row = new TextRow();
            row.title = getString(R.string.historydetails_label_tip);
            row.value = listener.formatAmountWithCurrency(new BigDecimal(orZero(txn.merchantName)), txn.maskedPan);
            row.valueDescription = "textView_tip";
            section.rows.add(row);

            sections.add(section);

            // construct the 'Receipt' section if the transaction has a receipt
            if (!TextUtils.isEmpty(txn.acquiringResponse)) {
                section = new Section();
                section.headerType = SectionType.RECEIPT;

                Row receiptRow = new ReceiptSectionRow();
                receiptRow.title = txn.acquiringResponse;
                receiptRow.description = "textView_receipt";
                section.rows.add(receiptRow);

                sections.add(section);
            }
        }

        // Group 0 is the details section, kept expanded whenever the content is rebuilt.
        expandableList.expandGroup(0);
        adapter.sections = sections;
        adapter.notifyDataSetChanged();

        // Posted to the UI thread because this method may be reached from a response callback.
        getActivity().runOnUiThread(() -> updateButtons());
    }

    /**
     * Maps null or empty to "0" and returns any other string unchanged, for BigDecimal parsing of
     * optional amounts.
     */
    public final String orZero(String string) {
        if (TextUtils.isEmpty(string)) {
            return "0";
        }
        return string;
    }

    /**
     * Returns the invoice suffix, or an empty string when it is null.
     */
    public static String transactionIdOrEmpty(TransactionRecord txn) {
        String id = txn.getInvoiceSuffix();
        return id == null ? "" : id;
    }

    /**
     * Priority order: authorizationDate, then settlementDate when the terminal-id capability is
     * on, then the gateway payment suffix, then the invoice suffix; for example with an empty
     * authorizationDate and the capability off, a non-empty payment suffix is returned, and a
     * final null becomes "".
     */
    public static String paymentIdOf(TransactionRecord txn, Resources res) {
        String paymentId;
        if (!TextUtils.isEmpty(txn.authorizationDate)) {
            paymentId = txn.authorizationDate;
        } else if (res.getBoolean(R.bool.capability_show_terminal_transaction_id) && !TextUtils.isEmpty(txn.settlementDate)) {
            paymentId = txn.settlementDate;
        } else if (!TextUtils.isEmpty(txn.getGatewayPaymentSuffix())) {
            paymentId = txn.getGatewayPaymentSuffix();
        } else {
            paymentId = txn.getInvoiceSuffix();
        }
        if (paymentId == null) {
            paymentId = "";
        }
        return paymentId;
    }

    /**
     * Uses the transaction amount as the screen title, formatted with currency; returns null when
     * there is no listener, no transaction or no amount.
     */
    @Override
    public String getScreenTitle(Context context) {
        String title;
        if (listener != null && transaction != null) {

            String amount;
            // Declined and refund transactions show the authorized amount; all others show the
            // total amount.
            if (transaction.isDeclined() || transaction.isRefund()) {
                amount = transaction.authorizedAmount;
            } else {
                amount = transaction.totalAmount;
            }

            if (!TextUtils.isEmpty(amount)) {
                title = listener.formatAmountWithCurrency(new BigDecimal(amount), transaction.maskedPan);
            } else {
                title = null;
            }
        } else {
            title = null;
        }
        return title;
    }

    /**
     * Dispatches on the clicked view id; every action is ignored until a transaction is loaded.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onClick(View v) {
        if (transaction == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.historydetails_button_sendreceipt) {
            // get the transaction ID and show the dialog to send the receipt via email
            String invoiceNumber = transaction.storedWhileOffline ? transaction.referenceNumber : transaction.invoiceNumber;
            String paymentId = transaction.gatewayPaymentId;
            // The transactionTime field supplies the email address passed to the receipt dialog.
            String emailAddress = transaction.transactionTime;
            boolean stored = transaction.storedWhileOffline;
            ReceiptDialog rd = new ReceiptDialog();
            Bundle args = new Bundle();
            args.putString("ARGKEY_TRANSACTIONID", invoiceNumber);
            args.putString("ARGKEY_PAYMENTID", paymentId);
            args.putString("ARGKEY_EMAILADDRESS", emailAddress);
            args.putBoolean("ARGKEY_STORED", stored);
            rd.setArguments(args);
            rd.show(getActivity().getSupportFragmentManager(), "send_receipt");

        } else if (id == R.id.historydetails_button_void_confirm) {
            // A confirm click only counts while the confirmation state is active; it leaves that
            // state and restores the void button before sending.
            if (voidConfirming) {
                voidConfirming = false;
                showVoidButton();
                // Same ordinal test as the payment-type row: only ordinals 0 and 1 are sent for
                // voiding.
                int paymentMethod = transaction.getPaymentMethod().ordinal();
                if (paymentMethod == 0 || paymentMethod == 1) {
                    showProgress(getString(R.string.common_progress_generic));
                    setKeepScreenOn(true);
                    // The authorized amount is passed through the listener's currency formatting
                    // and stripped back to a number, so the void is sent with the amount as
                    // displayed.
                    String amountString = listener.formatAmountWithCurrency(new BigDecimal(transaction.authorizedAmount), transaction.maskedPan);
                    BigDecimal amountBD = new BigDecimal(CurrencyUtils.stripToNumber(amountString));
                    CommonUtils.logLatency("Void transaction started");

                    // The result arrives in VoidCallback, which onResume registered for
                    // ServerRequest.Void; the progress overlay stays up until that callback hides
                    // it.
                    getPaymentConfig().processVoid(
                            transaction.getPaymentMethod().toString(),
                            null,
                            null,
                            transaction.merchantReference,
                            transaction.settlementDate,
                            transaction.storedWhileOffline ? transaction.referenceNumber : null,
                            transaction.invoiceNumber,
                            gatewayPaymentId,
                            amountBD);
                } else {
                    // void is only supported for card payments
                    Logger.log(TAG, "Cannot perform void for " + transaction.getPaymentMethod(), Logger.LogLevel.DEBUG);
                }
            }

        } else if (id == R.id.historydetails_button_delete) {
            ((TransactionGateway) getMerchantInfo().gateway).deleteStoredTransaction(new RouterCallback<String, String>(getMerchantInfo(), ServerRequest.DeleteStoredTransaction), clientTransactionId);
            // DeleteCallback hides this overlay and asks the host to retry once the delete
            // response arrives.
            showProgress(getString(R.string.common_progress_generic));

        } else if (id == R.id.historydetails_button_deletecash) {
            ((TransactionGateway) getMerchantInfo().gateway).deleteStoredTransaction(new RouterCallback<String, String>(getMerchantInfo(), ServerRequest.DeleteStoredTransaction), clientTransactionId);
            showProgress(getString(R.string.common_progress_generic));

        } else if (id == R.id.historydetails_button_void) {
            if (transaction == null) {
                return;
            }

            // When location collection is enabled but device location is off, the host's retry
            // count is set and the confirmation step is never entered.
            if (getReaderSettings().getMerchantConfig().getCollectGeoLocation().isEnabled() && !LocationHelper.isLocationEnabled(getContext())) {
                listener.setRetryCount(136);
                return;
            }

            if (transaction != null) {
                // First step of the two-step void: swap in the confirm button; the request is sent
                // only by the confirm click.
                voidConfirming = true;
                voidButton.setVisibility(View.GONE);
                voidConfirmButton.setVisibility(View.VISIBLE);
            }

        } else if (id == R.id.historydetails_button_issuerefund) {
            // Refunds of post-auth info entries are refused during an offline login, with a dialog
            // and no request.
            if (isPostAuthInfo && getReaderSettings().offlineLogin) {
                String title = getString(R.string.historydetails_alert_offlinerefundnotallowed_title);
                String message = getString(R.string.historydetails_alert_offlinerefundnotallowed_message);
                String button2 = null;
                String button = getString(R.string.historydetails_alert_offlinerefundnotallowed_button);
                listener.showDialog(title, message, button, button2, false, "DIALOG_OFFLINE_REFUND_NOT_ALLOWED");
                return;
            }

            if (getReaderSettings().getMerchantConfig().getCollectGeoLocation().isEnabled() && !LocationHelper.isLocationEnabled(getContext())) {
                listener.setRetryCount(136);
                return;
            }

            // prepare initial fragment to enter an amount for refund or partial refund
            if (transaction != null) {
                // The refundable amount is the total (or the authorized amount when the total is
                // empty) minus earlier refunds; for example a total of 50.00 with 20.00 already
                // refunded gives 30.00.
                BigDecimal totalAmount;
                if (!TextUtils.isEmpty(transaction.totalAmount)) {
                    totalAmount = new BigDecimal(transaction.totalAmount);
                    if (refundedTotal.compareTo(BigDecimal.ZERO) > 0) {
                        totalAmount = totalAmount.subtract(refundedTotal);
                    }
                } else {
                    totalAmount = new BigDecimal(transaction.authorizedAmount);
                    if (refundedTotal.compareTo(BigDecimal.ZERO) > 0) {
                        totalAmount = totalAmount.subtract(refundedTotal);
                    }
                }

                // The refund dialog receives enum ordinals rather than enum values, so both sides
                // must agree on the declaration order.
                RoamAction transactionType = transaction.getTransactionType();
                TenderType2 paymentType = transaction.getPaymentMethod();
                String last4Digits = transaction.maskedPan;
                String terminalId = transaction.settlementDate;
                String invoiceNumber = transaction.invoiceNumber;
                String paymentID = transaction.gatewayPaymentId;

                // Create an instance of the dialog fragment and show it
                RefundDialog rdd = new RefundDialog();
                Bundle args2 = new Bundle();

                // package up our transaction details and send with fragment construction
                args2.putSerializable("argkey_amount", totalAmount);
                args2.putInt("argkey_transactiontype", transactionType.ordinal());
                args2.putInt("argkey_tendertype", paymentType.ordinal());
                args2.putString("argkey_currencycode", last4Digits);
                args2.putString("argkey_terminalid", terminalId);
                args2.putString("argkey_gatewayid", invoiceNumber);
                args2.putString("argkey_paymentid", paymentID);
                rdd.setArguments(args2);

                // The refund itself is sent from that dialog; its response comes back through
                // RefundCallback.
                rdd.show(getActivity().getSupportFragmentManager(), "issue_refund");
            }

        } else if (id == R.id.historydetails_whitespace) {
            // A tap outside the buttons backs out of a pending void confirmation without sending
            // anything.
            if (voidConfirming) {
                voidConfirming = false;
                showVoidButton();
            }
        }
    }

    /**
     * Returns the void controls to their idle state: void shown, confirm hidden.
     */
    public final void showVoidButton() {
        voidButton.setVisibility(View.VISIBLE);
        voidConfirmButton.setVisibility(View.GONE);
    }

    /**
     * Shows the loading overlay with a status text; callers rely on a later response to hide it.
     */
    public final void showProgress(String status) {
        loadingText.setText(status);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets visibility and enabled state of all action buttons from the transaction and the upload
     * state; every action is disabled while the offline uploader is running.
     */
    public void updateButtons() {
        final String uploadId = (transaction == null) ?
                null :
                transaction.getClientReference();
        // Show the upload error button group when the transaction has a client reference.
        final boolean uploadError =
            !TextUtils.isEmpty(uploadId);

        // Read once per call; nothing here refreshes the buttons when the upload finishes.
        final boolean uploading =
            OfflineUploader.getInstance().isUploading();

        uploadErrorGroup.setVisibility(
            uploadError ? View.VISIBLE : View.GONE
        );

        normalGroup.setVisibility(
            uploadError ? View.GONE : View.VISIBLE
        );

        // The delete label embeds the client reference via String.format, so with no upload error
        // it formats a null id into a hidden label.
        deleteLabel.setText(String.format(
            getString(R.string.historydetails_label_delete),
            uploadId
        ));

        deleteButton.setEnabled(!uploading);

        // Show void button

        if (isVoidButtonShown) {
            voidContainer.setVisibility(View.VISIBLE);
            voidButton.setVisibility(View.VISIBLE);
        } else {
            voidContainer.setVisibility(View.GONE);
            voidButton.setVisibility(View.GONE);
        }
        // Void needs a visible container, no upload in progress and a voidable transaction.
        voidButton.setEnabled(!uploading &&
                transaction != null &&
                transaction.isVoidable());

        // Show refund/post-auth refund button

        issueRefundButton.setEnabled(!uploading &&
                transaction != null &&
                (transaction.isRefundable() || transaction.hasPostAuth()));

        // Refund visibility uses the same two-flag rule as onCreateView, so it stays consistent
        // after each refresh.
        if (isRefundButtonShown && isRefundPermitted) {
            issueRefundButton.setVisibility(View.VISIBLE);
        } else {
            issueRefundButton.setVisibility(View.GONE);
        }

        // Show deletecash button

        deleteCashButton.setVisibility(
            transaction != null &&
            transaction.isStoredWhileOffline() &&
            !TenderType2.isCreditDebitOrGift(transaction.getPaymentMethod())
                ? View.VISIBLE : View.GONE
        );
        // Cash-style deletion applies only to offline-stored transactions whose tender is not
        // credit, debit or gift.
        deleteCashButton.setEnabled(!uploading);

        // The receipt button is always visible but enabled only with a loaded transaction and no
        // upload running.
        sendReceiptButton.setVisibility(View.VISIBLE);
        sendReceiptButton.setEnabled(transaction != null && !uploading);
    }

    /**
     * Picks the source of the transaction details: the first stored post-auth info, the stored
     * post-auth refund matching clientTransactionId, a gateway lookup by gateway id, or a
     * stored-transaction lookup by client id; gateway results arrive in
     * TransactionDetailsCallback.
     */
    public void loadTransaction() {
        showProgress(getString(R.string.historydetails_progress_loading));
        if (isPostAuthInfo) {
            // Only the first post-auth info entry is used; the list must hold at least one.
            Map<String, String> details = getMerchantInfo().postAuthInfos.get(0).data;
            // Writing a DF39 of "0000" into the stored map makes handleTransactionResponse treat
            // the local data as a successful response.
            details.put("DF39", "0000");
            handleTransactionResponse(details);
        } else if (isPostAuthRefund) {
            Map<String, String> details = null;
            // The stored post-auth refund whose basket id is this transaction's client id.
            for (TransactionBasket basket : getMerchantInfo().postAuthRefunds) {
                // Every basket is checked, so when several share the id the last match is used.
                if (clientTransactionId.equals(basket.getBasketId())) details = basket.data;
            }
            details.put("DF39", "0000");
            // Parsed directly with no request, so the overlay from showProgress is cleared by
            // populateDetails.
            handleTransactionResponse(details);
        } else if (gatewayTransactionId != null) {
            ((TransactionGateway) getMerchantInfo().gateway).getTransactionDetailsWithOriginal(new RouterCallback<String, String>(getMerchantInfo(), ServerRequest.GetTransactionDetails), gatewayTransactionId);
        } else {
            ((TransactionGateway) getMerchantInfo().gateway).getStoredTransaction(new RouterCallback<String, String>(getMerchantInfo(), ServerRequest.GetStoredTransactionDetails), clientTransactionId);
        }
    }

    /**
     * Registers the response callbacks each time the fragment becomes active, then loads the
     * transaction only when none is present and an id was supplied.
     */
    @Override
    public void onResume() {
        super.onResume();

        getMerchantInfo().registerEventHandler(ServerRequest.DeleteStoredTransaction, deleteCallback);
        getMerchantInfo().registerEventHandler(ServerRequest.GetStoredTransactionDetails, transactionDetailsCallback);
        getMerchantInfo().registerEventHandler(ServerRequest.GetTransactionDetails, transactionDetailsCallback);
        getMerchantInfo().registerEventHandler(ServerRequest.SendEmailReceipt, receiptCallback);

        // Remember the current 'void' handler so it can be restored on pause
        this.voidRequest = getPaymentConfig().getEventHandler(ServerRequest.Void);
        getPaymentConfig().registerEventHandler(ServerRequest.Void, voidCallback);
        getPaymentConfig().registerEventHandler(ServerRequest.Refund, refundCallback);

        // Keeps the screen on while the load runs; a restored transaction skips the request.
        if (transaction == null) {
            setKeepScreenOn(true);

            if ((gatewayTransactionId != null && gatewayTransactionId.length() > 0) ||
                    (clientTransactionId != null && clientTransactionId.length() > 0)) {
                loadTransaction();
            }
        }

    }

    /**
     * Fails fast with a descriptive ClassCastException when the hosting context does not implement
     * ScreenHost.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (BaseFragment.ScreenHost) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " + BaseFragment.ScreenHost.class);
        }
    }

    /**
     * Cleared so the fragment does not reach the activity after detaching.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Saves the confirmation state, receipt flags, transaction, response map and products under
     * the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (approvedRefundAmount != null) {
            outState.putSerializable("SAVEKEY_APPROVED_REFUND_AMOUNT", approvedRefundAmount);
        }
        outState.putBoolean("SAVEKEY_SENDING_RECEIPT_FOR_REFUND", sendingReceiptForRefund);
        outState.putBoolean("SAVEKEY_SENDING_RECEIPT_FOR_VOID", sendingReceiptForVoid);
        outState.putBoolean("SAVEKEY_VOID_CONFIRMING", voidConfirming);

        outState.putParcelable("savekey_transaction", transaction);
        outState.putSerializable("SAVEKEY_TRANSACTIONMAP", transactionMap);
        outState.putSerializable("SAVEKEY_TRANSACTIONPRODUCTS", products);
    }

    /**
     * Reads arguments first, then overwrites state from savedInstanceState when recreating, so
     * restored values win over the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();

        if (args != null) {
            clientTransactionId = args.getString("clienttransactionid");
            gatewayTransactionId = args.getString("gatewaytransactionid");
            gatewayPaymentId = args.getString("gatewaypaymentID");
            clerkDisplay = args.getString("clerkdisplay");

            isPostAuthInfo = args.getBoolean("INTENTEXTRA_ISPOSTAUTHINFO", false);
            isPostAuthRefund = args.getBoolean("INTENTEXTRA_ISPOSTAUTHREFUND", false);

            isVoidButtonShown = args.getBoolean("showvoidbutton", false);
            isVoidPermitted = args.getBoolean("isvoidpermitted", false);
            // Unlike the void flags, the refund flags default to true when absent.
            isRefundButtonShown = args.getBoolean("showrefundbutton", true);
            isRefundPermitted = args.getBoolean("isrefundpermitted", true);
        } else {
            clientTransactionId = null;
            gatewayTransactionId = null;
            gatewayPaymentId = null;
            clerkDisplay = null;
        }
        // On recreation, transaction, response map and products come back from saved state; on a
        // fresh start products gets a new empty list so later code never iterates null.
        if (savedInstanceState != null) {
            // reinit after activity restart
            transaction = savedInstanceState.getParcelable("savekey_transaction");
            transactionMap = (HashMap<String, String>) savedInstanceState.getSerializable("SAVEKEY_TRANSACTIONMAP");
            products = (ArrayList<ProductItem>) savedInstanceState.getSerializable("SAVEKEY_TRANSACTIONPRODUCTS");
            sendingReceiptForRefund = savedInstanceState.getBoolean("SAVEKEY_SENDING_RECEIPT_FOR_REFUND", false);
            sendingReceiptForVoid = savedInstanceState.getBoolean("SAVEKEY_SENDING_RECEIPT_FOR_VOID", false);
            voidConfirming = savedInstanceState.getBoolean("SAVEKEY_VOID_CONFIRMING", false);
            if (savedInstanceState.containsKey("SAVEKEY_APPROVED_REFUND_AMOUNT")) {
                approvedRefundAmount = (BigDecimal) savedInstanceState.getSerializable("SAVEKEY_APPROVED_REFUND_AMOUNT");
            }

            if (transaction != null) {
                // With a restored transaction the permission flags are recomputed from it rather
                // than taken from the arguments.
                isVoidButtonShown = HistoryFragment2.canVoidTransaction(transaction);
                isVoidPermitted = HistoryFragment2.isActionable(transaction);
                isRefundButtonShown = HistoryFragment2.canOpenDetailWithRights(transaction);
                isRefundPermitted = HistoryFragment2.isActionable(transaction);
            }
        } else {
            // init if creating new
            products = new ArrayList<>();
        }
    }

    /**
     * Listeners are attached after the initial expansion so expanding group 0 here is not counted
     * as a user toggle.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        expandableList.expandGroup(0);
        expandableList.setOnGroupExpandListener(this);
        expandableList.setOnGroupCollapseListener(this);
    }

    /**
     * Mirrors onResume: unregisters every handler it registered, and re-registers the previous
     * void handler after removing this one.
     */
    @Override
    public void onPause() {
        super.onPause();
        getMerchantInfo().unregisterEventHandler(ServerRequest.DeleteStoredTransaction);
        getMerchantInfo().unregisterEventHandler(ServerRequest.GetTransactionDetails);
        getMerchantInfo().unregisterEventHandler(ServerRequest.GetStoredTransactionDetails);
        getMerchantInfo().unregisterEventHandler(ServerRequest.SendEmailReceipt);
        // Unregistering first and then re-registering leaves voidRequest as the active void
        // handler.
        getPaymentConfig().unregisterEventHandler(ServerRequest.Void);

        if (voidRequest != null) {
            // Restore the previous void handler
            getPaymentConfig().registerEventHandler(ServerRequest.Void, voidRequest);
        }

        getPaymentConfig().unregisterEventHandler(ServerRequest.Refund);
    }

    /**
     * Marks the analytics flag for the toggled section type; out-of-range positions are logged
     * instead.
     */
    public final void logGroupToggled2(int groupPos) {
        // Sanity check
        if (groupPos >= 0 && groupPos < adapter.getGroupCount()) {
            // Each section type has its own flag, so toggling any group of that type sets the same
            // flag.
            switch (adapter.sections.get(groupPos).headerType) {
                case DETAILS:
                    AnalyticsTracker.INSTANCE.sectionDetailsToggled = true;
                    break;
                case ORDER_SUMMARY:
                    AnalyticsTracker.INSTANCE.sectionOrderSummaryToggled = true;
                    break;
                case RECEIPT:
                    AnalyticsTracker.INSTANCE.sectionReceiptToggled = true;
                    break;
            }
        } else {
            Logger.log(TAG, "logGroupToggled(" + groupPos + ") not allowed for group count: " + adapter.getGroupCount(), Logger.LogLevel.DEBUG);
        }
    }

    /**
     * Expanding and collapsing are recorded the same way; the flags only record that a toggle
     * happened.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        logGroupToggled2(groupPosition);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        logGroupToggled2(groupPosition);
    }

    /**
     * The home (up) button acts as back; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //All callbacks
    public class TransactionDetailsCallback extends DialogCallback<String, String> {
        /**
         * Parses the details response; when it holds no usable transaction the overlay is hidden
         * and the host handles the response, for example by showing its error.
         */
        @Override
        public void onResponse(Map<String, String> response) {
            listener.onUserInteraction();

            if (!handleTransactionResponse(response)) {
                hideLoading(HistoryDetailsFragment.this);
                listener.handleResponse(response);
            }
        }
    }

    /**
     * Completes the receipt step: on success it shows the refund-approved, void-approved or
     * generic receipt dialog depending on which flow sent the email.
     */
    public class SendReceiptCallback extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> response) {
            if (listener != null) {
                listener.hideProgress();
            }

            // A present DF5C or a non-zero DF39 is handed to the host's response handling, and
            // this fragment shows no dialog.
            if (response.get("DF5C") != null || !CommonUtils.isDf39Zero(response)) {
                listener.handleResponse(response);
            } else {
                hideLoading(HistoryDetailsFragment.this);

                // The refund flag is cleared before the dialog, so a later plain receipt send
                // shows the generic dialog.
                if (sendingReceiptForRefund) {
                    sendingReceiptForRefund = false;
                    showRefundApprovedDialog(HistoryDetailsFragment.this, approvedRefundAmount);
                } else if (sendingReceiptForVoid) {
                    showVoidApprovedDialog(HistoryDetailsFragment.this);
                } else {
                    // Offline-stored transactions get the stored title, others the sent title.
                    String returnMessage = getString(transaction != null && transaction.storedWhileOffline ?
                        R.string.historydetails_alert_receipt_title_stored :
                        R.string.historydetails_alert_receipt_title_sent
                    );
                    int imageRes = R.drawable.paymentcomplete;
                    // Display result dialog
                    ResultDialogFragment.newInstance(
                            returnMessage,
                            null,
                            false,
                            imageRes,
                            1)
                        .show(getActivity().getSupportFragmentManager(), "dialog_result");
                }
            }
        }
    }

    /**
     * Shows the void success dialog, with the stored title for offline-stored transactions; the
     * fragment must have a transaction.
     */
    public static void showVoidApprovedDialog(HistoryDetailsFragment fragment) {
        ResultDialogFragment.newInstance(
                fragment.getString(fragment.transaction.storedWhileOffline ?
                        R.string.historydetails_alert_void_title_stored :
                        R.string.historydetails_alert_void_title_approved),
                null,
                false,
                R.drawable.transaction_retrieval_success_tablet,
                3)
                .show(fragment.getActivity().getSupportFragmentManager(), "dialog_result");
    }

    /**
     * Handles both delete buttons: a failure dialog on a non-zero DF39, then in every case hides
     * the overlay and asks the host to retry.
     */
    public class DeleteCallback extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> response) {
            listener.onUserInteraction();

            if (!CommonUtils.isDf39Zero(response)) {
                listener.showDialog(
                        getString(R.string.historydetails_alert_deletefailed_title),
                        getString(R.string.historydetails_alert_deletefailed_message),
                        getString(R.string.historydetails_alert_deletefailed_button),
                        null,
                        false,
                        "DIALOG_DELETETRANSACTION");
            }
            hideLoading(HistoryDetailsFragment.this);
            // Called on success and failure alike, so the host refreshes after every delete
            // attempt.
            listener.onRetry();
        }
    }

    /**
     * Hides both the host progress and this fragment's overlay; needs an attached listener.
     */
    public static void hideLoading(HistoryDetailsFragment fragment) {
        fragment.listener.hideProgress();
        fragment.loadingView.setVisibility(View.GONE);
    }

    /**
     * A response counts as successful only with no DF5C and a DF39 that isDf39Zero accepts; on
     * success it replaces transaction, transactionMap, products and refundedTotal before
     * rebuilding the view.
     */
    public final boolean handleTransactionResponse(Map<String, String> response) {
        // Parses the transaction details and populates the view.
        // Returns false if the response holds no transaction details.
        boolean displayRefundButton;

        // Check for errors
        if (response.get("DF5C") == null && CommonUtils.isDf39Zero(response)) {

            // Builds the record with the current history time-display setting, so dates follow
            // that preference.
            transaction = TransactionRecord.fromResponse(getCurrentTransaction().getTransactionHistoryTimeDisplay(), null, response);

            // A new map each time, so the saved state holds only the latest response.
            transactionMap = new HashMap<>();
            transactionMap.putAll(response);

            // 		Parse through the products for the 'Order Summary' section
            products.clear();
            // Collected into a temporary list and added in one step after the loop.
            ArrayList<ProductItem> parsedItems = new ArrayList<>();
            int i = 0;
            // Products are read by index until DF89_i is missing; for example with DF89_0 and
            // DF89_1 present and DF89_2 absent, exactly two products are added, and a gap ends the
            // loop early.
            while (response.get("DF89_" + i) != null) {
                ProductItem product = new ProductItem();
                product.sku = response.get("DF67_" + i);
                product.name = response.get("DF66_" + i);
                product.quantity = response.get("DF89_" + i);
                product.category = response.get("DF68_" + i);
                product.brand = response.get("DF7E_" + i);
                product.unitOfMeasure = response.get("DF7D_" + i);
                product.color = response.get("DF7F_" + i);
                parsedItems.add(product);
                i++;
            }
            products.addAll(parsedItems);

            //		Determine total refunds issued for transaction
            BigDecimal previousRefundsAmount = BigDecimal.ZERO;
            if (!TextUtils.isEmpty(transaction.previousRefundsTotal)) {
                Logger.log(TAG, "Previous Refunds Total:" + transaction.previousRefundsTotal, Logger.LogLevel.DEBUG);
                previousRefundsAmount = new BigDecimal(transaction.previousRefundsTotal);
            }
            // Replaces rather than adds, so reloading the same transaction does not double-count
            // earlier refunds.
            refundedTotal = previousRefundsAmount;

            displayRefundButton = true;
            populateDetails();

            // The host title is updated with the freshly parsed amount unless sendingReceipt is
            // set.
            if (!sendingReceipt) {
                listener.showMessage2(getScreenTitle(getActivity()));
            }
        } else {
            displayRefundButton = false;
        }

        return displayRefundButton;
    }

    /**
     * Handles the refund result: on approval it records the approved amount and shows the dialog
     * now or after a receipt email; on failure it shows a failure dialog; responses with DF5C go
     * to the host.
     */
    public class RefundCallback extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> response) {
            String responseCode = response.get("DF39");

            if (response.get("DF5C") == null) {
                if (CommonUtils.isDf39Zero(response)) {
                    // DF5D carries the approved amount; when absent the amount is null and the
                    // dialog formats a null amount.
                    if (response.get("DF5D") != null) {
                        approvedRefundAmount = new BigDecimal(response.get("DF5D"));
                    } else {
                        approvedRefundAmount = null;
                    }
                    // Only with this capability on is a zero approval shown as fullAmount.
                    if (getResources().getBoolean(R.bool.capability_zero_refund_show_amount)) {
                        // a zero approved amount is replaced by the full amount
                        if (null != approvedRefundAmount) {
                            if (BigDecimal.ZERO.compareTo(approvedRefundAmount) == 0) {
                                approvedRefundAmount = fullAmount;
                            }
                        }
                    }

                    boolean refundDialogDisplayed = false;
                    // With a receipt present the email is sent first, and SendReceiptCallback
                    // shows the approval dialog and hides the overlay when it returns.
                    if (!TextUtils.isEmpty(transaction.acquiringResponse)) {
                        sendingReceiptForRefund = true;
                        getMerchantInfo().sendEmailReceipt(response.get("DF3C"), transaction.transactionTime);
                    } else {
                        refundDialogDisplayed = true;
                        showRefundApprovedDialog(HistoryDetailsFragment.this, approvedRefundAmount);
                    }

                    // The overlay is hidden here only when the dialog was shown immediately;
                    // otherwise it stays up during the receipt email.
                    if (refundDialogDisplayed) {
                        hideLoading(HistoryDetailsFragment.this);
                    }
                } else {
                    hideLoading(HistoryDetailsFragment.this);

                    if (listener != null) {
                        listener.hideProgress();
                    }

                    // The message for the DF39 code is looked up only while a listener is
                    // attached.
                    String errorMessage =
                           listener != null ?
                               ResourceUtils.getResponseCodeMessage(getActivity(), responseCode) :
                               null;

                    String userDisplay = response.get("DF79");
                    // Any DF79 text is appended after a blank line, e.g. a code message "Declined"
                    // with DF79 "Call issuer" becomes "Declined\n\nCall issuer".
                    if (!TextUtils.isEmpty(userDisplay)) {
                        errorMessage = errorMessage + "\n\n" + userDisplay;
                    }

                    ResultDialogFragment.newInstance(
                           getString(R.string.historydetails_alert_refund_title_failed),
                           errorMessage,
                           false,
                           R.drawable.transaction_retrieval_fail_tablet,
                           2)
                       .show(getActivity().getSupportFragmentManager(), "dialog_result");

                    hideLoading(HistoryDetailsFragment.this);
                }
            } else {
                // A DF5C means the host must deal with the response, so this fragment only removes
                // its overlay.
                hideLoading(HistoryDetailsFragment.this);
                listener.handleResponse(response);
            }
        }
    }

    /**
     * Handles the void result: with no DF5C and a DF39 present it shows the outcome itself;
     * otherwise it hides the overlay and forwards the response to the host.
     */
    public class VoidCallback extends DialogCallback<String, String> {
        @SuppressLint("DefaultLocale")
        @Override
        public void onResponse(Map<String, String> response) {
            boolean hideLoadingView = false;
            boolean showResponse = true;
            String responseCode;

            // The DF39 value is captured in the same condition, so responseCode is non-null inside
            // this branch.
            if (response.get("DF5C") == null && (responseCode = response.get("DF39")) != null) {
                if (responseCode.equals("0000")) {
                    // A receipt email follows when transactionTime is set, using referenceNumber
                    // for offline-stored transactions; SendReceiptCallback then shows the
                    // approval, so the overlay stays up meanwhile.
                    if (!TextUtils.isEmpty(transaction.transactionTime)) {
                        sendingReceiptForVoid = true;
                        getMerchantInfo().sendEmailReceipt(transaction.storedWhileOffline ? transaction.referenceNumber : response.get("DF3C"), transaction.transactionTime);
                    } else {
                        showVoidApprovedDialog(HistoryDetailsFragment.this);
                        hideLoadingView = true;
                    }
                } else {
                    int failDialogTitle = R.string.historydetails_alert_void_title_failed;
                    // Code "0012" selects the store-failed title; every other non-success code
                    // uses the generic void-failed title.
                    if (responseCode.equals("0012")) {
                        failDialogTitle = R.string.historydetails_alert_void_title_storefailed;
                    }
                    ResultDialogFragment.newInstance(
                            getString(failDialogTitle),
                            null,
                            false,
                            R.drawable.transaction_retrieval_fail_tablet,
                            3).show(getActivity().getSupportFragmentManager(), "dialog_result");
                    hideLoadingView = true;
                }
                showResponse = false;
            } else {
                // With a DF5C or no DF39 the response is forwarded unchanged to the host.
                hideLoadingView = true;
            }

            if (hideLoadingView) {
                hideLoading(HistoryDetailsFragment.this);
            }
            if (showResponse) {
                listener.handleResponse(response);
            }
        }
    }

    /**
     * Shows the refund success dialog, with the amount formatted into the title; the fragment must
     * be attached and have a transaction.
     */
    public static void showRefundApprovedDialog(HistoryDetailsFragment fragment, BigDecimal approvedRefundAmount) {
        fragment.listener.hideProgress();
        String title = String.format(
            fragment.getString(R.string.historydetails_alert_refund_title_approved),
            fragment.listener.formatAmountWithCurrency(approvedRefundAmount, fragment.transaction.maskedPan));
        ResultDialogFragment.newInstance(
            title,
            null,
            false,
            R.drawable.transaction_retrieval_success_tablet,
            2
        ).show(fragment.getActivity().getSupportFragmentManager(), "dialog_result");
    }

} // HistoryDetailsFragment
