/*
 * Converts between Date and the text formats used with the server. Dates are written as
 * "yyyy-MM-dd HH:mm:ss". They are read either from a "Date(...)" millisecond form with an optional
 * hhmm offset or from FromServerStringFormat.
 */
package ca.welvirix.app.services.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * The Z is quoted, so SimpleDateFormat matches it as a literal letter and reads the time in
     * the device's default time zone.
     */
    public static String FromServerStringFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static String ToServerStringFormat = "yyyy-MM-dd HH:mm:ss";
    public static String SimpleStringFormat = "yyy-MM-dd, HH:mm";

    public static String dateToString(Date date, String format) {
        if (date != null) {
            SimpleDateFormat dateFormat = new  SimpleDateFormat(format);
            return dateFormat.format(date);
        } else {
            return null;
        }
    }

    public static String dateToString(Date date) {
        return dateToString(date, ToServerStringFormat);
    }

    public static Date parseString(String string) {
        return parseString(string, true);
    }

    /**
     * Returns null for null, empty or "null" input, and also when the second form fails to parse.
     */
    public static Date parseString(String string, Boolean adjustTimeZone) {
        Date date = null;
        if (string != null && !string.isEmpty() && !string.equals("null")) {
            if (string.contains("Date")) {
                // Drops the leading non-digits and keeps everything up to the closing parenthesis.
                // For example, "/Date(1500000000000+0200)/" becomes "1500000000000+0200", so
                // parts[0] holds the milliseconds and parts[1] the offset.
                String dateAsString = string.replaceFirst("\\D+([^\\)]+).+", "$1");
                String[] parts = dateAsString.split("[\\-\\+]");
                long time = Long.parseLong(parts[0]);

                if (adjustTimeZone && parts.length > 1) {
                    // The offset is hhmm; e.g. "0530" gives (5 * 60 + 30) * 60000 = 19,800,000 ms.
                    int timezoneOffset = (Integer.valueOf(parts[1]) / 100 * 60 + Integer.valueOf(parts[1]) % 100) * 60000;
                    // A minus sign past index 0 marks a negative offset, which is then subtracted
                    // from the time.
                    if (dateAsString.indexOf("-") > 0) {
                        timezoneOffset *= -1;
                    }
                    time += timezoneOffset;
                }

                date = new Date(time);
            } else {
                try {
                    SimpleDateFormat dateFormat = new  SimpleDateFormat(FromServerStringFormat);
                    date = dateFormat.parse(string);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return date;
    }
}
