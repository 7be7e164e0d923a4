/*
 * Tests the download master end to end, using its configuration and parameter singletons. setUp
 * builds a one-class worker jar, starts an SSH server that runs commands on this machine, and
 * inserts two data sources and two servers. The first two tests run master passes (pass) and read
 * what each worker launch appended to the shared record file. A .hold/.held marker pair keeps one
 * launch running, so its work stays in the pool. The other tests call the configuration and
 * parameter singletons directly to check status, log and validation rows and how start times and
 * periods advance. The connection, record file and singletons are shared, so work rows 1–4 stay
 * for every later test.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.welrelio.packages.configuration.DMCConfigFile;
import kz.welrelio.packages.configuration.DMCConfiguration;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSetParameters;
import kz.welrelio.packages.configuration.DMCUpdateConfiguration;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolsDownload;

/** Мастер загрузки запускает должные работы по SSH; статусы, log id и даты следующего запуска */
class DownloadMasterTest {

    /**
     * Started once for the class; its port reaches the master only through the dmc.ssh.port
     * property set below, and tearDown stops it.
     */
    static SshServer sshd;
    /**
     * dir is the class temp folder; record gets one line per worker launch, which launched(n)
     * reads back by position.
     */
    static Path dir, record;
    /**
     * Shared by sql, status and assertRow; every test's rows go through it and are never removed.
     */
    static Connection db;

    /** worker.jar: записывает свои аргументы; запуск, нашедший .hold, работает пока есть .held */
    public static class Worker {
        /**
         * The record path comes from the -Ddmc.record option stored in data source 1's
         * RUN_PARAMETERS, so only launches of that source write here.
         */
        public static void main(String[] args) throws Exception {
            Path rec = Path.of(System.getProperty("dmc.record")), hold = Path.of(rec + ".hold"), held = Path.of(rec + ".held");
            // The move makes this launch the only one that waits: any later launch finds no .hold
            // and exits right after writing its line.
            boolean wait = Files.exists(hold);
            if (wait) Files.move(hold, held);
            // CREATE plus APPEND lets several launches add lines to one file; launched()
            // hex-decodes a whole line, so the test expects the master to pass its parameters as
            // one argument.
            Files.writeString(rec, String.join(" ", args) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            while (wait && Files.exists(held)) Thread.sleep(50);
        }
    }

