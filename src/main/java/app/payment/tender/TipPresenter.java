/*
 * Runs a tip screen. It keeps the chosen option, a tip that is either a percentage or a fixed
 * amount, and whether a sale is running. It clamps the tip, shows the total after tip on the
 * ReceiptView and starts a cash sale when nothing is left to charge. The holder must also be a
 * TipOptionsPresenter, because almost every method casts it for rates, formatting, the transaction
 * and the tip provider. start registers the completion and cancel listeners, and stop removes the
 * bus listener and the Sale handler.
 */
package app.payment.tender;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.allavik.player.android.threex.R;

import app.data.payment.FieldRule;
import app.data.payment.PaymentTransaction;
import app.data.types.Scales;
import app.device.AnalyticsTracker;
import app.device.LocationHelper;
import app.device.ShownEventBus;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.roam.types.CardholderVerification;
import app.roam.types.DisplayMessage;
import app.roam.types.EntryMode;
import app.roam.types.ServerRequest;
import app.roam.types.TenderType2;
import device.pairing.PairedDeviceStore;
import payment.callback.DialogCallback;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

/**
 * Tip calculation view controller.
 *
 *
 * @see BasePresenter
 * @see TipScreen
 */
public class TipPresenter extends BasePresenter implements CartTotalsView
{
    public final PaymentTenderView2 modelHolder;
    public final SaleCallback saleCallback = new SaleCallback();
    public final PaymentTransaction.CompletionListener completionListener = new ResetListener();

    /**
     * -1 means no choice; start builds preset labels for indexes 0 to 2, and the custom tip uses
     * 3.
     */
    public int selectedOption = -1;
    /**
     * Holds a percentage when fixedAmount is false and a currency amount when it is true;
     * applyTipAmount keeps it within 0 and the matching Scales limit.
     */
    public BigDecimal tipAmount = BigDecimal.ZERO;
    public boolean fixedAmount;
    /**
     * Whether applyTipAmount also rebuilds the custom footer label.
     */
    public boolean refresh;
    /**
     * The selection saved when the custom tip dialog opens, so the status icon can go back to it
     * on close.
     */
    public int savedOption = -1;
    public ReceiptView screen;
    /**
     * Set once a cash sale is sent and cleared when its response arrives, so start can re-register
     * the Sale handler after a restart.
     */
    public boolean saleStarted;

    public TipPresenter(PaymentTenderView2 modelHolder)
    {
        super(modelHolder, true);

        this.modelHolder = modelHolder;
    }

    public void onStateChanged(ReceiptView v, TransactionState s)
    {
        // Sets both the inherited view and screen to the same object; a null state leaves the
        // current fields as they are.
        view = v;
        v.attachPresenter(this);
        screen = v;
        screen.attachPresenter(this);

        if (s != null)
        {
            selectedOption = s.getSelectedOption();
            savedOption = s.getSavedOption();
            tipAmount = s.getTipAmount();
            fixedAmount = s.isFixedAmount();
            refresh = s.isRefresh();
            saleStarted = s.isSaleStarted();
        }
    }

    @Override
    public void onStateChanged(PresenterView v, PresenterState s)
    {
        // The view must be a ReceiptView and the state a TransactionState, or the casts throw.
        onStateChanged((ReceiptView) v, (TransactionState) s);
    }

    @Override
    public PresenterState getState()
    {
        // BigDecimal is immutable, so later changes to tipAmount replace the field and leave the
        // snapshot as it was.
        return new TipState(selectedOption, savedOption, tipAmount,fixedAmount,refresh,
            saleStarted);
    }

