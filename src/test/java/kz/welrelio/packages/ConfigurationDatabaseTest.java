/*
 * Tests access to the configuration database. DMCConnection is checked for connect, reconnect
 * after a killed session and disconnect. DMCDBUtil and DMCSqlExecutor are checked for binding
 * parameters of each type, and for the way failed statements end on configuration and source
 * connections. DMCSql is checked for choosing table names from type-computing and downloadType.
 * Setup adds a scratch table j2_values and row ID_WORK 5 in the custom computing table, and the
 * tests change that state as they run. DMCConnection, DMCDBUtil and DMCSql are used through get(),
 * so parameters set in one call are seen by the next call on get().
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.configuration.DMCSqlExecutor;
import kz.welrelio.packages.controllers.DMCMessage;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.interfaces.IDMCMessage;
import kz.welrelio.packages.json.DMCJson;

/** Доступ к конфигурационной базе */
class ConfigurationDatabaseTest {

    @BeforeAll
    static void schema() throws Exception {
        // The schema must exist before the extra table and row are added.
        TestDatabase.loadSchema();
        try (Connection c = TestDatabase.jdbc(); Statement s = c.createStatement()) {
            // One column per bound type: int, long, double, string, boolean, datetime and date.
            s.execute("CREATE TABLE DMC.j2_values (I INT, L BIGINT, D DOUBLE, S VARCHAR(20), B BOOLEAN, DT DATETIME, DA DATE)");
            // The row that the last test updates through the SQL from DMCSql.
            s.execute("INSERT INTO DMC.cat_id11_computing_custom (ID_WORK, WORK_NAME, WORK_STATUS) VALUES (5, 'custom', 'STAND BY')");
        }
    }

    @Test
    void connectsKeepsAliveReconnectsAndDisconnects() throws Exception {
        // connectConfiguration returns the DMCConnection, whose current JDBC connection is taken
        // here.
        Connection first = TestDatabase.connectConfiguration().getConnection();
        assertTrue(first.isValid(2));
        // After the kill, the keep-alive must replace the connection with a new valid one.
        Connection second = killAndAwaitReconnect(first);

        DMCConnection.get().disconnectFromConfiguration();
        // Disconnect closes the connection that was current at that time.
        assertTrue(second.isClosed());

        // ошибка входа доходит до вызывающего; новое соединение снова проверяется
        HashMap<String, String> wrong = new HashMap<>(TestDatabase.config());
        // A copy of the test config with a bad password; the SQLException must reach the caller
        // rather than being swallowed.
        wrong.put("database-password", "wrong");
        assertThrows(SQLException.class, () -> DMCConnection.get().setConfig(wrong).connectToConfiguration());
        // After the failed attempt, a good connect gets the same session setup and keep-alive
        // again.
        killAndAwaitReconnect(TestDatabase.connectConfiguration().getConnection());
        DMCConnection.get().disconnectFromConfiguration();
    }

    private static Connection killAndAwaitReconnect(Connection first) throws Exception {
        // Each configuration session must have @DMC_SYSTEM_DISABLED_TRIGGERS set to 1;
        // CONNECTION_ID is read so the session can be killed.
        try (ResultSet r = first.createStatement().executeQuery("SELECT @DMC_SYSTEM_DISABLED_TRIGGERS, CONNECTION_ID()")) {
            r.next();
            assertEquals(1, r.getInt(1));
            try (Connection admin = TestDatabase.jdbc()) {
                // The kill runs on a separate admin connection, so the killed session does not end
                // itself.
                admin.createStatement().execute("KILL CONNECTION " + r.getLong(2));
            }
        }
        // the keep-alive thread checks every 5 seconds and connects again
        long until = System.currentTimeMillis() + 30000;
        while (DMCConnection.get().getConnection() == first && System.currentTimeMillis() < until) Thread.sleep(200);
        // After the kill the loop waits up to 30 seconds, in 200 ms steps, for DMCConnection to
        // hand out another object.
        Connection second = DMCConnection.get().getConnection();
        // A new object shows the connection was replaced, not kept.
        assertNotSame(first, second);
        assertTrue(second.isValid(2));
        return second;
    }

