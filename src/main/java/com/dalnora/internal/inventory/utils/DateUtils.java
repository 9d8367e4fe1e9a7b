/*
 * Converts epoch milliseconds to and from text: a day-month-year display string, and a server
 * timestamp pattern that includes a time zone offset.
 */
package com.dalnora.internal.inventory.utils;

import android.support.annotation.NonNull;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    /**
     * This one formatter instance is shared by all calls to getStringFromLong. The server methods
     * instead build a new formatter with the default locale on each call.
     */
    private static DateFormat FORMATTER = new SimpleDateFormat("dd-MM-yyyy");

    public static String getStringFromLong(long date) {
        return FORMATTER.format(new Date(date));
    }

    public static String getServerFormattedDate(long ms){
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault()).format(ms);
    }

    public static long convertFromServerFormattedDate(@NonNull String dateString) throws ParseException {
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault()).parse(dateString).getTime();
    }


}
