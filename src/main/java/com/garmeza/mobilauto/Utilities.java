package com.garmeza.mobilauto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.codename1.util.Base64;

/**
 * Static helpers: string, number, date and currency conversions, logging and sleeping. Numbers
 * are written with a point whatever the locale, so the server and the app read them back.
 */
public class Utilities {
    /**
     * Format of dateTimeToString and stringToDateTime, local time
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String LOG_TAG = "mobilauto";

    /**
     * Is string empty
     * @param s String
     * @param trim Trim the string before the check
     * @return True for null, "" and, with trim, blanks only
     */
    public static boolean isStringEmpty(String s, boolean trim) {
        if (s == null)
            return true;
        return (trim ? s.trim() : s).length() == 0;
    }

    /**
     * Is integer positive
     * @param value Value
     * @return True when the value is given and above 0
     */
    public static boolean isIntegerPositive(Integer value) {
        return value != null && value.intValue() > 0;
    }

    /**
     * Log
     * @param text Text
     */
    public static void log(String text) {
        android.util.Log.i(LOG_TAG, text == null ? "null" : text);
    }

    /**
     * Get now date
     * @return Now in ms since the epoch
     */
    public static long getNowDateLong() {
        return System.currentTimeMillis();
    }

    /**
     * Thread sleep
     * @param milliseconds Time to sleep
     * @return False once the thread is interrupted; the interrupt flag is set again for the caller
     */
    public static boolean threadSleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Base64 decode
     * @param text Base64 text
     * @return Bytes
     */
    public static byte[] base64Decode(String text) {
        return Base64.decode(text.getBytes());
    }

