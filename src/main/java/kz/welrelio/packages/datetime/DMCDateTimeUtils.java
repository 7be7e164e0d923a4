package kz.welrelio.packages.datetime;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

import kz.welrelio.packages.controllers.download.datasource.DMCLoadController;

import org.apache.commons.net.ftp.FTPFile;

public class DMCDateTimeUtils {

	private static DMCDateTimeUtils ourInstance = null;

	/*
	 * pattern table */

	public final DateTimeFormatter format_1 = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	public final DateTimeFormatter format_2 = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	public final DateTimeFormatter format_3 = DateTimeFormatter.ofPattern("ddMMyyyy");
	public final DateTimeFormatter format_4 = DateTimeFormatter.ofPattern("yyyyMMdd");
	public final DateTimeFormatter format_5 = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
	public final DateTimeFormatter format_6 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	public final DateTimeFormatter format_7 = DateTimeFormatter.ofPattern("ddMMyyyy-HHmmss");
	public final DateTimeFormatter format_8 = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
	public final DateTimeFormatter format_9 = DateTimeFormatter.ofPattern("MM-yyyy");
	public final DateTimeFormatter format_10 = DateTimeFormatter.ofPattern("yyyy-MM");
	public final DateTimeFormatter format_11 = DateTimeFormatter.ofPattern("MMyyyy");
	public final DateTimeFormatter format_12 = DateTimeFormatter.ofPattern("yyyyMM");
	public final DateTimeFormatter format_13 = DateTimeFormatter.ofPattern("yyyy");
	public final DateTimeFormatter format_14 = DateTimeFormatter.ofPattern("MM");
	public final DateTimeFormatter format_15 = DateTimeFormatter.ofPattern("dd");
	public final DateTimeFormatter format_16 = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	public final DateTimeFormatter format_17 = DateTimeFormatter.ofPattern("yyyy/MM");
	public final DateTimeFormatter format_18 = DateTimeFormatter.ofPattern("HH:mm:ss");
	public final DateTimeFormatter format_19 = DateTimeFormatter.ofPattern("HHmmss");

	/* Флагманcкий паттерн который сожержит шаблоны: format_1,format_2,format_5,format_6 */
	public final DateTimeFormatter standard_Date_DateTime = new DateTimeFormatterBuilder().appendOptional(format_5)
			.appendOptional(format_6).appendOptional(format_1).appendOptional(format_2).toFormatter();

	private long startWorkTime = 0;

	/**
	 * Lazily creates the single shared instance under the class lock on first use.
	 */
	public static DMCDateTimeUtils get() {
		if (ourInstance == null) {
			synchronized (DMCDateTimeUtils.class) {
				if (ourInstance == null)
					ourInstance = new DMCDateTimeUtils();
			}
		}
		return ourInstance;
	}

	/**
	 * Returns this so the call can be chained after get().
	 */
	public DMCDateTimeUtils setStartWorkTime() {
		startWorkTime = System.currentTimeMillis();
		return this;
	}

	public void setStartWorkTime(LocalDateTime dateTime) {
		// Converted through the system default zone, so the stored millis depend on the host time
		// zone.
		startWorkTime = dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public String getWorkTime() {
		// Takes the absolute difference, so a start time in the future still yields a positive
		// duration.
		long diff = (startWorkTime < System.currentTimeMillis()) ?
				(System.currentTimeMillis() - startWorkTime) :
				(startWorkTime - System.currentTimeMillis());
		long diffSeconds = diff / 1000 % 60;
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000) % 24;
		long diffDays = diff / (24 * 60 * 60 * 1000);
		return diffDays + "d.:" + diffHours + "h.:" + diffMinutes + "m.:" + diffSeconds + "s.";
	}

