/*
 * Drives the custom tip screen, where one field takes either a fixed amount or a percentage and a
 * flipper switches between the two modes. The only state is isFixed and amount. onStateChanged
 * restores them from a saved TipAmountSource and getState packs them back. Each edit clamps the
 * entry and recomputes the tip and the total after tip on the attached view. A view must be
 * attached through attachView or onStateChanged before bindEntryViews or start, since both write
 * to it. showEntryScreen hands the current amount to the cart listener set by setPresenter.
 */
package app.payment.tender;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.data.types.Scales;
import app.device.InteractionWatcher;
import app.money.imaging.CurrencyUtils;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.reader.ui.ThrottledClickListener;

import java.math.BigDecimal;

public final class TenderAmountPresenter implements CardEntryView {
    public CustomTipView view;
    public boolean isFixed;
    public BigDecimal amount = BigDecimal.ZERO;
    public CartTotalsView paymentListener;
    public final TenderAmountHelper helper;

    /**
     * In fixed mode the entry is the tip itself. In percent mode it is a share of the amount due.
     * For example, 15 with 40.00 due gives 600.00 / 100 = 6.00, at helper.scale with
     * helper.roundingMode.
     */
    public final BigDecimal computeAmount() {
        if (isFixed) {
            return amount;
        }

        return amount.multiply(helper.getAmountDue())
                .divide(BigDecimal.valueOf(100), helper.scale, helper.roundingMode);
    }

    /**
     * Switches to the other entry mode and resets the field to zero in that mode's format.
     */
    public void onFlipperClick(ViewFlipper view, EditText entryField, View v) {
        view.showNext();

        // Focus is dropped and requested again so the field holds focus after the flip.
        entryField.clearFocus();
        entryField.requestFocus();

        // The mode is read from the child now on screen, so it follows the flip instead of
        // toggling a flag.
        isFixed = view.getCurrentView().getId() == R.id.fixed;

        // Both formatting watchers come off before setText, so neither one reacts to the reset
        // text. Only the new mode's watcher is attached afterwards.
        entryField.removeTextChangedListener(helper.getPercentWatcher(entryField));
        entryField.removeTextChangedListener(helper.getFixedWatcher(entryField));

        if (isFixed) {
            entryField.setText(helper.formatAmount(BigDecimal.ZERO));
            entryField.addTextChangedListener(helper.getFixedWatcher(entryField));
        } else {
            entryField.setText(CommonUtils.formatPercentString("0"));
            entryField.addTextChangedListener(helper.getPercentWatcher(entryField));
        }
    }

    public TenderAmountPresenter(TenderAmountHelper helper) {
        this.helper = helper;
    }

    @Override
    public void setPresenter(CartTotalsView paymentListener) {
        this.paymentListener = paymentListener;
    }

    @Override
    public void showEntryScreen() {
        // Sends the stored entry, not the computed tip: a raw percentage in percent mode.
        if (isFixed) {
            paymentListener.setFixedTip(amount);
        } else {
            paymentListener.setPercentTip(amount);
        }
    }

    @Override
    public void clearInput() {
        paymentListener.onCustomTipClosed();
    }

    @Override
    public void focusEntry(EditText entry) {
        // Only the two formatting watchers are detached. The InteractionWatcher and the summary
        // watcher added in bindEntryViews stay on the field.
        entry.removeTextChangedListener(helper.getPercentWatcher(entry));
        entry.removeTextChangedListener(helper.getFixedWatcher(entry));
    }

