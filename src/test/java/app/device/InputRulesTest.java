/*
 * Checks the input validators and DateTimeHelper.convertTimestamp through their public calls only.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Locale;

/** Input checks (e-mail, percent, amount range) and server timestamp conversion. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputRulesTest {

    @Test
    public void emailPercentAndAmountLimits() {
        TextLengthValidator email = new TextLengthValidator();
        // A dotted domain is accepted; "a@b" without a dot is refused, and null is refused rather
        // than throwing.
        assertTrue(email.isValid("a@b.co"));
        assertFalse(email.isValid("a@b"));
        assertFalse(email.isValid(null));

        // 100.00 is the highest accepted percent; 100.01 just above it and non-numeric text are
        // both refused.
        assertTrue(PercentUtils.isValidPercent("100.00"));
        assertFalse(PercentUtils.isValidPercent("100.01"));
        assertFalse(PercentUtils.isValidPercent("ten"));

        DecimalRange range = new DecimalRange();
        // Zero lies outside the default range, while 100000 lies inside it.
        assertFalse(range.isWithinRange(BigDecimal.ZERO));
        assertTrue(range.isWithinRange(new BigDecimal("100000")));
    }

    @Test
    public void utcTimestampShownInTheRecordZone() {
        // 12:30 UTC, read as yyyyMMddHHmmss, shows as 06:30 in Chicago, which is six hours behind
        // UTC on 1 March.
        assertEquals("2024-03-01 06:30", DateTimeHelper.convertTimestamp("yyyy-MM-dd HH:mm", "20240301123000",
                "yyyyMMddHHmmss", "America/Chicago", Locale.US));
        // Input that won't parse comes back trimmed but otherwise unchanged, even with an empty
        // zone.
        assertEquals("not a date", DateTimeHelper.convertTimestamp("yyyy", " not a date ", "yyyyMMddHHmmss", "", Locale.US));
    }
}
