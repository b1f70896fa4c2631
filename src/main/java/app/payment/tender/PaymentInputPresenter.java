/*
 * Drives a card-sale screen in which the card is keyed on the pinpad. It builds a tag-keyed
 * request map from the host's transaction and merchant settings, starts the sale on the reader,
 * and turns reader progress events and the final response map into view calls such as summary,
 * signature, done or dialogs. The fields transactionStarted, authorizationInProgress,
 * verificationStarted, params and statusMessage are shared by every listener; getState snapshots
 * some of them and onStateChanged restores them. attachView or onStateChanged must run before
 * start, because start draws on the view. start registers the listeners with the host and
 * ShownEventBus, and stop unregisters the reader listener and the ShownEventBus listeners.
 */
package app.payment.tender;

import android.text.TextUtils;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.payment.TransactionProcessor;
import payment.callback.DialogCallback;
import payment.callback.InputOptions;
import payment.callback.StatusListener;
import app.roam.types.CardholderVerification;
import app.roam.types.DisplayMessage;
import app.roam.types.EntryMode;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.ReceiptOption;
import app.roam.types.RoamAction;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.payment2.IngenicoReaderAdapter;
import device.pairing.PairedDeviceStore;
import app.device.LocationHelper;
import app.device.ResourceUtils;
import app.device.ShownEventBus;
import app.data.types.JsonResponses;
import app.data.payment.FieldRule;
import app.data.payment.PaymentTransaction;
import app.roam.model.TransactionBasket;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.history.dialog.base.AlertDialogFragment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Every downcast of transactionHost to BaseTenderPresenter, KeyedPinpadPresenter or
 * BasePaymentTenderModel assumes the PaymentView passed to the constructor is an instance of each.
 * A host that is not fails with ClassCastException at the first such call.
 */
