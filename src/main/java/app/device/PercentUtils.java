package app.device;

import java.math.BigDecimal;

/** Utilities for percentage values. */
public final class PercentUtils {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Helper function to determine if a string is unparseable, or, outside the valid range of values,
     * indicating an error state.
     * <p/>
     * The following values as treated as error values: {@code value < 0}, {@code value > 100}, {@code non-numeric string}.
     *
     * @param value the percentage value
     * @return {@code true} for percentages that fall between 0 and 100, {@code false} otherwise.
     */
    public static boolean isValidPercent(String value) {
        BigDecimal percent;
        try {
            // Non-numeric text throws NumberFormatException and null throws NullPointerException;
            // both give false.
            percent = new BigDecimal(value);
        }
        catch (Exception e) {
            return false;
        }
        // Both bounds are inclusive: "0" and "100.00" are valid, "100.01" and "-0.5" are not.
        // compareTo ignores scale.
        return !((percent.compareTo(ZERO) < 0) || percent.compareTo(HUNDRED) > 0);
    }
}
