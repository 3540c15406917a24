/*
 * Helpers for tracker data and app state. Tracker timestamps are seconds counted from a custom
 * base, so getDateFromTimestamp and getTimeStampFromDate both add or remove getCustomTimestamp and
 * undo each other while its value is unchanged. Day bounds and clock strings use the fixed
 * Const.TIME_ZONE, while duration strings are formatted in GMT. Other helpers normalise phone
 * numbers, read and write default SharedPreferences, and show a Snackbar. getCarRessource ties the
 * time helpers to Const.batteryStatus to choose a car's map pin.
 */
package com.elterix.geolocsol.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.Car;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    public static final long SECOND_MILLIS = 1000;
    public static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;


    // Offset in seconds added to tracker timestamps; one hour more during daylight saving time.
    @SuppressLint("SimpleDateFormat")
    public static long getCustomTimestamp() {
        // Daylight time is checked for the current instant, not for the timestamp being converted,
        // so every conversion made at the same moment uses the same offset.
        boolean dayLight = TimeZone.getTimeZone(Const.TIME_ZONE).inDaylightTime(new Date());
        if(dayLight){
            return 1218186488L;
        }else {
            return 1218182888L;
        }


    }




    /**
     * The int is widened to long before the offset is added, so the sum and the later
     * multiplication by 1000 happen in long arithmetic.
     */
    public static Date getDateFromTimestamp(int timestamp) {
        long time = timestamp + getCustomTimestamp();
        return new Date(time*1000);
    }
    public static Date getDateFromTimestamp(long timestamp) {
        long time = getCustomTimestamp() + timestamp;
        return new Date(time*1000);
    }
    /**
     * Milliseconds are truncated to whole seconds before the offset is removed.
     */
    public static long getTimeStampFromDate(Date date) {
        long timestamp = date.getTime()/ 1000;
        return timestamp - getCustomTimestamp();
    }

    /**
     * Works on whole minutes since the epoch, so it counts minute boundaries crossed: 10:00:59 to
     * 10:01:00 gives 1. A null date gives -1.
     */
    public static int  minutesDiff(Date earlierDate, Date laterDate) {
        if( earlierDate == null || laterDate == null ) return -1;
        return (int) (laterDate.getTime()/MINUTE_MILLIS - earlierDate.getTime()/MINUTE_MILLIS);
    }
    /**
     * Division truncates toward zero, so 47 hours gives 1, and d2 before d1 gives a negative
     * count.
     */
    public static int daysBetween(Date d1, Date d2){
        return (int)( (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Handles two input shapes; anything else gives an empty string. With " 0" present, the first
     * 9 characters after the first " 0" get a +212 prefix, so "A 0611111111" gives
     * "+212611111111". A 12-character number starting with 212 just gains a leading "+".
     */
    public static String formatPhoneNumber(String phone) {
        String phoneFormatted = "";
        if (phone.contains(" 0")) {
            String[] fisrtSplit = phone.split(" 0");
            phoneFormatted = "+212" + fisrtSplit[1].split("(?<=\\G.........)")[0];
        } else if (phone.length() == 12 && phone.substring(0, 3).equals("212")) {
            phoneFormatted = "+" + phone;
        }
        return phoneFormatted;
    }

    /**
     * Midnight of the day as seen in Const.TIME_ZONE, not in the device's zone.
     */
    public static Date getStartOfDay(Date date) {

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(Const.TIME_ZONE));
        calendar.setTime(date);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        TimeZone.getDefault().inDaylightTime(date);
        return calendar.getTime();
    }

    /**
     * The last millisecond of that same day, so the start and end bounds cover the whole day
     * inclusively.
     */
    public static Date getEndOfDay(Date date) {

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(Const.TIME_ZONE));
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        TimeZone.getDefault().inDaylightTime(date);
        return calendar.getTime();
    }

    /**
     * An empty string throws StringIndexOutOfBoundsException, and a non-digit last character
     * throws NumberFormatException.
     */
    public static int getLastCharacter(String string){
        return Integer.parseInt(string.substring(string.length() - 1));
    }
    /**
     * The difference is formatted as a GMT time of day, so whole days are dropped: 25 hours shows
     * as 01:00:00.
     */
    public static String getDaysDifference(Date date1, Date date2) {


        Long timeStamp = date2.getTime() - date1.getTime();

        return getTimeFromDateForDifference(new Date(timeStamp));
    }
    /**
     * Same approach without seconds: 90 minutes gives "01:30".
     */
    public static String getDaysDifferenceForDepart(Date date1, Date date2) {


        Long timeStamp = date2.getTime() - date1.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(timeStamp));
    }
    /**
     * Formats the time in Const.TIME_ZONE; a null date gives an empty string.
     */
    public static String getTimeFromDate(Date date) {
        String dateString = "";
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone(Const.TIME_ZONE));
            dateString = sdf.format(date);
        }
        return dateString;
    }

    public static String getTimeFromDateForDifference(Date date) {
        String dateString = "";
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            dateString = sdf.format(date);
        }
        return dateString;
    }


    /**
     * Only Boolean, String and Integer values are written. Any other value, or null, writes
     * nothing but still commits. commit() writes synchronously.
     */
    public static void setSharedPreference(Context context, String key, Object value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }
        editor.commit();
    }

    /**
     * clazz picks the getter by name, and any other text reads a String. Missing keys give true, 0
     * or "" respectively. A key stored under a different type makes the getter throw
     * ClassCastException.
     */
    public static Object readSharedPrefs(Context context, String key, String clazz) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        Object value;

        if ("Boolean".equals(clazz)) {
            value = sharedPrefs.getBoolean(key, true);
        } else if ("Integer".equals(clazz)) {
            value = sharedPrefs.getInt(key, 0);
        } else {
            value = sharedPrefs.getString(key, "");
        }
        return value;
    }

    public static boolean isSharedPrefsExists(Context context, String key) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.contains(key);
    }

    /**
     * LENGTH_INDEFINITE keeps the bar visible; the action with an empty listener still gives an OK
     * button that dismisses it.
     */
    public static void showMessage(View coordinatorLayout, String message) {

        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

        snackbar.show();


    }

    /**
     * A car's age is the minutes between its GPS time, converted through the custom offset, and
     * now. The black pin is returned only when minutesDiff yields -1.
     */
    public static int getCarRessource(Car car) {
        int minutes;
        int ressource = R.drawable.blackpin;
        minutes = minutesDiff(getDateFromTimestamp(car.getGpsTime()), new Date());

        if (minutes == -1) return ressource;
        else {

            // The status check runs before the age check, so a tracker-prefix list containing the
            // car's status selects the GPS-off pin even for an old fix.
            if (Const.batteryStatus.containsKey(car.getNumTracker().substring(0, 1)) && Const.batteryStatus.get(car.getNumTracker().substring(0, 1)).contains(car.getStatus())) {
                ressource = R.drawable.gps_off_pin;
            } else {
                // For fixes up to 30 minutes old: green when moving with acc non-zero, red when
                // acc is 0, otherwise orange. At 31 minutes or more the pin is grey.
                if (minutes <= 30) {

                    if (car.getSpeed() > 0 && car.getAcc() != 0)
                        ressource = R.drawable.greenpin;
                    else if (car.getAcc() == 0)
                        ressource = R.drawable.redpin;
                    else
                        ressource = R.drawable.orangepin;

                } else {
                    ressource = R.drawable.greypin;
                }
            }
        }
        return ressource;
    }


}
