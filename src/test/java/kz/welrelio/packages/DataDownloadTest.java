/*
 * Runs the download worker DMCLoadWorker the way the master runs it, in a child JVM with
 * hex-encoded JSON parameters built from a MASTER_FULL_LOAD_CONTROLLER row. The tests then check
 * what it produced: Parquet or CSV files, records in a Kafka topic, the work row moved on by one
 * day, work-log and validation rows, and the restart and error emails caught by GreenMail. setUp
 * creates source data in MariaDB on the test database port and in PostgreSQL on 5432. Each source
 * holds the same four rows, three on 01.01.2024 and one on 02.01.2024, and setUp registers data
 * sources 1 (MDB), 2 (PG) and 3 (BAD, with a refused login). Each test inserts its own work with
 * work(), runs it with run() and checks the results.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;
import kz.welrelio.packages.configuration.DMCConfigFile;
import kz.welrelio.packages.configuration.DMCSetParameters;
import kz.welrelio.packages.controllers.download.datasource.DMCLoadWorker;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.parameters.DMCParameters;

/** Воркер загрузки запускается как его запускает мастер (java ... HEX) и пишет файл или Kafka, статус и лог */
class DataDownloadTest {

    /**
     * Both placeholders take period bounds as dd.MM.yyyy HH:mm:ss text. For 01.01.2024 00:00 to
     * 02.01.2024 00:00, rows 1 to 3 match and row 4 (02.01 01:00) does not, so 3 rows.
     */
    static final String MDB_SCRIPT = "SELECT ID, NAME, DT FROM t_rows WHERE DT >= STR_TO_DATE(?, '%d.%m.%Y %H:%i:%s')"
            + " AND DT < STR_TO_DATE(?, '%d.%m.%Y %H:%i:%s')";
    /**
     * Avro schema with ID, NAME and DT as nullable strings, stored on each work.
     */
    static final String AVRO = "{\"type\":\"record\",\"name\":\"row\",\"fields\":["
            + "{\"name\":\"ID\",\"type\":[\"null\",\"string\"],\"default\":null},"
            + "{\"name\":\"NAME\",\"type\":[\"null\",\"string\"],\"default\":null},"
            + "{\"name\":\"DT\",\"type\":[\"null\",\"string\"],\"default\":null}]}";

