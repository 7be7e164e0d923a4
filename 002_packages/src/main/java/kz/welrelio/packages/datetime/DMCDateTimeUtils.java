package kz.welrelio.packages.datetime;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

import kz.welrelio.packages.controllers.download.datasource.DMCLoadController;

import org.apache.commons.net.ftp.FTPFile;

public class DMCDateTimeUtils {
    public static final DateTimeFormatter format_1 = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    public static final DateTimeFormatter format_2 = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter format_3 = DateTimeFormatter.ofPattern("ddMMyyyy");
    public static final DateTimeFormatter format_4 = DateTimeFormatter.ofPattern("yyyyMMdd");
    public static final DateTimeFormatter format_5 = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    public static final DateTimeFormatter format_6 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter format_7 = DateTimeFormatter.ofPattern("ddMMyyyy-HHmmss");
    public static final DateTimeFormatter format_8 = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    public static final DateTimeFormatter format_9 = DateTimeFormatter.ofPattern("MM-yyyy");
    public static final DateTimeFormatter format_10 = DateTimeFormatter.ofPattern("yyyy-MM");
    public static final DateTimeFormatter format_11 = DateTimeFormatter.ofPattern("MMyyyy");
    public static final DateTimeFormatter format_12 = DateTimeFormatter.ofPattern("yyyyMM");
    public static final DateTimeFormatter format_13 = DateTimeFormatter.ofPattern("yyyy");
    public static final DateTimeFormatter format_14 = DateTimeFormatter.ofPattern("MM");
    public static final DateTimeFormatter format_15 = DateTimeFormatter.ofPattern("dd");
    public static final DateTimeFormatter format_16 = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    public static final DateTimeFormatter format_17 = DateTimeFormatter.ofPattern("yyyy/MM");
    public static final DateTimeFormatter format_18 = DateTimeFormatter.ofPattern("HH:mm:ss");
    public static final DateTimeFormatter format_19 = DateTimeFormatter.ofPattern("HHmmss");

    public static final DateTimeFormatter standard_Date_DateTime;

    static {
        standard_Date_DateTime = new DateTimeFormatterBuilder().appendOptional(format_5)
                .appendOptional(format_6)
                .appendOptional(format_1)
                .appendOptional(format_2)
                .toFormatter();
    }

    private static long startWorkTime = 0;

    public static void setStartWorkTime() {
        startWorkTime = System.currentTimeMillis();
    }

    public static String getWorkTime() {
        long diff = System.currentTimeMillis() - startWorkTime;
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        return diffDays + "d.:" + diffHours + "h.:" + diffMinutes + "m.:" + diffSeconds + "s.";
    }

    public static int getWorkSeconds(long startTime) {
        long milliSeconds = System.currentTimeMillis() - startTime;

        return (int) (milliSeconds / 1000);
    }

    public static LocalDateTime dateTimeWithoutMicrosecconds(LocalDateTime dateTime) {
        String dateTimeString = dateTime.format(format_7);

        return LocalDateTime.parse(dateTimeString, format_7);
    }

    public static LocalDateTime getFtpFileDateTime(FTPFile file) {
        return (dateTimeWithoutMicrosecconds(LocalDateTime.ofInstant(file.getTimestamp().toInstant(), ZoneId.systemDefault())));
    }

    public static boolean isDateTimeInRange(LocalDateTime dateTime, LocalDateTime startDateTime, LocalDateTime endDateTime) {
        return ((dateTime.isAfter(startDateTime) && dateTime.isBefore(endDateTime)) || dateTime.isEqual(startDateTime) || dateTime.isEqual(endDateTime));
    }

    public static boolean isRange() throws Exception {
        return ((DMCLoadController.getWorker().getJobParamStart() != null) && (DMCLoadController.getWorker().getJobParamEnd() != null));
    }

}
