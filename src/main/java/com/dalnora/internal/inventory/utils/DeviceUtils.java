package com.dalnora.internal.inventory.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class DeviceUtils
{
    public static final int CODE_DIGITS_QUANTITY = 6;
    /**
     * Strips leading zeros but keeps the last character: "000042" gives "42", and "0000" gives
     * "0".
     */
    public static final String REGULAR_EXP_CUT_ZEROS = "^0+(?!$)";

    /**
     * Pads to six digits, e.g. "42" gives "000042"; null gives "". Non-numeric input throws
     * NumberFormatException.
     */
    public static String recreateDeviceCode (String aDeviceCode)
    {
        if (aDeviceCode != null)
        {
            return String.format("%06d", Integer.valueOf(aDeviceCode));
        }
        else
        {
            return "";
        }
    }

    public static String cutDeviceCode (String aDeviceCode)
    {
        if (aDeviceCode != null)
        {
            return aDeviceCode.replaceFirst(REGULAR_EXP_CUT_ZEROS, "");
        }
        else
        {
            return "";
        }
    }

    public static boolean checkDeviceCodeValid (@NonNull String aDeviceCode)
    {
        // Zero and an empty code are rejected (isDigitsOnly passes an empty string), and so is a
        // digit string too long for an int.
        try
        {
            return !aDeviceCode.isEmpty() && TextUtils.isDigitsOnly(aDeviceCode) && Integer.parseInt(aDeviceCode) != 0;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
