package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.socket.netty.server.DMCSocketNettyServer;
import kz.welrelio.packages.socket.netty.server.data.DMCServerDataHandler;
import kz.welrelio.packages.socket.netty.server.examples.DMCSocketsLogs;
import kz.welrelio.packages.socket.netty.server.examples.DMCSocketsPools;
import kz.welrelio.packages.spark.DMCSpark;
import kz.welrelio.packages.spark.DMCSparkCommon;

/** Spark-работы DMCSpark и DMCSparkCommon на локальном Spark, Hadoop file:/// вместо HDFS */
class SparkWorksTest {

    /**
     * The directory is static so the source written once in setUp is shared by all tests.
     */
    @TempDir
    static Path dir;
    static Connection db;

    @BeforeAll
    static void setUp() throws Exception {
        TestDatabase.loadSchema();
        db = TestDatabase.jdbc();
        // Each test uses one of these work ids.
        db.createStatement().execute("INSERT INTO cat_id10_computing (ID_WORK, WORK_NAME) VALUES (1, 'spark-1'), (2, 'spark-2'), (3, 'spark-3')");
        // Six data rows under a header; assertMergedDay expects a total of 6.
        Files.writeString(Files.createDirectories(dir.resolve("sales")).resolve("sales.csv"), "id,name\n1,a\n2,b\n3,c\n4,d\n5,e\n6,f\n");
    }

    // работа в дочерней JVM: она завершается System.exit
    public static class Work {
        /**
         * args[0] picks the mode: "common" runs DMCSparkCommon, "error" reads a missing path, and
         * any other value runs the normal DMCSpark flow. args[1] is the hex parameters.
         */
        public static void main(String[] args) throws Exception {
            if (args[0].equals("common")) {
                common(args[1]);
                return;
            }
            DMCSpark work = DMCSpark.get(Work.class).setParams(args[1]).startWork();
            try {
                // Error mode opens a session without the source name and reads source + "missing",
                // which does not exist. The read throws, and errorWork handles the exception.
                SparkSession spark = args[0].equals("error") ? work.getSparkSession() : work.getSparkSession("sales");
                String source = work.getRootDataSourcePath(work.getListDataSources()[0]);
                // setSaveDate names the app parameter that holds the date; the save path adds
                // year/month/day folders from it.
                String out = work.setSaveDate("date").getYMDSavePath();
                // repartition(3) forces three part files, so there is something to merge.
                spark.read().option("header", "true").csv(source + (args[0].equals("error") ? "missing" : ""))
                        .repartition(3).write().parquet(out);
                work.mergeParquetFilesInFolder(out);
                // createAppObject replaces RUN_PARAMS with a new date, but the manual-run test
                // still expects the original app value in the database.
                work.createAppObject().addJsonParam("date", "16.06.2024");
                work.finishWork();
            } catch (Exception e) {
                work.errorWork(e);
            }
        }

        static void common(String hex) throws Exception {
            DMCSparkCommon work = DMCSparkCommon.get(Work.class).setParams(hex);
            work.startWork();
            try {
                SparkSession spark = work.getSparkSessionWithHive("sales");
                String out = work.setSaveDate("date").getSavePathWithYearMonthDay();
                spark.read().option("header", "true").csv(work.getRootDataSourcePath("sales")).repartition(3).write().parquet(out);
                work.mergeParquetFilesInFolder(out);
                spark.sql("CREATE TABLE sales_day USING parquet LOCATION '" + out + "'");
                // The logged text carries the default file system and the row count; the common
                // test looks for it in computing_log.
                work.log(DMCStatuses.LOG_INFO, "fs.defaultFS=" + spark.conf().get("fs.defaultFS") + " rows=" + spark.table("sales_day").count());
                work.finishWork();
            } catch (Exception e) {
                work.errorWork(e);
            }
        }
    }