    /**
     * Temporary folder that serves as the workers' working folder and the root of DEST_PATH.
     */
    static Path tmp;
    /**
     * Connection to the DMC schema, used to insert works and read back status and logs.
     */
    static Connection dmc;
    /**
     * SMTP server that catches the workers' notification mail.
     */
    static GreenMail mail;

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        tmp = dir;
        TestDatabase.loadSchema();
        dmc = TestDatabase.jdbc();
        // file-configuration, которую мастер передает воркеру
        DMCConfigFile.get().readConfigFile(TestDatabase.configurationFolder(dir).resolve("database.conf").toString());
        // Root with an empty password on the test MariaDB, and postgres on the default PostgreSQL
        // port.
        try (Connection src = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + TestDatabase.PORT + "/", "root", "");
             Connection pg = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
            // The source database is dropped and rebuilt, so each run starts from the same four
            // rows. The procedure returns rows before 2024-01-02, which is 3 rows.
            exec(src, "DROP DATABASE IF EXISTS dmc_download_src", "CREATE DATABASE dmc_download_src", "USE dmc_download_src",
                    "CREATE TABLE t_rows (ID INT, NAME VARCHAR(20), DT DATETIME)",
                    "INSERT INTO t_rows VALUES (1,'a','2024-01-01 01:00:00'),(2,'b','2024-01-01 02:00:00'),"
                            + "(3,'c','2024-01-01 03:00:00'),(4,'d','2024-01-02 01:00:00')",
                    "CREATE PROCEDURE t_rows_of_day() SELECT ID, NAME, DT FROM t_rows WHERE DT < '2024-01-02'");
            // The PostgreSQL database is created here, and its table is made below over a
            // connection to that new database.
            exec(pg, "DROP DATABASE IF EXISTS datadownloadtest", "CREATE DATABASE datadownloadtest");
        }
        try (Connection pg = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/datadownloadtest", "postgres", "")) {
            exec(pg, "CREATE TABLE t_rows (id INT, name VARCHAR(20), dt TIMESTAMP)",
                    "INSERT INTO t_rows VALUES (1,'a','2024-01-01 01:00'),(2,'b','2024-01-01 02:00'),"
                            + "(3,'c','2024-01-01 03:00'),(4,'d','2024-01-02 01:00')");
        }
        // Source 3 logs in as a user with a wrong password so its load fails, and it has an email
        // address so failures are mailed.
        exec(dmc, "INSERT INTO cat_id01_data_sources (ID_DATASOURCE, DATA_SOURCE_NAME, DATASOURCE_TYPE, HOST, PORT, LOGIN,"
                + " PASSWORD, DATABASE_NAME, RUNNER, EMAIL) VALUES"
                + " (1,'MDB','RDB_MARIADB','127.0.0.1'," + TestDatabase.PORT + ",'root','','dmc_download_src','packages-1.0.jar',NULL),"
                + " (2,'PG','RDB_POSTGRESQL','127.0.0.1',5432,'postgres','','datadownloadtest','packages-1.0.jar',NULL),"
                + " (3,'BAD','RDB_MARIADB','127.0.0.1'," + TestDatabase.PORT + ",'dmc_nobody','wrong','dmc_download_src',"
                + "'packages-1.0.jar','ops@dmc.test')");
        // GreenMail on a free loopback port; run passes this port to the worker as mail.smtp.port.
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        mail.start();
    }

    @AfterAll
    static void tearDown() {
        mail.stop();
    }

    @Test
    void mariaDbPeriodToParquet() throws Exception {
        int id = work(1, "PARQ", "PARQUET", MDB_SCRIPT, null);
        run(id, 0);
        // The path is DEST_PATH / source name / section / the yyyy/MM/dd of the period /
        // ddMMyyyy.parq.
        String file = tmp + "/data/MDB/PARQ/2024/01/01/01012024.parq";
        assertEquals(3, parquetRows(file));
        // No file with the _downloading_ suffix may remain after a successful load.
        assertFalse(Files.exists(Path.of(file + "_downloading_")));
        ResultSet log = assertSuccessAndNextDay(id, 3);
        assertEquals(3, log.getLong("COUNTS_SOURCE"));
        // The decimal separator is normalised before comparing, so "100.00%" and "100,00%" both
        // pass.
        assertEquals("100,00%", log.getString("PERCENT_COMPLEATE").replace('.', ','));
        assertEquals(LocalDateTime.of(2024, 1, 1, 0, 0), log.getObject("PERIOD_DOWNLOAD_START", LocalDateTime.class));
        assertTrue(log.getString("DESCRIPTION").contains("Загрузка завершена"));
        // The validation row is keyed by source name and section joined with a dot.
        ResultSet valid = one("SELECT * FROM act_id07_download_validation WHERE DATA_SOURCE_NAME='MDB.PARQ'");
        assertEquals(3, valid.getInt("SOURCE_FILE_LINES"));
        assertEquals(LocalDateTime.of(2024, 1, 1, 0, 0), valid.getObject("VALIDATION_DATE_TIME", LocalDateTime.class));
    }

    @Test
    void mariaDbProcedureToCsv() throws Exception {
        // A procedure call has no period placeholders; SCRIPT_TYPE tells the worker to run it as a
        // procedure.
        int id = work(1, "CSV", "CSV", "CALL t_rows_of_day()", "SCRIPT_TYPE='PROCEDURE'");
        run(id, 0);
        List<String> lines = Files.readAllLines(Path.of(tmp + "/data/MDB/CSV/2024/01/01/01012024.csv"));
        // A header line first, then rows separated by the ';' from DEST_COLUMN_DELIMETER.
        assertEquals(List.of("ID;NAME;DT", "1;a;2024-01-01 01:00:00", "2;b;2024-01-01 02:00:00", "3;c;2024-01-01 03:00:00"), lines);
        // For this procedure no source count is obtained, and the percentage column says so.
        assertEquals("COUNT NOT RECEIVED", assertSuccessAndNextDay(id, 3).getString("PERCENT_COMPLEATE"));
    }

    @Test
    void postgreSqlPeriodToParquet() throws Exception {
        // The same period strings, parsed by PostgreSQL with to_timestamp in DD.MM.YYYY format.
        int id = work(2, "PARQ", "PARQUET", "SELECT id, name, dt FROM t_rows WHERE dt >= to_timestamp(?, 'DD.MM.YYYY HH24:MI:SS')"
                + " AND dt < to_timestamp(?, 'DD.MM.YYYY HH24:MI:SS')", null);
        run(id, 0);
        assertEquals(3, parquetRows(tmp + "/data/PG/PARQ/2024/01/01/01012024.parq"));
        assertEquals(3, assertSuccessAndNextDay(id, 3).getLong("COUNTS_SOURCE"));
    }

    @Test
    void sequenceTakesRowsFromLastSequenceAndStoresTheNext() throws Exception {
        // LAST_SEQUENCE 2 selects IDs 2, 3 and 4, so 3 rows; the file is named after the starting
        // value.
        int id = work(1, "SEQ", "PARQUET", "SELECT ID, NAME FROM t_rows WHERE ID >= ?", "FILTER_METHOD='FM_SEQUENCE',"
                + " SEQUENCE_FIELD='ID', LAST_SEQUENCE=2, PARAM_START=NULL, PARAM_END=NULL, RUN_TYPE='EVERY_TIME', RUN_STEP='00:10:00'");
        run(id, 0);
        assertEquals(3, parquetRows(tmp + "/data/MDB/SEQ/sequence-2.parq"));
        ResultSet work = one("SELECT * FROM cat_id02_data_download WHERE ID_WORK=" + id);
        // The next value is one past the largest ID loaded: 4 + 1 = 5.
        assertEquals(5, work.getInt("LAST_SEQUENCE"));
        // EVERY_TIME with a 00:10:00 step moves the start from 02.01.2024 00:00 to 00:10.
        assertEquals(LocalDateTime.of(2024, 1, 2, 0, 10), work.getObject("WORK_START_TIME", LocalDateTime.class));

        // запуск без новых строк (без подсчета строк источника) номер не сдвигает
        exec(dmc, "UPDATE cat_id02_data_download SET WORK_CONFIGURATION='{\"data-download\":{\"get-count-source\":false}}' WHERE ID_WORK=" + id);
        run(id, 0);
        assertEquals(5, one("SELECT LAST_SEQUENCE FROM cat_id02_data_download WHERE ID_WORK=" + id).getInt(1));
    }

    @Test
    void rowsToKafkaAsJson(@TempDir Path kafkaDir) throws Exception {
        // One free port for the broker's client listener; startKafka picks another for the
        // controller.
        int port = freePort();
        KafkaRaftServer broker = startKafka(kafkaDir, port);
        try {
            // The work sends rows to topic dmc-rows with 2 threads and 2 records per batch.
            int id = work(1, "KAFKA", "KAFKA", MDB_SCRIPT, "WORK_CONFIGURATION='{\"kafka-thread\":{\"thread-count\":2,"
                    + "\"record-count\":2},\"kafka-producer\":{\"bootstrap.servers\":\"127.0.0.1:" + port + "\","
                    + "\"key.serializer\":\"org.apache.kafka.common.serialization.StringSerializer\","
                    + "\"value.serializer\":\"org.apache.kafka.common.serialization.StringSerializer\",\"linger.ms\":60000,"
                    + "\"topic\":\"dmc-rows\"}}'"); // сообщения уходят до конца работы, а не по linger.ms
            run(id, 0);
            assertSuccessAndNextDay(id, 3);
            Properties props = new Properties();
            props.put("bootstrap.servers", "127.0.0.1:" + port);
            props.put("group.id", "test");
            props.put("auto.offset.reset", "earliest");
            // A sorted set keeps the distinct NAME values, so duplicates and order do not matter.
            Set<String> names = new TreeSet<>();
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
                consumer.subscribe(List.of("dmc-rows"));
                // Polls in 1-second steps for up to 60 seconds, until all three names are seen,
                // reading from the earliest offset.
                long end = System.currentTimeMillis() + 60000;
                while (names.size() < 3 && System.currentTimeMillis() < end) {
                    for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofSeconds(1))) {
                        names.add(JsonParser.parseString(r.value()).getAsJsonObject().get("NAME").getAsString());
                    }
                }
            }
            assertEquals(Set.of("a", "b", "c"), names);
        } finally {
            // The broker is stopped even when an assertion fails.
            broker.shutdown();
        }
    }

    @Test
    void existingDestinationNotReplacedIsSkipped() throws Exception {
        // A file already at the destination path with the content "old".
        Path file = Files.createDirectories(tmp.resolve("data/MDB/SKIP/2024/01/01")).resolve("01012024.parq");
        Files.writeString(file, "old");
        int id = work(1, "SKIP", "PARQUET", MDB_SCRIPT, null);
        run(id, 0);
        assertEquals("old", Files.readString(file));
        // A skipped load reports -1 destination rows, and the description says the file already
        // exists.
        assertTrue(assertSuccessAndNextDay(id, -1).getString("DESCRIPTION").contains("уже существует"));
    }

    @Test
    void refusedLoginRestartsThenErrors() throws Exception {
        // One restart is allowed, with a 600-second wait before it.
        int id = work(3, "BAD", "PARQUET", MDB_SCRIPT, "RESTART_MAX=1, RESTART_WAIT_SECONDS=600");
        run(id, 1000 % 256); // exit(1000), как errorWork; код выхода процесса - 8 бит
        ResultSet work = one("SELECT * FROM cat_id02_data_download WHERE ID_WORK=" + id);
        // First failure: the work waits to restart, count 1, about 600 seconds ahead (the check
        // allows more than 500).
        assertEquals("WAIT AND RESTART", work.getString("WORK_STATUS"));
        assertEquals(1, work.getInt("RESTART_COUNT"));
        assertTrue(work.getObject("RESTART_TIME", LocalDateTime.class).isAfter(LocalDateTime.now().plusSeconds(500)));
        assertEquals("WAIT AND RESTART", one("SELECT STATUS FROM act_id04_work_log WHERE ID_LOG=" + id).getString(1));

        // The restart time is moved into the past so the next run is the allowed restart; its
        // failure goes over RESTART_MAX.
        exec(dmc, "UPDATE cat_id02_data_download SET RESTART_TIME = NOW() - INTERVAL 1 MINUTE WHERE ID_WORK=" + id);
        run(id, 1000 % 256); // exit(1000), как errorWork; код выхода процесса - 8 бит
        work = one("SELECT * FROM cat_id02_data_download WHERE ID_WORK=" + id);
        // Count 2 is over the maximum of 1, so the work is marked skipped and SKIP_JOB is set.
        assertEquals("ERROR - (SKIP)", work.getString("WORK_STATUS"));
        assertEquals(1, work.getInt("SKIP_JOB"));
        assertEquals(2, work.getInt("RESTART_COUNT"));
        MimeMessage[] mails = mail.getReceivedMessages();
        // One mail for each failure, in order: wait-and-restart first, then error-and-cancel.
        assertEquals(2, mails.length);
        assertEquals("DMC-Wait & Restart-Download - BAD.BAD", mails[0].getSubject());
        assertEquals("DMC-Error & Cancel-Download - BAD.BAD", mails[1].getSubject());
    }

    /** работа загрузки: MariaDB/PostgreSQL источник, период 01.01.2024, каждый день */
    static int work(int dataSource, String section, String fileType, String script, String set) throws Exception {
        // Every work has a local file system destination under tmp/data, yyyy/MM/dd folders, a ';'
        // delimiter, SQL and date-time filtering, and an EVERY_DAY schedule with step 1. It also
        // starts at 2024-01-02 and covers the period 01.01.2024 to 02.01.2024.
        PreparedStatement ps = dmc.prepareStatement("INSERT INTO cat_id02_data_download (ID_DATASOURCE, DATA_SECTION,"
                + " DEST_FILE_TYPE, DEST_STORAGE_TYPE, DEST_PATH, DEST_FORMAT_PATH, DEST_COLUMN_DELIMETER, SOURCE_SCRIPT,"
                + " SCRIPT_TYPE, FILTER_METHOD, AVRO_CHEMA, RUN_TYPE, RUN_STEP, WORK_START_TIME, PARAM_START, PARAM_END)"
                + " VALUES (?,?,?,'LOCAL_FILE_SYSTEM',?,'yyyy/MM/dd',';',?,'SQL','FM_DATETIME',?,'EVERY_DAY','1',"
                + " '2024-01-02','2024-01-01','2024-01-02')", Statement.RETURN_GENERATED_KEYS);
        ps.setInt(1, dataSource);
        ps.setString(2, section);
        ps.setString(3, fileType);
        ps.setString(4, tmp + "/data");
        ps.setString(5, script);
        ps.setString(6, AVRO);
        ps.executeUpdate();
        ResultSet keys = ps.getGeneratedKeys();
        keys.next();
        // The generated ID_WORK identifies the work in every later query.
        int id = keys.getInt(1);
        // The optional text is a raw SET clause that overrides the defaults above.
        if (set != null) exec(dmc, "UPDATE cat_id02_data_download SET " + set + " WHERE ID_WORK=" + id);
        return id;
    }

    /** параметры работы как их собирает мастер (DMCConfiguration.refreshJobList), воркер в дочерней JVM */
    static void run(int id, int exitCode) throws Exception {
        // The view row holds everything the master reads for this work; DMCSetParameters copies it
        // into the DMCParameters instance.
        ResultSet rs = one("SELECT * FROM MASTER_FULL_LOAD_CONTROLLER WHERE ID_WORK=" + id);
        DMCSetParameters.get().setParameters(rs);
        // idLog is the work id, so the log row for each run is looked up by ID_LOG = id.
        DMCParameters.get().addJsonParam("dsValidateName", DMCParameters.get().getDownloadDataSourceName())
                .addJsonParam("idLog", id)
                .addJsonParam("addToPool", LocalDateTime.now().withNano(0))
                .deleteJsonParam("runParameters");
        // The child JVM gets this JVM's java and classpath, plus the GreenMail host and port.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dmail.smtp.host=127.0.0.1",
                "-Dmail.smtp.port=" + mail.getSmtp().getPort()));
        // The --add-opens options of this JVM are copied, so the child runs with the same module
        // access.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("--add-opens")).forEach(cmd::add);
        cmd.add(DMCLoadWorker.class.getName());
        // The worker's only program argument is the parameter JSON, hex-encoded.
        cmd.add(DMCHex.get().encodeString(DMCParameters.get().getJsonString()));
        Path out = tmp.resolve("worker-" + id + ".log");
        // The working folder is tmp; all output goes to worker-<id>.log, which is shown if the
        // exit code does not match.
        Process p = new ProcessBuilder(cmd).directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // Fails if the worker has not exited within 3 minutes.
        assertTrue(p.waitFor(3, TimeUnit.MINUTES));
        assertEquals(exitCode, p.exitValue(), () -> read(out));
    }

    /** успех: STAND BY, следующий период (день), строка лога SUCCESS */
    static ResultSet assertSuccessAndNextDay(int id, long countsDest) throws Exception {
        // Success means STAND BY, ID_LOG cleared, the start moved from 02.01 to 03.01, and the
        // period moved from 01.01–02.01 to 02.01–03.01.
        ResultSet work = one("SELECT * FROM cat_id02_data_download WHERE ID_WORK=" + id);
        assertEquals("STAND BY", work.getString("WORK_STATUS"));
        assertNull(work.getObject("ID_LOG"));
        assertEquals(LocalDateTime.of(2024, 1, 3, 0, 0), work.getObject("WORK_START_TIME", LocalDateTime.class));
        assertEquals(LocalDateTime.of(2024, 1, 2, 0, 0), work.getObject("PARAM_START", LocalDateTime.class));
        assertEquals(LocalDateTime.of(2024, 1, 3, 0, 0), work.getObject("PARAM_END", LocalDateTime.class));
        // The SUCCESS log row for this run, returned so callers can check more columns.
        ResultSet log = one("SELECT * FROM act_id04_work_log WHERE ID_LOG=" + id);
        assertEquals("SUCCESS", log.getString("STATUS"));
        assertEquals(id, log.getInt("ID_WORK"));
        assertEquals(countsDest, log.getLong("COUNTS_DEST"));
        assertNotNull(log.getObject("END_TIME"));
        return log;
    }

    /**
     * A single node runs as both broker and controller, with the controller on a second free port.
     */
    static KafkaRaftServer startKafka(Path dir, int port) throws Exception {
        int controller = freePort();
        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.put("log.dirs", dir.resolve("logs").toString());
        // With a single broker, the offsets topic can only have a replication factor of 1, and the
        // consumer group can join without delay.
        p.put("offsets.topic.replication.factor", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        Path conf = dir.resolve("server.properties");
        try (var w = Files.newBufferedWriter(conf)) {
            p.store(w, null);
        }
        // The storage folder is formatted with a random cluster id before startup; a non-zero
        // result fails the test.
        assertEquals(0, StorageTool.execute(new String[]{"format", "-t", Uuid.randomUuid().toString(), "-c", conf.toString()}));
        KafkaRaftServer server = new KafkaRaftServer(new KafkaConfig(p), Time.SYSTEM);
        server.startup();
        return server;
    }

    /**
     * Reads the row count from the Parquet file's metadata, without reading the rows.
     */
    static long parquetRows(String file) throws Exception {
        try (ParquetFileReader reader = ParquetFileReader.open(HadoopInputFile.fromPath(
                new org.apache.hadoop.fs.Path(file), new Configuration()))) {
            return reader.getRecordCount();
        }
    }

    /**
     * Asserts that there is at least one row and returns the result on the first row, with the SQL
     * as the failure message.
     */
    static ResultSet one(String sql) throws Exception {
        ResultSet rs = dmc.createStatement().executeQuery(sql);
        assertTrue(rs.next(), sql);
        return rs;
    }

    /**
     * Runs each statement in order on a new statement.
     */
    static void exec(Connection c, String... sqls) throws Exception {
        for (String sql : sqls) c.createStatement().execute(sql);
    }

    /**
     * Used only for a failure message, so a read error is returned as text instead of thrown.
     */
    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Port 0 lets the OS pick a free port, which is released when the socket closes.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
