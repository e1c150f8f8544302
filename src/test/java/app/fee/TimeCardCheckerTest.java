/*
 * Checks TimeCardChecker's entry rule and its remaining-time text by setting the static AppConfig
 * fee and buffer before each case, with the @After hook zeroing both so no value carries into
 * later tests.
 */
package app.fee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import config.AppConfig;
import support.AppTestBase;

/** The time card's entry check and remaining-time text, as the card detail shows them. */
public class TimeCardCheckerTest extends AppTestBase {

    @After
    public void noFee() {
        AppConfig.TIME_ENTRY_FEE = 0;
        AppConfig.TIME_BUFFER_TIME = 0;
    }

    @Test
    public void entryIsRefusedBelowTheEntryFeeUnlessABufferOrNoFeeIsSet() {
        AppConfig.TIME_ENTRY_FEE = 5;
        assertTrue(new TimeCardChecker(4.9).checkCantPass(100)); // time left is below the fee
        assertFalse(new TimeCardChecker(5).checkCantPass(0)); // exactly the fee
        assertTrue(new TimeCardChecker(0).checkCantPass(3)); // nothing left: the inactive amount must cover the fee
        assertFalse(new TimeCardChecker(0).checkCantPass(5));
        // Both a negative time left and an inactive amount below the fee refuse entry.
        assertTrue(new TimeCardChecker(-2).checkCantPass(4.5));
        // A buffer of 10 lets an empty card in although the fee is 5.
        AppConfig.TIME_BUFFER_TIME = 10;
        assertFalse(new TimeCardChecker(0).checkCantPass(0));
        AppConfig.TIME_BUFFER_TIME = 0;
        AppConfig.TIME_ENTRY_FEE = 0;
        assertFalse(new TimeCardChecker(0).checkCantPass(0));
        // With a negative fee, even negative remaining and inactive amounts pass.
        AppConfig.TIME_ENTRY_FEE = -1;
        assertFalse(new TimeCardChecker(-3).checkCantPass(-5));
    }

    @Test
    public void remainingPrintsWholeValuesWithoutDecimalsAndOthersWithOne() {
        // 3.0 prints as "3" with no ".0", while 12.25 rounds to one decimal, "12.3", and -0.5
        // keeps its sign.
        assertEquals("3", new TimeCardChecker(3.0).formatRemaining());
        assertEquals("0", new TimeCardChecker(0).formatRemaining());
        assertEquals("-2", new TimeCardChecker(-2).formatRemaining());
        assertEquals("2.5", new TimeCardChecker(2.5).formatRemaining());
        assertEquals("12.3", new TimeCardChecker(12.25).formatRemaining());
        assertEquals("-0.5", new TimeCardChecker(-0.5).formatRemaining());
    }
}
