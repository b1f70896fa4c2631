/*
 * Runs the card-tender screen of a sale. It builds the tagged request map for the card reader and
 * starts the sale, then turns the reader's progress messages and final response map into view
 * updates, authorization data on the payment method and follow-up actions. The controller is cast
 * to CardPaymentMethod everywhere, so it must be that type. The inner listeners, the dialog
 * listeners and startSaleWithCardReader share boolean flags such as swipeDetected,
 * verificationStarted and cardRemovalRequested, and these flags decide whether a new sale may
 * start. A flow that needs the card pulled first stores a ChipFlowOutcome in waitReason and asks
 * the reader to wait for removal; CardRemovalCallback finishes it. start registers the reader,
 * removal, state, completion and dialog listeners, and stop undoes most of them, so the two are
 * called in pairs.
 */
package app.payment.tender;

import android.text.TextUtils;

import com.allavik.player.android.threex.R;

import device.pairing.PairedDeviceStore;
import app.data.types.JsonResponses;
import app.device.HeadsetPlugReceiver;
import app.device.LocationHelper;
import app.device.ResourceUtils;
import app.device.ShownEventBus;
import app.data.payment.FieldRule;
import app.data.payment.PaymentTransaction;
import app.payment2.IngenicoReaderAdapter;
import app.roam.model.TransactionBasket;
import app.roam.types.RoamAction;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.history.dialog.base.AlertDialogFragment;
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
import app.roam.types.ServerRequest;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Presenter state sits in public mutable fields that the inner listeners read and write. getState
 * and onStateChanged copy eleven of these fields to and from a TipConfig snapshot.
 */
public class PaymentInputPresenter2 extends BaseTenderPresenter2<CardTenderView,TipConfig> implements ConfirmationView{

    /**
     * attachView must run before start or any callback, because every handler here dereferences
     * this view, and onStateChanged is the only place that sets it.
     */
    public CardTenderView view6;
    public final ReversalView controller;
    public boolean cardPresentAtStart;
    /**
     * Set by the verification and online-authorization messages, by any online response and by a
     * state restore. When this flag and swipeDetected are both true, startSaleWithCardReader
     * starts no new sale. While it is true, stop does not cancel the sale.
     */
    public boolean verificationStarted;
    /**
     * Set by swipe, insert and tap messages. Cleared by an unrequested card removal,
     * clearCardFlags and resetState. Dialog results restart a sale only while this flag is false.
     */
    public boolean swipeDetected;
    /**
     * Set when the reader asks for removal before online authorization. A later
     * GettingOnlineAuthorization then starts the QuickChip removal wait, and a CardRemoved message
     * no longer triggers the keep-card-inserted dialog.
     */
    public boolean cardRemovalRequested;
    /**
     * Once true, further PleaseRemoveCard messages are ignored.
     */
    public boolean onlineAuthStarted;
    /**
     * Set by CardRemovalCallback whenever the reader answers a removal wait. It decides whether
     * the partial-auth dialog starts another removal wait or makes the view retry.
     */
    public boolean partialAuthAvailable;
    /**
     * Set by onBack while a sale is busy and consumed by the next stop. That stop cancels the sale
     * only if verification had not started.
     */
    public boolean cancelOnStop;
    /**
     * Set by swipe, insert, verification and online-authorization messages, but not by tap. A 5001
     * response that arrives while it is false sets skipRemovalDialog.
     */
    public boolean cardDetected;
    /**
     * Holds a response map only while that map is fed back into onResponse, and is nulled right
     * after. Outside that call it is null unless a state restore filled it.
     */
    public HashMap<String,String> savedResponseFields;
    /**
     * Last progress text shown. clearProgress with true, an unrequested card removal and
     * resetState null it.
     */
    public String statusMessage;
    /**
     * Captured in onSetup. AudioJackListener acts only when it is AudioJack. resetState sets it to
     * Unknown, not null.
     */
    public ReaderCommType readerType;
    /**
     * Chosen before each startCardRemovalWait and consumed by CardRemovalCallback, which sets it
     * back to null. Its ordinal, not its name, picks the branch taken there.
     */
    public ChipFlowOutcome waitReason;
    /**
     * Parsed from DFD6 on every online response. It is not part of getState, so the snapshot does
     * not carry it.
     */
    public EntryMode entryMode;

    public final CardReaderCallback cardReaderCallback;
    public final CardRemovalCallback cardRemovalCallback;
    public final ReaderListener readerListener;
    public final PaymentTransaction.CompletionListener resetListener;
    public final HeadsetPlugReceiver.HeadsetListener audioJackListener;

    /**
     * Each dialog listener is created once per presenter. That way the contains check in start and
     * the remove calls in stop match the same instances.
     */
    public final ShownEventBus.StatusListener dialogActionListener;
    public final ShownEventBus.ShownListener dialogClosedListener;
    public final ShownEventBus.ResultListener dialogResultListener;


