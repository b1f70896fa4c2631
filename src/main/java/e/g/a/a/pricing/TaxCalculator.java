/*
 * Runs the shared tax flow for a line: a subclass computes the tax amount and the resulting total,
 * each is rounded separately unless scale or roundingMethod is -1, and the line's rate, or zero if
 * it is not taxable, is collected in taxRates. configure clears that set and ignores divisor, so
 * it starts a new pass.
 */
package e.g.a.a.pricing;

import app.roam.model.ProductItem;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public abstract class TaxCalculator implements PriceCalculator {

    /**
     * Membership uses BigDecimal equals, which compares scale, so rates 8.0 and 8.00 are kept as
     * two entries.
     */
    public final Set<BigDecimal> taxRates = new HashSet<>();

    public final PriceResult calculate(BigDecimal subtotal, BigDecimal quantity, ProductItem product, int scale, int roundingMethod) {
        PriceResult result = new PriceResult();
        result.type = CalculatorType.TAX;
        result.amount = computeTax(subtotal, quantity, product);
        if(scale != -1 && roundingMethod != -1) {
            result.amount = result.amount.setScale(scale, roundingMethod);
        }
        result.total = computeTotal(subtotal, quantity, product, result.amount);
        if(scale != -1 && roundingMethod != -1) {
            result.total = result.total.setScale(scale, roundingMethod);
        }
        taxRates.add(product.taxable ? product.taxRate : BigDecimal.ZERO);
        return result;
    }

    public abstract BigDecimal computeTax(BigDecimal subtotal, BigDecimal quantity, ProductItem product);
    public abstract BigDecimal computeTotal(BigDecimal cartTotal, BigDecimal quantity, ProductItem product, BigDecimal taxAmount);

    @Override
    public BigDecimal round(BigDecimal amount, ProductItem product, int scale, int roundingMode) {
        return null;
    }

    @Override
    public void configure(BigDecimal divisor) {
        taxRates.clear();
    }
}
