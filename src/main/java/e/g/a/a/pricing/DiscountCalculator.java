/*
 * Works out a per-line discount from a setting that is either a fixed amount per unit or a
 * percentage of the line subtotal, and remembers each line's negated discount keyed by the
 * product's unitOfMeasure. configure must run before calculate in each pass, since it clears that
 * map and sets both rates.
 */
package e.g.a.a.pricing;

import app.roam.model.ProductItem;
import app.settings.flags.variant.TaggedFlags;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class DiscountCalculator implements PriceCalculator {
    public BigDecimal fixedDiscount = BigDecimal.ZERO;
    public BigDecimal percentDiscount = BigDecimal.ZERO;
    public final Map<String, BigDecimal> discountByProduct = new HashMap<>();
    public TaggedFlags settings;

    public DiscountCalculator(TaggedFlags settings) {
        this.settings = settings;
    }

    @Override
    public void configure(BigDecimal divisor) {
        discountByProduct.clear();
        if (settings.enabled4) {
            if (settings.visible) {
                // Fixed mode: the tag value gets 8 decimals and is divided by divisor keeping that
                // scale, so tag 5 with divisor 2 gives 2.50000000 per unit; a zero divisor throws
                // ArithmeticException.
                fixedDiscount = new BigDecimal(settings.getTag())
                        .setScale(8, RoundingMode.HALF_DOWN)
                        .divide(divisor, RoundingMode.HALF_DOWN);
                percentDiscount = BigDecimal.ZERO;
            } else {
                fixedDiscount = BigDecimal.ZERO;
                // Percent mode: a tag of 10 becomes 0.1, so a subtotal of 40 gives a discount of
                // 4.
                percentDiscount = new BigDecimal(settings.getTag())
                        .divide(BigDecimal.valueOf(100));
            }
        } else {
            percentDiscount = fixedDiscount = BigDecimal.ZERO;
        }
    }

    public BigDecimal round(BigDecimal value, ProductItem product, int scale, int roundingMethod) {
        if(scale != -1 && roundingMethod != -1) {
            return value.setScale(scale, roundingMethod);
        }
        return value;
    }

    public PriceResult calculate(BigDecimal subtotal, BigDecimal quantity, ProductItem product, int scale, int roundingMethod) {
        PriceResult result = new PriceResult();
        result.type = CalculatorType.DISCOUNT;
        result.amount = subtotal.multiply(percentDiscount);
        result.amount = result.amount.add(fixedDiscount.multiply(quantity));

        if(scale != -1 && roundingMethod != -1) { result.amount = result.amount.setScale(scale, roundingMethod); }

        // The discount is capped at the subtotal so a line never goes below zero: subtotal 10 with
        // a fixed 5 per unit and quantity 3 gives 15, capped to 10, stored as -10 with total 0.
        if (result.amount.compareTo(subtotal) > 0) { result.amount = subtotal; }

        result.amount = result.amount.negate();
        discountByProduct.put(product.unitOfMeasure, result.amount);
        result.total = subtotal.add(result.amount);
        return result;
    }
}