    /**
     * m must be a CardPaymentMethod because every handler casts controller to it. The base class
     * receives the view plus a true flag.
     */
    public PaymentInputPresenter2(ReversalView m) {
        super(m, true);
        controller = m;
        cardReaderCallback = new CardReaderCallback();
        cardRemovalCallback = new CardRemovalCallback();
        readerListener = new ReaderListener();
        resetListener = new ResetListener();
        audioJackListener = new AudioJackListener();
        // Registered in start under three tags: battery_optimization_tips, DIALOG_BATTERY_TOO_LOW
        // and DIALOG_PARTIALAUTH. onTagFound and onTagLost switch on those tag names.
        dialogActionListener = new ShownEventBus.StatusListener() {
            @Override
            public void onTagFound(String name) {
                switch (name) {
                    case "DIALOG_PARTIALAUTH":
                        // partialAuthAvailable is set by CardRemovalCallback or a state restore.
                        // When it is true, the presenter waits for card removal again with the
                        // PartialAuthCancellation outcome; otherwise the view retries.
                        if (partialAuthAvailable) {
                            setWaitReasonAndNotify(PaymentInputPresenter2.this, ChipFlowOutcome.PartialAuthCancellation);
                        } else {
                            view6.onRetry();
                        }
                        break;
                    case "DIALOG_BATTERY_TOO_LOW":
                        // Chip entry is disabled while the low-battery dialog is found and
                        // re-enabled when it is lost.
                        view6.notifyChipEnabled(false);
                        break;
                }
            }
            @Override
            public void onTagLost(String name) {
                switch (name) {
                    // Turns the battery tips setting back on in the merchant config. The 5008
                    // handler in onResponse checks that setting before deciding to restart the
                    // sale directly.
                    case "battery_optimization_tips":
                        ((CardPaymentMethod) controller).session.getMerchantConfig().getEmvBatteryTipsConfig().setEnabled(true);
                        break;
                    case "DIALOG_BATTERY_TOO_LOW":
                        view6.notifyChipEnabled(true);
                        break;
                    case "DIALOG_PARTIALAUTH":
                        // Order matters. A required signature wins. Otherwise a contact chip entry
                        // defers completion to CardRemovalCallback through the
                        // PartialAuthNoCvmRequired outcome. Any other entry resets state and
                        // finishes immediately.
                        if (((CardPaymentMethod) controller).isSignatureNeeded()) {
                            resetState();
                            view6.showSignatureScreen();
                        } else if (EntryMode.EMVContact == entryMode) {
                            waitReason = ChipFlowOutcome.PartialAuthNoCvmRequired;
                            ((CardPaymentMethod) controller).config.startCardRemovalWait();
                        } else {
                            resetState();
                            view6.onDone();
                        }
                        break;
                }
            }
            @Override
            public void onTagError(String name) {
            }
        };
        // Called for each shown tag. Only the card-swipe and pre-auth-cancel dialogs keep the
        // progress indicator; any other dialog hides it and cancels a sale that is still busy.
        dialogClosedListener = new ShownEventBus.ShownListener() {
            @Override
            public void onShown(String tag) {
                view6.stopNextAnimation();
                if (!"DIALOG_CARD_SWIPE".equals(tag) && !"cancel_preauth_transaction".equals(tag)) {
                    view6.hideProgress();
                    if (((CardPaymentMethod) controller).isBusy()) ((CardPaymentMethod) controller).onCancel();
                }
            }
        };
        // After a dialog button press, decides whether to start a new card read. Nothing happens
        // while the view is abortable or when the tag is null.
        dialogResultListener = new ShownEventBus.ResultListener() {
            @Override
            public void onResult(String tag, AlertDialogFragment.ButtonType result) {
                if (!view6.isAbortable()) {
                    view6.animateNextAction();
                    if (tag != null) {
                        boolean restartSale = false;
                        // Example: an unknown tag falls to default and sets restartSale. With no
                        // card detected and at most one dialog open, a new sale then starts. The
                        // listed informational tags leave restartSale false.
                        // DIALOG_RESTART_TRANSACTION restarts only when no card result dialog is
                        // showing.
                        switch (tag) {
                            case "DIALOG_CARD_SWIPE":
                            case "confirm_logout":
                            case "DIALOG_INVALID_SESSION":
                                restartSale = !swipeDetected; break;
                            case "dialog_result":
                            case "DIALOG_UPDATE_FIRMWARE_ALREADYPAIRED_FOR_OPTIONAL":
                            case "DIALOG_UPDATE_FIRMWARE_ALREADYPAIRED_FOR_REQUIRED":
                            case "DIALOG_UPDATE_FIRMWARE_OPTIONAL":
                            case "DIALOG_UPDATE_FIRMWARE_REQUIRED":
                            case "DIALOG_CONNECTION_LOST_STORE_AND_FORWARD_ALLOWED":
                            case "DIALOG_BATTERY_TOO_LOW":
                            case "cancel_preauth_transaction":
                            case "DIALOG_PARTIALAUTH": break;
                            case "DIALOG_RESTART_TRANSACTION": restartSale = !view6.hasCardResultDialog(); break;
                            default: restartSale = true; break;
                        }
                        // countDialogs() <= 1 stops a restart while another dialog is still
                        // stacked. swipeDetected being false means no card is already being
                        // processed.
                        if (!swipeDetected && restartSale && view6.countDialogs() <= 1) {
                            view6.animateNextAction();
                            startSaleWithCardReader();
                        }
                    }
                }
            }
        };
    }

    /**
     * Behaves as a state restore with no saved state, so every flag keeps its current value.
     */
    @Override
    public void attachView(CardTenderView v) {
        onStateChanged(v, null);
    }

