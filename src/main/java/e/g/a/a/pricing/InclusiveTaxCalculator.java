/*
 * Treats a taxable subtotal as already containing tax and extracts it, leaving the total
 * unchanged: 110 at rate 10 gives 110 - 110/1.1 = 10 tax; round returns its input unchanged.
 */
package e.g.a.a.pricing;

import app.roam.model.ProductItem;

import java.math.BigDecimal;
import java.math.MathContext;

public class InclusiveTaxCalculator extends TaxCalculator {
    public BigDecimal round(BigDecimal value, ProductItem product, int scale, int method) {
        return value;
    }
    public BigDecimal computeTax(BigDecimal subtotal, BigDecimal q, ProductItem product) {
        BigDecimal taxRate = product.taxRate.divide(BigDecimal.valueOf(100));
        // DECIMAL128 is needed because quotients such as 100/1.07 do not terminate and would
        // otherwise throw ArithmeticException.
        return product.taxable ? subtotal.subtract(subtotal.divide(taxRate.add(BigDecimal.ONE), MathContext.DECIMAL128)) : BigDecimal.ZERO;
    }

    public BigDecimal computeTotal(BigDecimal cartTotal, BigDecimal quantity, ProductItem product, BigDecimal taxAmount) {
        return cartTotal;
    }
}