    @Override public void start()
    {
        super.start();

        // Throws ClassCastException if the holder is not a TipOptionsPresenter.
        final TipOptionsPresenter model = (TipOptionsPresenter) modelHolder;
        final Spannable firstLabel = model.buildPercentLabel(0);
        final Spannable secondLabel = model.buildPercentLabel(1);
        final Spannable thirdLabel = model.buildPercentLabel(2);
        final SpannableString noTipLabel = new SpannableString(model.context.getString(R.string.paymenttip_button_notip));
        model.applyTipStyle(noTipLabel, 0, noTipLabel.length());
        screen.showSummary(firstLabel, secondLabel, thirdLabel, noTipLabel);
        // Shows the getTipPercent value, which is the same value computeTotal adds the tip to.
        screen.showMessage4(model.formatAmount(model.getTipPercent()));
        screen.showAmountAfterTip(model.formatAmount(computeTotal()));
        screen.setStatusIcon(selectedOption);

        // option 3 is the custom tip
        if (selectedOption == 3)
        {
            // On restore with the custom tip selected, shows the saved label and applies the saved
            // amount again through the same clamp.
            screen.showFooter(model.buildCustomTipLabel(fixedAmount,tipAmount));
            applyTipAmount(true, fixedAmount, tipAmount);
        }

        if (saleStarted)
        {
            // A sale still running at restart gets its handler back, so its response is still
            // handled and the recording message is shown again.
            model.tipProvider.registerEventHandler(ServerRequest.Sale, saleCallback);
            screen.showMessage3(model.context.getString(R.string.paymentinput_progress_recording));
        }

        // Both listeners are registered on each start; the bus entry is keyed by the tag that
        // statusListener checks.
        model.item.addCompletionListener(completionListener);
        ShownEventBus.INSTANCE.listeners.put("cancel_preauth_transaction", statusListener);
    }

    @Override public void stop()
    {
        super.stop();

        ((TipOptionsPresenter) modelHolder).tipProvider.unregisterEventHandler(ServerRequest.Sale);
        ShownEventBus.INSTANCE.listeners.remove("cancel_preauth_transaction");
    }

    @Override public void attachView(PresenterView s){
        // Passing null keeps the current selection and amount while a new screen attaches.
        onStateChanged((ReceiptView)s,null);
    }

    @Override
    public void selectTipOption(int index)
    {
        selectedOption = index;

        // Preset buttons always use a percentage with refresh off, so the footer goes back to the
        // plain custom label below.
        applyTipAmount(false, false, ((TipOptionsPresenter) modelHolder).getTipRate(index));

        final TipOptionsPresenter model = (TipOptionsPresenter) modelHolder;
        final SpannableString customLabel = new SpannableString(model.context.getString(R.string.paymenttip_button_custom));
        model.applyTipStyle(customLabel, 0, customLabel.length());
        screen.showFooter(customLabel);
    }

    @Override
    public void setPercentTip(BigDecimal percent)
    {
        // Marks the custom option. Percentages are clamped to Scales.percentScale, and setFixedTip
        // below does the same for amounts against Scales.hundredThousandScale.
        selectedOption = 3;

        applyTipAmount(true, false, percent);

        screen.showFooter(((TipOptionsPresenter) modelHolder).buildCustomTipLabel(fixedAmount,tipAmount));
        screen.setStatusIcon(selectedOption);
    }

    @Override
    public void setFixedTip(BigDecimal amount)
    {
        selectedOption = 3;

        applyTipAmount(true, true, amount);

        screen.showFooter(((TipOptionsPresenter) modelHolder).buildCustomTipLabel(fixedAmount,tipAmount));
        screen.setStatusIcon(selectedOption);
    }

    @Override
    public void onCustomTipOpened()
    {
        // Only the status icon is restored on close; selectedOption keeps whatever the dialog set.
        savedOption = selectedOption;

        screen.hideKeyboard2();
    }

    @Override
    public void onCustomTipClosed()
    {
        screen.setStatusIcon(savedOption);
    }

