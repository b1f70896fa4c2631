/*
 * Shared BigDecimal constants: hundred and percentScale both equal 100, while hundredThousand and
 * hundredThousandScale both equal 100000.
 */
package app.data.types;

import java.math.BigDecimal;

public final class Scales {

    public static final BigDecimal hundred = new BigDecimal(100);

    public static final BigDecimal hundredThousand = new BigDecimal(100000);

    public static final BigDecimal percentScale = new BigDecimal(100);
    public static final BigDecimal hundredThousandScale = new BigDecimal(100000);

}
