/*
 * Describes one input field by code, label, required flag and hint, and offers static validators
 * that test a whole string against fixed character patterns. Instances are Serializable, so they
 * can travel inside the payment parcel and the transaction. A null value never passes a validator,
 * and the empty string passes all three.
 */
package app.data.payment;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class FieldRule implements Serializable {
    public final String code;
    public final String label;
    public final boolean required;
    public final String hint;

    /**
     * Zero to 15 ASCII letters or digits.
     */
    public static final Pattern alphanumericPattern = Pattern.compile("[a-zA-Z0-9]{0,15}");

    /**
     * Zero to 200 printable ASCII characters, from space (0x20) through tilde (0x7E).
     */
    public static final Pattern printablePattern = Pattern.compile("[\\x20-\\x7E]{0,200}");

    /**
     * Like the alphanumeric pattern but also allows hyphens, up to 20 characters.
     */
    public static final Pattern hyphenatedPattern = Pattern.compile("[-a-zA-Z0-9]{0,20}");

    public FieldRule(String code, String label, boolean required, String hint) {
        this.code = code;
        this.label = label;
        this.required = required;
        this.hint = hint;
    }

    public static boolean isHyphenAlnum(CharSequence argValue) {
        // matches() requires the whole value to fit, so "AB-12" passes while "AB 12" fails.
        return argValue != null && FieldRule.hyphenatedPattern.matcher(argValue).matches();
    }

    public static boolean isAlphanumeric(CharSequence argValue) {
        return argValue != null && FieldRule.alphanumericPattern.matcher(argValue).matches();
    }

    public static boolean isPrintable(CharSequence argValue) {
        return argValue != null && FieldRule.printablePattern.matcher(argValue).matches();
    }

}