    @Test
    void preparedStatementsTakeEveryTypeAndNulls() throws Exception {
        Connection c = TestDatabase.connectConfiguration().getConnection();
        // The message and DMCDBUtil.get() work on the same prepared statement: parameter 5 is set
        // through DMCDBUtil after the others are set through the message.
        IDMCMessage message = DMCMessage.get(DMCDBUtil.get().setConnection(c, DMCEnumConfiguration.CDB_CONFIGURATION));
        String insert = "INSERT INTO DMC.j2_values VALUES (?,?,?,?,?,?,?)";
        LocalDateTime at = LocalDateTime.of(2024, 5, 6, 7, 8, 9);
        message.setPreparedStatement(insert).setIntParam(1, 1).setLongParam(2, 2L).setDoubleParam(3, 1.5)
                .setStringParam(4, "Строка").setDateTimeParam(6, at).setDateParam(7, LocalDate.of(2024, 5, 6));
        DMCDBUtil.get().setBooleanParam(5, true).executePreparedStatement();
        // Second row: every parameter is null, which must bind as SQL NULL.
        message.setPreparedStatement(insert).setIntParam(1, null).setLongParam(2, null).setDoubleParam(3, null)
                .setStringParam(4, null).setDateTimeParam(6, null).setDateParam(7, null);
        DMCDBUtil.get().setBooleanParam(5, null).executePreparedStatement();

        // ORDER BY I DESC puts I = 1 first and the all-null row after it, as MariaDB sorts NULL
        // last in descending order.
        DMCDBUtil q = DMCDBUtil.get().setStatement().executeQueryStatement("SELECT * FROM DMC.j2_values ORDER BY I DESC").nextRecord();
        assertEquals(1, q.getIntValue("I"));
        assertEquals(2L, q.getLongValue("L"));
        assertEquals("Строка", q.getStringValue("S"));
        assertTrue(q.getBooleanValue("B"));
        assertEquals(at, q.getLocalDateTimeValue("DT"));
        q.nextRecord();
        // A NULL int reads as 0, while NULL string and datetime columns read as null.
        assertEquals(0, q.getIntValue("I"));
        assertNull(q.getStringValue("S"));
        assertNull(q.getLocalDateTimeValue("DT"));
        q.closeResultSet().closeStatement();

        // Values bind in order: 3 to I, "exec" to S and the LocalDateTime to DT.
        new DMCSqlExecutor().execute("INSERT INTO DMC.j2_values (I, S, DT) VALUES (?,?,?)", 3, "exec", at);
        // null и тип вне списка привязываются на своих местах
        new DMCSqlExecutor().execute("INSERT INTO DMC.j2_values (I, L, D, S) VALUES (?,?,?,?)", 4, null, 2.5, "four");
        // Checks that L really is NULL and that D and S did not shift.
        try (ResultSet r = c.createStatement().executeQuery("SELECT L, D, S FROM DMC.j2_values WHERE I = 4")) {
            r.next();
            assertNull(r.getObject(1));
            assertEquals(2.5, r.getDouble(2));
            assertEquals("four", r.getString(3));
        }
        // setPreparedParam stores a value, and setPreparedParams binds the stored values before
        // the query runs.
        DMCDBUtil.get().setPreparedStatement("SELECT S FROM DMC.j2_values WHERE I = ?");
        DMCDBUtil.get().setPreparedParam(1, 3);
        assertEquals("exec", DMCDBUtil.get().setPreparedParams().executeQueryPreparedStatement().nextRecord().getStringValue("S"));
    }

    @Test
    void failedStatementIsRetriedOnTheConfigurationAndThrownOnASource() throws Exception {
        // A plain JDBC connection, given to DMCDBUtil with the configuration kind.
        Connection c = TestDatabase.jdbc();
        DMCDBUtil db = DMCDBUtil.get().setConnection(c, DMCEnumConfiguration.CDB_CONFIGURATION).setStatement();
        // On the configuration connection a failed statement does not throw; it only sets isError.
        db.executeStatement("UPDATE DMC.no_such_table SET X = 1");
        assertTrue(db.isError());
        // A new statement that succeeds clears isError.
        db.setStatement().executeStatement("UPDATE DMC.j2_values SET S = 'ok'");
        assertFalse(db.isError());

        // With CDB_OTHER the same failing statement throws SQLException.
        db.setConnection(c, DMCEnumConfiguration.CDB_OTHER).setStatement();
        assertThrows(java.sql.SQLException.class, () -> db.executeStatement("UPDATE DMC.no_such_table SET X = 1"));
    }

    @Test
    void sqlPicksTablesByComputingAndDownloadType() throws Exception {
        // Both keys choose table variants: СT_CUSTOM selects the custom computing table and
        // DT_ADDITION the addition validation table.
        DMCJson json = new DMCJson().addJsonParam("type-computing", "СT_CUSTOM").addJsonParam("downloadType", "DT_ADDITION");
        DMCSql.get().setDmcJson(json);
        assertTrue(DMCSql.get().getSqlUpdateParam().startsWith("UPDATE DMC.cat_id11_computing_custom"));
        assertTrue(DMCSql.get().getSqlInsertValidationInfo().contains("DMC.act_id07_download_validation_addition"));

        // текст из DMCSql выполняется на схеме
        DMCDBUtil.get().setConnection(TestDatabase.jdbc(), DMCEnumConfiguration.CDB_CONFIGURATION)
                .setPreparedStatement(DMCSql.get().getSqlUpdateParam()).setStringParam(1, "ID").setIntParam(2, 42)
                .setDateTimeParam(3, null).setDateTimeParam(4, null).setIntParam(5, null).setStringParam(6, "RUNNING")
                .setDateTimeParam(7, LocalDateTime.now()).setDateTimeParam(8, null).setIntParam(9, 5).executePreparedStatement();
        // The text from DMCSql bound parameter 2 (42) to LINUX_PID, 6 to WORK_STATUS and 9 (5) to
        // the ID_WORK of the row to update; the result is read back here on a separate connection.
        try (ResultSet r = TestDatabase.jdbc().createStatement().executeQuery("SELECT LINUX_PID, WORK_STATUS FROM DMC.cat_id11_computing_custom WHERE ID_WORK = 5")) {
            r.next();
            assertEquals(42, r.getInt(1));
            assertEquals("RUNNING", r.getString(2));
        }
    }
}
