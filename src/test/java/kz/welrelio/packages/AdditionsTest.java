/*
 * Integration tests for the addition mechanism. A PostgreSQL database and a MariaDB schema each
 * hold a table shaped like Oracle's ALL_TAB_MODIFICATIONS, and the DMC configuration database
 * lists download works and computings over them. The tests run the addition controller, read its
 * tables back as space-joined strings and compare them with expected rows. The sources are built
 * once per class and dropped at the end. The schema and catalog rows are reloaded before each
 * test, so every test starts from the same configuration.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kz.welrelio.packages.configuration.DMCConfiguration;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.controllers.download.addition.DMCDownloadAdditionController;
import kz.welrelio.packages.controllers.download.addition.DMCRecursiveAddition;

/** Additions — changed source partitions give addition download works and addition copies of computings. */
public class AdditionsTest {

    /**
     * Base URL of a local PostgreSQL server. The database name is appended: "postgres" for admin
     * statements, SOURCE for the test source.
     */
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * One name serves the PostgreSQL database, the MariaDB schema and the DATABASE_NAME of both
     * data sources.
     */
    private static final String SOURCE = "additionstest";

    /** the source database: Oracle's ALL_TAB_MODIFICATIONS as a table, and TRUNC(timestamp) as Oracle has it */
    @BeforeAll
    static void source() throws Exception {
        TestDatabase.loadSchema(); // TestDatabase.jdbc() opens DMC
        // Admin connection, since PostgreSQL cannot drop or create a database over a connection to
        // that same database.
        try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + SOURCE);
            s.execute("CREATE DATABASE " + SOURCE);
        }
        try (Connection c = DriverManager.getConnection(PG + SOURCE, "postgres", ""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE ALL_TAB_MODIFICATIONS (TABLE_OWNER VARCHAR(128), TABLE_NAME VARCHAR(128), "
                    + "PARTITION_NAME VARCHAR(128), INSERTS INT, UPDATES INT, DELETES INT, TIMESTAMP TIMESTAMP)");
            // TRUNC returns a DATE, so Oracle-style day truncation in the controller's query runs
            // on PostgreSQL.
            s.execute("CREATE FUNCTION TRUNC(TIMESTAMP) RETURNS DATE AS 'SELECT CAST($1 AS DATE)' LANGUAGE SQL IMMUTABLE");
            // Expected outcome: P20240501 is kept with its later 09:30 change and P20240502 for
            // its updates. P20240509 is dropped because its change falls after its own day, and
            // P20240503 because all its counters are zero.
            s.execute("INSERT INTO ALL_TAB_MODIFICATIONS VALUES "
                    + "('DWH','FCT_PREP_CHARGES_N','P20240501',5,0,0,'2024-05-10 08:00:00'),"
                    + "('DWH','FCT_PREP_CHARGES_N','P20240501',1,0,0,'2024-05-12 09:30:00'),"
                    + "('DWH','FCT_PREP_CHARGES_N','P20240502',0,2,0,'2024-05-10 08:00:00'),"
                    + "('DWH','FCT_PREP_CHARGES_N','P20240509',3,0,0,'2024-05-10 08:00:00')," // changed the next day: not an addition
                    + "('DWH','FCT_PREP_CHARGES_N','P20240503',0,0,0,'2024-05-10 08:00:00')");  // nothing changed
        }
        // a second server: MariaDB, with Oracle's TRUNC and TO_DATE as day numbers
        sql("DROP DATABASE IF EXISTS " + SOURCE, "CREATE DATABASE " + SOURCE,
            "CREATE TABLE " + SOURCE + ".ALL_TAB_MODIFICATIONS (TABLE_OWNER VARCHAR(128), TABLE_NAME VARCHAR(128), "
                + "PARTITION_NAME VARCHAR(128), INSERTS INT, UPDATES INT, DELETES INT, TIMESTAMP DATETIME)",
            "CREATE FUNCTION " + SOURCE + ".TRUNC(d DATETIME) RETURNS INT DETERMINISTIC RETURN TO_DAYS(d)",
            "CREATE FUNCTION " + SOURCE + ".TO_DATE(s VARCHAR(32), f VARCHAR(32)) RETURNS INT DETERMINISTIC RETURN TO_DAYS(STR_TO_DATE(s, '%Y%m%d'))",
            "INSERT INTO " + SOURCE + ".ALL_TAB_MODIFICATIONS VALUES ('DWH','FCT_PREP_RECHARGES_N','P20240430',5,0,0,'2024-05-10 08:00:00')");
    }

    /**
     * Drops both sources; WITH (FORCE) ends connections still open to the PostgreSQL database.
     */
    @AfterAll
    static void dropSource() throws Exception {
        try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + SOURCE + " WITH (FORCE)");
        }
        sql("DROP DATABASE IF EXISTS " + SOURCE);
    }

    /** source 1 (PostgreSQL) with download work 1 under addition control (data set SRC.CHARGES) and work 2 not;
     *  source 2 (MariaDB) with work 3 under control; computing 101 reads works 1 and 2, computing 102 reads 101 */
    @BeforeEach
    void configuration() throws Exception {
        // A fresh schema per test removes rows that earlier tests left in the addition tables.
        TestDatabase.loadSchema();
        DMCConfiguration.get().setConfig(TestDatabase.config()).createResultSets();
        // Work 2 has CONTROL_DATA_ADDITION 0, so its changes never become addition works, and work
        // 3 sits on the MariaDB source. cat_match_sources_names links each modified table to a
        // data set name. The dependency rows tie computing 101 to works 1 and 2, and computings
        // 102 and 103 to 101.
        sql("INSERT INTO cat_id01_data_sources (ID_DATASOURCE, DATA_SOURCE_NAME, DATASOURCE_TYPE, HOST, PORT, LOGIN, PASSWORD, DATABASE_NAME) "
                + "VALUES (1, 'SRC', 'RDB_POSTGRESQL', '127.0.0.1', 5432, 'postgres', '', '" + SOURCE + "'),"
                + "(2, 'SRC2', 'RDB_MARIADB', '127.0.0.1', " + TestDatabase.PORT + ", 'root', '', '" + SOURCE + "')",
            "INSERT INTO cat_id02_data_download (ID_WORK, ID_DATASOURCE, DATA_SECTION, DEST_FILE_TYPE, DEST_STORAGE_TYPE, DEST_PATH, DEST_FORMAT_PATH, "
                + "SCRIPT_TYPE, FILTER_METHOD, RUN_TYPE, SOURCE_SCRIPT, CONTROL_DATA_ADDITION) VALUES "
                + "(1, 1, 'CHARGES', 'CSV', 'LOCAL_FILE_SYSTEM', '/data/', 'yyyy/MM/dd', 'SQL', 'FM_DATETIME', 'EVERY_DAY', 'SELECT 1', 1),"
                + "(2, 1, 'OTHER', 'CSV', 'LOCAL_FILE_SYSTEM', '/data/', 'yyyy/MM/dd', 'SQL', 'FM_DATETIME', 'EVERY_DAY', 'SELECT 1', 0),"
                + "(3, 2, 'RECHARGES', 'CSV', 'LOCAL_FILE_SYSTEM', '/data/', 'yyyy/MM/dd', 'SQL', 'FM_DATETIME', 'EVERY_DAY', 'SELECT 1', 1)",
            "INSERT INTO cat_match_sources_names VALUES ('FCT_PREP_CHARGES_N', 'SRC.CHARGES'), ('FCT_PREP_RECHARGES_N', 'SRC2.RECHARGES')",
            "INSERT INTO cat_id10_computing (ID_WORK, WORK_NAME, RUN_PARAMS) VALUES "
                + "(101, 'charges_day', '{\"date\":\"20.06.2024\",\"mode\":\"full\"}'),"
                + "(102, 'charges_month', '{\"name\":\"m\",\"date\":\"20.06.2024\"}'),"
                + "(103, 'never_copied', '{\"date\":\"20.06.2024\"}')",
            "UPDATE cat_id10_computing SET SKIP_COPY_ADDITION = 1 WHERE ID_WORK = 103",
            "INSERT INTO cat_id10_computing_dependencys (ID_WORK, ID_DEPENDENSY, DEPENDENCY_NAME, DATA_SOURCE_NAME, NEXT_CHECK_DATE) VALUES "
                + "(101, 1, 'SRC', 'SRC.CHARGES', '2024-06-20'), (101, 2, 'SRC', 'SRC.OTHER', '2024-06-20'),"
                + "(102, 101, 'DMC', 'charges_day', '2024-06-20'), (103, 101, 'DMC', 'charges_day', '2024-06-20')");
    }

    /**
     * Covers a full controller round. Stale rows are cleared, and changed partitions become
     * one-day addition works held with SKIP_JOB 1. Refreshing restores a lost work without
     * duplicates, a partition downloaded after its last change is dropped, and startControl
     * releases the works.
     */
    @Test
    void changedPartitionsGiveAdditionWorks() throws Exception {
        // additions of the last round are rebuilt
        sql("INSERT INTO data_download_addition (ORIG_ID_WORK, WORK_START_TIME) VALUES (1, '2024-04-01')",
            "INSERT INTO cat_id12_computing_addition (ORIG_ID_WORK, RUN_PARAMS) VALUES (101, '{\"date\":\"01.04.2024\"}')",
            "INSERT INTO act_id07_download_validation_addition (DATA_SOURCE_NAME) VALUES ('SRC.CHARGES')");

        DMCDownloadAdditionController.get().controller();

        // LAST_UPDATE prints as "null" because nothing has been downloaded yet. NEW_UPDATE is the
        // latest change per partition, so P20240501 gets the 12th at 09:30.
        assertEquals(List.of("FCT_PREP_CHARGES_N P20240501 null 2024-05-12 09:30:00",
                        "FCT_PREP_CHARGES_N P20240502 null 2024-05-10 08:00:00",
                        "FCT_PREP_RECHARGES_N P20240430 null 2024-05-10 08:00:00"),
                rows("SELECT SYSTEM_TABLE_NAME, PARTITION_NAME, LAST_UPDATE, NEW_UPDATE FROM download_partition_modification ORDER BY 1, 2"));
        // Each row gives the original work, a period from 00:00:00 to 23:59:59 of the partition
        // date, SKIP_JOB 1, and 1 for the destination path check. The April row inserted above is
        // gone and work 2 has none.
        List<String> works = List.of("1 2024-05-01 00:00:00 2024-05-01 23:59:59 1 1", "1 2024-05-02 00:00:00 2024-05-02 23:59:59 1 1",
                "3 2024-04-30 00:00:00 2024-04-30 23:59:59 1 1");
        String additions = "SELECT ORIG_ID_WORK, WORK_START_TIME, PARAM_END, SKIP_JOB, "
                + "DEST_PATH = '/mnt/gluster-storage/etl/download/' FROM data_download_addition ORDER BY 1, 2";
        assertEquals(works, rows(additions));
        // All three addition rows have ID_WORK of at least 80000.
        assertEquals("3", rows("SELECT COUNT(*) FROM data_download_addition WHERE ID_WORK >= 80000").get(0));
        // The round also emptied the computing and validation additions inserted above.
        assertEquals("0", rows("SELECT (SELECT COUNT(*) FROM cat_id12_computing_addition) + "
                + "(SELECT COUNT(*) FROM act_id07_download_validation_addition)").get(0));

        // DATA_ADDITION writes the same works again, and not twice
        sql("DELETE FROM data_download_addition WHERE WORK_START_TIME = '2024-05-02'");
        // Called twice to show that the deleted work is written back once and the second call adds
        // nothing.
        DMCConfiguration.get().refreshAdditionController();
        DMCConfiguration.get().refreshAdditionController();
        assertEquals(works, rows(additions));

        // a partition downloaded since its last change gets no addition work
        sql("UPDATE download_partition_modification SET LAST_UPDATE = '2024-05-13' WHERE PARTITION_NAME = 'P20240501'");
        // LAST_UPDATE on the 13th is after the NEW_UPDATE on the 12th, so P20240501 counts as
        // downloaded and its work is removed.
        DMCDownloadAdditionController.get().controller();
        assertEquals(works.subList(1, 3), rows(additions));

        DMCDBUtil.get().closeStatement();
        DMCDownloadAdditionController.get().startControl();
        // DISTINCT leaves a single row, so every work now has SKIP_JOB 0.
        assertEquals(List.of("0"), rows("SELECT DISTINCT SKIP_JOB FROM data_download_addition"));
    }

    /**
     * Additions for work 1 on the 2nd and work 2 on the 1st both feed computing 101, so 101 and
     * its dependent 102 are copied for each date. 103 also depends on 101 but has
     * SKIP_COPY_ADDITION set.
     */
    @Test
    void computingAndItsDependentAreCopiedWithTheNewDate() throws Exception {
        // work 1 has an addition dated 02.05, work 2 one dated 01.05: computing 101 (and 102 after it) is re-made for both
        sql("INSERT INTO data_download_addition (ID_DATASOURCE, ORIG_ID_WORK, WORK_START_TIME) VALUES (1, 1, '2024-05-02'), (1, 2, '2024-05-01')",
            // garbage: dependency of an addition computing that no longer exists
            "INSERT INTO cat_id12_computing_dependencys_addition (ID_WORK, ID_DEPENDENSY, NEXT_CHECK_DATE) VALUES (79999, 1, '2024-05-02')");

        DMCDownloadAdditionController.get().fillArrayListComputingWork();
        DMCDownloadAdditionController.get().fillArrayListComputingWork(); // not copied twice

        // Each copy has only its first RUN_PARAMS date replaced, in dd.MM.yyyy form, with the
        // other keys unchanged. WORK_START_TIME is the new date and SKIP_WORK 1 holds the copy.
        assertEquals(List.of("101 charges_day {\"date\":\"01.05.2024\",\"mode\":\"full\"} 2024-05-01 00:00:00 1",
                        "101 charges_day {\"date\":\"02.05.2024\",\"mode\":\"full\"} 2024-05-02 00:00:00 1",
                        "102 charges_month {\"name\":\"m\",\"date\":\"01.05.2024\"} 2024-05-01 00:00:00 1",
                        "102 charges_month {\"name\":\"m\",\"date\":\"02.05.2024\"} 2024-05-02 00:00:00 1"),
                rows("SELECT ORIG_ID_WORK, WORK_NAME, RUN_PARAMS, WORK_START_TIME, SKIP_WORK FROM cat_id12_computing_addition ORDER BY 1, 4"));
        // each copy waits, at its date, only for what is re-made for that date; the rest is garbage
        assertEquals(List.of("101 2 2024-05-01 00:00:00", "101 1 2024-05-02 00:00:00", "102 101 2024-05-01 00:00:00", "102 101 2024-05-02 00:00:00"),
                rows("SELECT c.ORIG_ID_WORK, d.ID_DEPENDENSY, d.NEXT_CHECK_DATE FROM cat_id12_computing_dependencys_addition d "
                        + "JOIN cat_id12_computing_addition c ON c.ID_WORK = d.ID_WORK AND c.WORK_START_TIME = d.NEXT_CHECK_DATE ORDER BY 1, 3"));
        // The join matched four rows, so a total of four means the 79999 row was removed and no
        // copy waits on a dependency at another date.
        assertEquals("4", rows("SELECT COUNT(*) FROM cat_id12_computing_dependencys_addition").get(0));

        DMCDownloadAdditionController.get().startControl();
        // Releasing sets SKIP_WORK to 0 for every copy.
        assertEquals(List.of("0"), rows("SELECT DISTINCT SKIP_WORK FROM cat_id12_computing_addition"));
    }

    /**
     * Both classes replace only the first date value: "start" is swapped and "end" stays, although
     * isDateAndTimeParam accepts the yyyy-MM-dd form. JSON with no date comes back unchanged.
     */
    @Test
    void newDateParamReplacesOnlyTheFirstDate() {
        String params = "{\"name\":\"x\",\"start\":\"01.01.2024\",\"end\":\"2024-01-31 23:59:59\",\"n\":5}";
        String expected = "{\"name\":\"x\",\"start\":\"02.05.2024\",\"end\":\"2024-01-31 23:59:59\",\"n\":5}";
        assertEquals(expected, DMCDownloadAdditionController.get().newDateParam(params, "02.05.2024").toString());
        assertEquals(expected, DMCRecursiveAddition.get().newDateParam(params, "02.05.2024").toString());
        assertTrue(DMCRecursiveAddition.get().isDateAndTimeParam("2024-01-31"));
        assertEquals("{\"n\":5}", DMCRecursiveAddition.get().newDateParam("{\"n\":5}", "02.05.2024").toString());
    }

    /**
     * Runs the statements in order on one connection to the DMC database; the first failing
     * statement throws and the rest are skipped.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = TestDatabase.jdbc(); Statement s = c.createStatement()) {
            for (String st : statements) s.execute(st);
        }
    }

    /**
     * Turns each row into its column values joined by single spaces, in query order. SQL NULL
     * becomes the text "null", because getString returns null and StringBuilder appends it as that
     * word.
     */
    private static List<String> rows(String query) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection c = TestDatabase.jdbc(); ResultSet r = c.createStatement().executeQuery(query)) {
            while (r.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) row.append(i > 1 ? " " : "").append(r.getString(i));
                result.add(row.toString());
            }
        }
        return result;
    }
}
