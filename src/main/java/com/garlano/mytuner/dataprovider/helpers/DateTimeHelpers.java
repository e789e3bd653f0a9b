/*
 * Provides the current date, a server-format date string, and the current time in whole Unix
 * seconds.
 */
package com.garlano.mytuner.dataprovider.helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeHelpers {
    public static Date getCurrentDate() {
        Date dt = new Date();
        Calendar cal = new GregorianCalendar(Locale.UK);
        cal.setTime(dt);
        return cal.getTime();
    }

    public static String formatDateToServer(Date date) {
        // Z writes the zone offset as in +0100; a null date gives an empty string.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
        return date != null ? format.format(date) : "";
    }

    public static long getCurrentTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