public class PaymentInputPresenter extends BaseTenderPresenter2<PaymentScreenView, PaymentDetails> implements PaymentDetailsPresenter {
    public PaymentScreenView view;
    /**
     * Holds the last progress text shown. The progress callbacks set it, each online response and
     * transaction completion clear it, and getState carries it as the reference.
     */
    public String statusMessage;
    /**
     * Restored from saved state and cleared by resetFlags or completion. startKeyedPinpadSale
     * refuses to start only when this and authorizationInProgress are both true.
     */
    public boolean transactionStarted;
    /**
     * Set when the reader reports verification or online authorization, and at the start of each
     * online response. While it is true, stop skips the host cancel.
     */
    public boolean authorizationInProgress;
    /**
     * Only restored from state, saved into state and cleared on completion; nothing here reads it
     * otherwise.
     */
    public HashMap<String, String> params;
    /**
     * Marks that verification or online authorization was reported. A "5001" response that arrives
     * before it is set is treated as a cancel rather than applied.
     */
    public boolean verificationStarted;
    /**
     * Set by onBackPressed while the host is busy, so that stop cancels through the host; every
     * stop clears it.
     */
    public boolean cancelOnStop;
    /**
     * All three listeners are handed to the host in start: progress to startSale, reader status to
     * the config, and the reset listener to the transaction's completion listeners.
     */
    public final ProgressResponseListener progressListener = new ProgressResponseListener();
    public final ReaderStatusListener readerStatusListener = new ReaderStatusListener();
    public final PaymentTransaction.CompletionListener stateResetListener = new StateResetListener();
    /**
     * Bound in start under four dialog tags. onTagFound and onTagLost react to those dialogs
     * appearing and closing.
     */
    public final ShownEventBus.StatusListener dialogStatusListener = new ShownEventBus.StatusListener() {
        @Override
        public void onTagFound(String str) {
            // While the partial-authorization dialog is up, the view is told to retry. While the
            // low-battery dialog is up, the screen cannot be cancelled, and onTagLost restores
            // that.
            if ("DIALOG_PARTIALAUTH".equals(str)) {
                PaymentInputPresenter.this.view.onRetry();
            } else if ("DIALOG_BATTERY_TOO_LOW".equals(str)) {
                PaymentInputPresenter.this.view.setCancelable(false);
            }
        }

        @Override
        public void onTagLost(String str) {
            // Tags are first mapped to an action number and then acted on. Unknown tags map to -1
            // and do nothing.
            int action;
            switch (str) {
                case "DIALOG_PARTIALAUTH":
                    action = 3;
                    break;
                case "DIALOG_CHOOSE_ANOTHER_TENDER_TYPE":
                    action = 2;
                    break;
                case "DIALOG_BATTERY_TOO_LOW":
                    action = 1;
                    break;
                case "battery_optimization_tips":
                    action = 0;
                    break;
                default:
                    action = -1;
                    break;
            }
            // Closing the battery-optimization tips records them as shown in the merchant settings. The "5008"
            // branch of onResponse shows those tips only while that setting is off, so after one
            // showing a later "5008" restarts the sale directly.
            if (action == 0) {
                ((BaseTenderPresenter) PaymentInputPresenter.this.transactionHost).session.getMerchantConfig().getEmvBatteryTipsConfig().setEnabled(true);
            } else if (action == 1) {
                PaymentInputPresenter.this.view.setCancelable(true);
            } else if (action == 2) {
                PaymentInputPresenter.this.view.dismissDialog();
            } else if (action == 3) {
                // Closing the partial-authorization dialog ends the flow the same way an approved
                // response does: signature capture when needed, otherwise done.
                if (((BaseTenderPresenter) PaymentInputPresenter.this.transactionHost).isSignatureNeeded()) {
                    PaymentInputPresenter.this.view.showSignatureScreen();
                } else {
                    PaymentInputPresenter.this.view.onDone();
                }
            }
        }

        @Override
        public void onTagError(String str) {
        }
    };
    /**
     * Handles a dialog button result and may restart the keyed sale. It acts only while the view
     * reports not ready, and a null tag stops right after showProcessing.
     */
    public final ShownEventBus.ResultListener buttonListener = new ShownEventBus.ResultListener() {
        @Override
        public void onResult(String str, AlertDialogFragment.ButtonType buttonType) {
            if (!PaymentInputPresenter.this.view.isReady()) {
                PaymentInputPresenter.this.view.showProcessing();
                if (str != null) {
                    int action = -1;
                    boolean restart = false;
                    switch (str) {
                        case "DIALOG_CHOOSE_ANOTHER_TENDER_TYPE":
                            action = 7;
                            break;
                        case "cancel_preauth_transaction":
                            action = 6;
                            break;
                        case "DIALOG_BATTERY_TOO_LOW":
                            action = 3;
                            break;
                        case "DIALOG_CONNECTION_LOST_STORE_AND_FORWARD_ALLOWED":
                            action = 4;
                            break;
                        case "DIALOG_INVALID_SESSION":
                            action = 1;
                            break;
                        case "confirm_logout":
                            action = 0;
                            break;
                        case "dialog_result":
                            action = 2;
                            break;
                        case "DIALOG_RESTART_TRANSACTION":
                            action = 5;
                            break;
                        default:
                            break;
                    }
                    // Actions 2, 3, 4, 6 and 7 never restart. Any tag not listed in the first
                    // switch reaches the default case and asks for a restart.
                    switch (action) {
                        case 0:
                        case 1:
                            if (!PaymentInputPresenter.this.transactionStarted) {
                                break;
                            }
                            restart = true;
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                            break;
                        // The restart-transaction dialog restarts unless the view still requires a
                        // signature.
                        case 5:
                            if (PaymentInputPresenter.this.view.isSignatureRequired()) {
                                break;
                            }
                            restart = true;
                            break;
                        default:
                            {
                                boolean started = PaymentInputPresenter.this.transactionStarted;
                                restart = true;
                                break;
                            }
                    }
                    PaymentInputPresenter paymentInputPresenter = PaymentInputPresenter.this;
                    // A restart goes ahead only when no transaction is marked started and the view
                    // reports at most one prompt. For example, an unlisted tag with
                    // transactionStarted false and a prompt count of 1 calls startKeyedPinpadSale.
                    if (!paymentInputPresenter.transactionStarted && restart && paymentInputPresenter.view.getPromptCount() <= 1) {
                        PaymentInputPresenter.this.view.showProcessing();
                        PaymentInputPresenter.this.startKeyedPinpadSale();
                    }
                }
            }
        }
    };
    /**
     * Runs whenever a dialog is shown. Progress is always hidden, and any dialog other than the
     * card-swipe or cancel-preauth one cancels through the host.
     */
    public final ShownEventBus.ShownListener closeListener = new ShownEventBus.ShownListener() {
        @Override
        public void onShown(String str) {
            PaymentInputPresenter.this.view.hideProgress2();
            if (!"DIALOG_CARD_SWIPE".equals(str) && !"cancel_preauth_transaction".equals(str)) {
                ((KeyedPinpadPresenter) PaymentInputPresenter.this.transactionHost).onCancel();
            }
        }
    };

    /**
     * The host given to the constructor; all model, session, reader and transaction access goes
     * through casts of it.
     */
    public final PaymentView transactionHost;

