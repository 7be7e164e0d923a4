/*
 * Runs the nested Work program in a child JVM and checks what its run leaves in the DMC database
 * and in the GreenMail inbox. setUp loads the schema once, opens a JDBC connection and starts
 * GreenMail and a message server on a free port; rows resets the rows for works 7 and 8 before
 * each test. Each test builds hex-encoded run parameters with params and starts the child with
 * run. It then checks rows with value or row, or polls with await and mailText, since writes made
 * through the message server may land after the child has exited.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kz.welrelio.packages.controllers.DMCController;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.socket.netty.server.DMCSocketNettyServer;
import kz.welrelio.packages.socket.netty.server.data.DMCServerDataHandler;
import kz.welrelio.packages.socket.netty.server.examples.DMCSocketsLogs;
import kz.welrelio.packages.socket.netty.server.examples.DMCSocketsPools;

/** Приложение-работа от startWork до finishWork/errorWork, в дочерней JVM (работа завершает JVM) */
class WorkLifecycleTest {

    /** маленькая работа, как ее пишут на платформе */
    public static class Work {
        public static void main(String[] args) throws Exception {
            // args[0] is the hex string built by params; the paths, system and app sections it
            // carries are what the getters below read.
            DMCController c = DMCController.get(Work.class).setParams(args[0]);
            c.startWork();
            c.log(DMCStatuses.LOG_INFO, "из " + c.getRootDataSourcePath("SRC.DATA") + " в " + c.getRootSavePath()
                    + " для " + c.getGlobalParamAsString("system->name-work")
                    + ", повторов " + c.getAppParamAsInteger("retries") + ", лимит " + c.getGlobalParamAsLong("system->limit"));
            // The "fail" app parameter decides this branch; the error tests expect the child to
            // exit with ERROR_EXIT here.
            if (c.getAppParamAsBoolean("fail")) {
                c.errorWork(new IllegalStateException("сбой по заданию"));
            }
            // This event reaches the information mail as "Строк: <strong>10</strong>".
            c.addEvent("Строк", "10", false);
            // Gives the validation row 10 source lines, 0 error lines and status OK, as the
            // automatic test reads back.
            c.createValidationInfo("date", 10, 0, "OK");
            // In the automatic run the stored date moves by the EVERY_DAY step of 1, from
            // 01.03.2024 to 02.03.2024; in the manual run it stays 01.03.2024.
            c.setNextIncrementParam("date");
            c.finishWork();
        }
    }