    // параметры как у DMCSchedulerHash.generateRun, с разделами config и file-configuration
    static String params(int id, Path save, int socketPort) throws Exception {
        // Format arguments in order are: id, is-manual-start (true when socketPort is 0), the
        // socket port, the warehouse, source and save paths. %1$d reuses the id in name-work.
        JsonObject p = JsonParser.parseString("""
                {"system": {"id-work": "%d", "name-work": "spark-%1$d", "description": "spark", "wait-for": "0", "restart-count": "0",
                   "max-restart": "3", "wait-seconds": "600", "increment-type": "EVERY_DAY", "increment-step": "1", "off-set": "0",
                   "work-start-time": "01.06.2024 00:00:00", "type-computing": "СT_PRODUCTION", "type-programm": "SPARK",
                   "is-manual-start": %b, "socket": {"host": "127.0.0.1", "port": %d}},
                 "config": {"data-sources": ["sales"]},
                 "hdfs": {"fs.defaultFS": "file:///"},
                 "spark": {"spark.master": "local[2]", "spark.ui.enabled": "false", "spark.driver.host": "127.0.0.1",
                   "spark.driver.bindAddress": "127.0.0.1", "spark.sql.shuffle.partitions": "2", "spark.sql.warehouse.dir": "%s"},
                 "paths": {"sales": "%s", "current-save-path": "%s"},
                 "app": {"date": "15.06.2024"}}""".formatted(id, socketPort == 0, socketPort, dir.resolve("warehouse"),
                dir.resolve("sales"), save)).getAsJsonObject();
        // file-configuration carries TestDatabase's connection settings so the child JVM can reach
        // the same database.
        p.add("file-configuration", new Gson().toJsonTree(TestDatabase.config()));
        return DMCHex.get().encodeString(p.toString());
    }

