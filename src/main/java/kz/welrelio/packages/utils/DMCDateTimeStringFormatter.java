/*
 * Lazily created singleton that formats a LocalDateTime with a pattern string, building a new
 * DateTimeFormatter on each call.
 */
package kz.welrelio.packages.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Формирование строки (пути) по шаблону даты/времени
 */
public class DMCDateTimeStringFormatter {

    private static DMCDateTimeStringFormatter ourInstance = null;

    public static DMCDateTimeStringFormatter get() {
        if (ourInstance == null) {
            synchronized (DMCDateTimeStringFormatter.class) {
                ourInstance = new DMCDateTimeStringFormatter();
            }
        }
        return ourInstance;
    }

    /**
     * For example, pattern "yyyy/MM/dd" gives a year/month/day path; a malformed pattern throws
     * IllegalArgumentException.
     */
    public String format(String pattern, LocalDateTime dateTime) {
        return DateTimeFormatter.ofPattern(pattern).format(dateTime);
    }
}
