/*
 * Builds receipts from field maps with ReceiptBuilder and checks the text line by line. The
 * helpers strip the builder's ESC formatting commands and split on CRLF, so each test compares
 * plain lines by exact match, by prefix, or by prefix and suffix. Covered are totals and balance,
 * tender and action from DF10, the approval state, the card and merchant blocks, line items,
 * column width and the copy label.
 */
package app.money.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.roam.model.MerchantInfo;
import app.roam.model.ProductItem;

/** Receipt text: totals, tender and action from DF10, approval block, card lines, merchant block, items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiptBuilderTest {

    /**
     * Defaults to a 32-column customer copy.
     */
    private static List<String> receipt(Map<String, String> fields, List<ProductItem> items, MerchantInfo merchant) {
        return receipt(32, ReceiptBuilder.CopyType.CUSTOMER, fields, items, merchant);
    }

    private static List<String> receipt(int width, ReceiptBuilder.CopyType copy, Map<String, String> fields, List<ProductItem> items,
                                        MerchantInfo merchant) {
        // USD formatting, half-up rounding and 2 decimals are fixed for every test.
        String data = new ReceiptBuilder().buildReceipt(width, copy, fields, items, merchant,
                CurrencyUtils.formatterForCode("USD"), BigDecimal.ROUND_HALF_UP, 2).getData();
        // The pattern removes ESC @, ESC a0/a1 and ESC ! together with the byte after it. The
        // split is on CRLF only, so a bare \n stays inside its line.
        return Arrays.asList(data.replaceAll("\u001B(@|a[01]|!.)", "").split("\r\n"));
    }

    /**
     * Returns the first line with the prefix, or null when none has it.
     */
    private static String lineStarting(List<String> lines, String start) {
        for (String line : lines) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Reads alternating key and value arguments; an odd count throws on the last key.
     */
    private static Map<String, String> fields(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Checks the start and the end separately, so a label and its right-aligned value match
     * whatever padding lies between them.
     */
    private static boolean hasLine(List<String> lines, String start, String end) {
        for (String line : lines) {
            if (line.startsWith(start) && line.endsWith(end)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cashSaleTotalsAndBalanceDue() {
        // 10.00 less a 1.00 discount, plus 0.80 tax and 2.00 tip, gives 11.80; DF5D equals that
        // total, so the sale is paid in full.
        Map<String, String> f = fields("DF10", "CashSale", "DF75", "0000", "DFA7", "10.00", "DF49", "1.00",
                "DF27", "0.80", "DF26", "2.00", "DF5D", "11.80", "DF24", "11.80");
        List<String> paid = receipt(f, null, null);
        assertTrue(paid.contains("Cash Sale"));
        assertTrue(hasLine(paid, "Discount", "- $1.00"));
        assertTrue(hasLine(paid, "Total", "$11.80"));
        assertFalse(paid.contains("APPROVED"));
        assertTrue(paid.contains("Customer Copy"));

        // Receiving 5.00 of 11.80 adds a cash-received block and a balance of 6.80, which is 11.80
        // minus 5.00.
        f.put("DF5D", "5.00");
        List<String> partial = receipt(f, null, null);
        assertTrue(partial.contains("CASH RECEIVED"));
        assertTrue(partial.contains("$6.80"));
        assertTrue(partial.contains("BALANCE DUE"));
    }

    @Test
    public void creditCardLinesDeclineAndMerchantBlock() {
        // City, state and postal code share one line, with two spaces before the postal code; the
        // DFA5 text ends the receipt.
        Map<String, String> m = fields("DFEF", "Corner Cafe", "DFF0", "1 Main St", "MerchantCity", "Springfield",
                "MerchantState", "IL", "MerchantPostalCode", "62701", "DFA5", "Thank you");
        // With DF75 set to 0051, this credit sale prints DECLINED; the brand VISA shows as Visa
        // and the account is masked to its last four digits.
        List<String> lines = receipt(fields("DF10", "CreditSale", "DF75", "0051", "DF5F", "VISA",
                "DF74", "4111111111111111", "DFA7", "5.00"), null, new MerchantInfo(m));
        assertTrue(lines.contains("Corner Cafe"));
        assertTrue(lines.contains("Springfield, IL  62701"));
        assertTrue(lines.contains("Sale"));
        assertTrue(hasLine(lines, "Card Brand:", "Visa"));
        assertTrue(hasLine(lines, "ACCT:", "************1111"));
        assertTrue(lines.contains("DECLINED"));
        assertTrue(lines.get(lines.size() - 1).equals("Thank you"));
    }

    @Test
    public void lineItemsUseRoundedUnitPrice() {
        // The builder reads brand as the count, quantity as the item text and color as the unit
        // price.
        ProductItem item = new ProductItem();
        item.brand = "2";
        item.quantity = "Espresso beans dark roast";
        item.color = "3.499";
        List<String> lines = receipt(fields("DF10", "CashRefund", "DF24", "7.00"), Collections.singletonList(item), null);
        // The prefix check matches "2 x Espresso beans"; 2 at 3.499 prints a 7.00 line total, with
        // the unit price rounded half-up to 3.50 on an indented line below.
        assertTrue(hasLine(lines, "2 x Espresso beans", "$7.00"));
        assertTrue(lines.contains("   @ $3.50"));
        // A CashRefund prints REFUNDED.
        assertTrue(lines.contains("REFUNDED"));
    }

    @Test
    public void linesFillThePrinterWidthAndLongLabelsAreCut() {
        Map<String, String> f = fields("DF10", "CreditSale", "DF75", "0000", "DF5F", "VISA", "DFA7", "5.00", "DF5D", "5.00",
                "DF50", "Alexandra Montgomery", "DFD5", "1", "DF2D", "note");
        // At 32 columns, label-and-value lines are padded to exactly 32 characters, and the
        // separator is 32 '=' signs.
        List<String> narrow = receipt(32, ReceiptBuilder.CopyType.CUSTOMER, f, null, null);
        assertEquals(32, lineStarting(narrow, "Subtotal").length());
        assertEquals(32, lineStarting(narrow, "Card Brand:").length());
        assertTrue(narrow.contains(new String(new char[32]).replace('\0', '=')));
        // label and value don't fit: the label is cut so that the line still fits, one space before the value
        assertTrue(narrow.contains("Card Holder Alexandra Montgomery"));

        // At 48 columns the same lines widen to 48.
        List<String> wide = receipt(48, ReceiptBuilder.CopyType.CUSTOMER, f, null, null);
        assertEquals(48, lineStarting(wide, "Total").length());
    }

    @Test
    public void copyLineFollowsTheCopyType() {
        Map<String, String> f = fields("DF10", "CashSale", "DF75", "0000", "DFA7", "1.00", "DF5D", "1.00");
        List<String> merchant = receipt(32, ReceiptBuilder.CopyType.MERCHANT, f, null, null);
        assertTrue(merchant.contains("Merchant Copy"));
        assertFalse(merchant.contains("Customer Copy"));
        // With no copy type there's no copy label, and the retention notice stays one line with
        // its inner \n, since the split is on CRLF only.
        List<String> none = receipt(32, null, f, null, null);
        assertFalse(none.contains("Merchant Copy") || none.contains("Customer Copy"));
        assertTrue(none.contains("Important - Please retain this\ncopy for your personal records."));
    }

    @Test
    public void taxAndTipLinesOnlyWhenCharged() {
        // 10.00 plus 0.80 tax and 1.50 tip gives 12.30; without DF49 there is no discount line.
        List<String> charged = receipt(fields("DF10", "CashSale", "DF75", "0000", "DFA7", "10.00", "DF27", "0.80",
                "DF26", "1.50", "DF5D", "12.30"), null, null);
        assertTrue(hasLine(charged, "Tax", "$0.80"));
        assertTrue(hasLine(charged, "Tip", "$1.50"));
        assertTrue(hasLine(charged, "Total", "$12.30"));
        assertTrue(lineStarting(charged, "Discount") == null);

        // With no tax or tip fields, both lines are left out and the total equals the subtotal.
        List<String> plain = receipt(fields("DF10", "CashSale", "DF75", "0000", "DFA7", "10.00", "DF5D", "10.00"), null, null);
        assertTrue(lineStarting(plain, "Tax") == null);
        assertTrue(lineStarting(plain, "Tip") == null);
        assertTrue(hasLine(plain, "Total", "$10.00"));
    }
}
