/*
 * Accepts values above zero up to 100,000 inclusive, comparing by value so scale is ignored: 0
 * fails, 0.01 passes, 100000.00 passes, 100000.01 fails.
 */
package app.device;

import java.math.BigDecimal;

@SuppressWarnings("FieldCanBeLocal")
public final class DecimalRange {

    public final static BigDecimal minValue = BigDecimal.ZERO;
    public final static BigDecimal maxValue = new BigDecimal(100_000);

    public final boolean isWithinRange(BigDecimal value) {
        if (value.compareTo(minValue) > 0) {
            if (value.compareTo(maxValue) <= 0) {
                return true;
            }
        }
        return false;
    }
}
