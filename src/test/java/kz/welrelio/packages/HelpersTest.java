/*
 * Checks the shared helper singletons. These are period and date-time utilities, retry, error
 * text, name, size and path utilities, the variable container, configuration copies and log file
 * creation. Several tests change process-wide state, namely DMCParameters, user.dir and the start
 * time of the shared date-time helper. Where user.dir changes, the test restores it.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.welrelio.packages.configuration.DMCCustomConfiguration;
import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.controllers.download.datasource.DMCLoadController;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.retry.DMCRetry;
import kz.welrelio.packages.spi.DMCSystemParametersInfo;
import kz.welrelio.packages.utils.DMCUtils;
import kz.welrelio.packages.variables.DMCVariablesContainer;

/** Вспомогательные классы */
class HelpersTest {

    /**
     * One instance serves every test; setStartWorkTime in one test changes what getWorkTime
     * reports afterwards.
     */
    private final DMCDateTimeUtils dt = DMCDateTimeUtils.get();

    @Test
    void downloadPeriodRangeFromParameters() throws Exception {
        LocalDateTime start = LocalDateTime.of(2024, 3, 1, 0, 0), end = LocalDateTime.of(2024, 3, 31, 23, 59, 59);
        DMCParameters.get().createJsonObject().addJsonParam("paramStart", start).addJsonParam("paramEnd", end);
        // isRange is true while both paramStart and paramEnd are set, and false once paramEnd is
        // deleted.
        assertTrue(dt.isRange());
        assertEquals(start, DMCLoadController.getWorker().getJobParamStart());

        LocalDateTime manual = LocalDateTime.of(2024, 3, 15, 12, 0);
        DMCParameters.get().addJsonParam("manualParamStart", manual);
        // manualParamStart overrides paramStart; with no manualParamEnd, the end still comes from
        // paramEnd.
        assertEquals(manual, DMCLoadController.getWorker().getJobParamStart());
        assertEquals(end, DMCLoadController.getWorker().getJobParamEnd());

        DMCParameters.get().deleteJsonParam("paramEnd");
        assertFalse(dt.isRange());

        // Both bounds are inclusive; one second past end is outside.
        assertTrue(dt.isDateTimeInRange(start, start, end));
        assertTrue(dt.isDateTimeInRange(end, start, end));
        assertFalse(dt.isDateTimeInRange(end.plusSeconds(1), start, end));
    }

