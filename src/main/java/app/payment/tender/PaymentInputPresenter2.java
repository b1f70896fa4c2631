package app.payment.tender;

import android.text.TextUtils;

import com.allavik.player.android.threex.R;

import device.pairing.PairedDeviceStore;
import app.data.types.JsonResponses;
import app.device.HeadsetPlugReceiver;
import app.device.LocationHelper;
import app.device.ResourceUtils;
import app.device.ShownEventBus;
import com.pos.mobile.app.model.PendingTransaction;
import com.pos.mobile.app.model.TransactionExtras;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.history.dialog.base.AlertDialogFragment;
import app.payment.TransactionProcessor;
import payment.callback.DialogCallback;
import payment.callback.InputOptions;
import com.reader.sdk.core.callback.StatusListener;
import com.reader.sdk.core.request.TransactionRequest;
import app.roam.types.CardholderVerification;
import app.roam.types.DisplayMessage;
import app.roam.types.EntryMode;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.ReceiptOption;
import app.roam.types.ServerRequest;
import com.reader.sdk.core.types.TransactionType;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class PaymentInputPresenter2 extends BaseTenderPresenter2<PaymentTipView,TipConfig> implements ConfirmationView{

    public PaymentTipView view6;
    public final ReversalView controller;
    public boolean cardPresentAtStart;
    public boolean verificationStarted;
    public boolean swipeDetected;
    public boolean cardRemovalRequested;
    public boolean onlineAuthStarted;
    public boolean partialAuthAvailable;
    public boolean cancelOnStop;
    public boolean cardDetected;
    public HashMap<String,String> savedResponseFields;
    public String statusMessage;
    public ReaderCommType readerType;
    public ChipFlowOutcome waitReason;
    public EntryMode entryMode;

    public final CardReaderCallback cardReaderCallback;
    public final CardRemovalCallback cardRemovalCallback;
    public final ReaderListener readerListener;
    public final PendingTransaction.CompletionListener resetListener;
    public final HeadsetPlugReceiver.HeadsetListener audioJackListener;

    public final ShownEventBus.TagListener dialogActionListener;
    public final ShownEventBus.ShownListener dialogClosedListener;
    public final ShownEventBus.ResultListener dialogResultListener;


    public PaymentInputPresenter2(ReversalView m) {
        super(m, true);
        controller = m;
        cardReaderCallback = new CardReaderCallback();
        cardRemovalCallback = new CardRemovalCallback();
        readerListener = new ReaderListener();
        resetListener = new ResetListener();
        audioJackListener = new AudioJackListener();
        dialogActionListener = new ShownEventBus.TagListener() {
            @Override
            public void onTagFound(String name) {
                switch (name) {
                    case "DIALOG_PARTIALAUTH":
                        // partialAuthAvailable turns true only after a card-removal response, so
                        // the removal wait is used only when the reader has already reported one.
                        if (partialAuthAvailable) {
                            setWaitReasonAndNotify(PaymentInputPresenter2.this, ChipFlowOutcome.PartialAuthCancellation);
                        } else {
                            view6.showPartialAuthCancelled();
                        }
                        break;
                    case "DIALOG_BATTERY_TOO_LOW":
                        view6.onBatteryTooLow(false);
                        break;
                }
            }
            @Override
            public void onTagLost(String name) {
                switch (name) {
                    case "battery_optimization_tips":
                        ((BaseTenderController) controller).session.getMerchantSettings().getReaderPreferences().setBatteryTipsDismissed(true);
                        break;
                    case "DIALOG_BATTERY_TOO_LOW":
                        view6.onBatteryTooLow(true);
                        break;
                    case "DIALOG_PARTIALAUTH":
                        // After the partial-auth dialog closes, signature takes priority. Chip
                        // cards then wait for removal with PartialAuthNoCvmRequired, and any other
                        // entry mode finishes.
                        if (((BaseTenderController) controller).isSignatureNeeded()) {
                            resetState();
                            view6.showSignature();
                        } else if (EntryMode.EMVContact == entryMode) {
                            waitReason = ChipFlowOutcome.PartialAuthNoCvmRequired;
                            ((PaymentInputController) controller).cardReader.requestCardRemoval();
                        } else {
                            resetState();
                            view6.finishTransaction();
                        }
                        break;
                }
            }
            @Override
            public void onTagError(String name) {
            }
        };
        dialogClosedListener = new ShownEventBus.ShownListener() {
            @Override
            public void onShown(String tag) {
                view6.hideCardPrompt();
                // The card swipe and cancel-preauth dialogs leave progress and the transaction
                // alone. Closing any other dialog hides progress and, when card-present entry is
                // allowed, cancels the transaction.
                if (!"DIALOG_CARD_SWIPE".equals(tag) && !"cancel_preauth_transaction".equals(tag)) {
                    view6.hideProgress();
                    if (((BaseTenderController) controller).isCardPresentAllowed()) ((PaymentInputController) controller).cancelTransaction();
                }
            }
        };
        dialogResultListener = new ShownEventBus.ResultListener() {
            @Override
            public void onResult(String tag, AlertDialogFragment.ButtonType result) {
                if (!view6.isFinishing()) {
                    view6.updateLayout();
                    if (tag != null) {
                        boolean restartSale = false;
                        switch (tag) {
                            case "DIALOG_CARD_SWIPE":
                            case "confirm_logout":
                            case "DIALOG_INVALID_SESSION":
                                // These tags restart only when no card was seen. The tags listed
                                // next never restart, DIALOG_RESTART_TRANSACTION restarts unless
                                // the transaction is complete, and any other tag restarts.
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
                            case "DIALOG_RESTART_TRANSACTION": restartSale = !view6.isTransactionComplete(); break;
                            default: restartSale = true; break;
                        }
                        // The sale restarts only while no card has been detected and at most one
                        // dialog is open. Dismissing one of several stacked dialogs does not
                        // restart it.
                        if (!swipeDetected && restartSale && view6.getDialogCount() <= 1) {
                            view6.updateLayout();
                            startSaleWithCardReader();
                        }
                    }
                }
            }
        };
    }

    @Override
    public void attachViewWithoutState(PresenterView v) {
        attachView((PaymentTipView) v, null);
    }

    @Override
    public void attachView(PaymentTipView v, TipConfig tnSettings) {
        view = v;
        v.attachPresenter(this);
        progressView = v;
        dialogView = v;
        // Null settings leave every field at its current value.
        if (tnSettings != null) {
            cardRemovalRequested = tnSettings.isCardRemovalRequested();
            onlineAuthStarted = tnSettings.isOnlineAuthStarted();
            swipeDetected = tnSettings.isSwipeDetected();
            verificationStarted = tnSettings.isVerificationStarted();
            cardPresentAtStart = tnSettings.isCardPresentAtStart();
            savedResponseFields = tnSettings.getSavedResponseFields();
            partialAuthAvailable = tnSettings.isPartialAuthAvailable();
            statusMessage = tnSettings.getStatusMessage();
            readerType = tnSettings.getReaderType();
            cardDetected = tnSettings.isCardDetected();
            waitReason = tnSettings.getWaitReason();
        }
        view6 = v;
        v.attachPresenter(this);
    }

    @Override
    public PresenterState getState() {
        // Argument order must match PaymentInputState. attachView restores the same fields;
        // cancelOnStop and entryMode are not saved.
        return new PaymentInputState(cardRemovalRequested, onlineAuthStarted, swipeDetected, verificationStarted, cardPresentAtStart, savedResponseFields, partialAuthAvailable, statusMessage, readerType, cardDetected, waitReason);
    }

    @Override
    public boolean onBack() {
        // Cancellation is only marked here; stop() decides whether to cancel.
        if (((BaseTenderController) baseController).shouldCancelOnBack()) cancelOnStop = true;
        return super.onBack();
    }

    public final void startSaleWithCardReader() {
        // Without a connected reader nothing changes, not even the labels; onSetup calls this
        // again once the reader is set up.
        if (!((BaseTenderController) controller).cardReader.isConnected()) return;
        boolean startAllowed = !((BaseTenderController) controller).isCardPresentAllowed();
        view6.resetInputState();
        String cardStr = ((PaymentInputController) controller).context.getString(R.string.paymentinputcard_label_swipe);
        boolean en1 = ((PaymentInputController) controller).isSwipeEnabled();
        // Insert and tap are turned off while the session is offline; swipe stays available.
        boolean en2 = ((PaymentInputController) controller).isInsertEnabled() && !((BaseTenderController) controller).session.offline;
        boolean en3 = ((PaymentInputController) controller).isTapEnabled() && !((BaseTenderController) controller).session.offline;

        view6.setEntryModes(en1, en2, en3);
        // Combined labels are used only when swipe is enabled; every other combination keeps the
        // swipe-only label set above.
        if (en1 && en3 && en2) {
            cardStr = ((PaymentInputController) controller).context.getString(R.string.paymentinputcard_label_swipetapinsert);
        } else if (en1 && en2) {
            cardStr = ((PaymentInputController) controller).context.getString(R.string.paymentinputcard_label_swipeinsert);
        } else if (en1 && en3) {
            cardStr = ((PaymentInputController) controller).context.getString(R.string.paymentinputcard_label_swipetap);
        }
        view6.setCardLabel(cardStr);

        view6.updateLayout();
        // A new reader transaction starts only when card-present entry is not allowed and a card
        // has not both been detected and reached verification. For example, a swipe that was
        // detected before verification started still restarts.
        if (startAllowed && (!swipeDetected || !verificationStarted)) {
            boolean isTxnRcptRequired = ((PaymentInputController) controller).cardReader.getReceiptOption() == ReceiptOption.REQUIRED;

            if (isTxnRcptRequired) view6.showReceiptRequired();

            PaymentInputController inputController = (PaymentInputController) controller;
            HashMap<String, String> map = new HashMap<>();
            map.put("DF48", TransactionType.Sale.toString());
            // toPlainString keeps exponent notation out of the request; an amount held as 1E+1 is
            // sent as "10".
            map.put("DFA7", inputController.transaction.getTotalAmount().toPlainString());
            // The balance is sent as its absolute value, formatted through CurrencyUtils, unlike
            // the other amounts.
            map.put("DF49", CurrencyUtils.format(inputController.transaction.getBalance().abs()));
            map.put("DF4B", inputController.transaction.details.reference);
            map.put("DF27", inputController.transaction.getTaxTotal().toPlainString());
            map.put("DF26", inputController.transaction.tipAmount.toPlainString());
            String referenceNumber = inputController.transaction.referenceNumber;
            // Optional text fields are added only when non-empty; otherwise the key is left out of
            // the map.
            if (!TextUtils.isEmpty(referenceNumber)) {
                map.put("DF29", referenceNumber);
            }
            map.put("DF24", inputController.transaction.subtotal.toPlainString());
            map.put("CurrencyCodeNumeric", Integer.toString(inputController.session.getMerchantSettings().getCurrency().numericCode));
            map.put("DF4C", inputController.session.getMerchantSettings().getCurrency().code);
            // Coordinates are sent only when location is enabled in the merchant settings.
            if (inputController.session.getMerchantSettings().getLocationSettings().isEnabled()) {
                map.put("DF53", LocationHelper.latitude);
                map.put("DF54", LocationHelper.longitude);
            }
            TransactionExtras extras = inputController.transaction.extras;
            if (extras != null) {
                // DFD5 is always "1" or "0" when extras exist, and absent when extras is null.
                map.put("DFD5", extras.flagged ? "1" : "0");
                if (!TextUtils.isEmpty(extras.comment)) {
                    map.put("DF28", extras.comment);
                }
                if (!TextUtils.isEmpty(extras.reference)) {
                    map.put("DF2D", extras.reference);
                }
                if (!TextUtils.isEmpty(extras.customReference)) {
                    map.put("CustomReference", extras.customReference);
                }
            }
            app.common.util.CommonUtils.logLatency("Sale transaction with card reader started");
            TransactionRequest request = new TransactionRequest(map);
            request.addExtras(inputController.transaction.buildExtraData(inputController.context.getContentResolver(), inputController.session.getAccount()));
            request.status = TransactionRequest.Status.INCOMPLETE;
            TransactionProcessor processor = inputController.transactionProcessor;
            // The request is built even when the battery is low, because its parameter map carries
            // the 5027 reply.
            Logger.log("i", "startTransactionWithCardReader", Logger.Level.DEBUG);
            // Code 5027 is handled in CardReaderCallback.onResponse by showing the
            // DIALOG_BATTERY_TOO_LOW alert.
            if (processor.batteryLow) {
                // report "battery too low" instead of starting the reader
                Map parameters = request.parameters;
                parameters.put("DF39", "5027");
                processor.deliverResponse(ServerRequest.Sale, parameters);
            } else {
                processor.deviceManager.startTransaction(request, processor.createResponseHandler(request), processor.configuration.reader.transactionOptions);
            }
        }
    }

    public final void clearCardFlags() {
        swipeDetected = false;
        verificationStarted = false;
    }

    //region Card Reader Callback
    public class CardReaderCallback extends DialogCallback<String, String> {
        // set once a 5001 response arrives before any card was detected
        public boolean skipRemovalDialog = false;

        @Override
        public void onCardEvent(final DisplayMessage message) {
            onCardError(message, null);
        }

        @Override
        public void onDialogList(DisplayMessage header, DisplayMessage footer, DialogType type, InputOptions picker, DialogChoice choice) {
            if (type == DialogType.DIALOG_TYPE_LIST) {
                clearProgress(PaymentInputPresenter2.this, false);
                view6.showApplicationList(choice);
            }
        }

        @Override
        public void onCardError(final DisplayMessage message, String error) {
            Logger.log("l3", "onProgress::" + message.toString(), Logger.Level.DEBUG);
            if (DisplayMessage.PleaseReinsertCard == message) {
                view6.showReinsertCard();
            } else if (DisplayMessage.PleaseRemoveCard == message && !onlineAuthStarted) {
                cardRemovalRequested = true;
                statusMessage = ((PaymentInputController) controller).context.getResources().getString(R.string.common_progress_cardcanberemoved);
                view6.showProgress(statusMessage);
            } else if (DisplayMessage.PleaseUseCard == message) {
                view6.showUseCard();
            } else if (DisplayMessage.PleaseReswipeCard == message) {
                PaymentInputController inputController = (PaymentInputController) controller;
                view6.showReswipeCard(inputController.context.getString(inputController.session.offline ? R.string.component_progress_reswipecardwhileoffline : R.string.component_progress_reswipecard));
            } else if (DisplayMessage.CardReadError == message) {
                view6.showCardReadError();
            } else if (DisplayMessage.PleaseInsertCard == message) {
                clearProgress(PaymentInputPresenter2.this, true);
            } else if (DisplayMessage.ChipCardSwipeFailed == message) {
                clearProgress(PaymentInputPresenter2.this, true);
                view6.showChipCardSwipeFailed();
            } else if (DisplayMessage.PleaseWait == message) {
                statusMessage = ResourceUtils.getStringById(R.string.common_progress_generic);
                view6.showProgress(statusMessage);
                view6.hideCardPrompt();
            } else if (DisplayMessage.PleaseSwipeCard == message) {
                clearProgress(PaymentInputPresenter2.this, true);
            } else if (DisplayMessage.SwipeDetected == message) {
                swipeDetected = true;
                cardDetected = true;
                view6.showSwipeDetected();
                statusMessage = ResourceUtils.getStringById(R.string.common_progress_processing_sale_transaction);
                view6.showProgress(statusMessage);
                view6.hideCardPrompt();
            } else if (DisplayMessage.CardRemoved == message && !cardRemovalRequested) {
                view6.hideProgress();
                statusMessage = null;
                swipeDetected = false;
                view6.showCardRemoved();
            } else if (DisplayMessage.CardInserted == message) {
                swipeDetected = true;
                cardDetected = true;
                statusMessage = ResourceUtils.getStringById(R.string.common_progress_card_inserted);
                view6.showCardInserted();
                view6.showProgress(statusMessage);
                view6.hideCardPrompt();
            } else if (DisplayMessage.TapDetected == message) {
                swipeDetected = true;
                statusMessage = ResourceUtils.getStringById(R.string.common_progress_processing_sale_transaction);
                view6.showProgress(statusMessage);
                view6.hideCardPrompt();
            } else if (DisplayMessage.GettingCardVerification == message) {
                verificationStarted = true;
                cardDetected = true;
            } else if (DisplayMessage.GettingOnlineAuthorization == message) {
                // If the reader already said the card may be removed, removal is requested now
                // with QuickChip, before online auth is marked as started.
                if (cardRemovalRequested) {
                    waitReason = ChipFlowOutcome.QuickChip;
                    ((PaymentInputController) controller).cardReader.requestCardRemoval();
                }
                onlineAuthStarted = true;
                verificationStarted = true;
                cardDetected = true;
            } else if (DisplayMessage.TransactionCancelled == message){
                statusMessage = ResourceUtils.getStringById(R.string.common_progress_canceltransaction);
                view6.showProgress(statusMessage);
                view6.hideCardPrompt();
            }
        }

        @Override
        public void onSecondaryEvent(String controlState, String deviceState, DialogType type, InputOptions picker, DialogChoice choice) {
        }

        @Override
        public void onResponse(Map<String, String> result) {
            ((TransactionController) controller).resetRetryCount();
            Logger.log("l3", "onResponse", Logger.Level.DEBUG);
            Logger.logMap("l3", result);
            // Responses are ignored entirely when not in online mode.
            if (((BaseTenderController) controller).isOnlineMode()) {
                String txnJSON = JsonResponses.orDefaultError(result.get("TransactionResponseJSON"));
                //Save entire response in transaction model
                ((TransactionController) controller).transaction.responseJsons.add(txnJSON);
                verificationStarted = true;
                PairedDeviceStore.putLong("session_timestamp", System.currentTimeMillis());
                String emv = result.get("DFD6");
                entryMode = EntryMode.fromString(emv);
                clearProgress(PaymentInputPresenter2.this, true);
                // A response with DF5C goes through handleResponseCodes and showResponse and skips
                // the DF39 switch.
                if (result.get("DF5C") != null) {
                    handleResponseCodes(PaymentInputPresenter2.this, result);
                    view6.showResponse(result);
                } else {
                    String amount = result.get("DF5D");
                    // An EMV contact result with DF75 "0005" is handled by dropping DF75 and
                    // running onResponse again on the same map. With DF75 gone, the second pass
                    // cannot take this branch again. The cast requires the map to be a HashMap.
                    if (entryMode == EntryMode.EMVContact && "0005".equals(result.get("DF75"))) {
                        result.remove("DF75");
                        savedResponseFields = (HashMap<String, String>) result;
                        cardReaderCallback.onResponse(savedResponseFields);
                        savedResponseFields = null;
                    } else {
                        String responseCode = result.get("DF39");
                        // A missing DF39 becomes "0006", which matches no named case and so
                        // follows the default path.
                        if (responseCode == null) {
                            responseCode = "0006";
                        }
                        switch (responseCode) {
                            case "0000":
                                // An approval without DF5D uses DF24 as the amount.
                                if (TextUtils.isEmpty(amount)) amount = result.get("DF24");
                                break;
                            case "2105":
                                break;
                            case "5008":
                                // Verification is cleared so the restart condition in
                                // startSaleWithCardReader can pass. The sale restarts at once if
                                // the battery tips were already dismissed or the reader is on USB.
                                // Otherwise the tips dialog is shown; closing it records the
                                // dismissal in onTagLost, and its result restarts the sale through
                                // the default case of dialogResultListener.
                                verificationStarted = false;
                                if (((BaseTenderController) controller).session.getMerchantSettings().getReaderPreferences().batteryTipsDismissed || ((PaymentInputController) controller).cardReader.getCommunicationType() == ReaderCommType.Usb) {
                                    startSaleWithCardReader();
                                } else {
                                    view6.hideCardPrompt();
                                    PaymentInputController inputController = (PaymentInputController) controller;
                                    boolean swipeEnabled = inputController.isSwipeEnabled();
                                    boolean insertEnabled = !inputController.session.offline && inputController.isInsertEnabled();
                                    boolean tapEnabled = !inputController.session.offline && inputController.isTapEnabled();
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
                                    view6.showBatteryOptimizationTips(message);
                                }
                                return;
                            case "5001":
                                // Falls through into default. When no card was seen, the flag
                                // sends this and later default responses to clearCardFlags instead
                                // of handleResponseCodes.
                                if (!cardDetected) skipRemovalDialog = true;
                            default:
                                if (!skipRemovalDialog) handleResponseCodes(PaymentInputPresenter2.this, result);
                                else clearCardFlags();
                                return;
                            // These two codes only show the response; handleResponseCodes also
                            // keeps the card flags for them.
                            case "2100":
                            case "2001":
                                view6.showResponse(result);
                                return;
                            case "2191":
                                view6.setCardLabel(((PaymentInputController) controller).getDeclinedMessage());
                                view6.showCardRemovalPrompt();
                                // Removing DF39 before re-entering makes the nested pass treat the
                                // code as "0006". That takes the default branch
                                // (handleResponseCodes, or clearCardFlags once skipRemovalDialog
                                // is set). Only then does the chip wait for removal with
                                // AppSelectionCancellation.
                                result.remove("DF39");
                                savedResponseFields = (HashMap<String, String>) result;
                                cardReaderCallback.onResponse(savedResponseFields);
                                savedResponseFields = null;
                                waitReason = ChipFlowOutcome.AppSelectionCancellation;
                                ((PaymentInputController) controller).cardReader.requestCardRemoval();
                                return;
                            case "5027":
                                view6.hideCardPrompt();
                                view6.showAlert("5027", "DIALOG_BATTERY_TOO_LOW");
                                return;
                            case "5028":
                                view6.showSwipeCancelled();
                                resetState();
                                return;
                        }
                        String gatewayId = result.get("DF3C");
                        // BigDecimal.equals also compares scale, so only an amount written as "0"
                        // falls back to DF24 here; "0.00" has scale 2 and keeps the reader amount.
                        // The fallback is skipped whenever DF29 is present.
                        if (BigDecimal.ZERO.equals(new BigDecimal(amount)) && !result.containsKey("DF29")) {
                            amount = result.get("DF24");
                        }
                        ((TransactionController) controller).applyAuthorization(result.containsKey("TransactionStoredWhileOffline"),
                                result.get("DF13"), result.get("DF39"), amount, result.get("PreviousRefundsTotal"),
                                gatewayId, result.get("GatewayPaymentId"), result.get("DFD0"), result.get("DF70"),
                                result.get("DF29"), result.get("DFD2"), result.get("ReceiptPrinterDocument"),
                                ReaderModel.fromString(result.get("DeviceType")), ReaderCommType.fromString(result.get("CardReaderCommunicationType")),
                                EntryMode.fromString(result.get("DFD6")), CardholderVerification.fromString(result.get("DFE3")),
                                result.get("DF74"), result.get("DF3A"), result.get("DF79"), result.get("DFD4")
                        );
                        // Runs for every result that reaches authorization. Chip cards get the
                        // removal prompt whether or not the result was approved.
                        if (entryMode == EntryMode.EMVContact) {
                            view6.setCardLabel(((PaymentInputController) controller).getDeclinedMessage());
                            view6.resetInputState();
                            view6.showCardRemovalPrompt();
                        }

                        // The tip screen takes priority over the approved path, and signature
                        // comes before the receipt.
                        if (((TransactionController) controller).isTipRequired()) {
                            view6.showTipScreen(((TransactionController) controller).getTipOptions(), ((TransactionController) controller).getAmountDue(), ((TransactionController) controller).getTipBaseAmount());
                        } else if (((TransactionController) controller).isApproved()) {
                            if (((BaseTenderController) controller).isSignatureNeeded()) {
                                view6.showSignature();
                            } else {
                                view6.showReceiptScreen();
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
            // Any removal response enables the partial-auth removal path in dialogActionListener.
            partialAuthAvailable = true;
            // With no waitReason, a removal response only sets partialAuthAvailable.
            if (waitReason != null) {
                // branches follow the declaration order of ChipFlowOutcome
                switch (waitReason.ordinal()) {
                    case 0:
                        statusMessage = ResourceUtils.getStringById(R.string.common_progress_processing_sale_transaction);
                        view6.showProgress(statusMessage);
                        break;
                    case 1:
                        view6.showPartialAuthCancelled();
                        break;
                    case 2:
                        resetState();
                        view6.finishTransaction();
                        break;
                    case 3:
                    case 4:
                        clearCardFlags();
                        startSaleWithCardReader();
                        break;
                    default:
                        Logger.log("l3", "Unknown waitForCardRemovalReason: " + waitReason, Logger.Level.DEBUG);
                        break;
                }
                // Each waitReason is acted on once, then cleared.
                waitReason = null;
            }
        }
    }

    //region View Callbacks
    @Override
    public void showDeclined(){
        // A chip decline waits for card removal (ContactEMVDecline) before restarting. Other entry
        // modes restart at once.
        if (entryMode == EntryMode.EMVContact) {
            view6.resetInputState();
            view6.showCardRemovalPrompt();
            view6.setCardLabel(((PaymentInputController) controller).getDeclinedMessage());
            view6.updateLayout();
            waitReason = ChipFlowOutcome.ContactEMVDecline;
            ((PaymentInputController) controller).cardReader.requestCardRemoval();
        } else {
            clearCardFlags();
            startSaleWithCardReader();
        }
    }

    @Override
    public void showConfirmed() {
        TransactionProcessor processor = ((PaymentInputController) controller).transactionProcessor;
        InputOptions.CancelInput cancelInput = InputOptions.CancelInput.CANCEL;
        processor.deviceManager.cancel(cancelInput);
    }

    @Override
    public void showReceipt(InputOptions.CancelInput r) {
        ((PaymentInputController) controller).transactionProcessor.deviceManager.cancel(r);
    }
    //endregion

    public class ReaderListener implements StatusListener {
        @Override
        public void onReady(boolean cancelable) {
            view6.resetInputState();
            showReaderUnconnected();
        }

        @Override
        public void onWarning(boolean cancelable, String error) {
            view6.resetInputState();
            showReaderUnconnected();
        }

        @Override
        public void onConnected(boolean cancelable) {
            // Outside online mode a connect event leaves the view unchanged.
            if (((BaseTenderController) controller).isOnlineMode()) {
                view6.resetInputState();
                showReaderUnconnected();
            }
        }

        @Override
        public void onDisconnected(boolean cancelable) {
            view6.resetInputState();
            view6.setCardLabel(((PaymentInputController) controller).context.getString(R.string.paymentinputcard_label_readersettingup));
        }

        @Override
        public void onSetup(boolean cancelable) {
            readerType = ((PaymentInputController) controller).cardReader.getCommunicationType();
            // Registered on each setup. It is removed in stop() and on an audio-jack disconnect.
            HeadsetPlugReceiver.INSTANCE.register(audioJackListener);
            view6.setReaderUnconnected(false);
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

        /**
         * Shows the connecting label with the card prompt disabled; onSetup re-enables it and
         * starts the sale.
         */
        @Override
        public void onDeviceReady(boolean cancelable) {
            view6.resetInputState();
            view6.setMaxAmount(((BaseTenderController) controller).getMaxAmount());
            view6.setReaderUnconnected(true);
            view6.setCardLabel(((PaymentInputController) controller).context.getString(R.string.paymentinputcard_label_readerconnecting));
        }
    }

    public final void showReaderUnconnected() {
        view6.setMaxAmount(((BaseTenderController) controller).getMaxAmount());
        view6.setReaderUnconnected(true);
        view6.setCardLabel(((PaymentInputController) controller).context.getString(R.string.paymentinputcard_label_readerunconnected));
        view6.updateLayout();
    }

    public class AudioJackListener implements HeadsetPlugReceiver.HeadsetListener {
        @Override
        public void onHeadsetChanged(boolean isPlugged) {}

        @Override
        public void onAudioJackDisconnected() {
            // Only audio-jack readers react to unplugging. The listener is removed, so further
            // events are ignored until onSetup registers it again.
            if (readerType == ReaderCommType.AudioJack) {
                HeadsetPlugReceiver.INSTANCE.unregister(audioJackListener);
                if (((BaseTenderController) controller).isOnlineMode()) {
                    view6.resetInputState();
                    showReaderUnconnected();
                }
            }
        }
    }

    public class ResetListener implements PendingTransaction.CompletionListener {
        @Override
        public void onComplete() {
            resetState();
        }
    }

    public final void resetState() {
        cardRemovalRequested = false;
        onlineAuthStarted = false;
        swipeDetected = false;
        verificationStarted = false;
        cardPresentAtStart = false;
        savedResponseFields = null;
        partialAuthAvailable = false;
        statusMessage = null;
        // readerType becomes Unknown rather than null.
        readerType = ReaderCommType.Unknown;
        cardDetected = false;
        waitReason = null;
    }

    public static void handleResponseCodes(PaymentInputPresenter2 customView, Map<String,String> result) {
        ((TransactionController) customView.controller).applyResponseData(result);
        // Without DF5C, flags are cleared and the code is shown. 5009 gets its own screen, and a
        // null code shows nothing. With DF5C, flags are kept for 2100 and 2001, then the split is
        // committed before totals are finalized.
        if (!result.containsKey("DF5C")) {
            customView.clearCardFlags();
            String responseCode = result.get("DF39");
            if (responseCode != null) {
                if (responseCode.equals("5009")) customView.view6.showCvmCheckFailed();
                else customView.view6.showErrorCode(responseCode);
            }
        } else {
            String responseCode = result.get("DF39");
            if (!"2100".equals(responseCode) && !"2001".equals(responseCode)) {
                customView.clearCardFlags();
            }
            ((BaseTenderController) customView.controller).transaction.commitSplit();
            ((BaseTenderController) customView.controller).transaction.finalizeTotals();
        }
    }

    public static void setWaitReasonAndNotify(PaymentInputPresenter2 presenter, ChipFlowOutcome reason) {
        // waitReason is set before the removal request so CardRemovalCallback already sees it.
        presenter.waitReason = reason;
        ((PaymentInputController) presenter.controller).cardReader.requestCardRemoval();
    }

    public static void clearProgress(PaymentInputPresenter2 customView, boolean removeMessage) {
        customView.view6.hideProgress();
        // With removeMessage false, statusMessage stays in place and is still saved by getState.
        if (removeMessage) customView.statusMessage = null;
    }

    @Override
    public void start() {
        super.start();
        view6.resetInputState();
        showReaderUnconnected();
        ((TransactionController) controller).prepareInput();
        ((BaseTenderController) controller).startSale(cardReaderCallback);

        ((PaymentInputController) controller).cardReader.registerCallback(ServerRequest.WaitForCardRemoval, cardRemovalCallback);

        ((BaseTenderController) controller).cardReader.addStatusListener(readerListener);
        ((TransactionController) controller).transaction.registerCompletionListener(resetListener);

        // Every registration here has a matching removal in stop(), including the listeners
        // registered on the controller above.
        ShownEventBus.INSTANCE.tagListeners.put("battery_optimization_tips", dialogActionListener);
        ShownEventBus.INSTANCE.tagListeners.put("DIALOG_BATTERY_TOO_LOW", dialogActionListener);
        ShownEventBus.INSTANCE.tagListeners.put("DIALOG_PARTIALAUTH", dialogActionListener);
        // Keeps the listener from being added twice over repeated start calls. Tag listeners are
        // keyed by tag, so put already replaces.
        if (!ShownEventBus.INSTANCE.shownListeners.contains(dialogClosedListener)) {
            ShownEventBus.INSTANCE.shownListeners.add(dialogClosedListener);
        }
        ShownEventBus.INSTANCE.addResultListener(dialogResultListener);
        view6.setAmount(((TransactionController) controller).getAmountDue());
        TransactionController transactionController = (TransactionController) controller;
        if (transactionController.demoMode) {
            view6.showModeLabel(R.string.paymentinput_label_indemomode);
        } else if (transactionController.uatMode) {
            view6.showModeLabel(R.string.paymentinput_label_inuatmode);
        }
        if (((BaseTenderController) controller).session.offline) view6.showOfflineMode();
    }

    @Override
    public void stop() {
        super.stop();
        ((TransactionController) controller).attachGridView();
        ((BaseTenderController) controller).attachTipView();

        ((PaymentInputController) controller).cardReader.unregisterCallback(ServerRequest.WaitForCardRemoval);

        ((BaseTenderController) controller).cardReader.removeStatusListener(readerListener);
        ShownEventBus.INSTANCE.tagListeners.remove("battery_optimization_tips");
        ShownEventBus.INSTANCE.tagListeners.remove("DIALOG_BATTERY_TOO_LOW");
        ShownEventBus.INSTANCE.tagListeners.remove("DIALOG_PARTIALAUTH");
        // Cancels only after a back press that asked for it, before verification began, and not
        // while the view is being removed.
        if (cancelOnStop && !verificationStarted && !view6.isRemoving()) {
            ((PaymentInputController) controller).cancelTransaction();
        }
        // Cleared on every stop, so a later stop never reuses an earlier back press.
        cancelOnStop = false;
        ShownEventBus.INSTANCE.shownListeners.remove(dialogClosedListener);
        ShownEventBus.INSTANCE.resultListeners.remove(dialogResultListener);

        view6.hideCardPrompt();
        HeadsetPlugReceiver.INSTANCE.unregister(audioJackListener);
    }
}
