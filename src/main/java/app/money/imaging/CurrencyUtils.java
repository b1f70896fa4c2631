/*
 * Builds currency formatters and converts amount strings between the device's decimal separator, a
 * dot and BigDecimal. Every formatter comes from buildFormatter, which swaps in a chosen symbol
 * and puts "- " in front of negative amounts. formatterFor takes the symbol text and layout from a
 * TerminalConfig, while formatterForCode maps a currency code to a sign and uses US layout. The
 * string helpers read the separator from the default locale on each call, so their results follow
 * the device locale rather than the formatter in use.
 */
package app.money.imaging;

import app.roam.model.LanguageTag;
import app.terminal.config.TerminalConfig;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CurrencyUtils
{

    public static final char DOT = ".".charAt(0);

    /**
     * Maps numeric currency codes to alphabetic ones (978 to EUR, 840 to USD) and is filled once
     * when the class loads.
     */
    public static final Map<String,String> currencyCodes = new HashMap<>();
    static
    {
        CurrencyUtils.currencyCodes.put("978", "EUR");
        CurrencyUtils.currencyCodes.put("840", "USD");
    }

    // Formatter for the terminal's currency, laid out for the terminal's default locale (US when unknown)
    public static DecimalFormat formatterFor(TerminalConfig terminalConfig)
    {
        String currencyCode = (terminalConfig != null && terminalConfig.getCurrency() != null) ? terminalConfig.getCurrency().currencyCode : null;
        Locale locale = (terminalConfig != null && terminalConfig.getDefaultLocale() != null) ? new LanguageTag(terminalConfig.getDefaultLocale().code).getLocale() : Locale.US;

        // The currency code itself, for example EUR, becomes the displayed symbol, and ? is used
        // when the config has none.
        return CurrencyUtils.buildFormatter(currencyCode != null ? currencyCode : "?", locale);
    }

    public static DecimalFormat formatterForCode(String currencyCode)
    {
        String symbol;
        // Codes are matched case-insensitively; any code not listed below, including null, gets ?
        // as its symbol.
        if("USD".equalsIgnoreCase(currencyCode))        { symbol = "$"; }
        else if("EUR".equalsIgnoreCase(currencyCode))   { symbol = "€"; }
        else if("MXN".equalsIgnoreCase(currencyCode))   { symbol = "$"; }
        else if("AUD".equalsIgnoreCase(currencyCode))   { symbol = "$"; }
        else if("BRL".equalsIgnoreCase(currencyCode))   { symbol = "R$"; }
        else if("CAD".equalsIgnoreCase(currencyCode))   { symbol = "$"; }
        else if("GBP".equalsIgnoreCase(currencyCode))   { symbol = "£"; }
        else if("HKD".equalsIgnoreCase(currencyCode))   { symbol = "HK$"; }
        else if("NOK".equalsIgnoreCase(currencyCode))   { symbol = "kr"; }
        else if("LKR".equalsIgnoreCase(currencyCode))   { symbol = Currency.getInstance("LKR").getSymbol(); }
        else if("KWR".equalsIgnoreCase(currencyCode))   { symbol = Currency.getInstance("KRW").getSymbol(); }
        else { symbol = "?"; }

        return buildFormatter(symbol,Locale.US);
    }

    public static DecimalFormat buildFormatter(String symbol, Locale loc)
    {
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getCurrencyInstance(loc);
        DecimalFormatSymbols sym = formatter.getDecimalFormatSymbols();
        sym.setCurrencySymbol(symbol);
        // The new symbols must be set before the prefix and suffix are read, so the check below
        // sees the new symbol in them.
        formatter.setDecimalFormatSymbols(sym);
        String suffix;
        String positiveSuffix = formatter.getPositiveSuffix();
        // With Locale.US and the symbol $, the prefix is $ and the suffix is empty, so the else
        // branch shows -5 as - $5.00. When a locale puts the symbol after the number, negatives
        // keep that suffix and get only - in front.
        if (positiveSuffix != null && positiveSuffix.contains(symbol))
        {
            // Code needs to be in the suffix
            formatter.setNegativePrefix("- ");
            suffix = formatter.getPositiveSuffix();
        }
        else
        {
            // Code needs to be in the prefix
            formatter.setNegativePrefix(new StringBuilder("- ").append(formatter.getPositivePrefix()).toString());
            suffix = "";
        }
        formatter.setNegativeSuffix(suffix);

        return formatter;
    }

    public static char decimalSeparator()
    {
        // Reads the default locale, not the locale of any formatter built here.
        return ((DecimalFormat)NumberFormat.getCurrencyInstance()).getDecimalFormatSymbols().getDecimalSeparator();
    }

    public static String localizeDecimalPoint(String amount)
    {
        if (amount != null)
        {
            char localSeparator = CurrencyUtils.decimalSeparator();
            // Make sure we replace only the appropriate characters to avoid having to fiddle with
            // the way the string is actually passed (two escapes vs one)
            final StringBuilder locator = new StringBuilder("[").append(CurrencyUtils.DOT).append(']');
            final String target = String.valueOf(localSeparator);

            return amount.replaceAll(locator.toString(), target);
        }
        return null;
    }

    public static boolean endsWithDecimalSeparator(String amount)
    {
        boolean endsWith = false;
        if (amount != null)
        {
            int length = amount.length();
            if (length > 0)
            {
                char separator = CurrencyUtils.decimalSeparator();
                // A null or empty string gives false; in a dot locale, 12. gives true.
                endsWith = amount.charAt(length - 1) == separator;
            }
        }
        return endsWith;
    }

    public static String formatCurrency(String currencyCode, BigDecimal currency)
    {
        DecimalFormat formatter = CurrencyUtils.formatterForCode(currencyCode);
        return formatter.format(currency);
    }

    public static String toAmountString(BigDecimal amount)
    {
        String result = null;
        if (amount != null)
        {
            // Rounds half up to two places, and toPlainString avoids exponent notation: 1.005
            // gives 1.01 and 1E+3 gives 1000.00.
            amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            result = amount.toPlainString();
        }
        return result;
    }

    public static String stripToNumber(String inputCurrency)
    {
        String result = null;
        if (inputCurrency != null)
        {
            char separator = decimalSeparator();
            // Strip all except numbers and the decimal separator
            StringBuilder exclude = new StringBuilder("[^\\d]");
            // Index 4 sits just before the closing bracket of [^\d], giving [^\d,] in a comma
            // locale, so only digits and the separator survive. For example, € 1.234,50 becomes
            // 1234,50 and then 1234.50.
            exclude.insert(4, separator);

            result = inputCurrency.replaceAll(exclude.toString(), "");
            // Now use a dot as a decimal separator
            result = result.replaceAll("[" + separator + "]", ".");
        }
        return result;
    }

    public static BigDecimal parseAmount(DecimalFormat formatter, String amount)
    {
        // Normalize to only 2 decimals
        BigDecimal number;
        try
        {
            // parse returns a Long or a Double, and its text feeds BigDecimal; $12.345 parses to
            // 12.345 and rounds half up to 12.35.
            String parsed = formatter.parse(amount).toString();
            number = new BigDecimal(parsed).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        catch(Exception e)
        {
            Logger.logException("a", e);
            // Input that is null or cannot be parsed is logged and yields zero.
            number = BigDecimal.ZERO;
        }
        return number;
    }
}
