/*
 * Reformats a currency field after every edit. The digits typed are read as an amount in minor
 * units, shifted by the format's fraction digits, clamped to DecimalRange.maxValue, written back
 * into the field and reported to the field's amount listeners. onTextChanged records how many
 * characters the edit inserted, and afterTextChanged reads that count to tell deletions from
 * insertions. The watcher detaches itself while it rewrites the text, so its own setText does not
 * retrigger it.
 */
package app.ui.details;

import android.text.Editable;
import android.text.TextWatcher;

import com.allavik.roampayx.library.views.CurrencyEditText;

import app.device.DecimalRange;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class CurrencyTextWatcher implements TextWatcher {
    public final CurrencyEditText editText;

    public CurrencyTextWatcher(CurrencyEditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Zero inserted characters marks the edit as a pure deletion for afterTextChanged.
        this.editText.changedCount = count;
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.editText.removeTextChangedListener(this);
        String inputString = s.toString();
        // Text equal to the last formatted output is the watcher's own write coming back, so it is
        // left alone and the watcher is only reattached.
        if (!inputString.equals(this.editText.formattedText)) {
            boolean removingCharacters;
            if (this.editText.changedCount == 0) {
                removingCharacters = true;
            } else {
                removingCharacters = false;
            }
            BigDecimal parsedString = new BigDecimal(0);
            String decimalSeparator = Character.toString(this.editText.currencyFormat.getDecimalFormatSymbols().getDecimalSeparator());
            String nonMonetaryCharacterRegex = "[^\\d" + decimalSeparator + "]";
            String trimmedInput = inputString.replaceAll("\\s", "");
            // True when the edited text ends in a digit or the decimal separator while the
            // previous output ended in some other character, such as a trailing currency symbol.
            // Example with two fraction digits: deleting the symbol from "12,34€" leaves "12,34",
            // both checks hold, and the digits 1234 become 123.4 below, then floor to 1.23.
            boolean isMonetary1 = !trimmedInput.substring(Math.max(trimmedInput.length() - 1, 0)).matches(nonMonetaryCharacterRegex);
            if (this.editText.formattedText == null) {
                isMonetary1 &= true;
            } else {
                isMonetary1 &= this.editText.formattedText.substring(Math.max(this.editText.formattedText.length() - 1, 0)).matches(nonMonetaryCharacterRegex);
            }
            // Every non-digit, the separator included, is dropped, so "$1.234" gives 1234; an
            // empty result keeps the zero amount.
            String patternString = inputString.replaceAll("[^\\d]", "");
            if (patternString.length() != 0) {
                parsedString = new BigDecimal(patternString);
            }
            // A deletion that only removed a trailing symbol also drops the last digit
            if (removingCharacters && (isMonetary1 & true)) {
                parsedString = parsedString.scaleByPowerOfTen(-1);
            }
            int maximumFractionDigits = this.editText.currencyFormat.getMaximumFractionDigits();
            // With two fraction digits, 1234 becomes 12.34; the floor only changes the value when
            // the deletion step left an extra digit.
            BigDecimal scaledValue = parsedString.scaleByPowerOfTen(0 - maximumFractionDigits).setScale(maximumFractionDigits, BigDecimal.ROUND_FLOOR);
            if (scaledValue.compareTo(DecimalRange.maxValue) > 0) {
                scaledValue = DecimalRange.maxValue;
            }
            Double valueOf;
            try {
                valueOf = Double.valueOf(NumberFormat.getNumberInstance(Locale.ROOT).parse(scaledValue.toString()).doubleValue());
            } catch (ParseException e) {
                valueOf = Double.valueOf(scaledValue.doubleValue());
            }
            this.editText.formattedText = this.editText.currencyFormat.format(valueOf);
            this.editText.setText(this.editText.formattedText);
            // Puts the cursor at the end, where the next digit typed is appended.
            this.editText.setSelection(this.editText.formattedText.length());
            // Reattached only after setText, so the rewrite above is not seen by this watcher.
            this.editText.addTextChangedListener(this);
            this.editText.setImeOptions(this.editText.imeOptions);
            // Listeners get the amount rounded half-up to two decimals, in list order; a null list
            // skips notification.
            BigDecimal converted = BigDecimal.valueOf(valueOf.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
            if (this.editText.amountChangeListeners != null) {
                for (int i = 0; i < this.editText.amountChangeListeners.size(); i++) {
                    this.editText.amountChangeListeners.get(i).onAmountChanged(converted);
                }
            }
        } else {
            this.editText.addTextChangedListener(this);
        }
    }
}
