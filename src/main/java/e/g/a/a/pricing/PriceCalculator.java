/*
 * Contract shared by the tax and discount calculators: configure prepares state for a pass,
 * calculate prices one line and returns the adjustment and resulting line total in a PriceResult
 * tagged with its kind, and round applies the calculator's rounding.
 */
package e.g.a.a.pricing;

import app.roam.model.ProductItem;

import java.math.BigDecimal;

public interface PriceCalculator {
    void configure(BigDecimal divisor);
    /**
     * In every implementation here, a scale or roundingMethod of -1 turns rounding off; otherwise
     * roundingMethod is one of BigDecimal's int rounding constants.
     */
    PriceResult calculate(BigDecimal subtotal, BigDecimal quantity, ProductItem product, int scale, int roundingMethod);
    BigDecimal round(BigDecimal value, ProductItem product, int scale, int roundingMethod);

    enum CalculatorType {
        TAX(TaxCalculator.class),
        DISCOUNT(DiscountCalculator.class);

        CalculatorType(Class<? extends PriceCalculator> cls) {
        }}

    class PriceResult {
        public BigDecimal amount;
        public BigDecimal total;
        public CalculatorType type;
    }
}
