package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnora.internal.inventory.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The code rules scanning, storing and showing devices rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeRulesTest {

    /**
     * A code is digits only, not empty and not zero, however many zeros it has.
     */
    @Test
    public void onlyNonZeroDigitCodesAreValid() {
        for (String valid : new String[]{"1", "000101", "999999999", "2147483647"}) {
            assertTrue(valid, DeviceUtils.checkDeviceCodeValid(valid));
        }
        for (String invalid : new String[]{"abc", "12a", "-5", "1 2", "0", "000000", ""}) {
            assertFalse(invalid, DeviceUtils.checkDeviceCodeValid(invalid));
        }
    }

    /**
     * Codes are shown padded to six digits and stored without leading zeros, and the two forms
     * turn into each other.
     */
    @Test
    public void codesArePaddedToSixDigitsAndStoredWithoutLeadingZeros() {
        assertEquals("000042", DeviceUtils.recreateDeviceCode("42"));
        assertEquals("000042", DeviceUtils.recreateDeviceCode("0042"));
        assertEquals("1234567", DeviceUtils.recreateDeviceCode("1234567"));
        assertEquals("", DeviceUtils.recreateDeviceCode(null));
        assertEquals("42", DeviceUtils.cutDeviceCode("000042"));
        assertEquals("100", DeviceUtils.cutDeviceCode("100"));
        assertEquals("0", DeviceUtils.cutDeviceCode("0000"));
        assertEquals("", DeviceUtils.cutDeviceCode(null));
        assertEquals("101", DeviceUtils.cutDeviceCode(DeviceUtils.recreateDeviceCode("101")));
    }
}
