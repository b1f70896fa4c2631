/*
 * Tests CurrencyUtils formatting and rounding, and QueryStringParser's parsing of app-link
 * queries, through exact output strings.
 */
package app.money.imaging;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Map;

/** Currency formatting per code, amount rounding, and app-link query parsing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoneyFormatTest {

    @Test
    public void currencyFormatsBySymbolWithLeadingMinus() {
        // The code is matched case-insensitively; output has grouping commas and two decimals.
        assertEquals("€1,234.50", CurrencyUtils.formatCurrency("eur", new BigDecimal("1234.5")));
        // A negative amount puts the minus and a space before the symbol.
        assertEquals("- $1.50", CurrencyUtils.formatCurrency("USD", new BigDecimal("-1.5")));
        // An unknown currency code falls back to "?" as its symbol.
        assertEquals("?3.00", CurrencyUtils.formatCurrency("XYZ", new BigDecimal("3")));
        // 1.005 rounds half-up to 1.01, and 1E+3 is written plainly as 1000.00, not in scientific
        // form.
        assertEquals("1.01", CurrencyUtils.toAmountString(new BigDecimal("1.005")));
        assertEquals("1000.00", CurrencyUtils.toAmountString(new BigDecimal("1E+3")));
    }

    @Test
    public void queryStringKeysAreLowercasedAndMalformedInputClears() {
        // Keys are lowercased and values percent-decoded, so %3D becomes '='.
        Map<String, String> map = QueryStringParser.parse("Amount=12.50&Notes=a%3Db");
        assertEquals("12.50", map.get("amount"));
        assertEquals("a=b", map.get("notes"));
        // A pair without '=' empties the whole result, including the amount=1 pair already read.
        assertEquals(0, QueryStringParser.parse("amount=1&broken").size());
    }
}
