/*
 * Prices one cart stored in a per-user ShopDatabase. Before each test the database is opened and
 * the discount is switched off. Each test then inserts products with cart rows and runs the
 * terminal config's OrderCalculator over them with the shared tax and discount flag objects.
 * Totals fields are compared numerically, so scale does not matter. The flags and the calculator
 * are fields, so each test begins from their initial values, and changes made mid-test carry into
 * every later totals() call in that test.
 */
package app.settings.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.roam.model.ProductListLoader;
import app.roam.model.ProductRepository;
import app.roam.model.TransactionRequest;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.TaggedFlags;
import app.storage.secure.ShopDatabase;
import app.terminal.config.TerminalConfig;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Cart totals: a cart in the user's ShopDatabase priced by the terminal's calculation logic. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderCalculatorTest {
    /**
     * Every line is added to cart 1, and totals() prices that same cart.
     */
    private static final long CART = 1;
    private ShopDatabase db;
    /**
     * Tests change active and flagged on this object directly; only the state set here is shared
     * between tests.
     */
    private final AmountFlags tax = new AmountFlags(true, true, false, false);
    private final TaggedFlags discount = new TaggedFlags(true, true, false, false);
    /**
     * Tests set startIndex and endIndex on this instance to switch on rounding; a new instance per
     * test keeps that from leaking.
     */
    private final OrderCalculator calculator = new TerminalConfig().getCalculationLogic();

    @Before
    public void openCart() {
        // Every test starts with the discount off; the tests that want one enable it and set its
        // tag.
        db = ShopDatabase.forUser(RuntimeEnvironment.getApplication(), "merchant");
        discount.setEnabled(false);
    }

    /**
     * The product's taxable flag follows the rate's sign: "8.25" makes the line taxable, "0" does
     * not. The product is inserted first because the cart row needs its generated id.
     */
    private void addLine(String price, String taxRate, int quantity) {
        TransactionRequest product = new TransactionRequest("Item", null, new BigDecimal(price),
                new BigDecimal(taxRate).signum() > 0, new BigDecimal(taxRate), null, false, false, null, null, null, false);
        long id = db.insertProduct(ShopDatabase.productValues(product));
        db.getWritableDatabase().insert("cart", null, ShopDatabase.cartItemValues(CART, id, quantity));
    }

    /**
     * Reads the cart from the database on every call, so lines and flag changes made since the
     * last call are included.
     */
    private OrderCalculator.Totals totals() {
        return calculator.calculate(RuntimeEnvironment.getApplication().getContentResolver(),
                new ProductListLoader(db, new ProductRepository(db)), CART, tax, discount);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "5.97" matches 5.9700. The message shows both values when
        // they differ.
        assertEquals(expected + " vs " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void exclusiveTaxIsAddedOnTopAndRoundedPerUnit() {
        // 1.99 × 3 = 5.97, and 8.25% of 5.97 is 0.492525, so the unrounded total is 5.97 +
        // 0.492525 = 6.462525.
        addLine("1.99", "8.25", 3);
        OrderCalculator.Totals exact = totals();
        assertAmount("5.97", exact.subtotal);
        assertAmount("0.492525", exact.discountTotal);  // tax
        assertAmount("6.462525", exact.taxTotal);       // total due

        // With these two set, amounts come out at two decimals, rounded half up. The tax is
        // rounded per unit and then multiplied, 0.16 × 3 = 0.48, and the total is 5.97 + 0.48 =
        // 6.45.
        calculator.startIndex = 2;
        calculator.endIndex = BigDecimal.ROUND_HALF_UP;
        OrderCalculator.Totals rounded = totals();
        assertAmount("0.48", rounded.discountTotal);    // 0.164175 -> 0.16 per unit
        assertAmount("6.45", rounded.taxTotal);
        assertAmount("8.25", rounded.rateValue);
    }

    @Test
    public void inclusiveTaxIsTakenOutOfThePriceAndShrinksWithTheDiscount() {
        // The 11.00 line holds 10% inside its price: 11.00 − 11.00 / 1.10 = 1.00 of tax. The total
        // stays at the shelf prices, 11.00 + 2 × 5.50 = 22.00, and the two different rates set
        // multiRate.
        tax.active = true;
        addLine("11.00", "10", 1);
        addLine("5.50", "0", 2);
        OrderCalculator.Totals plain = totals();
        assertAmount("22.00", plain.taxTotal);
        assertAmount("1.00", plain.discountTotal);
        assertTrue(plain.multiRate);

        // 10% off 22.00 is 2.20. The taxed line drops to 9.90, whose inclusive tax is 9.90 − 9.00
        // = 0.90.
        discount.setEnabled(true);
        discount.setTag("10");
        OrderCalculator.Totals discounted = totals();
        assertAmount("2.20", discounted.taxAmount);      // discount, spread 1.10 + 1.10
        assertAmount("19.80", discounted.taxTotal);
        assertAmount("0.90", discounted.discountTotal);  // tax on 9.90
    }

    @Test
    public void discountsComeOffBeforeExclusiveTax() {
        // 2 × 10.00 = 20.00, less 10% gives 18.00. Then 8% of 18.00 is 1.44, for a total of 19.44.
        addLine("10.00", "8", 2);
        discount.setEnabled(true);
        discount.setTag("10");
        OrderCalculator.Totals percent = totals();
        assertAmount("-2.00", percent.taxAmount);
        assertAmount("1.44", percent.discountTotal);
        assertAmount("19.44", percent.taxTotal);

        // A fixed amount is shared over the lines by value: 5.00 on 20.00 + 10.00.
        addLine("5.00", "0", 2);
        // With flagged cleared, no tax is added: 20.00 + 10.00 − 5.00 = 25.00.
        tax.flagged = false;
        discount.setVisible(true);
        discount.setTag("5");
        calculator.startIndex = 2;
        calculator.endIndex = BigDecimal.ROUND_HALF_UP;
        OrderCalculator.Totals fixed = totals();
        assertAmount("-5.00", fixed.taxAmount);
        assertAmount("25.00", fixed.taxTotal);
    }

    @Test
    public void aFreeItemWithInclusiveTaxTotalsToZero() {
        tax.active = true;
        // A zero price with an inclusive 10% rate gives zero tax and a zero total.
        addLine("0.00", "10", 1);
        OrderCalculator.Totals free = totals();
        assertAmount("0.00", free.taxTotal);
        assertAmount("0.00", free.discountTotal);
    }
}