	public String getWorkTimeShort() {
		long diff = (startWorkTime < System.currentTimeMillis()) ?
				(System.currentTimeMillis() - startWorkTime) :
				(startWorkTime - System.currentTimeMillis());
		long diffSeconds = diff / 1000 % 60;
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000) % 24;
		return String.format("%02d:%02d:%02d", diffHours, diffMinutes, diffSeconds);
	}

	/**
	 * diff is in milliseconds: 90061000 gives "1d.:1h.:1m.:1s.".
	 */
	public String getWorkTime(long diff) {
		long diffSeconds = diff / 1000 % 60;
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000) % 24;
		long diffDays = diff / (24 * 60 * 60 * 1000);
		return diffDays + "d.:" + diffHours + "h.:" + diffMinutes + "m.:" + diffSeconds + "s.";
	}

	/**
	 * Seconds between start time and current time
	 *
	 * @param startTime - time in UNIX format - milliseconds
	 * @return seconds
	 */
	public int getWorkSeconds(long startTime) {
		long milliSeconds = System.currentTimeMillis() - startTime;
		// Drops the fractional second (1999 ms gives 1) and is negative when startTime lies in the
		// future.
		return (int) (milliSeconds / 1000);
	}

	/**
	 * Return LocalDateTime without microsecconds
	 *
	 * @param dateTime - needed convert LocalDateTime value
	 * @return LocalDateTime value without microsecconds
	 */
	public LocalDateTime dateTimeWithoutMicrosecconds(LocalDateTime dateTime) {
		// Formatting with format_7 and parsing back keeps only whole seconds, so 12:30:45.987
		// becomes 12:30:45; the year must stay within four digits for the round trip.
		String dateTimeString = dateTime.format(format_7);
		return LocalDateTime.parse(dateTimeString, format_7);
	}

	/**
	 * Конвертация даты времени файла от FTPFile в LocalDateTime
	 *
	 * @param file - FTPFile значение
	 * @return LocalDateTime значение
	 */
	public LocalDateTime getFtpFileDateTime(FTPFile file) {
		// The file timestamp is read in the system default zone and cut to whole seconds.
		return dateTimeWithoutMicrosecconds(LocalDateTime.ofInstant(file.getTimestamp().toInstant(),
				ZoneId.systemDefault()));
	}

	/**
	 * Проверка входит ли DateTime в диапозон
	 *
	 * @param startDateTime - начальное значение DateTime
	 * @param endDateTime   - конечное значение DateTime
	 * @return boolean значение
	 */
	public boolean isDateTimeInRange(LocalDateTime dateTime, LocalDateTime startDateTime, LocalDateTime endDateTime) {
		// Both ends are inclusive; a value equal to either bound counts as inside.
		return (dateTime.isAfter(startDateTime) && dateTime.isBefore(endDateTime)) ||
				dateTime.isEqual(startDateTime) || dateTime.isEqual(endDateTime);
	}

	/**
	 * Проверка является ли входящий диапозон
	 *
	 * @return boolean значение
	 */
	public boolean isRange() throws Exception {
		// A range exists only when both the start and the end job parameters are set; one alone
		// does not count.
		return DMCLoadController.getWorker().getJobParamStart() != null &&
				DMCLoadController.getWorker().getJobParamEnd() != null;
	}

	/**
	 * Получить интервал между двумя датами
	 *
	 * @param start - LocalDateTime
	 * @param end   - LocalDateTime
	 * @return кол-во секунд
	 */
	public long betweenInSeconds(LocalDateTime start, LocalDateTime end) {
		// Negative when end precedes start.
		return Duration.between(start, end).getSeconds();
	}

	/**
	 * Получить StandardAPI Date/DateTime
	 *
	 * @param dateTime       - входящее значение, может быть как и Date, так и в DateTime
	 * @param formatDateTime - паттерн
	 * @return LocalDateTime
	 */
	public LocalDateTime getLocalDateTimeFromString(String dateTime, DateTimeFormatter formatDateTime) {
		try {
			// Tries a full date-time first, then a date-only read of the same pattern at midnight,
			// then dd.MM.yyyy and yyyy-MM-dd; if all fail, the exception from the last attempt
			// propagates. With format_6, "05.03.2024" gives 2024-03-05T00:00.
			return LocalDateTime.parse(dateTime, formatDateTime);
		} catch (DateTimeException e1) {
			try {
				return LocalDate.parse(dateTime, formatDateTime).atStartOfDay();
			} catch (DateTimeException e2) {
				try {
					return LocalDate.parse(dateTime, get().format_1).atStartOfDay();
				} catch (DateTimeException e3) {
					return LocalDate.parse(dateTime, get().format_2).atStartOfDay();
				}
			}
		}
	}

	/**
	 * Получить StandardAPI Date/DateTime
	 *
	 * @param date           - входящее значение, может быть как и Date, так и в DateTime
	 * @param formatDateTime - паттерн
	 * @return LocalDate
	 */
	public LocalDate getLocalDateFromString(String date, DateTimeFormatter formatDateTime) {
		// No fallback patterns here, unlike getLocalDateTimeFromString; a mismatch throws.
		return LocalDate.parse(date, formatDateTime);
	}
}