    /**
     * Applies a result map to the host, then updates the flags and the view. Example: onCardError
     * turns a cardholder cancel key into {"DF39": "5009"}; that map has no "DF5C", so the flags
     * are reset and the view is cleared instead of showing a title.
     */
    public static void applyResult(PaymentInputPresenter paymentInputPresenter, Map map) {
        ((BasePaymentTenderModel) paymentInputPresenter.transactionHost).applyResponseData(map);
        // Without "DF5C" the flags are always reset. A "DF39" code other than "5009" is shown as
        // the title, and a missing code shows nothing.
        if (!map.containsKey("DF5C")) {
            paymentInputPresenter.resetFlags();
            String str = (String) map.get("DF39");
            if (str != null) {
                boolean cancelledByCardholder = str.equals("5009");
                PaymentScreenView paymentView2 = paymentInputPresenter.view;
                if (cancelledByCardholder) {
                    paymentView2.onCleared();
                } else {
                    paymentView2.showTitle(str);
                }
            }
        } else {
            // With "DF5C", codes "2100" and "2001" keep the flags set, matching onResponse, which
            // shows fields for those codes. Any other code, including a missing one, resets them.
            // Either way the split is committed and the totals are finalized.
            String str2 = (String) map.get("DF39");
            if (!"2100".equals(str2) && !"2001".equals(str2)) {
                paymentInputPresenter.resetFlags();
            }
            ((BaseTenderPresenter) paymentInputPresenter.transactionHost).transaction.commitSplit();
            ((BaseTenderPresenter) paymentInputPresenter.transactionHost).transaction.finalizeTotals();
        }
    }

    /**
     * Starts a keyed-on-pinpad sale on the reader. It silently does nothing when the reader config
     * is not connected and falls back to a PIN prompt when keying is not supported. Otherwise it
     * builds the request map and hands it to the processor.
     */
    public final void startKeyedPinpadSale() {
        if (!((BaseTenderPresenter) this.transactionHost).config.isConnected()) {
            return;
        }
        BaseTenderPresenter model = (KeyedPinpadPresenter) this.transactionHost;
        // Keying starts as supported only for the reader models that isRp750xOrMoby8500 accepts.
        boolean keyedSupported = model.config.isRp750xOrMoby8500();
        if (model.session.getMerchantConfig().getAvsVerification().enabled || !model.session.getMerchantConfig().getCvvVerification().enabled) {
            // these options need a newer reader firmware
            String firmwareVersion = ((IngenicoReaderAdapter) model.config.deviceManager).readerFirmwareVersion;
            // String.compareTo is lexicographic, so the version must sort strictly after
            // "0008.60". "0008.61" and "0008.7" pass, while "0008.60", "0008.59" and an empty or
            // null version fail.
            keyedSupported &= !TextUtils.isEmpty(firmwareVersion) && "0008.60".compareTo(firmwareVersion) < 0;
        }
        if (!keyedSupported) {
            this.view.showPinPrompt();
            return;
        }
        // Skips the start while the host is busy, or while a transaction is both started and
        // authorizing; either flag being false on its own allows a new start.
        if (!((BaseTenderPresenter) this.transactionHost).isBusy() && (!this.transactionStarted || !this.authorizationInProgress)) {
            this.view.clear();
            this.view.showSuccess();
            this.view.showError(((KeyedPinpadPresenter) this.transactionHost).context.getString(R.string.paymentinputkeyedonpinpad_label_keyed_on_pinpad_in_progress));
            KeyedPinpadPresenter keyedModel = (KeyedPinpadPresenter) this.transactionHost;
            HashMap<String, String> map = new HashMap<>();
            // Amounts use toPlainString, so the reader never receives exponent notation such as
            // "1E+1".
            map.put("DF48", RoamAction.Sale.toString());
            map.put("DFA7", keyedModel.transaction.getRequestedAmount().toPlainString());
            // The tip is sent as its absolute value, so a negative tip is sent as the same
            // positive amount.
            map.put("DF49", CurrencyUtils.toAmountString(keyedModel.transaction.getTipAmount().abs()));
            map.put("DF4B", keyedModel.transaction.terminalConfig.label);
            map.put("DF27", keyedModel.transaction.getCurrentTotal().toPlainString());
            map.put("DF26", keyedModel.transaction.pendingAmount.toPlainString());
            // Optional fields are added only when non-empty, so the reader sees absent keys rather
            // than empty strings.
            String notes = keyedModel.transaction.entryMode;
            if (!TextUtils.isEmpty(notes)) {
                map.put("DF29", notes);
            }
            map.put("DF24", keyedModel.transaction.remainingAmount.toPlainString());
            map.put("CurrencyCodeNumeric", Integer.toString(keyedModel.session.getMerchantConfig().getCurrency().getNumericCode()));
            map.put("DF4C", keyedModel.session.getMerchantConfig().getCurrency().getCurrencyCode());
            // Coordinates are sent only when geolocation collection is enabled, and they are read
            // from LocationHelper's static fields.
            if (keyedModel.session.getMerchantConfig().getCollectGeoLocation().enabled3) {
                map.put("DF53", LocationHelper.latitude);
                map.put("DF54", LocationHelper.longitude);
            }
            FieldRule customer = keyedModel.transaction.mode;
            if (customer != null) {
                // When a rule exists, its required flag is always sent as "1" or "0"; its label,
                // code and hint are sent only when non-empty.
                map.put("DFD5", customer.required ? "1" : "0");
                if (!TextUtils.isEmpty(customer.label)) {
                    map.put("DF28", customer.label);
                }
                if (!TextUtils.isEmpty(customer.code)) {
                    map.put("DF2D", customer.code);
                }
                if (!TextUtils.isEmpty(customer.hint)) {
                    map.put("CustomReference", customer.hint);
                }
            }
            CommonUtils.logLatency("Keyed on Pinpad Sale transaction started");
            // The basket combines the request map with the cart items loaded through the content
            // resolver and a fresh data store, and it starts as INCOMPLETE.
            TransactionBasket request = new TransactionBasket(map, keyedModel.transaction.loadCartItems(keyedModel.context.getContentResolver(), keyedModel.session.createDataStore()));
            request.status = TransactionBasket.TransactionStatus2.INCOMPLETE;
            TransactionProcessor readerManager = keyedModel.storage;
            boolean addressVerification = keyedModel.session.getMerchantConfig().getAvsVerification().enabled;
            boolean securityCodeCheck = keyedModel.session.getMerchantConfig().getCvvVerification().enabled;
            Logger.log("i", "startKeyedTransactionWithCardReader", Logger.LogLevel.DEBUG);
            // getConfigInfo runs before the start. The response goes to a sale handler built for
            // this same basket, and both verification flags and the session's offline-login flag
            // are passed along.
            readerManager.getConfigInfo();
            readerManager.processor.startRefund(request, readerManager.newSaleResponseHandler(request), addressVerification, securityCodeCheck, readerManager.core.serviceManager.offlineLogin);
        }
    }