    static int run(String kind, String hex) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Copies the --add-opens flags this JVM started with, so the child gets the same module
        // access.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("--add-opens")).forEach(cmd::add);
        cmd.addAll(List.of("-Dmail.smtp.host=" + System.getProperty("mail.smtp.host"), "-Dmail.smtp.port=" + System.getProperty("mail.smtp.port"),
                "-cp", System.getProperty("java.class.path"), Work.class.getName(), kind, hex));
        Path log = dir.resolve(kind + ".log");
        // The child works in the temporary folder. Output and errors go into one log per kind,
        // printed only when the exit code is nonzero.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A child still running after four minutes fails the test.
        assertTrue(p.waitFor(4, TimeUnit.MINUTES), kind + " не завершилась");
        if (p.exitValue() != 0) System.out.println(Files.readString(log));
        return p.exitValue();
    }

    // папка дня: один объединенный файл со всеми строками
    static void assertMergedDay(Path save) throws Exception {
        Path day = save.resolve("2024/06/15");
        try (Stream<Path> files = Files.list(day)) {
            // Hidden and underscore-prefixed names, such as Spark's _SUCCESS and .crc files, are
            // ignored, leaving only the merged file.
            assertEquals(List.of("merged_datafile.parq"), files.map(f -> f.getFileName().toString())
                    .filter(n -> !n.startsWith(".") && !n.startsWith("_")).toList());
        }
        List<BlockMetaData> blocks = ParquetFileReader.readFooter(new Configuration(),
                new org.apache.hadoop.fs.Path(day.resolve("merged_datafile.parq").toUri())).getBlocks();
        // The row counts of all blocks in the merged file must sum to the six source rows.
        assertEquals(6, blocks.stream().mapToLong(BlockMetaData::getRowCount).sum());
    }

    static String value(String sql) throws Exception {
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            // Returns the first column of the first row, or null when there is no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void sparkWorkWritesMergesAndFinishes() throws Exception {
        Path save = dir.resolve("save-1");
        // socketPort 0 makes the run manual, so no message server is started.
        assertEquals(0, run("spark", params(1, save, 0)));
        assertMergedDay(save);
        // ручной запуск: RUN_PARAMS остаются исходными, статус STAND BY
        assertEquals("STAND BY|{\"date\":\"15.06.2024\"}|2024-06-01 00:00:00",
                value("SELECT CONCAT_WS('|', WORK_STATUS, RUN_PARAMS, WORK_START_TIME) FROM cat_id10_computing WHERE ID_WORK = 1"));
        // Exactly one FINISH_APP record is written for the work.
        assertEquals("1", value("SELECT COUNT(*) FROM computing_log WHERE ID_WORK = 1 AND EVENT_TYPE = 'FINISH_APP'"));
    }

    @Test
    void sparkCommonWorkTakesHdfsSectionAndFinishes() throws Exception {
        Path save = dir.resolve("save-2");
        assertEquals(0, run("common", params(2, save, 0)));
        assertMergedDay(save);
        assertEquals("STAND BY|{\"date\":\"15.06.2024\"}",
                value("SELECT CONCAT_WS('|', WORK_STATUS, RUN_PARAMS) FROM cat_id10_computing WHERE ID_WORK = 2"));
        // The logged line shows that the hdfs section set fs.defaultFS and that the table over the
        // merged folder holds 6 rows.
        assertEquals("1", value("SELECT COUNT(*) FROM computing_log WHERE ID_WORK = 2 AND DESCRIPTION = 'fs.defaultFS=file:/// rows=6'"));
    }

    @Test
    void failedWorkWaitsForRestartWithExitCode1000() throws Exception {
        // автоматический запуск: сообщения идут через сервер сообщений, работают потоки PID и статистики Spark
        System.setProperty("user.dir", dir + "/bin/");
        // The test process connects to the configuration database so the message server started
        // below can store what the child sends.
        TestDatabase.connectConfiguration();
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        DMCSocketNettyServer server = DMCSocketNettyServer.get().setPort(port).initializePools(DMCSocketsPools.class)
                .initializeLogs(DMCSocketsLogs.class).setDataHandler(DMCServerDataHandler.class).serverListen();
        // 1000 & 0xFF is 232, the status the parent actually sees.
        assertEquals(1000 & 0xFF, run( // System.exit(1000): ОС оставляет младший байт
                "error", params(3, dir.resolve("save-3"), port)));
        String memory = "SELECT COUNT(*) FROM computing_log WHERE ID_WORK = 3 AND EVENT_TYPE = 'MEMORY_USED'";
        // Polls up to about 10 seconds for the first MEMORY_USED record, then waits 500 ms for
        // late messages before shutdown.
        for (int i = 0; i < 100 && value(memory).equals("0"); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        server.serverShutDown();
        assertEquals("WAIT AND RESTART|1", value("SELECT CONCAT_WS('|', WORK_STATUS, RESTART_COUNT) FROM cat_id10_computing WHERE ID_WORK = 3"));
        // wait-seconds is 600, so the restart time must lie more than 500 seconds ahead.
        assertTrue(LocalDateTime.parse(value("SELECT DATE_FORMAT(RESTART_TIME, '%Y-%m-%dT%T') FROM cat_id10_computing WHERE ID_WORK = 3"))
                .isAfter(LocalDateTime.now().plusSeconds(500)));
        assertEquals("1", value("SELECT COUNT(*) FROM computing_log WHERE ID_WORK = 3 AND EVENT_TYPE = 'ERROR' AND DESCRIPTION LIKE '%Path does not exist%'"));
        // Exactly one memory record must remain once the server has stopped.
        assertEquals("1", value(memory));
    }

    @Test
    void pathRulesFilesAndRunParamsBuilder() throws Exception {
        Path save = dir.resolve("save-4");
        // DMCSpark is used in-process here; setParams only parses the parameters.
        DMCSpark work = DMCSpark.get().setParams(params(1, save, 0));
        assertArrayEquals(new String[]{"sales"}, work.getListDataSources());
        assertEquals(save + "/", work.getRootSavePath()); // список источников не удаляет путь сохранения
        // Source and save roots end with a slash.
        assertEquals(dir.resolve("sales") + "/", work.getRootDataSourcePath("sales"));
        assertEquals(save + "/2024/06/15", work.setSaveDate("date").getYMDSavePath());
        assertEquals(save + "/2024/06", work.getYMSavePath());
        assertTrue(work.getGlobalParam("system->increment-step").getAsBoolean()); // "1" читается как true

        Path from = Files.createDirectories(dir.resolve("move/from")), to = Files.createDirectories(dir.resolve("move/to"));
        // Fixtures: .parquet, .parq and .csv files in the source folder, plus an older .parquet
        // file already in the target.
        for (Path f : List.of(from.resolve("a.parquet"), from.resolve("b.parq"), from.resolve("c.csv"), to.resolve("old.parquet"))) {
            Files.writeString(f, "x");
        }
        // After the move, the .parquet and .parq files are in the target, the .csv stays behind,
        // and the older target file is gone.
        work.moveFolder(from.toString(), to.toString());
        assertTrue(work.fileOrDirExists(to + "/a.parquet") && work.fileOrDirExists(to + "/b.parq") && work.fileOrDirExists(from + "/c.csv"));
        assertFalse(work.fileOrDirExists(to + "/old.parquet") || work.fileOrDirExists(from + "/a.parquet"));
        work.deleteDirectory(to.toString());
        assertFalse(work.fileOrDirExists(to.toString()));

        // RUN_PARAMS: правка исходного объекта app или новый объект
        assertEquals("{\"date\":\"16.06.2024\"}", work.setAppObject().addJsonParam("date", "16.06.2024").getJsonString());
        // createAppObject starts empty. deleteJsonParam removes tmp, so only date and files
        // remain.
        work.createAppObject().addJsonParam("date", "17.06.2024").addJsonArray("files", new String[]{"a.parq", "b.parq"})
                .addJsonParam("tmp", "x").deleteJsonParam("tmp");
        assertEquals("{\"date\":\"17.06.2024\",\"files\":[\"a.parq\",\"b.parq\"]}", work.getJsonString());
    }
}