    @Override
    public void onStateChanged(CardTenderView v, TipConfig tnSettings) {
        // view, view2, navigator and view6 are all set to the same object. The handlers in this
        // class use view6.
        view = v;
        v.attachPresenter(this);
        view2 = v;
        navigator = v;
        // A null snapshot leaves the current field values untouched. Each field is copied from the
        // TipConfig getter it is paired with here, and getState must keep the same pairing so that
        // saving and then restoring returns the same values.
        if (tnSettings != null) {
            cardRemovalRequested = tnSettings.isTipEnabled();
            onlineAuthStarted = tnSettings.isTipPromptEnabled();
            swipeDetected = tnSettings.isSignatureRequired();
            verificationStarted = tnSettings.isEnabled();
            cardPresentAtStart = tnSettings.isSubmitted();
            savedResponseFields = tnSettings.getParams();
            partialAuthAvailable = tnSettings.isOfflineEnabled();
            statusMessage = tnSettings.getReference();
            readerType = tnSettings.getReaderCommType();
            cardDetected = tnSettings.isReceiptEnabled();
            waitReason = tnSettings.getChipFlowOutcome();
        }
        view6 = v;
        v.attachPresenter(this);
    }

    @Override
    public TipConfig getState() {
        // Snapshot of eleven fields. entryMode, cancelOnStop and the callback's skipRemovalDialog
        // are not in it.
        return new PaymentInputState(cardRemovalRequested, onlineAuthStarted, swipeDetected, verificationStarted, cardPresentAtStart, savedResponseFields, partialAuthAvailable, statusMessage, readerType, cardDetected, waitReason);
    }

    @Override
    public boolean onBack() {
        // A busy sale is marked for cancellation by the next stop instead of being cancelled here.
        // The return value comes only from the base class completion check.
        if (((CardPaymentMethod) host).isBusy()) cancelOnStop = true;
        return super.isComplete();
    }

    /**
     * Refreshes the entry indicators and prompt, then may start a sale on the card reader. It does
     * nothing at all while the reader is not connected.
     */
    public final void startSaleWithCardReader() {
        if (!((CardPaymentMethod) controller).config.isConnected()) return;
        // Busy state is sampled before the UI refresh, so the prompt is redrawn even when no new
        // sale will start.
        boolean startAllowed = !((CardPaymentMethod) controller).isBusy();
        view6.hideAllIndicators();
        String cardStr = ((CardPaymentMethod) controller).context.getString(R.string.paymentinputcard_label_swipe);
        boolean en1 = ((CardPaymentMethod) controller).supportsSwipe();
        // An offline login allows swipe only; chip insert and tap are both switched off.
        boolean en2 = ((CardPaymentMethod) controller).supportsEmvContact() && !((CardPaymentMethod) controller).session.offlineLogin;
        boolean en3 = ((CardPaymentMethod) controller).supportsContactless() && !((CardPaymentMethod) controller).session.offlineLogin;

        view6.updateIndicators(en1, en2, en3);
        // Example: swipe and tap enabled with insert disabled selects the swipe-tap label. Any
        // combination not listed keeps the plain swipe label fetched above.
        if (en1 && en3 && en2) {
            cardStr = ((CardPaymentMethod) controller).context.getString(R.string.paymentinputcard_label_swipetapinsert);
        } else if (en1 && en2) {
            cardStr = ((CardPaymentMethod) controller).context.getString(R.string.paymentinputcard_label_swipeinsert);
        } else if (en1 && en3) {
            cardStr = ((CardPaymentMethod) controller).context.getString(R.string.paymentinputcard_label_swipetap);
        }
        view6.showNextAction(cardStr);

        view6.animateNextAction();
        // The only blocking case is both flags true, e.g. after a swipe whose verification has
        // begun. clearCardFlags or resetState opens the gate again.
        if (startAllowed && (!swipeDetected || !verificationStarted)) {
            // Reset for every started sale, so a 5001 from an earlier attempt no longer suppresses
            // response handling.
            cardReaderCallback.skipRemovalDialog = false;
            // True when the firmware update status is REQUIRED. Only the chip-disabled indicator
            // depends on it.
            boolean isTxnRcptRequired = ((CardPaymentMethod) controller).config.getFirmwareUpdateStatus() == ReceiptOption.REQUIRED;

            if (isTxnRcptRequired) view6.showChipDisabledIndicator();

            CardPaymentMethod inputController = (CardPaymentMethod) controller;
            // Request map keyed by reader tags. Amounts are written with BigDecimal.toPlainString,
            // so they contain no exponent, and the tip goes through CurrencyUtils as its absolute
            // value.
            HashMap<String, String> map = new HashMap<>();
            map.put("DF48", RoamAction.Sale.toString());
            map.put("DFA7", inputController.transaction.getRequestedAmount().toPlainString());
            map.put("DF49", CurrencyUtils.toAmountString(inputController.transaction.getTipAmount().abs()));
            map.put("DF4B", inputController.transaction.terminalConfig.label);
            map.put("DF27", inputController.transaction.getCurrentTotal().toPlainString());
            map.put("DF26", inputController.transaction.pendingAmount.toPlainString());
            // Optional entries are added only when non-empty, so the reader gets an absent tag
            // rather than an empty value.
            String referenceNumber = inputController.transaction.entryMode;
            if (!TextUtils.isEmpty(referenceNumber)) {
                map.put("DF29", referenceNumber);
            }
            map.put("DF24", inputController.transaction.remainingAmount.toPlainString());
            map.put("CurrencyCodeNumeric", Integer.toString(inputController.session.getMerchantConfig().getCurrency().getNumericCode()));
            map.put("DF4C", inputController.session.getMerchantConfig().getCurrency().getCurrencyCode());
            // Location is sent only when the merchant config enables it. The values come from the
            // static latitude and longitude held by LocationHelper.
            if (inputController.session.getMerchantConfig().getCollectGeoLocation().enabled3) {
                map.put("DF53", LocationHelper.latitude);
                map.put("DF54", LocationHelper.longitude);
            }
            // The field rule adds a required flag as "1" or "0" plus up to three optional text
            // entries.
            FieldRule extras = inputController.transaction.mode;
            if (extras != null) {
                map.put("DFD5", extras.required ? "1" : "0");
                if (!TextUtils.isEmpty(extras.label)) {
                    map.put("DF28", extras.label);
                }
                if (!TextUtils.isEmpty(extras.code)) {
                    map.put("DF2D", extras.code);
                }
                if (!TextUtils.isEmpty(extras.hint)) {
                    map.put("CustomReference", extras.hint);
                }
            }
            app.common.util.CommonUtils.logLatency("Sale transaction with card reader started");
            // Cart items are loaded through the content resolver into the basket, which starts
            // with INCOMPLETE status.
            TransactionBasket request = new TransactionBasket(map, inputController.transaction.loadCartItems(inputController.context.getContentResolver(), inputController.session.createDataStore()));
            request.status = TransactionBasket.TransactionStatus2.INCOMPLETE;
            TransactionProcessor processor = inputController.storage;
            Logger.log("i", "startTransactionWithCardReader", Logger.LogLevel.DEBUG);
            // A battery level of exactly 0 skips the reader. Instead the request data is posted
            // with response code 5027, which onResponse maps to the DIALOG_BATTERY_TOO_LOW
            // notification. The cast requires the device manager to be the reader adapter type
            // named here.
            if (((IngenicoReaderAdapter) inputController.config.deviceManager).lastKnownBatteryLevel == 0) {
                // report "battery too low" instead of starting the reader
                Map parameters = request.getData();
                parameters.put("DF39", "5027");
                processor.postResponse(ServerRequest.Sale, parameters);
            } else {
                // Otherwise the basket goes to the processor together with a fresh sale response
                // handler and the service manager's offline-login flag.
                processor.processor.startVoid(request, processor.newSaleResponseHandler(request), processor.core.serviceManager.offlineLogin);
            }
        }
    }