    /**
     * Redraws the idle reader prompt: prompt state from the host's maximum amount, swipe enabled,
     * the reader-unconnected label, then the processing state.
     */
    public final void showReaderStatus() {
        this.view.setPromptState(((BaseTenderPresenter) this.transactionHost).getMaxAmount());
        this.view.setSwipeEnabled(true);
        this.view.showError(((KeyedPinpadPresenter) this.transactionHost).context.getString(R.string.paymentinputcard_label_readerunconnected));
        this.view.showProcessing();
    }

    /**
     * Binds the view into every presenter field that holds it. When state is given, it restores
     * the four saved fields; a null state, as from attachView, leaves the current values
     * untouched.
     */
    @Override
    public void onStateChanged(PaymentScreenView paymentScreenView, PaymentDetails paymentDetails) {
        super.view = paymentScreenView;
        paymentScreenView.attachPresenter(this);
        this.view2 = paymentScreenView;
        this.navigator = paymentScreenView;
        if (paymentDetails != null) {
            this.transactionStarted = paymentDetails.isSubmitted();
            this.authorizationInProgress = paymentDetails.isEnabled();
            this.params = paymentDetails.getParams();
            this.statusMessage = paymentDetails.getReference();
        }
        this.view = paymentScreenView;
        paymentScreenView.attachPresenter(this);
    }

    /**
     * Clears the flags first, so the guard in startKeyedPinpadSale, which blocks while a
     * transaction is both started and authorizing, lets the restart through.
     */
    @Override
    public void notifyUpdated() {
        resetFlags();
        startKeyedPinpadSale();
    }

    /**
     * Snapshots only the four fields that onStateChanged restores; verificationStarted and
     * cancelOnStop are not kept.
     */
    @Override
    public PaymentDetails getState() {
        return new TipSessionInfo(this.transactionStarted, this.authorizationInProgress, this.params, this.statusMessage);
    }