    /**
     * Version string compare
     * @param version1 Version like "1.2.0"
     * @param version2 Version like "1.2.1"
     * @return 1 when version1 is newer, -1 when older, 0 when the same; parts are compared as
     * numbers and a missing part counts as 0
     */
    public static int versionStringCompare(String version1, String version2) {
        String[] parts1 = (version1 == null ? "" : version1.trim()).split("\\.");
        String[] parts2 = (version2 == null ? "" : version2.trim()).split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int value1 = i < parts1.length ? stringToInteger(parts1[i], 0) : 0;
            int value2 = i < parts2.length ? stringToInteger(parts2[i], 0) : 0;
            if (value1 != value2)
                return value1 > value2 ? 1 : -1;
        }
        return 0;
    }

    /**
     * String to integer
     * @param s String
     * @param defaultValue Value returned when the string is not a number
     * @return Value
     */
    public static int stringToInteger(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * String to long
     * @param s String
     * @param defaultValue Value returned when the string is not a number
     * @return Value
     */
    public static long stringToLong(String s, long defaultValue) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * String to double
     * @param s String, with a point
     * @param defaultValue Value returned when the string is not a number
     * @return Value
     */
    public static double stringToDouble(String s, double defaultValue) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * String to boolean
     * @param s String: "1" or "true" is true, "0" or "false" is false
     * @param defaultValue Value returned for anything else
     * @return Value
     */
    public static boolean stringToBoolean(String s, boolean defaultValue) {
        if (isStringEmpty(s, true))
            return defaultValue;
        s = s.trim();
        if (s.equals("1") || s.equalsIgnoreCase("true"))
            return true;
        if (s.equals("0") || s.equalsIgnoreCase("false"))
            return false;
        return defaultValue;
    }

    /**
     * String to date time
     * @param s Date time as dateTimeToString writes it, "yyyy-MM-dd HH:mm:ss" local time
     * @param defaultValue Value returned when the string cannot be parsed
     * @return Date time in ms since the epoch
     */
    public static long stringToDateTime(String s, long defaultValue) {
        if (isStringEmpty(s, true))
            return defaultValue;
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT).parse(s.trim()).getTime();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Date time to string
     * @param dateTime Date time in ms since the epoch
     * @return "yyyy-MM-dd HH:mm:ss" local time, or "" for 0 and below
     */
    public static String dateTimeToString(long dateTime) {
        if (dateTime <= 0)
            return "";
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(dateTime));
    }

    /**
     * Object to integer
     * @param o Number or string
     * @param defaultValue Value returned for anything else
     * @return Value
     */
    public static int objectToInteger(Object o, int defaultValue) {
        if (o instanceof Number)
            return ((Number)o).intValue();
        if (o instanceof String)
            return stringToInteger((String)o, defaultValue);
        return defaultValue;
    }

    /**
     * String to upper case
     * @param s String
     * @return Upper case string, or null for null
     */
    public static String stringToUpperCase(String s) {
        return s == null ? null : s.toUpperCase();
    }

    /**
     * String clear
     * @param s String
     * @return The string without leading and trailing blanks, or null for null
     */
    public static String stringClear(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * String pad left
     * @param s String
     * @param pad Text put before the string
     * @param length Length to reach
     * @return Padded string, e.g. ("5", "0", 2) gives "05"
     */
    public static String stringPadLeft(String s, String pad, int length) {
        if (s == null)
            s = "";
        if (isStringEmpty(pad, false))
            return s;
        while (s.length() < length)
            s = pad + s;
        return s;
    }

    /**
     * Double to string
     * @param value Value
     * @return Value with all its digits and a point, e.g. 50.4501 gives "50.4501" and 12.0 gives "12"
     */
    public static String doubleToString(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return Double.toString(value);
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Double to string
     * @param value Value
     * @param digits Digits after the point, rounded half up; below 0 as many as the value has
     * @return Value with a point, e.g. (12.5, 2) gives "12.50"
     */
    public static String doubleToString(double value, int digits) {
        return doubleToString(value, digits, true);
    }

    /**
     * Double to string
     * @param value Value
     * @param digits Digits after the point, rounded half up; below 0 as many as the value has
     * @param isSigned Keep the minus of a negative value; false writes the absolute value, for
     * callers that put their own sign before it
     * @return Value with a point
     */
    public static String doubleToString(double value, int digits, boolean isSigned) {
        if (!isSigned)
            value = Math.abs(value);
        if (digits < 0)
            return doubleToString(value);
        if (Double.isNaN(value) || Double.isInfinite(value))
            return Double.toString(value);
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Currency to string
     * @param value Amount
     * @param digits Digits after the point; -1 gives 2
     * @return Amount followed by the currency symbol of the server settings, e.g. "12.50 UAH"
     */
    public static String currencyToString(double value, byte digits) {
        return currencyToString(value, digits, true);
    }

    /**
     * Currency to string
     * @param value Amount
     * @param digits Digits after the point; -1 gives 2
     * @param isSigned Keep the minus of a negative amount; false writes the absolute amount
     * @return Amount followed by the currency symbol of the server settings
     */
    public static String currencyToString(double value, byte digits, boolean isSigned) {
        String symbol = Preferences.getInstance().getCurrencySymbol();
        return doubleToString(value, digits < 0 ? 2 : digits, isSigned)
                + (isStringEmpty(symbol, true) ? "" : " " + symbol);
    }

    /**
     * Math double round
     * @param value Value
     * @param digit Digits after the point
     * @return Value rounded half up, e.g. (2.345, 2) gives 2.35
     */
    public static double mathDoubleRound(double value, byte digit) {
        return mathDoubleRound(value, digit, 0, 1);
    }

    /**
     * Math double round
     * @param value Value
     * @param digit Digits after the point of the rounding step; 0 rounds to units, -1 to tens
     * @param mode 0 - half up, 1 - up, 2 - down
     * @param denominator The step is denominator units of that digit, e.g. digit 0 and denominator
     * 5 round to multiples of 5 (below 1 counts as 1)
     * @return Rounded value
     */
    public static double mathDoubleRound(double value, byte digit, int mode, int denominator) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        BigDecimal step = BigDecimal.valueOf(denominator < 1 ? 1 : denominator).movePointLeft(digit);
        RoundingMode roundingMode = (mode == 1 ? RoundingMode.CEILING : (mode == 2 ? RoundingMode.FLOOR : RoundingMode.HALF_UP));
        BigDecimal steps = BigDecimal.valueOf(value).divide(step, 0, roundingMode);
        return steps.multiply(step).doubleValue();
    }

    /**
     * Get minute string
     * @param minutes Minutes
     * @return Text like "5 min" with the localized short unit
     */
    public static String getMinuteString(int minutes) {
        return minutes + " " + Application.getInstance().localization_getValue("MINUTE_SHORT");
    }

    /**
     * Time difference to string
     * @param milliseconds Time span; below 0 counts as 0
     * @param showHours Show hours
     * @param showMinutes Show minutes
     * @param showSeconds Show seconds
     * @param showMilliseconds Show milliseconds
     * @return Fields joined with ":" (milliseconds with "."), the first one holding all the larger
     * units and the others padded, e.g. 3930000 ms with hours, minutes and seconds gives "1:05:30",
     * and without hours "65:30"
     */
    public static String timeDifferenceToString(long milliseconds, boolean showHours, boolean showMinutes, boolean showSeconds, boolean showMilliseconds) {
        if (milliseconds < 0)
            milliseconds = 0;
        long[] units = {3600000L, 60000L, 1000L, 1L};
        boolean[] shown = {showHours, showMinutes, showSeconds, showMilliseconds};
        String result = "";
        long rest = milliseconds;
        for (int i = 0; i < units.length; i++) {
            if (!shown[i])
                continue;
            long value = rest / units[i];
            rest = rest % units[i];
            if (result.length() == 0)
                result = Long.toString(value);
            else if (i == 3)
                result += "." + stringPadLeft(Long.toString(value), "0", 3);
            else
                result += ":" + stringPadLeft(Long.toString(value), "0", 2);
        }
        return result;
    }
}