    /**
     * 1000 is 0x3E8, whose low byte 0xE8 is 232.
     */
    static final int ERROR_EXIT = 1000 & 0xFF; // System.exit(1000): ОС передает младший байт
    /**
     * Matches WORK_START_TIME inserted for work 7; an automatic run is expected to push it one day
     * on, to 2024-03-02 06:00.
     */
    static final LocalDateTime START = LocalDateTime.of(2024, 3, 1, 6, 0);
    static GreenMail mail;
    static Connection db;
    static int serverPort;

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        System.setProperty("user.dir", dir + "/bin/"); // логи сервера в ../log
        TestDatabase.loadSchema();
        db = TestDatabase.jdbc();
        TestDatabase.connectConfiguration();
        // Integer.getInteger returns null when mail.smtp.port is unset, and unboxing that null
        // throws; run passes the same host and port on to the child.
        mail = new GreenMail(new ServerSetup(Integer.getInteger("mail.smtp.port"), "127.0.0.1", "smtp"));
        mail.start();
        serverPort = freePort();
        // The server runs inside the test JVM on serverPort, the port that params hands to
        // automatic runs.
        DMCSocketNettyServer.get().setPort(serverPort).initializePools(DMCSocketsPools.class)
                .initializeLogs(DMCSocketsLogs.class).setDataHandler(DMCServerDataHandler.class).serverListen();
    }

    @BeforeEach
    void rows() throws Exception {
        db.createStatement().execute("DELETE FROM cat_id10_computing");
        for (String table : new String[]{"cat_id10_computing_dependencys", "computing_log", "act_id07_download_validation"}) {
            db.createStatement().execute("DELETE FROM " + table);
        }
        // Work 7 starts as running with MAX_RESTART 2; work 8 is named in reset-sources and starts
        // as WAIT FOR so the automatic test can see it reset to STAND BY.
        db.createStatement().execute("INSERT INTO cat_id10_computing (ID_WORK, WORK_NAME, WORK_STATUS, WORK_START_TIME, MAX_RESTART)"
                + " VALUES (7, 'DM.SALES', 'RUNNING...', '2024-03-01 06:00:00', 2), (8, 'DM.UPSTREAM', 'WAIT FOR', NULL, 0)");
        // The dependency's next check date matches the next-check-date sent in params; the
        // automatic test expects it one day later after finishing.
        db.createStatement().execute("INSERT INTO cat_id10_computing_dependencys (ID_WORK, DEPENDENCY_NAME, DATA_SOURCE_NAME,"
                + " NEXT_CHECK_DATE, UPDATE_TYPE, UPDATE_STEP) VALUES (7, 'SRC', 'SRC.DATA', '2024-03-01 00:00:00', 'EVERY_DAY', '1')");
    }

    @Test
    void manualStartRunsToFinishStraightToTheDatabase() throws Exception {
        // A manual start gets no socket section, so the child writes its results straight to the
        // database.
        assertEquals(0, run(params(true, 0, false, serverPort)));
        assertEquals("STAND BY|-|-|{\"date\":\"01.03.2024\",\"fail\":false,\"filter\":\"TYPE = 'A'\",\"list\":[\"x\",\"y\"]}", row());
        assertEquals("2024-03-01 06:00:00", value("SELECT WORK_START_TIME FROM cat_id10_computing WHERE ID_WORK = 7")); // ручной запуск не сдвигает расписание
        // Sorting inside GROUP_CONCAT makes the expected string independent of insertion order.
        assertEquals("DURATION,FINISH_APP,INFO,INFO,RUNNING_PARAMETERS,START_APP", value(
                "SELECT GROUP_CONCAT(EVENT_TYPE ORDER BY EVENT_TYPE) FROM computing_log WHERE ID_WORK = 7"));
        // Every event of the run must carry one and the same ID_COMPUTING.
        assertEquals("1", value("SELECT COUNT(DISTINCT ID_COMPUTING) FROM computing_log WHERE ID_WORK = 7"));
        assertEquals("0", value("SELECT COUNT(*) FROM act_id07_download_validation"));
    }

    @Test
    void automaticStartReportsThroughTheMessageServer() throws Exception {
        assertEquals(0, run(params(false, 0, false, serverPort)));
        await("SELECT WORK_STATUS FROM cat_id10_computing WHERE ID_WORK = 8", "STAND BY"); // reset-sources
        await("SELECT COUNT(*) FROM computing_log WHERE ID_WORK = 7 AND EVENT_TYPE = 'DURATION'", "1");
        assertEquals("STAND BY|-|-|{\"date\":\"02.03.2024\",\"fail\":false,\"filter\":\"TYPE = 'A'\",\"list\":[\"x\",\"y\"]}", row());
        assertEquals("2024-03-02 06:00:00", value("SELECT WORK_START_TIME FROM cat_id10_computing WHERE ID_WORK = 7"));
        assertEquals("2024-03-02 00:00:00", value("SELECT NEXT_CHECK_DATE FROM cat_id10_computing_dependencys WHERE ID_WORK = 7"));
        // The validation row joins the work's id and name with the counts from
        // createValidationInfo and the dependency's check date.
        assertEquals("7,DM.SALES,10,0,2024-03-01 00:00:00,0,EVENT_NORMAL,OK", value("SELECT CONCAT_WS(',', ID_DATASOURCE,"
                + " DATA_SOURCE_NAME, SOURCE_FILE_LINES, ERROR_LINES, VALIDATION_DATE_TIME, EVENT_CODE, EVENT_TYPE, STATUS) FROM act_id07_download_validation"));
        assertTrue(mailText("DMC - Event - Information").contains("Строк: <strong>10</strong>"));
        // IFNULL treats a NULL VALIDATION_TIME like an empty one, so the count is 0 only if every
        // validation row has a time.
        assertEquals("0", value("SELECT COUNT(*) FROM act_id07_download_validation WHERE IFNULL(VALIDATION_TIME, '') = ''"));
        // The finish mail lists the app parameters as name: value pairs separated by <br>, with
        // the list kept as JSON.
        assertTrue(mailText("DMC-Finish-Running").contains("date: 01.03.2024<br>fail: false<br>filter: TYPE = 'A'<br>list: [\"x\",\"y\"]"));
    }

    @Test
    void errorRestartsWhileRestartsAreLeftThenStops() throws Exception {
        // Cut to whole seconds because RESTART_TIME is read back at second precision.
        LocalDateTime before = LocalDateTime.now().withNano(0);
        assertEquals(ERROR_EXIT, run(params(false, 0, true, serverPort)));
        await("SELECT WORK_STATUS FROM cat_id10_computing WHERE ID_WORK = 7", "WAIT AND RESTART");
        assertEquals("1", value("SELECT RESTART_COUNT FROM cat_id10_computing WHERE ID_WORK = 7"));
        // DATE_FORMAT with '%Y-%m-%dT%T' gives text such as 2024-03-01T06:01:00, which
        // LocalDateTime.parse accepts.
        LocalDateTime restart = LocalDateTime.parse(value("SELECT DATE_FORMAT(RESTART_TIME, '%Y-%m-%dT%T') FROM cat_id10_computing WHERE ID_WORK = 7"));
        // The restart has to come wait-seconds (60) after the start of the test or later; with
        // before at 10:00:00 the earliest accepted value is 10:01:00.
        assertTrue(!restart.isBefore(before.plusSeconds(60)) && restart.isBefore(LocalDateTime.now().plusSeconds(61)), restart.toString());
        assertTrue(mailText("DMC-Error-Running").contains("сбой по заданию"));

        assertEquals(ERROR_EXIT, run(params(false, 1, true, serverPort))); // второй сбой при MAX_RESTART = 2: рестартов не осталось
        // After the second failure the row ends as ERROR - (SKIP), with RESTART_COUNT 2 and
        // SKIP_WORK 1.
        await("SELECT CONCAT(WORK_STATUS, '/', RESTART_COUNT, '/', SKIP_WORK) FROM cat_id10_computing WHERE ID_WORK = 7", "ERROR - (SKIP)/2/1");
        // One ERROR event is logged for each of the two failed runs.
        assertEquals("2", value("SELECT COUNT(*) FROM computing_log WHERE ID_WORK = 7 AND EVENT_TYPE = 'ERROR'"));
    }

    @Test
    void automaticStartWithNoMessageServerRecordsTheErrorInTheDatabase() throws Exception {
        // A port from freePort was closed again at once, so the child finds no message server
        // there.
        assertEquals(ERROR_EXIT, run(params(false, 0, false, freePort()))); // ошибочный порт сервера сообщений
        // The failure is still recorded: the restart count is 1 and LINUX_PID and RUN_PARAMS stay
        // empty.
        assertEquals("WAIT AND RESTART|1|-|-", row());
        assertEquals(value("SELECT ID_COMPUTING FROM computing_log WHERE ID_WORK = 7 LIMIT 1"),
                value("SELECT ID_COMPUTING FROM cat_id10_computing WHERE ID_WORK = 7"));
        assertEquals("Ошибка: Отсутствует соединение с socket-message-controllerом", // controllerLog убирает кавычки
                value("SELECT DESCRIPTION FROM computing_log WHERE ID_WORK = 7 AND EVENT_TYPE = 'ERROR'"));
    }

    /** параметры запуска в разделах DMCSchedulerHash.generateRun, плюс config и file-configuration */
    static String params(boolean manual, int restartCount, boolean fail, int socketPort) throws Exception {
        // Used only for automatic starts; a manual start sends null in its place.
        JsonObject socket = new DMCJson().addJsonParam("host", "127.0.0.1").addJsonParam("port", socketPort).getJsonObject();
        // Nested as dependency name, then data source name, then that source's update settings.
        JsonObject dependencys = new DMCJson().addJsonParam("SRC", new DMCJson().addJsonParam("SRC.DATA", new DMCJson()
                .addJsonParam("update-type", "EVERY_DAY").addJsonParam("update-step", "1")
                .addJsonParam("next-check-date", LocalDateTime.of(2024, 3, 1, 0, 0)).getJsonObject()).getJsonObject()).getJsonObject();
        // restart-count is the only value that varies between the error runs; max-restart 2
        // matches MAX_RESTART in the work 7 row.
        JsonObject system = new DMCJson().addJsonParam("id-work", "7").addJsonParam("name-work", "DM.SALES")
                .addJsonParam("description", "Продажи").addJsonParam("wait-for", "0")
                .addJsonParam("reset-sources", new DMCJson().setJsonObject("{\"reset-waitfor-sources\":[\"DM.UPSTREAM\"]}").getJsonObject())
                .addJsonParam("restart-count", String.valueOf(restartCount)).addJsonParam("max-restart", "2")
                .addJsonParam("wait-seconds", "60").addJsonParam("e-mail", "owner@dmc.test")
                .addJsonParam("increment-type", "EVERY_DAY").addJsonParam("increment-step", "1").addJsonParam("off-set", "0")
                .addJsonParam("work-start-time", START).addJsonParam("type-computing", "СT_PRODUCTION")
                .addJsonParam("type-programm", "JAVA").addJsonParam("is-manual-start", manual)
                .addJsonParam("socket", manual ? null : socket).addJsonParam("dependencys", dependencys).getJsonObject();
        JsonObject files = new JsonObject();
        // Copies the database settings, already pointed at the port under test, so the child
        // connects to the same database.
        TestDatabase.config().forEach(files::addProperty);
        return DMCHex.get().encodeString(new DMCJson().addJsonParam("system", system)
                .addJsonParam("config", new DMCJson().setJsonObject("{\"send-email\":{\"only-error\":0}}").getJsonObject())
                .addJsonParam("paths", new DMCJson().addJsonParam("SRC.DATA", "/data/src").addJsonParam("current-save-path", "/data/sales").getJsonObject())
                .addJsonParam("app", new DMCJson().addJsonParam("date", "01.03.2024").addJsonParam("fail", fail)
                        .addJsonParam("filter", "TYPE = 'A'").addJsonParam("list", JsonParser.parseString("[\"x\",\"y\"]").getAsJsonArray()).getJsonObject())
                .addJsonParam("file-configuration", files).getJsonString());
    }

    /** запускает Work в дочерней JVM, возвращает код завершения */
    static int run(String hex) throws Exception {
        // The child uses this JVM's java binary and class path and gets the same SMTP host and
        // port. Its combined output is appended to a log file under target, resolved from the
        // working directory.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dmail.smtp.host=" + System.getProperty("mail.smtp.host"), "-Dmail.smtp.port=" + System.getProperty("mail.smtp.port"),
                Work.class.getName(), hex).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/WorkLifecycleTest-work.log"))).start();
        // After 120 seconds without an exit the test fails instead of reading exitValue, which
        // would throw for a running process.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "работа не завершилась");
        return p.exitValue();
    }

    /** WORK_STATUS|RESTART_COUNT|LINUX_PID|RUN_PARAMS работы 7 */
    static String row() throws Exception {
        // IFNULL turns NULLs into '-' because CONCAT_WS would skip them and shift the later
        // fields.
        return value("SELECT CONCAT_WS('|', WORK_STATUS, IFNULL(RESTART_COUNT, '-'), IFNULL(LINUX_PID, '-'), IFNULL(RUN_PARAMS, '-'))"
                + " FROM cat_id10_computing WHERE ID_WORK = 7");
    }

    static String value(String sql) throws Exception {
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            // Gives the first column of the first row, or null when the query returns no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void await(String sql, String expected) throws Exception {
        // Polls every 100 ms for up to 20 seconds, then asserts once more with the SQL as the
        // message, so a failure shows the last value read.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!expected.equals(value(sql)) && System.nanoTime() < end) {
            Thread.sleep(100);
        }
        assertEquals(expected, value(sql), sql);
    }

    /** HTML-текст письма с темой subject (ждет его до 20 с) */
    static String mailText(String subject) throws Exception {
        // 200 rounds of 100 ms add up to about 20 seconds; the first body part of the multipart
        // message is taken as the HTML text.
        for (int i = 0; i < 200; i++) {
            for (MimeMessage m : mail.getReceivedMessages()) {
                if (subject.equals(m.getSubject())) {
                    return (String) ((MimeMultipart) m.getContent()).getBodyPart(0).getContent();
                }
            }
            Thread.sleep(100);
        }
        // fail is declared to return a value, so it can stand in the return statement.
        return fail("нет письма " + subject);
    }

    static int freePort() throws Exception {
        // Port 0 makes the system pick a free port on loopback; the socket is closed before the
        // number is used.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
