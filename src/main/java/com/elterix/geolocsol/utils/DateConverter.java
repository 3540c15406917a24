/*
 * Converts between Date objects, dd-MM-yyyy strings with or without HH:mm, epoch-second timestamps
 * and the /Date(ms+0000)/ wire form. It also formats durations, compares calendar days and shifts
 * dates by months. Most parsing and formatting goes through two static SimpleDateFormat instances
 * that use the device's default time zone. Parse failures give null rather than an exception, and
 * getFormattedDateToSend also prints the stack trace.
 */
package com.elterix.geolocsol.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateConverter {


    /**
     * All units are milliseconds; DAY, 86,400,000, still fits in an int.
     */
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;

    static SimpleDateFormat simpleFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    static SimpleDateFormat simpleDateFormatWithoutHours = new SimpleDateFormat("dd-MM-yyyy");



    /**
     * Takes seconds, not milliseconds. For example, 60 becomes 60,000 ms and is shown as
     * 01-01-1970 00:01 when the default zone is UTC.
     */
    public static String timestampToDate(long timestamp) {
        Date date = new Date(timestamp * 1000);
        return formatDate(date);
    }

    /**
     * Parses the day as local midnight and wraps its epoch milliseconds as /Date(ms+0000)/. The
     * result is null if parsing fails.
     */
    public static String getFormattedDateToSend(String dateToConvert) {
        String DatePosition = null;
        try {

            Date date = simpleDateFormatWithoutHours.parse(dateToConvert);
            String datetime = String.valueOf(date.getTime());
            DatePosition = "/Date(" + datetime + "+0000)/";

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return DatePosition;
    }

    /**
     * Strips "/Date(" and ")/" and keeps the digits before any '+'. It then formats and reparses
     * as dd-MM-yyyy to drop the time of day, giving local midnight. Any other leftover text makes
     * Long.valueOf throw NumberFormatException.
     */
    public static Date getDateFromString(String dateToConvert) {
        final Long milliseconde = Long.valueOf(dateToConvert.replace("/Date(", "").replace(")/", "").split("\\+")[0]);
        final Date dateTagged = new Date(milliseconde);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        return formatStringToDateWithoutHours(dateFormat.format(dateTagged));
    }

    public static String formatDateWithoutTime(Date date) {
        SimpleDateFormat simpleFormatWithoutTime = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());
        return simpleFormatWithoutTime.format(date);
    }

    public static String formatDate(Date date) {

        return simpleFormat.format(date);
    }

    /**
     * Expects the dd-MM-yyyy HH:mm form. Null or unparsable input gives null.
     */
    public static Date formatStringToDate(String dateString) {
        if (dateString != null) {
            try {
                return simpleFormat.parse(dateString);
            } catch (ParseException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static Date formatStringToDateWithoutHours(String dateString) {
        if (dateString != null) {
            try {
                return simpleDateFormatWithoutHours.parse(dateString);
            } catch (ParseException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Null or unparsable input yields null.
     */
    public static String formatDateToString(String dateString) {

        // The round trip normalises the text, so "1-2-2020 9:05" comes back as "01-02-2020 09:05".
        Date date = formatStringToDate(dateString);
        return date == null ? null : formatDate(date);
    }

    /**
     * Appends day, hour and minute counts, each followed by its label, and drops seconds;
     * 93,784,000 ms gives counts 1, 2 and 3. Each unit is taken only when the remainder is
     * strictly greater than it, so exactly 60,000 ms falls through to the zero text.
     */
    public static String msToString(long time) {

        long timeInMilliSeconds = time;
        StringBuffer text = new StringBuffer("");
        if (timeInMilliSeconds > DAY) {
            text.append(timeInMilliSeconds / DAY).append(" يوم ");
            timeInMilliSeconds %= DAY;
        }
        if (timeInMilliSeconds > HOUR) {
            text.append(timeInMilliSeconds / HOUR).append(" س ");
            timeInMilliSeconds %= HOUR;
        }
        if (timeInMilliSeconds > MINUTE) {
            text.append(timeInMilliSeconds / MINUTE).append(" د ");
            timeInMilliSeconds %= MINUTE;
        }
        return text.length() == 0 ? "0 د " : text.toString();
    }

    /**
     * Uses the default zone and does not pad minutes, so 9:05 comes out as "9:5".
     */
    public static String getTimeFromDate(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        return hours + ":" + minutes;
    }

    /**
     * Compares only year, month and day, using the deprecated Date getters in the default zone. It
     * returns 0 for the same day, 1 when date1 falls on a later day and -1 otherwise.
     */
    public static int compareDate(Date date1, Date date2) {

        if (date1.getYear() == date2.getYear() &&
                date1.getMonth() == date2.getMonth() &&
                date1.getDate() == date2.getDate()) {
            return 0;
        } else if (date1.getYear() >= date2.getYear() &&
                (date1.getYear() != date2.getYear() || date1.getMonth() >= date2.getMonth()) &&
                (date1.getYear() != date2.getYear() || date1.getMonth() != date2.getMonth() || date1
                .getDate() >= date2.getDate())) {
            return 1;
        } else {
            return -1;
        }

    }

    /**
     * Calendar.add clamps the day, so 31 January plus 1 month gives the last day of February.
     * Negative counts go backwards.
     */
    public static Date addMounth(Date date, int mounths) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, mounths);
        return c.getTime();
    }

}