    @Test
    void formatsWorkTimeAndFtpFileTime() {
        // A single formatter accepts both dd.MM.yyyy HH:mm:ss and yyyy-MM-dd HH:mm:ss, and also
        // either date form without the time.
        assertEquals(LocalDateTime.of(2024, 3, 5, 10, 11, 12), LocalDateTime.parse("05.03.2024 10:11:12", dt.standard_Date_DateTime));
        assertEquals(LocalDateTime.of(2024, 3, 5, 10, 11, 12), LocalDateTime.parse("2024-03-05 10:11:12", dt.standard_Date_DateTime));
        assertEquals(LocalDate.of(2024, 3, 5), LocalDate.parse("05.03.2024", dt.standard_Date_DateTime));
        assertEquals(LocalDate.of(2024, 3, 5), LocalDate.parse("2024-03-05", dt.standard_Date_DateTime));
        assertEquals(LocalDateTime.of(2024, 3, 5, 0, 0), dt.getLocalDateTimeFromString("2024-03-05", dt.format_5));

        // 90,061,000 ms is 90,061 s, which is 86,400 + 3,600 + 60 + 1, so 1d.:1h.:1m.:1s.
        assertEquals("1d.:1h.:1m.:1s.", dt.getWorkTime(90_061_000L));
        dt.setStartWorkTime(LocalDateTime.now().minusSeconds(3723));
        // 3723 s is 1 h 2 min 3 s; the short form has no day field.
        assertEquals("01:02:03", dt.getWorkTimeShort());
        // The no-arg overload restarts from now and returns the helper for chaining; seconds are
        // not checked because timing varies.
        assertTrue(dt.setStartWorkTime().getWorkTime().startsWith("0d.:0h.:0m.:"));

        FTPFile file = new FTPFile();
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, 5, 10, 11, 12);
        time.set(Calendar.MILLISECOND, 345);
        file.setTimestamp(time);
        // The 345 ms are dropped, so the FTP time is truncated to whole seconds in the default
        // time zone.
        assertEquals(LocalDateTime.of(2024, 3, 5, 10, 11, 12), dt.getFtpFileDateTime(file));
    }

    @Test
    void retrySucceedsAfterErrorsAndGivesUpWhenInterrupted() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // execute reruns the action after each exception; calls one and two throw, so the third
        // call ends it.
        DMCRetry.get().execute(() -> {
            if (calls.incrementAndGet() < 3) throw new IllegalStateException("not yet");
        });
        assertEquals(3, calls.get());

        calls.set(0);
        // If the thread is interrupted during an attempt, retrying stops after that one attempt
        // with InterruptedException instead of the action's exception.
        assertThrows(InterruptedException.class, () -> DMCRetry.get().execute(() -> {
            calls.incrementAndGet();
            Thread.currentThread().interrupt();
            throw new IllegalStateException("stop");
        }));
        assertEquals(1, calls.get());
    }

    /**
     * The top stack frame is method fail in this class, which the full error text is expected to
     * name.
     */
    private static void fail(String text) {
        throw new IllegalArgumentException(text);
    }

    @Test
    void errorTexts() {
        Exception e = assertThrows(IllegalArgumentException.class, () -> fail("bad value"));
        // The short text is just the message in red.
        assertEquals(DMCConsoleColors.colorRedText("bad value"), DMCError.get().getShortErrorText(e));
        String full = DMCError.get().getFullErrorText(e);
        assertTrue(full.startsWith("\u001B[31mКласс: kz.welrelio.packages.HelpersTest -> Метод: fail -> Строка: "));
        assertTrue(full.contains(" -> java.lang.IllegalArgumentException: bad value"));
    }

    @Test
    void utilsRules(@TempDir Path dir) throws Exception {
        // Upper snake_case becomes camelCase, and a single word is just lowercased.
        assertEquals("manualParamStart", DMCUtils.get().reformatColumnName("MANUAL_PARAM_START"));
        assertEquals("email", DMCUtils.get().reformatColumnName("EMAIL"));

        // Units are binary with two decimals (1536 / 1024 = 1.50 KB, 3 << 30 = 3.00 GB); the comma
        // is replaced because the decimal separator follows the locale.
        assertEquals("100.00 Bytes", DMCUtils.get().longToSize(100).replace(',', '.'));
        assertEquals("1.50 KB", DMCUtils.get().longToSize(1536).replace(',', '.'));
        assertEquals("3.00 GB", DMCUtils.get().longToSize(3L << 30).replace(',', '.'));

        // .. is normalized, a trailing slash is kept, and relative paths resolve against the
        // current directory.
        assertEquals(dir + "/", DMCUtils.get().toAbsolutePath(dir + "/sub/../"));
        assertEquals(Paths.get("").toAbsolutePath() + "/b.txt", DMCUtils.get().toAbsolutePath("a/../b.txt"));

        String userDir = System.getProperty("user.dir");
        DMCUtils.get().setAppWorkDir(HelpersTest.class);
        assertTrue(System.getProperty("user.dir").endsWith("/target/"), System.getProperty("user.dir"));
        // Restores user.dir so later tests see the original value.
        System.setProperty("user.dir", userDir);

        assertEquals(ProcessHandle.current().pid(), DMCSystemParametersInfo.get().getPID());
    }

    @Test
    void nullVariableCopiedConfigurationAndBareLogName() throws Exception {
        DMCVariablesContainer.get().setVariable("set-standby", null);
        // A null value can be stored and reads back as null.
        assertNull(DMCVariablesContainer.get().getVariable("set-standby"));

        DMCCustomConfiguration original = new DMCCustomConfiguration().addParam("workers-path", "/opt/w");
        // The clone is independent, so changing it leaves the original's value untouched.
        DMCCustomConfiguration copy = original.clone().addParam("workers-path", "/tmp/w");
        assertEquals("/opt/w", original.getParam("workers-path"));
        assertEquals("/tmp/w", copy.getParam("workers-path"));

        new DMCLog().createLogFile("dmc-helpers-test.log"); // имя без каталога: каталог запуска
    }
}
