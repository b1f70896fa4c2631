/*
 * Maps a card number to a brand by testing prefixes in a fixed order, where the first match wins,
 * and picks a PAN length of 14 for Diners prefixes, 15 for Amex and 16 for anything else.
 */
package payment.device;

import app.roam.types.CardBrand;

import java.util.regex.Pattern;

public final class DefaultCardBrandResolver extends CardBrandResolver {

    /**
     * matches() needs the whole string to fit, so after the prefix only digits and the mask
     * characters x, X, # and * may follow; a number containing spaces or dashes does not match.
     */
    public static final Pattern MASTERCARD_PATTERN = Pattern
            .compile("5[12345][0-9xX#*]*" //51-55
                    + "|222[1-9][0-9xX#*]*" //2221-2229
                    + "|22[3-9][0-9xX#*]*" //223-229
                    + "|2[3-6][0-9xX#*]*" //23-26
                    + "|27[01][0-9xX#*]*" //270-271
                    + "|2720[0-9xX#*]*"); //2720

    public static boolean isAmex(String pan) {
        return pan.startsWith("34") || pan.startsWith("37");
    }

    public static boolean isDiners(String pan) {
        return pan.startsWith("300") || pan.startsWith("301") || pan.startsWith("302")
                || pan.startsWith("303") || pan.startsWith("304") || pan.startsWith("305")
                || pan.startsWith("36") || pan.startsWith("38");
    }

    @Override
    public CardBrand detectBrand(String pan) {

        CardBrand brand = CardBrand.UNKNOWN;

        // A null or very short value cannot be told apart by prefix, so UNKNOWN is returned before
        // any test runs.
        if (pan == null || pan.length() < 4) {
            return brand;
        }

        if (pan.startsWith("4")) {
            brand = CardBrand.VISA;
        } else if (MASTERCARD_PATTERN.matcher(pan).matches()) {
            brand = CardBrand.MC;
        } else if (isAmex(pan)) {
            brand = CardBrand.AMEX;
        } else if (pan.startsWith("6011") || pan.startsWith("65")) {
            brand = CardBrand.DISCOVER;
        } else if (isDiners((pan))) {
            brand = CardBrand.DINERS;
        } else if (pan.startsWith("50") || pan.startsWith("56") || pan.startsWith("57")
                || pan.startsWith("58") || pan.startsWith("6")) {
            brand = CardBrand.MAESTRO;
        } else if (pan.startsWith("2131") || pan.startsWith("1800")) {
            brand = CardBrand.JCB1;
        } else if (pan.startsWith("35")) {
            brand = CardBrand.JCB2;
        }

        return brand;
    }

    @Override
    public int getPanLength(String pan) {
        int length = 16;

        if (isDiners(pan)) {
            length = 14;
        } else if (isAmex(pan)) {
            length = 15;
        }

        return length;
    }
}