    /**
     * Needs the view bound first, since it draws both before and after registering. The sale is
     * started with progressListener before the reader listener is attached.
     */
    @Override
    public void start() {
        super.start();
        this.view.clear();
        showReaderStatus();
        ((BasePaymentTenderModel) this.transactionHost).startLocationUpdates();
        ((BaseTenderPresenter) this.transactionHost).startSale(this.progressListener);
        ((BaseTenderPresenter) this.transactionHost).config.notifyState(this.readerStatusListener);
        ((BasePaymentTenderModel) this.transactionHost).transaction.addCompletionListener(this.stateResetListener);
        // Each of the four tags is bound to this presenter's dialog listener, and stop removes the
        // same four tags.
        ShownEventBus shownEventBus = ShownEventBus.INSTANCE;
        shownEventBus.statusByTag.put("battery_optimization_tips", this.dialogStatusListener);
        ShownEventBus shownEventBus2 = ShownEventBus.INSTANCE;
        shownEventBus2.statusByTag.put("DIALOG_BATTERY_TOO_LOW", this.dialogStatusListener);
        ShownEventBus shownEventBus3 = ShownEventBus.INSTANCE;
        shownEventBus3.statusByTag.put("DIALOG_CHOOSE_ANOTHER_TENDER_TYPE", this.dialogStatusListener);
        ShownEventBus shownEventBus4 = ShownEventBus.INSTANCE;
        shownEventBus4.statusByTag.put("DIALOG_PARTIALAUTH", this.dialogStatusListener);
        ShownEventBus shownEventBus5 = ShownEventBus.INSTANCE;
        // The contains check keeps a repeated start from adding the close listener twice, which
        // would run onShown twice for each shown dialog.
        if (!shownEventBus5.shownListeners.contains(this.closeListener)) {
            shownEventBus5.shownListeners.add(this.closeListener);
        }
        ShownEventBus.INSTANCE.register(this.buttonListener);
        this.view.showMessage5(((BasePaymentTenderModel) this.transactionHost).getFormattedAmount());
        BasePaymentTenderModel tenderModel = (BasePaymentTenderModel) this.transactionHost;
        // When both host flags are set, the indemomode label is shown rather than the inuatmode
        // label.
        if (tenderModel.cashOnly) {
            this.view.showCount(R.string.paymentinput_label_indemomode);
        } else if (tenderModel.partialAuthEnabled) {
            this.view.showCount(R.string.paymentinput_label_inuatmode);
        }
        // In an offline-login session the entry is cleared.
        if (((KeyedPinpadPresenter) this.transactionHost).session.offlineLogin) {
            this.view.clearEntry();
        }
    }

    /**
     * Undoes the registrations made in start, cancels the sale and location use, and may also
     * cancel the transaction through the host.
     */
    @Override
    public void stop() {
        super.stop();
        ((BasePaymentTenderModel) this.transactionHost).releaseLocation();
        ((BaseTenderPresenter) this.transactionHost).cancelSale();
        ((BaseTenderPresenter) this.transactionHost).config.removeListener(this.readerStatusListener);
        ShownEventBus.INSTANCE.statusByTag.remove("battery_optimization_tips");
        ShownEventBus.INSTANCE.statusByTag.remove("DIALOG_BATTERY_TOO_LOW");
        ShownEventBus.INSTANCE.statusByTag.remove("DIALOG_CHOOSE_ANOTHER_TENDER_TYPE");
        ShownEventBus.INSTANCE.statusByTag.remove("DIALOG_PARTIALAUTH");
        // The host cancel runs only after a back press while busy, when authorization is not under
        // way and the view is not stopping for a configuration change. For example, a rotation
        // never triggers it.
        if (this.cancelOnStop && !this.authorizationInProgress && !this.view.isConfigChangeInProgress()) {
            ((KeyedPinpadPresenter) this.transactionHost).onCancel();
        }
        // Cleared on every stop, so a later stop cannot cancel without a fresh back press.
        this.cancelOnStop = false;
        ShownEventBus.INSTANCE.shownListeners.remove(this.closeListener);
        ShownEventBus.INSTANCE.resultListeners.remove(this.buttonListener);
        this.view.hideProgress2();
    }

    @Override
    public void attachView(PaymentScreenView presenterView) {
        onStateChanged(presenterView, (PaymentDetails) null);
    }

    public PaymentInputPresenter(PaymentView paymentView) {
        super(paymentView, true);
        this.transactionHost = paymentView;
    }

    /**
     * Clears only the two flags that guard startKeyedPinpadSale. params, statusMessage and
     * verificationStarted survive, unlike in StateResetListener.
     */
    public final void resetFlags() {
        this.transactionStarted = false;
        this.authorizationInProgress = false;
    }

    /**
     * Arms the cancel in stop when the host is busy. The return value comes from the base class's
     * isComplete.
     */
    @Override
    public boolean onBackPressed() {
        if (((BaseTenderPresenter) this.host).isBusy()) {
            this.cancelOnStop = true;
        }
        return super.isComplete();
    }

    /**
     * Registered in start as a completion listener on the host transaction; completion clears all
     * five shared fields.
     */
    public class StateResetListener implements PaymentTransaction.CompletionListener {
        public StateResetListener() {
        }

