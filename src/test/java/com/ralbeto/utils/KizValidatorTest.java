/*
 * Checks KizValidator on one sample code: the plain and strict validity checks, the lenient check
 * that passes non-KIZ barcodes but rejects a truncated KIZ, and the GTIN and display forms of the
 * code behind a leading group separator.
 */
package com.ralbeto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KizValidatorTest {

    private static final String GS = "\u001D";
    private static final String KIZ = "01046000000000012" + "1ABC123" + GS + "93abcd";

    @Test
    public void strictCheckNeedsTheCryptoTail() {
        assertTrue(KizValidator.isValidKiz(KIZ));
        assertTrue(KizValidator.isValidKiz(GS + KIZ, true));
        // Strict mode rejects the same code without the leading GS that it accepted just above.
        assertFalse(KizValidator.isValidKiz(KIZ, true));
        assertFalse(KizValidator.isValidKiz(KIZ.substring(0, KIZ.length() - 1)));
    }

    @Test
    public void lenientCheckPassesWhatIsNoKiz() {
        assertTrue(KizValidator.isValidOrNotKiz("4600000000001"));
        assertFalse(KizValidator.isValidOrNotKiz(KIZ.substring(0, 24)));
    }

    @Test
    public void gtinFollowsAi01() {
        assertEquals("04600000000001", KizValidator.extractGtin(GS + KIZ));
        // forDisplay drops only the leading GS, and the GS inside the code stays.
        assertEquals(KIZ, KizValidator.forDisplay(GS + KIZ));
    }
}