    /**
     * Clears only the two flags that gate startSaleWithCardReader. cardDetected and the remaining
     * fields are left as they are.
     */
    public final void clearCardFlags() {
        swipeDetected = false;
        verificationStarted = false;
    }

    //region Card Reader Callback
    public class CardReaderCallback extends DialogCallback<String, String> {
        // set once a 5001 response arrives before any card was detected
        public boolean skipRemovalDialog = false;

        /**
         * Card events share the message handling in onCardError, with a null error.
         */
        @Override
        public void onCardEvent(final DisplayMessage message) {
            onCardError(message, null);
        }

        @Override
        public void onTransactionPrompt(DisplayMessage header, DisplayMessage footer, DialogType type, InputOptions picker, DialogChoice choice) {
            // Only list prompts are handled: progress is cleared and application selection is
            // shown. Other prompt types are dropped.
            if (type == DialogType.DIALOG_TYPE_LIST) {
                clearProgress(PaymentInputPresenter2.this, false);
                view6.showAppSelection(choice);
            }
        }

        @Override
        public void onCardError(final DisplayMessage message, String error) {
            Logger.log("l3", "onProgress::" + message.toString(), Logger.LogLevel.DEBUG);
            // Each reader message updates the view and the flags that later decide restarts and
            // removal waits. Messages not listed here are only logged.
            if (DisplayMessage.PleaseReinsertCard == message) {
                view6.showRemoveCardDialog();
            } else if (DisplayMessage.PleaseRemoveCard == message && !onlineAuthStarted) {
                cardRemovalRequested = true;
                statusMessage = ((CardPaymentMethod) controller).context.getResources().getString(R.string.common_progress_cardcanberemoved);
                view6.showMessage3(statusMessage);
            } else if (DisplayMessage.PleaseUseCard == message) {
                view6.showUseCardDialog();
            } else if (DisplayMessage.PleaseReswipeCard == message) {
                CardPaymentMethod inputController = (CardPaymentMethod) controller;
                view6.showReswipeDialog(inputController.context.getString(inputController.session.offlineLogin ? R.string.component_progress_reswipecardwhileoffline : R.string.component_progress_reswipecard));
            } else if (DisplayMessage.CardReadError == message) {
                view6.showCardErrorDialog();
            } else if (DisplayMessage.PleaseInsertCard == message) {
                clearProgress(PaymentInputPresenter2.this, true);
            } else if (DisplayMessage.ChipCardSwipeFailed == message) {
                clearProgress(PaymentInputPresenter2.this, true);
                view6.showInsertCardDialog();
            } else if (DisplayMessage.PleaseWait == message) {
                statusMessage = ResourceUtils.getStringById(R.string.common_progress_generic);
                view6.showMessage3(statusMessage);
                view6.stopNextAnimation();
            } else if (DisplayMessage.PleaseSwipeCard == message) {
                clearProgress(PaymentInputPresenter2.this, true);
            } else if (DisplayMessage.SwipeDetected == message) {
                swipeDetected = true;
                cardDetected = true;
                view6.showCardSwipeDialog();
                statusMessage = ResourceUtils.getStringById(R.string.common_progress_processing_sale_transaction);
                view6.showMessage3(statusMessage);
                view6.stopNextAnimation();
            } else if (DisplayMessage.CardRemoved == message && !cardRemovalRequested) {
                view6.hideProgress();
                statusMessage = null;
                swipeDetected = false;
                view6.showKeepCardInsertedDialog();
            } else if (DisplayMessage.CardInserted == message) {
                swipeDetected = true;
                cardDetected = true;
                statusMessage = ResourceUtils.getStringById(R.string.common_progress_card_inserted);
                view6.showReinsertDialog();
                view6.showMessage3(statusMessage);
                view6.stopNextAnimation();
            } else if (DisplayMessage.TapDetected == message) {
                swipeDetected = true;
                statusMessage = ResourceUtils.getStringById(R.string.common_progress_processing_sale_transaction);
                view6.showMessage3(statusMessage);
                view6.stopNextAnimation();
            } else if (DisplayMessage.GettingCardVerification == message) {
                verificationStarted = true;
                cardDetected = true;
            } else if (DisplayMessage.GettingOnlineAuthorization == message) {
                if (cardRemovalRequested) {
                    waitReason = ChipFlowOutcome.QuickChip;
                    ((CardPaymentMethod) controller).config.startCardRemovalWait();
                }
                onlineAuthStarted = true;
                verificationStarted = true;
                cardDetected = true;
            } else if (DisplayMessage.TransactionCancelled == message){
                statusMessage = ResourceUtils.getStringById(R.string.common_progress_canceltransaction);
                view6.showMessage3(statusMessage);
                view6.stopNextAnimation();
            }
        }