        @Override
        public void onComplete() {
            PaymentInputPresenter.this.transactionStarted = false;
            PaymentInputPresenter.this.authorizationInProgress = false;
            PaymentInputPresenter.this.params = null;
            PaymentInputPresenter.this.statusMessage = null;
            PaymentInputPresenter.this.verificationStarted = false;
        }
    }

    /**
     * Reacts to reader-state callbacks. Most of them redraw the idle reader prompt, and onSetup is
     * the only one that starts the keyed sale.
     */
    public class ReaderStatusListener implements StatusListener {
        public ReaderStatusListener() {
        }

        @Override
        public void onReady(boolean z) {
            PaymentInputPresenter.this.view.clear();
            PaymentInputPresenter.this.showReaderStatus();
        }

        @Override
        public void onWarning(boolean z, String str) {
            PaymentInputPresenter.this.view.clear();
            PaymentInputPresenter.this.showReaderStatus();
        }

        /**
         * A connect event redraws only in online mode.
         */
        @Override
        public void onConnected(boolean z) {
            if (((BaseTenderPresenter) PaymentInputPresenter.this.transactionHost).isOnlineMode()) {
                PaymentInputPresenter.this.view.clear();
                PaymentInputPresenter.this.showReaderStatus();
            }
        }

        /**
         * A disconnect shows the setting-up label without redrawing the prompt.
         */
        @Override
        public void onDisconnected(boolean z) {
            PaymentInputPresenter.this.view.clear();
            PaymentInputPresenter.this.view.showError(((KeyedPinpadPresenter) PaymentInputPresenter.this.transactionHost).context.getString(R.string.paymentinputcard_label_readersettingup));
        }

        /**
         * Swipe is disabled before the start. If startKeyedPinpadSale returns early, swipe stays
         * disabled until another callback redraws the prompt.
         */
        @Override
        public void onSetup(boolean z) {
            PaymentInputPresenter.this.view.setSwipeEnabled(false);
            PaymentInputPresenter.this.startKeyedPinpadSale();
        }

        @Override
        public void onSigned(boolean z) {
            PaymentInputPresenter.this.showReaderStatus();
        }

        /**
         * Same as showReaderStatus, but with the connecting label and without the processing
         * state.
         */
        @Override
        public void onDeviceReady(boolean z) {
            PaymentInputPresenter.this.view.clear();
            PaymentInputPresenter.this.view.setPromptState(((BaseTenderPresenter) PaymentInputPresenter.this.transactionHost).getMaxAmount());
            PaymentInputPresenter.this.view.setSwipeEnabled(true);
            PaymentInputPresenter.this.view.showError(((KeyedPinpadPresenter) PaymentInputPresenter.this.transactionHost).context.getString(R.string.paymentinputcard_label_readerconnecting));
        }

        /**
         * Transaction results and busy changes are ignored here.
         */
        @Override
        public void onTransactionResult(boolean z, String str, ReceiptOption receiptOption, boolean z2, String str2) {
        }

        @Override
        public void onBusy(boolean z) {
        }
    }

    /**
     * Receives progress messages and the response map of the sale that start begins.
     */
    public class ProgressResponseListener extends DialogCallback<String, String> {
        /**
         * Set when "5001" arrives before verification has started. The default-branch response
         * that follows only clears the flags instead of applying the result, and sets it back to
         * false.
         */
        public boolean cancelRequested = false;

        public ProgressResponseListener() {
        }

        /**
         * Maps each reader display message to view updates and flags; messages not listed are only
         * logged.
         */
        @Override
        public void onCardError(DisplayMessage displayMessage, String str) {
            Logger.log("f4", "onProgress::" + displayMessage.toString(), Logger.LogLevel.DEBUG);
            if (DisplayMessage.PINEntryInProgress == displayMessage) {
                // The progress text is kept in statusMessage, so getState carries it as the
                // reference.
                PaymentInputPresenter.this.statusMessage = ((KeyedPinpadPresenter) PaymentInputPresenter.this.transactionHost).context.getString(R.string.common_progress_generic);
                PaymentInputPresenter.this.view.showMessage3(PaymentInputPresenter.this.statusMessage);
            } else if (DisplayMessage.PleaseWait == displayMessage) {
                PaymentInputPresenter paymentInputPresenter = PaymentInputPresenter.this;
                paymentInputPresenter.statusMessage = ((KeyedPinpadPresenter) paymentInputPresenter.transactionHost).context.getString(R.string.common_progress_generic);
                PaymentInputPresenter.this.view.showMessage3(PaymentInputPresenter.this.statusMessage);
                PaymentInputPresenter.this.view.hideProgress2();
            } else if (DisplayMessage.GettingCardVerification == displayMessage || DisplayMessage.GettingOnlineAuthorization == displayMessage) {
                // Both flags are set here, and verificationStarted decides how a later "5001"
                // response is handled.
                PaymentInputPresenter.this.authorizationInProgress = true;
                PaymentInputPresenter.this.verificationStarted = true;
            } else if (DisplayMessage.CardHolderPressedCancelKey == displayMessage) {
                // A cancel key press becomes a synthetic result with code "5009" and is applied
                // like a response, which resets the flags and clears the view.
                HashMap hashMap = new HashMap<>();
                hashMap.put("DF39", "5009");
                PaymentInputPresenter.applyResult(PaymentInputPresenter.this, hashMap);
            } else if (DisplayMessage.TransactionCancelled == displayMessage) {
                PaymentInputPresenter.this.statusMessage = ResourceUtils.getStringById(R.string.common_progress_canceltransaction);
                PaymentInputPresenter.this.view.showMessage3(PaymentInputPresenter.this.statusMessage);
                PaymentInputPresenter.this.view.hideProgress2();
            }
        }