    @Override
    public void startSale() {
        // With fixedAmount true and tipAmount 5, the tip is 5; otherwise computeTip turns the
        // stored percentage into an amount.
        final BigDecimal tip = fixedAmount ? tipAmount : ((TipOptionsPresenter) modelHolder).computeTip(tipAmount);

        // Analytics logs only a tip above zero.
        if (tip.compareTo(BigDecimal.ZERO) > 0)
        {
            final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
            final Bundle bundle = new Bundle();
            bundle.putString("Amount", tip.toString());
            tracker.analytics.logEvent("Tip_Screen_Interactions", bundle);
        }

        final PaymentTransaction transaction = ((TipOptionsPresenter) modelHolder).item;
        transaction.tipApplied = true;
        transaction.pendingAmount = tip;
        // remainingAmount is read only after the tip is stored and finalizeTotals has run.
        transaction.finalizeTotals();

        // nothing is left to charge: the sale is recorded without a card
        if (((TipOptionsPresenter) modelHolder).item.remainingAmount.compareTo(BigDecimal.ZERO) == 0)
        {
            ((TipOptionsPresenter) modelHolder).tipProvider.registerEventHandler(ServerRequest.Sale, saleCallback);

            screen.showMessage3(((TipOptionsPresenter) modelHolder).context.getString(R.string.paymentinput_progress_recording));

            app.common.util.CommonUtils.logLatency("Cash sale transaction started");

            saleStarted = true;

            final TipOptionsPresenter model = (TipOptionsPresenter) modelHolder;
            final PaymentTransaction sale = model.item;
            final FieldRule rule = sale.mode;
            // A null rule sends null code, label and hint and required false; location goes out
            // only when tipEnabled is set.
            model.tipProvider.processCashSale(sale.getRequestedAmount(),
                    model.item.getTipAmount(),
                    sale.terminalConfig.label,
                    sale.getCurrentTotal(),
                    sale.pendingAmount,
                    sale.remainingAmount,
                    sale.entryMode,
                    rule == null ? null : rule.code,
                    rule == null ? null : rule.label,
                    rule != null && rule.required,
                    model.tipEnabled ? LocationHelper.latitude : null,
                    model.tipEnabled ? LocationHelper.longitude : null,
                    model.item.loadCartItems(model.context.getContentResolver(), model.paymentAmount),
                    rule == null ? null : rule.hint);
        }
        else
        {
            // With an amount still left, only the last status is shown and no sale is sent.
            screen.showState(((TipOptionsPresenter) modelHolder).item.lastStatus);
        }
    }

    @Override
    public boolean isComplete()
    {
        // Despite its name, this resets all tip fields and commits the split, then returns true
        // and clears the screen only when the last status is card based.
        selectedOption = -1;
        savedOption = -1;
        tipAmount = BigDecimal.ZERO;
        fixedAmount = false;
        refresh=false;
        saleStarted = false;
        ((TipOptionsPresenter) modelHolder).item.commitSplit();

        if (TenderType2.isCardBased(((TipOptionsPresenter) modelHolder).item.lastStatus))
        {
            screen.onCleared();

            return true;
        }
        else
        {
            return false;
        }
    }

    public final BigDecimal computeTotal()
    {
        final TipOptionsPresenter model = (TipOptionsPresenter) modelHolder;
        // The total is the getTipPercent value plus the tip, worked out as in startSale.
        return model.getTipPercent().add(fixedAmount ? tipAmount : model.computeTip(tipAmount));
    }

    public final void applyTipAmount(boolean show, boolean fixed, BigDecimal amount)
    {
        fixedAmount = fixed;
        refresh = show;

        // Each mode has its own upper limit: a fixed amount is capped at hundredThousandScale and
        // a percentage at percentScale.
        final BigDecimal maxValue = fixed ? Scales.hundredThousandScale : Scales.percentScale;

        // A negative input becomes 0, one above the limit becomes the limit, and anything else is
        // kept.
        if (amount.compareTo(BigDecimal.ZERO) < 0)
        {
            tipAmount = BigDecimal.ZERO;
        }
        else if (amount.compareTo(maxValue) > 0)
        {
            tipAmount = maxValue;
        }
        else
        {
            tipAmount = amount;
        }

        // The total is shown again on every call; the footer is rebuilt only when show is true.
        screen.showAmountAfterTip(((TipOptionsPresenter) modelHolder).formatAmount(computeTotal()));

        if (refresh)
        {
            screen.showFooter(((TipOptionsPresenter) modelHolder).buildCustomTipLabel(fixedAmount,tipAmount));
        }
    }

