package kz.welrelio.packages.controllers.computing;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.databases.DMCGetDataTypes;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.hash.DMCSchedulerHash;
import kz.welrelio.packages.interfaces.IDMCHash;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.threads.jobs.DMCThreadFileChecker;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolCommon;

/**
 * Works on the current row of rs. Set rs and position it on a row before calling getWorkID or
 * getLocalDateTime.
 */
public class DMCComputing {

    /**
     * HASH TABLE
     */
    private IDMCHash hash = null;

    /**
     * JSON OBJECT - PROPERTIES SERVER
     */
    private DMCJson serverConfiguration = null;

    /**
     * RESULTSET OBJECT
     */
    private ResultSet rs = null;

    /**
     * CONNECTION OBJECT
     */
    private Connection connection = null;

    /**
     * Переменная содержит ID конкретной задачи
     */
    private int idWork = 0;

    /**
     * Constructor
     */
    public DMCComputing() {

        /*PROPERTIES SERVER CREATE*/
        this.serverConfiguration = new DMCJson();

        /*HASH TABLE CREATE*/
        this.hash = new DMCSchedulerHash();

    }

    /**
     * SET CONNECTION
     * Установка соединения с БД
     */
    public void setConnection(Connection connection) {

        /*ИНИЦИАЛИЗАЦИЯ СОЕДИНЕНИЯ - ШАБЛОННЫЙ*/
        this.connection = connection;

        /*ИНИЦИАЛИЗАЦИЯ СОЕДИНЕНИЯ - БД УТИЛИТА*/
        DMCDBUtil.get().setConnection(connection, DMCEnumConfiguration.CDB_CONFIGURATION);

    }

    /**
     * GET RS
     * Получение текущего ResultSet
     */
    public ResultSet getRs() {

        return rs;

    }

    /**
     * SET RS
     * Установка текущего ResultSet
     */
    public void setRs(ResultSet rs) {

        this.rs = rs;

    }

    /**
     * GET WORK ID
     * Получение ID задачи
     */
    public int getWorkID() throws SQLException {

        // Reads the current row each time and does not store the result in idWork. Fails with a
        // NullPointerException if rs was never set.
        return this.rs.getInt("ID_WORK");

    }

    /**
     * GET LOCAL DATE TIME
     */
    @SuppressWarnings("Duplicates")
    private LocalDateTime getLocalDateTime(String columnName) throws SQLException {

        /*ПЕРЕМЕННЫЕ*/
        Timestamp _timeStamp = null;

        /*ВЫЧИСЛЕНИЕ*/
        _timeStamp = this.rs.getTimestamp(columnName);
        // A SQL NULL comes back as a null Timestamp, so null is returned instead of throwing.
        if (_timeStamp != null) {
            return _timeStamp.toLocalDateTime();
        }

        /*РЕЗУЛЬТАТ*/
        return null;

    }

    /**
     * ПОЛУЧЕНИЕ КОНФИГУРАЦИИ СЕРВЕРА
     */
    public String getComputingServerConfiguration(String serverNAme) throws Exception {

        // serverNAme is bound to the first placeholder, and CONFIGURATION is read from the first
        // row only. Any further rows are ignored.
        return DMCDBUtil.get()
                .setPreparedStatement(DMCSql.get().getSqlSparkServerConfiguration())
                .setStringParam(1, serverNAme)
                .executeQueryPreparedStatement()
                .nextRecord()
                .getResultSet().getString("CONFIGURATION");

    }

    /**
     * CHECK CHECKSUM
     */
    private void checkCheckSumm(String applicationRootPath, String checkFile) throws SQLException {

        /*ПЕРЕМЕННЫЕ*/
        String _checkFile = checkFile;

        /*ДОБАВЛЕНИЕ ПАРАМЕТРОВ*/
        DMCParameters.get().addJsonParam("system->last-checksumm", DMCGetDataTypes.get().getStringParam("LAST_CHECKSUMM"));

        /*СОЗДАНИЕ ПОТОКА*/
        DMCThreadFileChecker threadFileChecker = new DMCThreadFileChecker(_checkFile, DMCConnection.get().getConnection(), DMCParameters.get().getJsonString());

        /*ЗАПУСК ПОТОКА*/
        DMCThreadsPoolCommon.get().addToPool(threadFileChecker);


    }

}
