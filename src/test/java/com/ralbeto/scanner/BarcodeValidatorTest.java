/*
 * Checks BarcodeValidator's GS1 check-digit tests on fixed codes. Two 13-digit codes and one
 * 18-digit SSCC must pass, while the same codes with a different last digit must fail.
 */
package com.ralbeto.scanner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The batch camera screen's code check (its camera can't run here). */
public class BarcodeValidatorTest {

    @Test
    public void gs1CheckDigitsOfRealCodesPass() {
        assertTrue(BarcodeValidator.isValidBarcode("4006381333931"));
        assertTrue(BarcodeValidator.isValidBarcode("5901234123457"));
        assertFalse(BarcodeValidator.isValidBarcode("4006381333937"));
        assertTrue(BarcodeValidator.isValidSSCC("106141411234567897"));
        assertFalse(BarcodeValidator.isValidSSCC("106141411234567891"));
    }
}
