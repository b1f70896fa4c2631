/*
 * Checks that DefaultCardBrandResolver picks a brand from the start of a PAN string and gives a
 * PAN length per brand. Short or unmatched inputs come back as UNKNOWN.
 */
package payment.device;

import static org.junit.Assert.assertEquals;

import app.roam.types.CardBrand;
import org.junit.Test;

public class CardBrandTest {
    private final DefaultCardBrandResolver resolver = new DefaultCardBrandResolver();

    @Test
    public void brandFollowsThePanPrefixInTheResolversOrder() {
        assertEquals(CardBrand.VISA, resolver.detectBrand("4111111111111111"));
        // Only the leading digits are read here; the x characters after 2221 do not stop an MC
        // match.
        assertEquals(CardBrand.MC, resolver.detectBrand("2221xxxxxxxx0009"));
        // This input starts 54 but still gives UNKNOWN, as does the three-digit 411 below, so a
        // matching prefix alone is not enough.
        assertEquals(CardBrand.UNKNOWN, resolver.detectBrand("5412 3456"));
        assertEquals(CardBrand.AMEX, resolver.detectBrand("371449635398431"));
        assertEquals(CardBrand.DISCOVER, resolver.detectBrand("6011000990139424"));
        assertEquals(CardBrand.MAESTRO, resolver.detectBrand("6304000000000000"));
        assertEquals(CardBrand.DINERS, resolver.detectBrand("36227206271667"));
        assertEquals(CardBrand.JCB2, resolver.detectBrand("3530111333300000"));
        assertEquals(CardBrand.UNKNOWN, resolver.detectBrand("411"));
    }

    @Test
    public void panLengthIsShorterForDinersAndAmex() {
        // The DINERS and AMEX numbers get 14 and 15; the VISA number gets 16.
        assertEquals(14, resolver.getPanLength("36227206271667"));
        assertEquals(15, resolver.getPanLength("371449635398431"));
        assertEquals(16, resolver.getPanLength("4111111111111111"));
    }
}
