/*
 * Runs the computing controller end to end against a local SSH server and checks what it launches
 * and what it writes to the database. setUp prepares everything first: it loads the schema and
 * points user.dir at app/bin under a temporary folder. It also rewrites the master port in
 * paths.conf, starts a local SSH server that runs commands as local processes, and starts the
 * message server and client. It then writes a fake java script, inserts server, data-source and
 * work rows, and starts DMCComputingController2 on a daemon thread. The ordered tests then only
 * poll the database, launched.txt and the logs, so tests 1 to 3 depend on order and on state left
 * by the earlier ones. The unordered tests call the SSH classes and the old controller directly.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kz.welrelio.packages.controllers.computing.DMCComputingController;
import kz.welrelio.packages.controllers.computing.DMCComputingController2;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.socket.netty.address.DMCSocketNettyServerAddress;
import kz.welrelio.packages.socket.netty.client.DMCSocketNettyClient;
import kz.welrelio.packages.socket.netty.server.DMCSocketNettyServer;
import kz.welrelio.packages.socket.netty.server.data.DMCServerDataHandler;
import kz.welrelio.packages.socket.netty.server.examples.DMCSocketsLogs;
import kz.welrelio.packages.socket.netty.server.examples.DMCSocketsPools;
import kz.welrelio.packages.ssh.DMCSSHPid;
import kz.welrelio.packages.ssh.common.DMCAbstractSshCommon;

/** Планировщик вычислений и удаленные команды: запуск по SSH (MINA SSHD на 127.0.0.1), параметры, статусы */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ComputingSchedulerTest {

    /**
     * Temporary root shared by all tests: it holds app/bin, the configuration folder, the fake
     * java script, launched.txt and the app/log folders the helpers read.
     */
    static Path dir;
    /**
     * One JDBC connection used by the helpers to read and change rows while the controller runs on
     * its own thread.
     */
    static Connection db;
    /**
     * Chosen at setup, written into paths.conf and used by the message server; test 1 expects it
     * back in the "socket" parameter of a launched work.
     */
    static int masterPort;

    @BeforeAll
    static void setUp(@TempDir Path tmp) throws Exception {
        dir = tmp;
        // The schema is loaded before anything reads the configuration or inserts rows.
        TestDatabase.loadSchema();
        // программа лежит в app/bin/ (как после DMCUtils.setAppWorkDir), конфигурация - в dir/configuration/
        System.setProperty("user.dir", Files.createDirectories(dir.resolve("app/bin")) + "/");
        // Folder of configuration files under dir whose paths.conf is patched below.
        Path conf = TestDatabase.configurationFolder(dir);
        // A port the OS assigned on loopback and then released.
        masterPort = freePort();
        // The replace only takes effect if the file holds exactly "dmc-master-port 12001";
        // otherwise the port stays 12001 and no longer matches the server started below.
        Files.writeString(conf.resolve("paths.conf"), Files.readString(conf.resolve("paths.conf"))
                .replace("dmc-master-port 12001", "dmc-master-port " + masterPort));

        // "удаленный" сервер: выполняет команду здесь же; ключ сервера - в known_hosts, порт - настройка dmc.ssh.port
        SshServer sshd = TestSshServer.start(dir.resolve("home"), "secret", s -> s.setCommandFactory(ProcessShellCommandFactory.INSTANCE));
        // The SSH server listens on a random port, so the code under test is told that port
        // through the dmc.ssh.port property.
        System.setProperty("dmc.ssh.port", String.valueOf(sshd.getPort()));

        // сервер сообщений мастера и клиент контроллера (их запускает программа платформы): статусы ошибок идут через него
        TestDatabase.connectConfiguration();
        // Pools, logs and the data handler are set before serverListen, so the server starts with
        // all of them in place.
        DMCSocketNettyServer.get().setPort(masterPort).initializePools(DMCSocketsPools.class)
                .initializeLogs(DMCSocketsLogs.class).setDataHandler(DMCServerDataHandler.class).serverListen();
        // The client address is set to the same loopback port before connectToServer.
        DMCSocketNettyServerAddress.setAddress("127.0.0.1", masterPort);
        DMCSocketNettyClient.get().connectToServer();

        // "java" на сервере: записывает аргументы, работает 2 сек., work-b завершается с кодом 3
        Path java = dir.resolve("java.sh");
        // The script appends its arguments ($*, without the script path) as one line to
        // launched.txt and sleeps 2 seconds, so a running work and a queued one can be seen at the
        // same time. For work-b.jar it writes to stderr and exits with code 3; otherwise it prints
        // run-ok.
        Files.writeString(java, "#!/bin/sh\necho \"$*\" >> " + dir + "/launched.txt\nsleep 2\n"
                + "case \"$*\" in *work-b.jar*) echo failed-b >&2; exit 3;; esac\necho run-ok\n");
        // The script is run directly as the submit command, so it must be executable.
        java.toFile().setExecutable(true);
        db = TestDatabase.jdbc();
        sql("INSERT INTO cat_id10_spark_servers VALUES ('127.0.0.1', '{\"server-user\":\"dmc\",\"server-password\":\"secret\","
                + "\"JAVA\":{\"submit-command\":\"" + java + " -Dfile.encoding=UTF-8 -cp\",\"custom-jars\":\":/opt/jars/*\"},"
                + "\"HDFS\":{\"fs.defaultFS\":\"file:///\"}}', '/opt/apps/')");
        // Path of data source ds1, which work 11 lists in its configuration and test 1 finds as
        // "ds1":"/data/ds1".
        sql("INSERT INTO cat_data_source_paths VALUES ('ds1', NULL, '/data/ds1')");
        // две работы к запуску; у первой - статус прошлого запуска, его сбрасывает старт контроллера
        sql("INSERT INTO cat_id10_computing (ID_WORK, WORK_NAME, WORK_STATUS, RESTART_COUNT, PROGRAM_TYPE, APPLICATION_FILE, MAIN_CLASS,"
                + " SPARK_MASTER_HOST, SPARK_CONFIG, MEMORY_PARAMETERS, CONFIGURATION, SAVE_PATH, RESET_WAIT_FOR_SOURCES, RUN_PARAMS, WAIT_SECONDS) VALUES"
                + " (11, 'compute-a', 'RUNNING...', 4, 'JAVA', 'work-a.jar', 'kz.dmc.WorkA', '127.0.0.1', '{\"spark.executor.memory\":\"1g\"}',"
                + "  '-Xmx64m', '{\"data-sources\":[\"ds1\"]}', '/data/a', '{\"reset-waitfor-sources\":[\"compute-0\"]}', '{\"mode\":\"full\"}', 3600),"
                + " (12, 'compute-b', 'STAND BY', NULL, 'JAVA', 'work-b.jar', 'kz.dmc.WorkB', '127.0.0.1', NULL, NULL, NULL, '/data/b', NULL, NULL, 3600)");

        // With one thread, only one work runs at a time and the other waits in the queue.
        DMCComputingController2 controller = new DMCComputingController2();
        controller.setThreadCount(1);
        // start() does not return, so it gets its own thread; as a daemon, that thread does not
        // keep the JVM alive after the tests.
        Thread thread = new Thread(controller::start); // start() не возвращается: поток-демон живет до конца JVM
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits for both works to run one after the other, then checks the command line and the
     * hex-encoded JSON parameters each one received.
     */
    @Test
    @Order(1)
    void dueWorksAreLaunchedOverSshWithCommandAndHexParameters() throws Exception {
        // один поток в пуле: пока одна работа выполняется, вторая ждет в очереди
        await(() -> Set.copyOf(List.of(status(11), status(12))).equals(Set.of("RUNNING...", "WAITING QUEUE")));
        // Waits up to about 30 seconds for both launches and for FINISH in work 11's log; work 11
        // still reads RUNNING... after a successful exit.
        await(() -> status(11).equals("RUNNING...") && launched().size() == 2 && log("launched-tasks", 11).contains("FINISH"));

        // Each line is "<options> -cp <classpath> <main class> <hex parameters>"; everything
        // before the last space is compared as plain text.
        String a = line("work-a.jar"), b = line("work-b.jar");
        // Work a puts its MEMORY_PARAMETERS (-Xmx64m) before the options from submit-command; work
        // b has NULL there, so its line begins with -Dfile.encoding.
        assertEquals("-Xmx64m -Dfile.encoding=UTF-8 -cp /opt/apps/work-a.jar:/opt/jars/* kz.dmc.WorkA", a.substring(0, a.lastIndexOf(' ')));
        assertEquals("-Dfile.encoding=UTF-8 -cp /opt/apps/work-b.jar:/opt/jars/* kz.dmc.WorkB", b.substring(0, b.lastIndexOf(' ')));

        // params decodes the last token of the line into a JSON object; "system" holds the work's
        // identity and runtime settings.
        JsonObject pa = params(a), sys = pa.getAsJsonObject("system");
        assertEquals("11", sys.get("id-work").getAsString());
        assertEquals("compute-a", sys.get("name-work").getAsString());
        assertEquals("СT_PRODUCTION", sys.get("type-computing").getAsString());
        // RESET_WAIT_FOR_SOURCES is passed through unchanged as reset-sources.
        assertEquals("{\"reset-waitfor-sources\":[\"compute-0\"]}", sys.get("reset-sources").toString());
        // Tells the worker where the master message server listens: loopback and masterPort.
        assertEquals("{\"host\":\"127.0.0.1\",\"port\":" + masterPort + "}", sys.get("socket").toString());
        assertEquals("{\"data-sources\":[\"ds1\"]}", pa.get("config").toString());
        assertEquals("{\"fs.defaultFS\":\"file:///\"}", pa.get("hdfs").toString());
        assertEquals("{\"spark.executor.memory\":\"1g\"}", pa.get("spark").toString());
        // Merges the data-source paths named in CONFIGURATION with SAVE_PATH under
        // current-save-path.
        assertEquals("{\"ds1\":\"/data/ds1\",\"current-save-path\":\"/data/a\"}", pa.get("paths").toString());
        assertEquals("{\"mode\":\"full\"}", pa.get("app").toString());
        // file-configuration carries values from the configuration files, such as the test
        // database port.
        assertEquals(TestDatabase.PORT, pa.getAsJsonObject("file-configuration").get("database-port").getAsString());
        // вторая работа получает те же настройки файла конфигурации
        JsonObject pb = params(b);
        assertEquals("12", pb.getAsJsonObject("system").get("id-work").getAsString());
        assertEquals("/tmp/dmc/workers", pb.getAsJsonObject("file-configuration").get("workers-path").getAsString());

        // вывод команды - в лог запуска работы; успешная работа остается RUNNING... (конец отмечает сама работа)
        assertTrue(log("launched-tasks", 11).contains("LOG-OUT: run-ok"));
        // Work 11 started with RESTART_COUNT 4; after the controller's start and a successful run
        // it is NULL.
        assertNull(row(11).getObject("RESTART_COUNT"));
    }

    @Test
    @Order(2)
    void nonZeroExitSetsErrorRestartStatus() throws Exception {
        // Work b exited with code 3, which must turn into the error-restart status.
        await(() -> status(12).equals("ERROR RUNNING - RESTART"));
        // Work b started with a NULL count, so this first failure gives 1.
        assertErrorRestart(12, 1); // счетчик сброшен стартом контроллера: первый рестарт
        // The script's stderr is written to the error log folder with an ERROR-LOG-OUT prefix.
        assertTrue(log("launched-tasks-error", 12).contains("ERROR-LOG-OUT: failed-b"));
    }

    @Test
    @Order(3)
    void refusedLoginSetsErrorRestartStatus() throws Exception {
        // сервер отказывает во входе; работа ждет повторного запуска после ошибки (время рестарта прошло)
        sql("UPDATE cat_id10_spark_servers SET CONFIGURATION = REPLACE(CONFIGURATION, 'secret', 'wrong')");
        // Work 13 is already in error-restart with a RESTART_TIME one minute in the past and count
        // 2, so the controller picks it up at once.
        sql("INSERT INTO cat_id10_computing (ID_WORK, WORK_NAME, WORK_STATUS, RESTART_TIME, RESTART_COUNT, PROGRAM_TYPE, APPLICATION_FILE,"
                + " MAIN_CLASS, SPARK_MASTER_HOST, SAVE_PATH, WAIT_SECONDS) VALUES (13, 'compute-c', 'ERROR RUNNING - RESTART',"
                + " NOW() - INTERVAL 1 MINUTE, 2, 'JAVA', 'work-c.jar', 'kz.dmc.WorkC', '127.0.0.1', '/data/c', 3600)");
        // The failed login still counts as a restart: 2 becomes 3.
        await(() -> row(13).getInt("RESTART_COUNT") == 3);
        assertErrorRestart(13, 3);
        // The SSH authentication error text reaches the work's error log.
        assertTrue(log("launched-tasks-error", 13).contains("Auth fail"));
        // Still only two launches: the refused login means the script never ran for work 13.
        assertEquals(2, launched().size());
    }

    @Test
    void linuxPidIsCheckedOverSsh() throws Exception {
        // A process that has already exited, so its pid is expected to be reported as absent.
        Process finished = new ProcessBuilder("true").start();
        finished.waitFor();
        DMCSSHPid pid = DMCSSHPid.get().setUser("dmc").setPassword("secret");
        // The SSH server runs commands on this machine, so the test JVM's own pid is visible over
        // SSH.
        assertTrue(pid.isExistLinuxPid("127.0.0.1", (int) ProcessHandle.current().pid()));
        assertFalse(pid.isExistLinuxPid("127.0.0.1", (int) finished.pid()));
    }

    @Test
    void sshCommandReadsErrorsWhileItsOutputAndOnlyItsOwn() throws Exception {
        // Anonymous subclass with empty log hooks, so executeCommand runs without writing log
        // files.
        DMCAbstractSshCommon ssh = new DMCAbstractSshCommon("127.0.0.1", "dmc", "secret") {
            @Override
            protected void addLogFile(String log) {
            }

            @Override
            protected void addLogErrorFile(String logError) {
            }

            @Override
            protected void closeLogFile() {
            }
        };
        ssh.connect();
        // Writes 3,000,000 'e' bytes to stderr, then "out" to stdout, and exits with code 2.
        Path noisy = Files.writeString(dir.resolve("noisy.sh"), "head -c 3000000 /dev/zero | tr '\\0' e >&2\necho out\nexit 2\n");
        // If stderr were not read while the command runs, the command could block; the preemptive
        // timeout turns such a hang into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            DMCJson first = ssh.executeCommand("sh " + noisy);
            assertEquals(2, first.getIntValue("exit-code"));
            assertTrue(first.getStringValue("error-text").length() > 3000000);
        });
        // A second command on the same connection must report only its own, empty, error text and
        // exit code 0.
        DMCJson second = ssh.executeCommand("true");
        assertEquals(0, second.getIntValue("exit-code"));
        assertEquals("", second.getStringValue("error-text"));
        ssh.disconnect();
    }

    @Test
    void oldControllerConnectsResetsStatusesAndReturns() {
        // The old controller's startController must return within 60 seconds, unlike
        // DMCComputingController2.start.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new DMCComputingController().startController());
    }

    /**
     * Checks the status, the count and a restart time about an hour ahead. The window is 55 to 61
     * minutes from now, so the time that passed since the failure still fits.
     */
    private static void assertErrorRestart(int idWork, int restartCount) throws Exception {
        ResultSet r = row(idWork);
        assertEquals("ERROR RUNNING - RESTART", r.getString("WORK_STATUS"));
        assertEquals(restartCount, r.getInt("RESTART_COUNT"));
        LocalDateTime restart = r.getTimestamp("RESTART_TIME").toLocalDateTime();
        assertTrue(restart.isAfter(LocalDateTime.now().plusMinutes(55)) && restart.isBefore(LocalDateTime.now().plusMinutes(61)), restart::toString);
    }

    /**
     * The hex parameters are the text after the last space of a launched line.
     */
    private static JsonObject params(String line) throws Exception {
        return JsonParser.parseString(DMCHex.get().decodeString(line.substring(line.lastIndexOf(' ') + 1))).getAsJsonObject();
    }

    /**
     * Lines of launched.txt, or an empty list before the script has run.
     */
    private static List<String> launched() throws Exception {
        Path f = dir.resolve("launched.txt");
        return Files.exists(f) ? Files.readAllLines(f) : List.of();
    }

    private static String line(String applicationFile) throws Exception {
        // The first launch whose line names the given jar; it throws if that jar was never
        // launched.
        return launched().stream().filter(l -> l.contains(applicationFile)).findFirst().orElseThrow();
    }

    private static String log(String folder, int idWork) throws Exception {
        // The logs sit in app/log, beside app/bin, the working folder set in setUp.
        Path f = dir.resolve("app/log/" + folder + "/work-id=" + idWork);
        return Files.exists(f) ? Files.readString(f) : "";
    }

    /**
     * Opens a new statement for each call and asserts that the row exists; the result is left on
     * that row.
     */
    private static ResultSet row(int idWork) throws Exception {
        ResultSet r = db.createStatement().executeQuery("SELECT * FROM cat_id10_computing WHERE ID_WORK = " + idWork);
        assertTrue(r.next());
        return r;
    }

    private static String status(int idWork) throws Exception {
        return row(idWork).getString("WORK_STATUS");
    }

    private static void sql(String sql) throws Exception {
        db.createStatement().execute(sql);
    }

    /**
     * A condition that may throw, so await can run JDBC and file checks.
     */
    private interface Check { boolean ok() throws Exception; }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, then fails the test.
     */
    private static void await(Check check) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (check.ok()) return;
            Thread.sleep(100);
        }
        fail("не дождались");
    }

    /**
     * Port 0 with backlog 1 on loopback makes the OS pick a free port, which is released when the
     * socket closes.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