    /**
     * The order matters: schema and connection come before any insert, and both system properties
     * are set before acceptConfiguration reads the configuration.
     */
    @BeforeAll
    static void setUp(@TempDir Path tmp) throws Exception {
        dir = tmp;
        record = dir.resolve("launched.txt");
        TestDatabase.loadSchema();
        db = TestDatabase.jdbc();
        // команда выполняется здесь же
        sshd = TestSshServer.start(dir, "dmc", s -> s.setCommandFactory(ProcessShellCommandFactory.INSTANCE));
        // The SSH server's port is taken from sshd after start, and the master is pointed at it
        // through this property.
        System.setProperty("dmc.ssh.port", String.valueOf(sshd.getPort()));
        System.setProperty("user.dir", dir + "/bin/"); // логи запусков: ../log/launched-download/

        // This folder becomes workers-path below, so RUNNER 'worker.jar' resolves to the jar built
        // here while 'missing.jar' of source 2 has no file.
        Path workers = Files.createDirectories(dir.resolve("workers"));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // getName gives the binary name with '$' for the nested class, which is the form a
        // Main-Class entry needs.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Worker.class.getName());
        String cls = Worker.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(workers.resolve("worker.jar")), manifest)) {
            jar.putNextEntry(new JarEntry(cls));
            // Only Worker's own class file is packed; it uses nothing but JDK classes, so the jar
            // runs without the test classpath.
            jar.write(Worker.class.getResourceAsStream("/" + cls).readAllBytes());
        }
        // Source 1 gets two threads, which the first test needs to launch work 1 while work 2's
        // first run is still pooled; source 2 runs a jar that does not exist.
        sql("INSERT INTO cat_id01_data_sources (ID_DATASOURCE, DATA_SOURCE_NAME, THREADS_COUNT, RUNNER, RUN_PARAMETERS) VALUES "
                + "(1, 'SRC', 2, 'worker.jar', '-Ddmc.record=" + record + "'), (2, 'BAD', 1, 'missing.jar', '')");
        // сервер без свободного места (не на этом адресе SSH) и сервер с одним местом
        sql("INSERT INTO act_id06_working_servers (SERVER_NAME, NUMBER_WORKS, NUMBER_CORES) VALUES ('127.0.0.2', 1, 1), ('127.0.0.1', 0, 1)");
        // workers-path is overridden in the map before setConfig, so the accepted configuration
        // sees the temp folder rather than the configured one.
        HashMap<String, String> conf = TestDatabase.config(); // database.conf + paths.conf, как их читают контроллеры
        DMCConfigFile.get().readConfigFile(TestDatabase.resource("configuration/paths.conf").getPath());
        conf.put("workers-path", workers.toString());
        // createResultSets comes last, after the configuration it depends on has been accepted.
        DMCConfiguration.get().setConfig(conf).acceptConfiguration().createResultSets();
    }

    @AfterAll
    static void tearDown() throws Exception {
        sshd.stop(true);
    }

    /**
     * Work 1 starts an hour from now and is not due; work 2 started an hour ago and is. Each pass
     * is followed by reading the next record line.
     */
    @Test
    void launchesDueWorksOverSshAndLeavesAWorkStillInThePools() throws Exception {
        work(1, 1, "STAND BY", 1);
        work(2, 1, "STAND BY", -1);
        Files.createFile(Path.of(record + ".hold")); // запуск работы 2 продолжается
        // Pass 1 launches only work 2, and the .hold marker keeps that launch alive.
        pass();
        DMCJson first = launched(1);
        assertEquals(2, first.getIntValue("idWork"));
        assertEquals("127.0.0.1", first.getStringValue("serverName"));
        assertEquals("DT_PRODUCTION", first.getStringValue("downloadType"));
        // dsValidateName is the source name, a dot and the data section; work(2, ...) gives
        // section 'B'.
        assertEquals("SRC.B", first.getStringValue("dsValidateName"));
        assertNull(first.getStringValue("runParameters"));
        assertEquals("WAITING QUEUE", status(2));

        // обе должны: работа 1 по времени, работа 2 на перезапуск, пока ее прежний запуск еще в пуле
        sql("UPDATE cat_id02_data_download SET WORK_START_TIME = NOW() - INTERVAL 1 HOUR WHERE ID_WORK = 1");
        sql("UPDATE cat_id02_data_download SET WORK_STATUS = 'WAIT AND RESTART', RESTART_TIME = NOW() - INTERVAL 1 MINUTE WHERE ID_WORK = 2");
        pass();
        DMCJson second = launched(2);
        assertEquals(1, second.getIntValue("idWork"));
        assertEquals(first.getIntValue("idLog") + 1, second.getIntValue("idLog"));
        assertEquals("WAITING QUEUE", status(1));
        assertEquals("WAIT AND RESTART", status(2));

        // прежний запуск закончился: следующий проход запускает работу 2
        Files.delete(Path.of(record + ".held"));
        waitFor(() -> !DMCThreadsPoolsDownload.get().isContainsWork(2) && !DMCThreadsPoolsDownload.get().isContainsWork(1));
        // The launch log file is named after the work id.
        assertTrue(Files.readString(dir.resolve("log/launched-download/1.log")).contains("Загрузка отработала успешно: WorkID: 1"));
        pass();
        DMCJson third = launched(3);
        assertEquals(2, third.getIntValue("idWork"));
        assertEquals(second.getIntValue("idLog") + 1, third.getIntValue("idLog"));
        assertEquals("WAITING QUEUE", status(2));
    }

    /**
     * Work 3 belongs to source 2, whose runner jar is absent, so the remote java call exits with
     * status 1.
     */
    @Test
    void aRunnerThatFailsIsLoggedAndLeavesThePool() throws Exception {
        work(3, 2, "STAND BY", -1);
        pass();
        Path log = dir.resolve("log/launched-download/3.log");
        // The log may appear before the error text is written, so the wait checks the content, not
        // just the file.
        waitFor(() -> Files.exists(log) && Files.readString(log).contains("Текст ошибки"));
        String text = Files.readString(log);
        assertTrue(text.contains("(exit-status: 1)") && text.contains("missing.jar"), text);
        assertFalse(DMCThreadsPoolsDownload.get().isContainsWork(3));
        assertEquals("WAITING QUEUE", status(3)); // мастер меняет статус только при сбое самого SSH (-10000), не по коду воркера
    }

    /**
     * Work 4 is already in WAITING QUEUE with a start a day ago, so its row looks like one the
     * master has handed to a worker.
     */
    @Test
    void workerStatusAndLogMethodsWriteTheirRows() throws Exception {
        work(4, 1, "WAITING QUEUE", -24);
        sql("UPDATE cat_id02_data_download SET PARAM_START = '2024-03-01', PARAM_END = '2024-03-02', LAST_SEQUENCE = 7 WHERE ID_WORK = 4");
        // Read from the ALL_DATA_DOWNLOAD view, the row carries the joined source fields that
        // setParameters expects.
        ResultSet row = db.createStatement().executeQuery("SELECT * FROM ALL_DATA_DOWNLOAD WHERE ID_WORK = 4");
        row.next();
        DMCSetParameters.get().setParameters(row); // параметры воркера: строка работы, как ее читает мастер
        LocalDateTime start = DMCParameters.get().getLocalDateTimeValue("workStartTime");
        int idLog = DMCConfiguration.get().generateNewLogID();
        // addToPool gets the work's start time so the log row can later be compared to it.
        DMCParameters.get().addJsonParam("idLog", idLog).addJsonParam("addToPool", start);

        DMCConfiguration.get().insertNewLogID();
        DMCConfiguration.get().updateWorkStart();
        // The comparison LINUX_PID > 0 comes back as 1; updateWorkStart must run after
        // insertNewLogID so that ID_LOG points to an existing log row.
        assertRow("SELECT ID_LOG, WORK_STATUS, LINUX_PID > 0 FROM cat_id02_data_download WHERE ID_WORK = 4", idLog, "PROCESSING", 1);
        DMCLog.get().getLog().setJobCountsSource(10);
        DMCLog.get().getLog().setJobCountsDest(5);
        // Only the destination count is checked in the log row; the source count is set but not
        // asserted.
        DMCConfiguration.get().updateLog(DMCDBUtil.get());
        assertRow("SELECT ID_WORK, ID_DATA_SOURCE, ADD_TO_POOL = " + q(start) + ", COUNTS_DEST, STATUS FROM act_id04_work_log WHERE ID_LOG = " + idLog,
                4, 1, 1, 5, "PROCESSING");
        DMCConfiguration.get().insertValidationInfo(start, 1, "SRC.D", 10, 0, "00:00:01", "OK");
        assertRow("SELECT ID_DATASOURCE, SOURCE_FILE_LINES, STATUS FROM act_id07_download_validation WHERE DATA_SOURCE_NAME = 'SRC.D'", 1, 10, "OK");
        // The computing catalog has no rows in this test class, so the check query returns an
        // empty result.
        assertFalse(DMCConfiguration.get().refreshCheckValid().next()); // работ расчета нет

        // With EVERY_DAY and step 1, start and both period bounds move one day forward, as the
        // next assertion shows.
        DMCUpdateConfiguration.get().setNewNextDateTime(); // EVERY_DAY, шаг 1
        DMCConfiguration.get().successWorkUpdateParams();
        assertRow("SELECT WORK_STATUS, ID_LOG IS NULL, WORK_START_TIME = " + q(start.plusDays(1)) + ", PARAM_START, PARAM_END, LAST_SEQUENCE FROM cat_id02_data_download WHERE ID_WORK = 4",
                "STAND BY", 1, 1, "2024-03-02 00:00:00", "2024-03-03 00:00:00", 7);

        // Truncated to whole seconds so the value can equal what the database stores and what q
        // renders.
        LocalDateTime restart = LocalDateTime.now().plusMinutes(5).truncatedTo(ChronoUnit.SECONDS);
        DMCParameters.get().addJsonParam("restartTime", restart).addJsonParam("restartCount", 2);
        DMCConfiguration.get().restartWorkUpdateParams();
        assertRow("SELECT WORK_STATUS, RESTART_TIME = " + q(restart) + ", RESTART_COUNT, SKIP_JOB FROM cat_id02_data_download WHERE ID_WORK = 4",
                "WAIT AND RESTART", 1, 2, 0);
        // The error update keeps the restart time, sets SKIP_JOB to 1, and the work then drops out
        // of the master's view.
        DMCConfiguration.get().errorWorkUpdateParams();
        assertRow("SELECT WORK_STATUS, RESTART_TIME = " + q(restart) + ", SKIP_JOB FROM cat_id02_data_download WHERE ID_WORK = 4", "ERROR - (SKIP)", 1, 1);
        assertFalse(db.createStatement().executeQuery("SELECT 1 FROM MASTER_FULL_LOAD_CONTROLLER WHERE ID_WORK = 4").next());
    }

    /**
     * t is 10:00 on the last day of January, and paramStart begins one day before it. EVERY_TIME
     * with 01:30:00 adds 90 minutes to both values. EVERY_DAY 2 BACKWARD takes two days from each,
     * giving t-2 and t-3 days. EVERY_MONTH uses plusMonths, which clamps to the last day of the
     * next month.
     */
    @Test
    void nextStartAndPeriodMoveByRunTypeStepAndDirection() throws Exception {
        LocalDateTime t = LocalDateTime.of(2024, 1, 31, 10, 0);
        assertEquals(List.of(t.plusMinutes(90), t.minusDays(1).plusMinutes(90)), next("EVERY_TIME", "01:30:00", "FORWARD", null));
        assertEquals(List.of(t.minusDays(2), t.minusDays(3)), next("EVERY_DAY", "2", "BACKWARD", null));
        assertEquals(List.of(t.plusMonths(1), t.minusDays(1).plusMonths(1)), next("EVERY_MONTH", "1", "FORWARD", null));
        // With no-increment set, the start still moves one day, but paramStart stays at t minus
        // one day.
        assertEquals(List.of(t.plusDays(1), t.minusDays(1)), next("EVERY_DAY", "1", "FORWARD", "{\"increment-script-params\":{\"no-increment\":1}}"));
    }

    static List<LocalDateTime> next(String runType, String runStep, String direction, String workConfiguration) throws Exception {
        LocalDateTime t = LocalDateTime.of(2024, 1, 31, 10, 0);
        DMCParameters.get().createJsonObject().addJsonParam("runType", runType).addJsonParam("runStep", runStep)
                .addJsonParam("direction", direction).addJsonParam("workStartTime", t).addJsonParam("paramStart", t.minusDays(1));
        // workConfiguration is added as a parsed JSON object, not as its text.
        if (workConfiguration != null) DMCParameters.get().addJsonParam("workConfiguration", new DMCJson().setJsonObject(workConfiguration).getJsonObject());
        DMCUpdateConfiguration.get().setNewNextDateTime();
        // Returns the start first and paramStart second, which is the order of the expected lists
        // above.
        return List.of(DMCParameters.get().getLocalDateTimeValue("workStartTime"), DMCParameters.get().getLocalDateTimeValue("paramStart"));
    }

    /**
     * The data source list is refreshed before the job list.
     */
    static void pass() throws Exception {
        DMCConfiguration.get().refreshDataSourceList().refreshJobList();
    }

    /** n-я записанная команда воркера, раскодированная из HEX */
    static DMCJson launched(int n) throws Exception {
        waitFor(() -> Files.exists(record) && Files.readAllLines(record).size() >= n);
        String hex = Files.readAllLines(record).get(n - 1);
        return new DMCJson().setJsonObject(DMCHex.get().decodeString(hex));
    }

    /**
     * DATA_SECTION is a letter counted from 'A' by id (1→A, 2→B, 3→C, 4→D). startInHours is added
     * to NOW(), so -24 means a day ago and 1 means an hour ahead; every work is EVERY_DAY with
     * step 1.
     */
    static void work(int id, int dataSource, String status, int startInHours) throws Exception {
        sql("INSERT INTO cat_id02_data_download (ID_WORK, ID_DATASOURCE, DATA_SECTION, WORK_STATUS, WORK_START_TIME, RUN_TYPE, RUN_STEP) VALUES ("
                + id + ", " + dataSource + ", '" + (char) ('A' + id - 1) + "', '" + status + "', NOW() + INTERVAL " + startInHours + " HOUR, 'EVERY_DAY', '1')");
    }

    static String status(int id) throws Exception {
        ResultSet rs = db.createStatement().executeQuery("SELECT WORK_STATUS FROM cat_id02_data_download WHERE ID_WORK = " + id);
        rs.next();
        return rs.getString(1);
    }

    /**
     * Renders a time as a quoted SQL literal in format_6, so "column = q(t)" in assertRow yields 1
     * when they match.
     */
    static String q(LocalDateTime time) {
        return "'" + time.format(DMCDateTimeUtils.get().format_6) + "'";
    }

    /**
     * Expected values and columns are compared as strings, with columns counted from 1; a true SQL
     * comparison therefore has to be expected as 1.
     */
    static void assertRow(String query, Object... expected) throws Exception {
        ResultSet rs = db.createStatement().executeQuery(query);
        assertTrue(rs.next(), query);
        for (int i = 0; i < expected.length; i++) assertEquals(String.valueOf(expected[i]), rs.getString(i + 1), query + " #" + (i + 1));
    }

    static void sql(String text) throws Exception {
        db.createStatement().execute(text);
    }

    /**
     * The condition is checked before every 100 ms sleep, and the test fails with "timed out" once
     * 30 seconds have passed.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(100))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }
}
