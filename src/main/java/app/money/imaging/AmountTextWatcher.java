/*
 * Turns an EditText into a right-shifting amount field. Each edit is cut down to its digits, read
 * as an integer of minor units, scaled back by the formatter's fraction digits, capped at maxValue
 * and written back formatted. Android calls the three callbacks in order for every edit.
 * beforeTextChanged records the caret end and onTextChanged the inserted character count.
 * afterTextChanged combines both with lastText to spot a deleted trailing symbol and to place the
 * caret. parseCurrency is a separate static helper that reads a formatted amount back into a
 * BigDecimal.
 */
package app.money.imaging;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class AmountTextWatcher implements TextWatcher
{

    /**
     * In the constructor, bit 2 moves maxValue two decimal places left; afterTextChanged moves the
     * entered amount the same way when flags equals 2.
     */
    public final int flags;
    public final EditText editText;
    public DecimalFormat formatter;
    public final BigDecimal maxValue;
    /**
     * Formatted text last written by afterTextChanged, null until the first edit; it detects the
     * watcher's own rewrite and supplies the previous trailing character.
     */
    public String lastText = null;
    /**
     * Characters inserted by the latest edit as reported to onTextChanged; -1 before any edit, and
     * 0 marks a pure deletion.
     */
    public int changeCount = -1;
    public int previousSelection = -1;

    public AmountTextWatcher(final EditText editText, final int flags, final BigDecimal maxValue, final int imeActionId, final DecimalFormat formatter)
    {
        this.flags = flags;
        this.formatter = formatter;
        // Scaling maxValue here keeps it comparable with the amount that afterTextChanged also
        // divides by 100; e.g. 5000 becomes 50.00.
        if((flags & 2) > 0)
        {
            this.maxValue = maxValue.scaleByPowerOfTen(-2);
        }
        else
        {
            this.maxValue = maxValue;
        }

        (this.editText = editText).setInputType(8194);
        editText.setFilters(new InputFilter[0]);
        // Only imeActionId values 3 and 4 change the IME options; any other value keeps the
        // EditText's current setting.
        if(imeActionId == 3)
        {
            editText.setImeOptions(5);
        }
        else if(imeActionId == 4)
        {
            editText.setImeOptions(6);
        }
    }

    /**
     * Rebuilds the amount from the edited text and replaces the whole text with its formatted
     * form. Example with two fraction digits: 12.34 plus a typed 5 gives 12.345, digits 12345,
     * scaled to 123.45 and written back.
     */
    @Override
    public void afterTextChanged(final Editable editable)
    {
        editable.setFilters(new InputFilter[0]);
        // distance of the caret from the end of the previous text
        final int length = (this.lastText == null) ? 0 : (this.lastText.length() - this.previousSelection);
        final String s;
        // Returning on a match with lastText stops the recursion from editable.replace below,
        // which fires this watcher again with exactly the text it wrote.
        if((s = editable.toString()).equals(this.lastText))
        {
            return;
        }

        final boolean b = this.changeCount == 0;
        // Character class for anything that is neither a digit nor the formatter's decimal
        // separator, such as a currency or grouping symbol.
        final String s2 = "[^\\d" + this.formatter.getDecimalFormatSymbols().getDecimalSeparator() + "]";
        final String replaceAll = s.replaceAll("\\s", "");
        // True when the new text ends with a digit or the separator; empty text also counts, since
        // the empty substring matches no single character.
        final boolean b2 = !replaceAll.substring((replaceAll.length() - 1 < 0) ? 0 : (replaceAll.length() - 1)).matches(s2);
        // Adds that the previous text ended with a symbol, so a deletion with b3 set means a
        // trailing symbol was removed while the digits stayed the same.
        final boolean b3 = (this.lastText == null) ? (b2 & true) : (b2 & this.lastText.substring((this.lastText.length() - 1 < 0) ? 0 : (this.lastText.length() - 1)).matches(s2));
        // Every non-digit goes, the separator included, so the digits form one integer of minor
        // units; no digits gives zero.
        final String replaceAll2 = replaceAll.replaceAll("[^\\d]", "");
        BigDecimal bigDecimal;
        if(replaceAll2.length() == 0)
        {
            bigDecimal = BigDecimal.ZERO;
        }
        else
        {
            bigDecimal = new BigDecimal(replaceAll2);
        }

        // a deleted trailing symbol removes the last digit instead
        BigDecimal bigDecimal2;
        if(b && b3)
        {
            bigDecimal2 = bigDecimal.scaleByPowerOfTen(-1);
        }
        else
        {
            bigDecimal2 = bigDecimal;
        }

        final int maximumFractionDigits;
        // Shifts left by the formatter's maximum fraction digits: 1234 with two digits gives
        // 12.34, and 12.3 after a trailing-symbol delete gives 0.123, which setScale cuts to two
        // places.
        BigDecimal scaleByPowerOfTen = bigDecimal2.scaleByPowerOfTen(-(maximumFractionDigits = this.formatter.getMaximumFractionDigits())).setScale(maximumFractionDigits, 3);
        if(this.flags == 2)
        {
            scaleByPowerOfTen = scaleByPowerOfTen.scaleByPowerOfTen(-2);
        }

        // Above the cap the value becomes maxValue itself, so further typing has no effect once
        // the cap is reached.
        if(scaleByPowerOfTen.compareTo(this.maxValue) > 0)
        {
            scaleByPowerOfTen = this.maxValue;
        }

        double doubleValue2;
        try
        {
            // DecimalFormat.format is given a double, taken from a Locale.US parse of the string
            // form, with doubleValue as fallback.
            doubleValue2 = NumberFormat.getNumberInstance(Locale.US).parse(scaleByPowerOfTen.toString()).doubleValue();
        }
        catch(ParseException ex)
        {
            doubleValue2 = scaleByPowerOfTen.doubleValue();
        }

        // lastText is set before replace so the re-entrant call sees matching text and returns
        // early.
        this.lastText = this.formatter.format(doubleValue2);
        if(!editable.toString().equals(this.lastText))
        {
            editable.replace(0, editable.length(), this.lastText);
            int length2;
            // The caret keeps its distance from the end of the text, clamped to 0..length; e.g. a
            // caret at the end of the old text stays at the end of the new one.
            if((length2 = editable.length() - length) >= 0)
            {
                length2 = ((editable.length() < length2) ? editable.length() : length2);
            }
            else
            {
                length2 = 0;
            }

            this.editText.setSelection(length2);
        }
    }

    /**
     * Keeps only digits and the default-locale currency decimal separator, then parses with the
     * default-locale number format; e.g. with a dot separator 1,234.56 becomes 1234.56. Empty or
     * unparseable text yields zero.
     */
    public static BigDecimal parseCurrency(final String s)
    {
        final String s2 = s.replaceAll("[^\\d" + ((DecimalFormat)NumberFormat.getCurrencyInstance()).getDecimalFormatSymbols().getDecimalSeparator() + "]", "");
        BigDecimal bigDecimal;
        try
        {
            bigDecimal = new BigDecimal(NumberFormat.getNumberInstance().parse(s2).toString());
        }
        catch(ParseException ex)
        {
            bigDecimal = BigDecimal.ZERO;
        }

        return bigDecimal;
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3)
    {
        this.previousSelection = this.editText.getSelectionEnd();
    }

    /**
     * Stores the inserted count read by afterTextChanged; zero means characters were only removed.
     */
    @Override
    public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int changeCount)
    {
        this.changeCount = changeCount;
    }
}