    @Override
    public void bindEntryViews(EditText entry, ViewFlipper flipper) {
        // Child 0 is shown for fixed mode and child 1 for percent mode.
        if (isFixed) {
            flipper.setDisplayedChild(0);
            entry.removeTextChangedListener(helper.getPercentWatcher(entry));
            entry.removeTextChangedListener(helper.getFixedWatcher(entry));
            entry.setText(helper.formatAmount(BigDecimal.ZERO));
            entry.addTextChangedListener(helper.getFixedWatcher(entry));
        } else {
            flipper.setDisplayedChild(1);
            entry.removeTextChangedListener(helper.getPercentWatcher(entry));
            entry.removeTextChangedListener(helper.getFixedWatcher(entry));
            entry.setText("0");
            entry.addTextChangedListener(helper.getPercentWatcher(entry));
        }

        // Unlike the formatting watchers, this watcher and the one below are not removed by
        // focusEntry or onFlipperClick.
        entry.addTextChangedListener(new InteractionWatcher(helper::resetTenderCount));

        entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The mode is re-read from the flipper on every edit and written back to isFixed,
                // so the state follows what is on screen.
                final boolean fixed = flipper.getCurrentView().getId() == R.id.fixed;

                isFixed = fixed;
                BigDecimal value;
                // Empty text counts as zero in either mode. Fixed text is parsed with the currency
                // format, and percent text is stripped to a number first.
                if (TextUtils.isEmpty(editable.toString())) {
                    value = BigDecimal.ZERO;
                } else if (fixed) {
                    value = CurrencyUtils.parseAmount(helper.amountFormat, editable.toString());
                } else {
                    try {
                        value = new BigDecimal(CurrencyUtils.stripToNumber(editable.toString()));
                    } catch (Exception e) {
                        // An unparsable percentage counts as zero
                        value = BigDecimal.ZERO;
                    }
                }
                // Clamps the entry to the range from zero to the mode's ceiling. A negative value
                // becomes zero, and anything above the ceiling becomes the ceiling itself.
                BigDecimal max = fixed ? Scales.hundredThousandScale : Scales.percentScale;

                if (value.compareTo(BigDecimal.ZERO) < 0) {
                    amount = BigDecimal.ZERO;
                } else if (value.compareTo(max) > 0) {
                    amount = max;
                } else {
                    amount = value;
                }

                view.setTipText(helper.formatAmount(computeAmount()));
                // The total after tip is the amount due plus the computed tip. For example, 40.00
                // due and 15 percent shows a tip of 6.00 and a total of 46.00.
                view.setAmountAfterTip(helper.formatAmount(helper.getAmountDue().add(computeAmount())));
            }
        });

        flipper.setOnClickListener(ThrottledClickListener.wrap(v -> onFlipperClick(flipper, entry, v)));
        // The display is filled once here because the summary watcher was added after the field's
        // text was set, so it did not run for that text.
        view.setTipText(helper.formatAmount(computeAmount()));
        view.setAmountAfterTip(helper.formatAmount(helper.getAmountDue().add(computeAmount())));
    }

    @Override
    public TipAmountSource getState() {
        return new AmountInfo(isFixed, amount);
    }

    @Override
    public void onStateChanged(CustomTipView view, TipAmountSource state) {
        final CustomTipView tipView = (CustomTipView) view;
        TipAmountSource amountState = (TipAmountSource) state;
        this.view = tipView;
        this.view.attachPresenter(this);

        // A null state keeps the current values, which start as percent mode and zero.
        if (amountState != null) {
            this.isFixed = amountState.isTipSelected();
            this.amount = amountState.getTipAmount();
        }
    }

    @Override
    public void start() {
        view.setAmountBeforeTip(helper.formatAmount(helper.getAmountDue()));
        // Fixed amounts keep their decimals through toPlainString. Percentages are shown as whole
        // numbers with any fraction dropped, so 12.5 becomes 12.
        view.setCustomAmount((isFixed) ? this.amount.toPlainString() : this.amount.toBigInteger().toString());
        // The currency symbol label gets the current mode as well.
        view.setFixedLabel(helper.inputFormatter.currencySymbol, isFixed);
    }

    @Override
    public void stop() {

    }

    @Override
    public void attachView(CustomTipView view) {
        this.view = (CustomTipView) view;
        this.view.attachPresenter(this);
    }
}