        @Override
        public void onMessagePrompt(String controlState, String deviceState, DialogType type, InputOptions picker, DialogChoice choice) {
        }

        /**
         * Handles the reader's final response. Outside online mode, only the retry count is reset
         * and the map is logged.
         */
        @Override
        public void onResponse(Map<String, String> result) {
            ((CardPaymentMethod) controller).resetRetryCount();
            Logger.log("l3", "onResponse", Logger.LogLevel.DEBUG);
            Logger.logMap("l3", "onResponse", result, Logger.LogLevel.DEBUG);
            if (((CardPaymentMethod) controller).isOnlineMode()) {
                // Each response JSON is appended to the transaction, with a default error string
                // when the entry is missing.
                String txnJSON = JsonResponses.orDefaultError(result.get("TransactionResponseJSON"));
                //Save entire response in transaction model
                ((CardPaymentMethod) controller).transaction.stringLabels.add(txnJSON);
                verificationStarted = true;
                // Stores the current time in the paired device store under session_timestamp.
                PairedDeviceStore.putLong("session_timestamp", System.currentTimeMillis());
                String emv = result.get("DFD6");
                entryMode = EntryMode.fromString(emv);
                clearProgress(PaymentInputPresenter2.this, true);
                // A response carrying DF5C skips the code switch: handleResponseCodes applies it
                // and the fields are shown.
                if (result.get("DF5C") != null) {
                    handleResponseCodes(PaymentInputPresenter2.this, result);
                    view6.showFields(result);
                } else {
                    String amount = result.get("DF5D");
                    // A contact chip response with DF75 equal to 0005 is fed back into onResponse
                    // without DF75, so the second pass takes the normal response-code path and
                    // does not come back here. The cast requires the map to be a HashMap.
                    if (entryMode == EntryMode.EMVContact && "0005".equals(result.get("DF75"))) {
                        result.remove("DF75");
                        savedResponseFields = (HashMap<String, String>) result;
                        cardReaderCallback.onResponse(savedResponseFields);
                        savedResponseFields = null;
                    } else {
                        String responseCode = result.get("DF39");
                        // A missing DF39 is treated as 0006, which reaches the default branch.
                        if (responseCode == null) {
                            responseCode = "0006";
                        }
                        // Only 0000 and 2105 break out to the authorization step below. Every
                        // other case returns from inside the switch.
                        switch (responseCode) {
                            case "0000":
                                // For 0000, an empty DF5D amount is replaced by DF24.
                                if (TextUtils.isEmpty(amount)) amount = result.get("DF24");
                                break;
                            case "2105":
                                break;
                            case "5008":
                                // Verification is reset so the restart gate opens. With battery
                                // tips enabled or a USB reader the sale restarts at once;
                                // otherwise a reswipe dialog is shown, with text chosen from the
                                // enabled entry modes.
                                verificationStarted = false;
                                if (((CardPaymentMethod) controller).session.getMerchantConfig().getEmvBatteryTipsConfig().enabled5 || ((CardPaymentMethod) controller).config.getReaderConfig() == ReaderCommType.Usb) {
                                    startSaleWithCardReader();
                                } else {
                                    view6.stopNextAnimation();
                                    CardPaymentMethod inputController = (CardPaymentMethod) controller;
                                    boolean swipeEnabled = inputController.supportsSwipe();
                                    boolean insertEnabled = !inputController.session.offlineLogin && inputController.supportsEmvContact();
                                    boolean tapEnabled = !inputController.session.offlineLogin && inputController.supportsContactless();
                                    String message;
                                    if (swipeEnabled && tapEnabled && insertEnabled) {
                                        message = inputController.context.getString(R.string.paymentinputcard_dialog_emvreadertimeoutbatteryoptimizationtips_message_ist);
                                    } else if (swipeEnabled && insertEnabled) {
                                        message = inputController.context.getString(R.string.paymentinputcard_dialog_emvreadertimeoutbatteryoptimizationtips_message_is);
                                    } else if (!swipeEnabled || !tapEnabled) {
                                        message = inputController.context.getString(R.string.paymentinputcard_dialog_emvreadertimeoutbatteryoptimizationtips_message_ist);
                                    } else {
                                        message = inputController.context.getString(R.string.paymentinputcard_dialog_emvreadertimeoutbatteryoptimizationtips_message_st);
                                    }
                                    view6.showReswipeDialog(message);
                                }
                                return;
                            // 5001 has no break and falls through to default. When no card was
                            // detected it sets skipRemovalDialog, which stays set until the next
                            // sale start, so this response and later default responses only clear
                            // the card flags.
                            case "5001":
                                if (!cardDetected) skipRemovalDialog = true;
                            default:
                                if (!skipRemovalDialog) handleResponseCodes(PaymentInputPresenter2.this, result);
                                else clearCardFlags();
                                return;
                            case "2100":
                            // 2100 and 2001 show the fields and return without applying
                            // authorization.
                            case "2001":
                                view6.showFields(result);
                                return;
                            // Example trace for 2191. DF39 is removed, so the map fed back
                            // defaults to 0006 and runs the default branch once. Afterwards the
                            // presenter waits for card removal with the AppSelectionCancellation
                            // outcome.
                            case "2191":
                                view6.showNextAction(((CardPaymentMethod) controller).getRemoveCardLabel());
                                view6.showRemoveCardIndicator();
                                result.remove("DF39");
                                savedResponseFields = (HashMap<String, String>) result;
                                cardReaderCallback.onResponse(savedResponseFields);
                                savedResponseFields = null;
                                waitReason = ChipFlowOutcome.AppSelectionCancellation;
                                ((CardPaymentMethod) controller).config.startCardRemovalWait();
                                return;
                            case "5027":
                                view6.stopNextAnimation();
                                view6.notifyTransaction("5027", "DIALOG_BATTERY_TOO_LOW");
                                return;
                            // 5028 cancels the transaction in the view and clears all presenter
                            // state.
                            case "5028":
                                view6.cancelTransaction();
                                resetState();
                                return;
                        }
                        // Example: an amount of 12.50 passes to applyAuthorization unchanged; only
                        // a zero amount is swapped as described below.
                        String gatewayId = result.get("DF3C");
                        // BigDecimal.compareTo ignores scale, so both "0" and "0.00" fall back to
                        // DF24 here. The fallback is skipped whenever DF29 is present.
                        if (!TextUtils.isEmpty(amount) && BigDecimal.ZERO.compareTo(new BigDecimal(amount)) == 0 && !result.containsKey("DF29")) {
                            amount = result.get("DF24");
                        }
                        ((CardPaymentMethod) controller).applyAuthorization(result.containsKey("TransactionStoredWhileOffline"),
                                result.get("DF13"), result.get("DF39"), amount, result.get("PreviousRefundsTotal"),
                                gatewayId, result.get("GatewayPaymentId"), result.get("DFD0"), result.get("DF70"),
                                result.get("DF29"), result.get("DFD2"), result.get("ReceiptPrinterDocument"),
                                ReaderModel.fromString(result.get("DeviceType")), ReaderCommType.fromString(result.get("CardReaderCommunicationType")),
                                EntryMode.fromString(result.get("DFD6")), CardholderVerification.fromString(result.get("DFE3")),
                                result.get("DF74"), result.get("DF3A"), result.get("DF79"), result.get("DFD4")
                        );
                        // For contact chip entry, the prompt switches to the remove-card label and
                        // indicator after authorization.
                        if (entryMode == EntryMode.EMVContact) {
                            view6.showNextAction(((CardPaymentMethod) controller).getRemoveCardLabel());
                            view6.hideAllIndicators();
                            view6.showRemoveCardIndicator();
                        }

                        // If an amount is still due, the total, amount and remaining balance are
                        // shown. Otherwise an approved sale goes to signature or completion. A
                        // sale that is neither due nor approved leaves the screen unchanged.
                        if (((CardPaymentMethod) controller).hasAmountDue()) {
                            view6.showSummary(((CardPaymentMethod) controller).getFormattedTotal(), ((CardPaymentMethod) controller).getFormattedAmount(), ((CardPaymentMethod) controller).getRemainingBalance());
                        } else if (((CardPaymentMethod) controller).isApproved()) {
                            if (((CardPaymentMethod) controller).isSignatureNeeded()) {
                                view6.showSignatureScreen();
                            } else {
                                view6.onDone();
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

    public class CardRemovalCallback extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> result) {
            // Any removal response marks partial authorization as available, even when no wait
            // reason is set.
            partialAuthAvailable = true;
            // The reason is used once and then nulled, so a repeated removal response only sets
            // the flag again.
            if (waitReason != null) {
                // branches follow the declaration order of ChipFlowOutcome
                switch (waitReason.ordinal()) {
                    case 0:
                        statusMessage = ResourceUtils.getStringById(R.string.common_progress_processing_sale_transaction);
                        view6.showMessage3(statusMessage);
                        break;
                    case 1:
                        view6.onRetry();
                        break;
                    case 2:
                        resetState();
                        view6.onDone();
                        break;
                    case 3:
                    case 4:
                        // Outcomes 3 and 4 clear the card flags first, which is what lets
                        // startSaleWithCardReader begin a new sale.
                        clearCardFlags();
                        startSaleWithCardReader();
                        break;
                    default:
                        Logger.log("l3", "Unknown waitForCardRemovalReason: " + waitReason, Logger.LogLevel.DEBUG);
                        break;
                }
                waitReason = null;
            }
        }
    }

    //region View Callbacks
    @Override
    public void showDeclined(){
        // A declined contact chip sale is not restarted until the removal wait answers with
        // ContactEMVDecline. Other entry modes clear the flags and restart right away.
        if (entryMode == EntryMode.EMVContact) {
            view6.hideAllIndicators();
            view6.showRemoveCardIndicator();
            view6.showNextAction(((CardPaymentMethod) controller).getRemoveCardLabel());
            view6.animateNextAction();
            waitReason = ChipFlowOutcome.ContactEMVDecline;
            ((CardPaymentMethod) controller).config.startCardRemovalWait();
        } else {
            clearCardFlags();
            startSaleWithCardReader();
        }
    }

    @Override
    public void showConfirmed() {
        // Passes CANCEL to the processor's setChoice.
        TransactionProcessor processor = ((CardPaymentMethod) controller).storage;
        InputOptions.CancelInput cancelInput = InputOptions.CancelInput.CANCEL;
        processor.processor.setChoice(cancelInput);
    }

    /**
     * Passes the view's choice straight to the processor.
     */
    @Override
    public void showReceipt(InputOptions.CancelInput r) {
        ((CardPaymentMethod) controller).storage.processor.setChoice(r);
    }
    //endregion

    public class ReaderListener implements StatusListener {
        /**
         * onReady, onWarning and onSigned show the unconnected prompt, and onConnected does so
         * only in online mode. onDisconnected and onDeviceReady show the setting-up and connecting
         * labels. Only onSetup starts a sale.
         */
        @Override
        public void onReady(boolean cancelable) {
            view6.hideAllIndicators();
            showReaderUnconnected();
        }

        @Override
        public void onWarning(boolean cancelable, String error) {
            view6.hideAllIndicators();
            showReaderUnconnected();
        }

        @Override
        public void onConnected(boolean cancelable) {
            if (((CardPaymentMethod) controller).isOnlineMode()) {
                view6.hideAllIndicators();
                showReaderUnconnected();
            }
        }

        @Override
        public void onDisconnected(boolean cancelable) {
            view6.hideAllIndicators();
            view6.showNextAction(((CardPaymentMethod) controller).context.getString(R.string.paymentinputcard_label_readersettingup));
        }

        @Override
        public void onSetup(boolean cancelable) {
            // Records the reader type for AudioJackListener and registers that listener before
            // starting the sale. Stop or an unplug removes it again.
            readerType = ((CardPaymentMethod) controller).config.getReaderConfig();
            HeadsetPlugReceiver.INSTANCE.register(audioJackListener);
            view6.setDisconnectedVisible(false);
            startSaleWithCardReader();
        }

        @Override
        public void onTransactionResult(boolean cancelable, String transactionResult, ReceiptOption receiptRequired, boolean authenticated, String data) {

        }

        @Override
        public void onBusy(boolean cancelable) {

        }

        @Override
        public void onSigned(boolean cancelable) {
            showReaderUnconnected();
        }

        @Override
        public void onDeviceReady(boolean cancelable) {
            view6.hideAllIndicators();
            view6.showReaderImage(((CardPaymentMethod) controller).getMaxAmount());
            view6.setDisconnectedVisible(true);
            view6.showNextAction(((CardPaymentMethod) controller).context.getString(R.string.paymentinputcard_label_readerconnecting));
        }
    }

    /**
     * Resets the prompt to the unconnected state and restarts its animation. start and the reader
     * and jack listeners use it.
     */
    public final void showReaderUnconnected() {
        view6.showReaderImage(((CardPaymentMethod) controller).getMaxAmount());
        view6.setDisconnectedVisible(true);
        view6.showNextAction(((CardPaymentMethod) controller).context.getString(R.string.paymentinputcard_label_readerunconnected));
        view6.animateNextAction();
    }

    /**
     * Only unplug events matter, and only for an audio jack reader. The listener then unregisters
     * itself, so later unplugs are ignored until onSetup registers it again.
     */
    public class AudioJackListener implements HeadsetPlugReceiver.HeadsetListener {
        @Override
        public void onPlugged(boolean isPlugged) {}

        @Override
        public void onUnplugged() {
            if (readerType == ReaderCommType.AudioJack) {
                HeadsetPlugReceiver.INSTANCE.unregister(audioJackListener);
                if (((CardPaymentMethod) controller).isOnlineMode()) {
                    view6.hideAllIndicators();
                    showReaderUnconnected();
                }
            }
        }
    }

    public class ResetListener implements PaymentTransaction.CompletionListener {
        @Override
        public void onComplete() {
            resetState();
        }
    }

    /**
     * Returns every card flag and the wait reason to their starting values. entryMode and
     * cancelOnStop are not touched.
     */
    public final void resetState() {
        cardRemovalRequested = false;
        onlineAuthStarted = false;
        swipeDetected = false;
        verificationStarted = false;
        cardPresentAtStart = false;
        savedResponseFields = null;
        partialAuthAvailable = false;
        statusMessage = null;
        readerType = ReaderCommType.Unknown;
        cardDetected = false;
        waitReason = null;
    }

    /**
     * Applies the response data, then either reports the response code or finalizes split and
     * totals, depending on whether DF5C is present.
     */
    public static void handleResponseCodes(PaymentInputPresenter2 customView, Map<String,String> result) {
        ((CardPaymentMethod) customView.controller).applyResponseData(result);
        // Without DF5C the card flags are cleared. Code 5009 clears the view, any other non-null
        // code becomes the title, and a null code shows nothing.
        if (!result.containsKey("DF5C")) {
            customView.clearCardFlags();
            String responseCode = result.get("DF39");
            if (responseCode != null) {
                if (responseCode.equals("5009")) customView.view6.onCleared();
                else customView.view6.showTitle(responseCode);
            }
        } else {
            // With DF5C, codes 2100 and 2001 keep the card flags. Split and totals are finalized
            // for every DF5C response.
            String responseCode = result.get("DF39");
            if (!"2100".equals(responseCode) && !"2001".equals(responseCode)) {
                customView.clearCardFlags();
            }
            ((CardPaymentMethod) customView.controller).transaction.commitSplit();
            ((CardPaymentMethod) customView.controller).transaction.finalizeTotals();
        }
    }

    /**
     * The reason is stored before the wait starts, so CardRemovalCallback finds it when the reader
     * answers.
     */
    public static void setWaitReasonAndNotify(PaymentInputPresenter2 presenter, ChipFlowOutcome reason) {
        presenter.waitReason = reason;
        ((CardPaymentMethod) presenter.controller).config.startCardRemovalWait();
    }

    /**
     * Hides progress; with removeMessage true it also drops the stored status text.
     */
    public static void clearProgress(PaymentInputPresenter2 customView, boolean removeMessage) {
        customView.view6.hideProgress();
        if (removeMessage) customView.statusMessage = null;
    }

    @Override
    public void start() {
        // Starts location updates and the sale with the reader callback. It then registers the
        // removal handler, the reader state listener, the completion listener and the dialog
        // listeners, and shows the mode warnings.
        super.start();
        view6.hideAllIndicators();
        showReaderUnconnected();
        ((CardPaymentMethod) controller).startLocationUpdates();
        ((CardPaymentMethod) controller).startSale(cardReaderCallback);

        ((CardPaymentMethod) controller).config.registerEventHandler(ServerRequest.WaitForCardRemoval, cardRemovalCallback);

        ((CardPaymentMethod) controller).config.notifyState(readerListener);
        ((CardPaymentMethod) controller).transaction.addCompletionListener(resetListener);

        ShownEventBus.INSTANCE.tagListeners.put("battery_optimization_tips", dialogActionListener);
        ShownEventBus.INSTANCE.tagListeners.put("DIALOG_BATTERY_TOO_LOW", dialogActionListener);
        ShownEventBus.INSTANCE.tagListeners.put("DIALOG_PARTIALAUTH", dialogActionListener);
        // The contains check keeps the close listener from being added twice across repeated
        // starts.
        if (!ShownEventBus.INSTANCE.shownListeners.contains(dialogClosedListener)) {
            ShownEventBus.INSTANCE.shownListeners.add(dialogClosedListener);
        }
        ShownEventBus.INSTANCE.register(dialogResultListener);
        view6.setTotal(((CardPaymentMethod) controller).getFormattedAmount());
        CardPaymentMethod transactionController = (CardPaymentMethod) controller;
        // cashOnly selects the in-demo-mode label and partialAuthEnabled selects the in-uat-mode
        // label. At most one is shown, and cashOnly is checked first.
        if (transactionController.cashOnly) {
            view6.showWarning(R.string.paymentinput_label_indemomode);
        } else if (transactionController.partialAuthEnabled) {
            view6.showWarning(R.string.paymentinput_label_inuatmode);
        }
        if (((CardPaymentMethod) controller).session.offlineLogin) view6.showOfflineIndicator();
    }

    @Override
    public void stop() {
        // Releases location, cancels the sale and removes the handlers that start registered.
        super.stop();
        ((CardPaymentMethod) controller).releaseLocation();
        ((CardPaymentMethod) controller).cancelSale();

        ((CardPaymentMethod) controller).config.unregisterEventHandler(ServerRequest.WaitForCardRemoval);

        ((CardPaymentMethod) controller).config.removeListener(readerListener);
        ShownEventBus.INSTANCE.tagListeners.remove("battery_optimization_tips");
        ShownEventBus.INSTANCE.tagListeners.remove("DIALOG_BATTERY_TOO_LOW");
        ShownEventBus.INSTANCE.tagListeners.remove("DIALOG_PARTIALAUTH");
        // Cancels only when onBack flagged a busy sale, verification has not started and the view
        // is not being recreated for a configuration change. The flag is cleared either way.
        if (cancelOnStop && !verificationStarted && !view6.isConfigChangeInProgress()) {
            ((CardPaymentMethod) controller).onCancel();
        }
        cancelOnStop = false;
        ShownEventBus.INSTANCE.shownListeners.remove(dialogClosedListener);
        ShownEventBus.INSTANCE.resultListeners.remove(dialogResultListener);

        view6.stopNextAnimation();
        HeadsetPlugReceiver.INSTANCE.unregister(audioJackListener);
    }
}
