/*
 * Accepts non-null text of at most 255 characters that fully matches the inherited INPUT_PATTERN.
 */
package app.device;

public final class CharSequenceValidator extends InputConstants {
    public boolean isValid(CharSequence text) {

        if (text == null) {
            return false;
        }

        boolean res1 = text.length() >= 0;
        boolean res2 = !(text.length() > 255);
        boolean res3 = INPUT_PATTERN.matcher(text).matches();

        return res1 && res2 && res3;
    }
}
