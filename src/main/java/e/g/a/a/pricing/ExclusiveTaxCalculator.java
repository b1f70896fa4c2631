/*
 * Adds tax on top of the line: a taxable subtotal of 20 at rate 8.25 gives tax 1.65 and total
 * 21.65, while a non-taxable line gets zero tax and keeps its subtotal; round returns its input
 * unchanged.
 */
package e.g.a.a.pricing;

import app.roam.model.ProductItem;

import java.math.BigDecimal;

public class ExclusiveTaxCalculator extends TaxCalculator {

    @Override
    public BigDecimal round(BigDecimal value, ProductItem product, int scale, int method) {
        return value;
    }
    public BigDecimal computeTax(BigDecimal subTotal, BigDecimal quantity, ProductItem product) {
        return (product.taxable ? subTotal.multiply(product.taxRate.divide(BigDecimal.valueOf(100))) : BigDecimal.ZERO);
    }

    public BigDecimal computeTotal(BigDecimal cartTotal, BigDecimal quantity, ProductItem product, BigDecimal taxAmount) {
        return cartTotal.add(taxAmount);
    }
}