        /**
         * Handles the reader's result map. The retry count is reset and the map is logged even
         * when the host is offline, but nothing else happens in that case.
         */
        @Override
        public void onResponse(Map<String, String> map) {
            ((BasePaymentTenderModel) PaymentInputPresenter.this.transactionHost).resetRetryCount();
            Logger.log("f4", "onResponse", Logger.LogLevel.DEBUG);
            Logger.debugMap("f4", map);
            if (!((BaseTenderPresenter) PaymentInputPresenter.this.transactionHost).isOnlineMode()) {
                return;
            }
            PaymentInputPresenter paymentInputPresenter = PaymentInputPresenter.this;
            // Set for every online response. Codes that end the flow reset it through applyResult
            // or resetFlags, while "2100" and "2001" leave it set.
            paymentInputPresenter.authorizationInProgress = true;
            PaymentActionListener host = paymentInputPresenter.host;
            // The response JSON, or a default error when it is absent, is appended to the
            // transaction's labels, and the session timestamp is saved before any code is checked.
            String response = JsonResponses.orDefaultError(map.get("TransactionResponseJSON"));
            ((BasePaymentTenderModel) host).transaction.stringLabels.add(response);
            PairedDeviceStore.putLong("session_timestamp", System.currentTimeMillis());
            PaymentInputPresenter paymentInputPresenter2 = PaymentInputPresenter.this;
            paymentInputPresenter2.view.hideProgress();
            paymentInputPresenter2.statusMessage = null;
            // Without "DF5C" the code decides the path. A missing "DF39" becomes "0006", which
            // falls to the default branch and is applied as a result.
            if (map.get("DF5C") == null) {
                String str = map.get("DF5D");
                String str2 = map.get("DF39");
                if (str2 == null) {
                    str2 = "0006";
                }
                switch (str2) {
                    // On "0000", an empty "DF5D" amount is replaced by "DF24". "0000" and "2105"
                    // are the only codes that reach the authorization below.
                    case "0000":
                        if (TextUtils.isEmpty(str)) {
                            str = map.get("DF24");
                        }
                        break;
                    case "2105":
                        break;
                    case "5008":
                        {
                            // "5008" clears authorization, then either shows the battery tips
                            // (not shown before and reader not on USB) or restarts the keyed sale
                            // at once.
                            PaymentInputPresenter paymentInputPresenter3 = PaymentInputPresenter.this;
                            paymentInputPresenter3.authorizationInProgress = false;
                            if (!((BaseTenderPresenter) paymentInputPresenter3.transactionHost).session.getMerchantConfig().getEmvBatteryTipsConfig().enabled5
                                    && ((KeyedPinpadPresenter) PaymentInputPresenter.this.transactionHost).config.getReaderConfig() != ReaderCommType.Usb) {
                                PaymentInputPresenter.this.view.hideProgress2();
                                PaymentInputPresenter.this.view.showBatteryTips(((KeyedPinpadPresenter) PaymentInputPresenter.this.transactionHost).context
                                        .getString(R.string.paymentinputkeyedonpinpad_dialog_readertimeoutbatteryoptimizationtips_message));
                            } else {
                                PaymentInputPresenter.this.startKeyedPinpadSale();
                            }
                            return;
                        }
                    // Example: "5001" with verificationStarted false sets cancelRequested, and the
                    // default branch then clears it and resets the flags without applying the map.
                    // If verification had started, the map is applied as a result instead.
                    case "5001":
                        if (!PaymentInputPresenter.this.verificationStarted) {
                            this.cancelRequested = true;
                        }
                        // falls through
                    default:
                        if (!this.cancelRequested) {
                            PaymentInputPresenter.applyResult(PaymentInputPresenter.this, map);
                            return;
                        }
                        this.cancelRequested = false;
                        PaymentInputPresenter.this.resetFlags();
                        return;
                    // These codes show the fields and return with authorizationInProgress still
                    // set.
                    case "2100":
                    case "2001":
                        PaymentInputPresenter.this.view.showFields(map);
                        return;
                    // The low-battery dialog uses a tag bound in start, so showing it makes the
                    // screen non-cancelable until it closes.
                    case "5027":
                        PaymentInputPresenter.this.view.hideProgress2();
                        PaymentInputPresenter.this.view.showDialog("5027", "DIALOG_BATTERY_TOO_LOW");
                        return;
                }
                // A non-numeric "DF5D" makes the BigDecimal constructor below throw
                // NumberFormatException.
                String str3 = map.get("DF3C");
                // BigDecimal.compareTo ignores scale, so both "0" and "0.00" fall back to "DF24".
                // The fallback is skipped when "DF29" is present.
                String approvedAmount = !TextUtils.isEmpty(str) && BigDecimal.ZERO.compareTo(new BigDecimal(str)) == 0 && !map.containsKey("DF29") ? map.get("DF24")
                        : str;
                // The remaining tags are read as they are and passed in order to
                // applyAuthorization; an absent string tag comes through as null.
                PaymentView paymentView = PaymentInputPresenter.this.transactionHost;
                boolean containsKey = map.containsKey("TransactionStoredWhileOffline");
                String str4 = map.get("DF13");
                String str5 = map.get("DF39");
                String str6 = map.get("PreviousRefundsTotal");
                String str7 = map.get("GatewayPaymentId");
                String str8 = map.get("DFD0");
                String str9 = map.get("DF70");
                String str10 = map.get("DF29");
                String str11 = map.get("DFD2");
                String str12 = map.get("ReceiptPrinterDocument");
                ReaderModel readerModel = ReaderModel.fromString(map.get("DeviceType"));
                ReaderCommType readerCommType = ReaderCommType.fromString(map.get("CardReaderCommunicationType"));
                EntryMode entryMode = EntryMode.fromString(map.get("DFD6"));
                CardholderVerification cardholderVerification = CardholderVerification.fromString(map.get("DFE3"));
                String str13 = map.get("DF74");
                String str14 = map.get("DF3A");
                String str15 = map.get("DF79");
                String str16 = map.get("DFD4");
                ((BasePaymentTenderModel) paymentView)
                        .applyAuthorization(containsKey, str4, str5, approvedAmount, str6, str3, str7, str8, str9, str10, str11, str12,
                        readerModel, readerCommType, entryMode, cardholderVerification, str13, str14, str15, str16);
                // After authorization, an outstanding amount shows the summary of total, amount
                // and remaining balance. With nothing due, an approval moves to signature or done,
                // and otherwise the screen is left as it is.
                if (((BasePaymentTenderModel) PaymentInputPresenter.this.transactionHost).hasAmountDue()) {
                    PaymentInputPresenter.this.view.showSummary(((BasePaymentTenderModel) PaymentInputPresenter.this.transactionHost).getFormattedTotal(),
                            ((BasePaymentTenderModel) PaymentInputPresenter.this.transactionHost).getFormattedAmount(),
                            ((BasePaymentTenderModel) PaymentInputPresenter.this.transactionHost).getRemainingBalance());
                } else if (((BasePaymentTenderModel) PaymentInputPresenter.this.transactionHost).isApproved()) {
                    if (((BaseTenderPresenter) PaymentInputPresenter.this.transactionHost).isSignatureNeeded()) {
                        PaymentInputPresenter.this.view.showSignatureScreen();
                    } else {
                        PaymentInputPresenter.this.view.onDone();
                    }
                }
                return;
            }
            // A response carrying "DF5C" is applied as a result, and its fields are also shown.
            PaymentInputPresenter.applyResult(PaymentInputPresenter.this, map);
            PaymentInputPresenter.this.view.showFields(map);
        }

        /**
         * Dialog and message prompts from the reader are ignored by this screen.
         */
        @Override
        public void onTransactionPrompt(DisplayMessage displayMessage, DisplayMessage displayMessage2, DialogCallback.DialogType dialogType, InputOptions inputOptions, DialogCallback.DialogChoice dialogChoice) {
        }

        @Override
        public void onMessagePrompt(String str, String str2, DialogCallback.DialogType dialogType, InputOptions inputOptions, DialogCallback.DialogChoice dialogChoice) {
        }

        /**
         * Card events go through the same mapping as onCardError, with no detail string.
         */
        @Override
        public void onCardEvent(DisplayMessage displayMessage) {
            onCardError(displayMessage, null);
        }
    }
}
