/*
 * Parses and formats "yyyy-MM-dd HH:mm:ss" times in a named time zone through one shared
 * formatter, so each method sets the zone before using it.
 */
package com.solvelin.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateUtils {

    public static SimpleDateFormat dateFormat = new
            SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

    public static long parseToMillis(String dateString, String timeZone) {
        // Stays 0 when the text does not match the pattern, so callers get the epoch instead of an
        // error.
        long millis = 0;
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
            millis = dateFormat.parse(dateString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    public static String formatTimeAgo(long timeAgo, String timeZone) {

        // The round trip through text drops milliseconds. With timeAgo 60000 the result is the
        // current second minus one minute, formatted in the given zone.
        String current = formatCurrentTime(timeZone);
        long currentTime = parseToMillis(current, timeZone);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime - timeAgo);
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        return dateFormat.format(cal.getTime());
    }

    public static String formatCurrentTime(String timeZone) {

        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

}