    public final ShownEventBus.StatusListener statusListener = new ShownEventBus.StatusListener()
    {
        @Override
        public void onTagFound(String tag)
        {
        }

        @Override
        public void onTagLost(String tag)
        {
            // Only the tag registered in start clears the busy state; found and error events do
            // nothing.
            if ("cancel_preauth_transaction".equals(tag))
            {
                screen.setBusy(false);
            }
        }

        @Override
        public void onTagError(String tag)
        {
        }
    };

    public class SaleCallback extends DialogCallback<String,String>
    {
        @Override
        public void onCardError(DisplayMessage message, String status)
        {
            screen.showReceipt(message, status);
        }

        @Override
        public void onResponse(Map<String, String> map)
        {
            // The flag is cleared and the handler removed before the response is looked at, so a
            // later restart will not register it again.
            saleStarted = false;
            ((TipOptionsPresenter) modelHolder).tipProvider.unregisterEventHandler(ServerRequest.Sale);
            PairedDeviceStore.putLong("session_timestamp", System.currentTimeMillis());

            screen.clear();

            // A missing DF39 becomes "0006" here.
            final String statusCode = Objects.toString(map.get("DF39"), "0006");
            String authCode = map.get("DF5D");

            // "0000" falls back to DF24 when DF5D is empty. "2100" and "2001" show the fields and
            // return without applying or committing, and every other code goes on to
            // applyResponse.
            switch (statusCode) {
                case "0000":
                {
                    // DF24 is used when DF5D is empty
                    if (TextUtils.isEmpty(authCode)) {
                        authCode = map.get("DF24");
                    }
                    break;
                }
                case "2100":
                case "2001":
                {
                    screen.showFields(map);
                    return;
                }

                default:
                    break;
            }

            final TipOptionsPresenter model = (TipOptionsPresenter) modelHolder;
            // The raw DF39 is passed here, so a missing code reaches applyResponse as null even
            // though the switch used the default.
            model.item.applyResponse(
                    map.containsKey("TransactionStoredWhileOffline"),
                    map.get("DF13"),
                    map.get("DF39"),
                    authCode,
                    map.get("PreviousRefundsTotal"),
                    map.get("DF3C"),
                    map.get("GatewayPaymentId"),
                    map.get("DFD0"),
                    map.get("DF70"),
                    map.get("DF29"),
                    map.get("ReceiptPrinterDocument"),
                    null,
                    null,
                    EntryMode.fromString(map.get("DFD6")),
                    CardholderVerification.fromString(map.get("DFE3")),
                    null,
                    null,
                    null,
                    map.get("DFD4")
            );
            // The transaction is marked committed only after applyResponse.
            model.item.committed = true;

            // A declined or failed result shows the status code as the title instead of finishing.
            if (((TipOptionsPresenter) modelHolder).item.isApproved()) {
                screen.onDone();
            } else {
                screen.showTitle(statusCode);
            }
        }
    }

    /**
     * Runs on transaction completion; unlike isComplete() it neither commits the split nor touches the
     * screen.
     */
    public class ResetListener implements PaymentTransaction.CompletionListener
    {
        @Override
        public void onComplete()
        {
            selectedOption = -1;
            savedOption = -1;
            tipAmount = BigDecimal.ZERO;
            fixedAmount = false;
            refresh = false;
            saleStarted = false;
        }
    }
}
