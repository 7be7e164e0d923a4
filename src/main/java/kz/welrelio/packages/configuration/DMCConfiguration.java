/*
 * Lazily created singleton that holds the configuration database connection and drives the master
 * side of data downloads. It creates one thread pool per data source, reads the pending jobs,
 * picks a worker server in rotation, and queues an SSH thread that launches the worker with a
 * hex-encoded JSON payload. It also moves a job row through its statuses (waiting, processing,
 * success, restart, error) in the download table chosen by the global "downloadType" parameter,
 * and keeps the work-log row in step with the in-memory DMCLog record. setConfig must run first
 * because it opens the connection, and createResultSets must run before any refresh method that
 * reads from the named statements. Most writes go through the shared DMCDBUtil and are repeated
 * until its error flag clears, and most per-job values come from the global DMCParameters, which
 * each job row overwrites.
 */
package kz.welrelio.packages.configuration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import kz.welrelio.packages.controllers.download.datasource.DMCLoadController;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.spi.DMCSystemParametersInfo;
import kz.welrelio.packages.ssh.DMCDownloadSSHThread;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolsDownload;
import kz.welrelio.packages.tools.DMCTools;
import kz.welrelio.packages.utils.DMCUtils;

public class DMCConfiguration {

    /**
     * Created on the first get() call and returned by every later call, so all callers share the
     * connection, statements and server rotation below.
     */
    private static DMCConfiguration ourInstance = null;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Set only by setConfig, and used by createResultSets and setWorkStatus. The retried writes
     * instead fetch DMCConnection.get().getConnection() on every attempt.
     */
    private Connection connection = null;
    /**
     * Maps three fixed names to forward-only, read-only statements. Under JDBC, running a new
     * query on a Statement closes the ResultSet it returned before, so two methods that share a
     * name cannot keep their results open at the same time.
     */
    private HashMap<String, Statement> resultSets = null;
    /**
     * Output of refreshWorkerServers, read by refreshJobList. It is null when no server could be
     * chosen, and then the job is not queued.
     */
    private String serverName = null;
    private boolean exitThread = false;
    /**
     * Highest log id handed out by generateNewLogID in this process. It keeps ids increasing even
     * when the table's maximum has not moved yet.
     */
    private int idLog = 0;
    private SortServerWorker sortServerWorker = new SortServerWorker();
    /**
     * Rotation state for worker servers, ordered by server id through SortServerWorker. A value of
     * true means the server has already received a job in the current round. Because keys compare
     * by id only, two entries with the same id collapse into one.
     */
    private Map<ServerWorker, Boolean> serversStatus = new TreeMap<ServerWorker, Boolean>(sortServerWorker);
    /**
     * Plain key/value settings read through getValue. It stays null until one of the setConfig
     * overloads runs.
     */
    private HashMap<String, String> config = null;

    public static DMCConfiguration get() {
        if (ourInstance == null) {
            ourInstance = new DMCConfiguration();
        }
        return ourInstance;
    }

    public HashMap<String, String> getConfig() {
        return config;
    }

    /**
     * Stores the map first and then opens the connection. If connecting throws, the new map is
     * already kept while the previous connection field is left unchanged.
     */
    public DMCConfiguration setConfig(HashMap<String, String> config) throws SQLException, ClassNotFoundException {
        this.config = config;
        setConnection(DMCConnection.get().setConfig(config).connectToConfiguration().getConnection());
        return this;
    }

    /**
     * Copies every top-level entry as a string, so the values are expected to be JSON primitives
     * that getAsString can render. The JsonObject itself, not the copied map, is passed on to
     * DMCConnection.
     */
    public DMCConfiguration setConfig(JsonObject config) throws SQLException, ClassNotFoundException {
        this.config = new HashMap<>();
        Set<Map.Entry<String, JsonElement>> _entries = config.entrySet();
        for (Map.Entry<String, JsonElement> _entry : _entries) {
            this.config.put(_entry.getKey(), _entry.getValue().getAsString());
        }
        setConnection(DMCConnection.get().setConfig(config).connectToConfiguration().getConnection());
        return this;
    }


    public Connection getConnection() {
        return connection;
    }

    private DMCConfiguration setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    /**
     * True only for DT_PRODUCTION and DT_PRODUCTION_PARTS. Every other download type counts as a
     * test load, which makes successWorkUpdateParams use its reduced update.
     */
    private boolean isProductiveDownload() {
        boolean _result = false;
        switch (DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("downloadType"))) {
            case DT_PRODUCTION:
            case DT_PRODUCTION_PARTS:
                _result = true;
                break;
        }
        return _result;
    }

    /**
     * Resolves the target table from the global "downloadType" parameter on every call, so the
     * table follows whatever job's parameters were loaded last. Types without a case return null.
     */
    private String getTableDownload() {
        String _result = null;
        switch (DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("downloadType"))) {
            case DT_PRODUCTION:
                _result = "cat_id02_data_download";
                break;
            case DT_PRODUCTION_PARTS:
                _result = "cat_data_download_parts";
                break;
            case DT_CUSTOM:
                _result = "data_download_custom";
                break;
            case DT_ADDITION:
                _result = "data_download_addition";
                break;
        }
        return _result;
    }

    public boolean isExitThread() {
        return exitThread;
    }

    public void setExitThread(boolean exitThread) {
        this.exitThread = exitThread;
    }

    /**
     * Returns null for keys that are absent, and requires config to be set first.
     */
    private String getValue(String key) {
        return config.get(key);
    }

    /**
     * Must run before refreshJobList, which reads server-user, server-password and workers-path
     * back from DMCCustomConfiguration when it builds each SSH launch.
     */
    public DMCConfiguration acceptConfiguration() {
        /*
            Соморим параметры кастомной конфигурации
            для сервера
         */
        DMCCustomConfiguration.get()
                .addParam("dmc-master-server", getValue("dmc-master-server"))
                .addParam("dmc-master-port", getValue("dmc-master-port"))
                .addParam("workers-path", getValue("workers-path"))
                .addParam("server-user", getValue("server-user"))
                .addParam("server-password", getValue("server-password"));
        return this;
    }

    /**
     * Requires connection to be open, that is, setConfig must have run. Each name gets its own
     * Statement so that the data-source, job and server queries do not close one another's
     * results.
     */
    public DMCConfiguration createResultSets() throws ClassNotFoundException, SQLException {
        resultSets = new HashMap<>();
        resultSets.put("datasourcestatement", connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
        resultSets.put("worksstatement", connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
        resultSets.put("serversstatement", connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
        return this;
    }

    /**
     * The ID_WORK value is concatenated into the SQL text, while the four status fields are bound
     * as parameters 1 to 4 in the order of the SET list.
     */
    public void updateWorkStart() throws Exception {

        /*
            Сохраняем в таблицу загрузки
            следующие параметры:
                id_log - уникальный номер запуска работы
                linux_pid - pid процесса
                server_name - имя сервера на котором запустилась работа
                work_status = DMCStatuses.PROCESSING_WORK
            Эти параметры важны для того, чтобы понимать что
            работы для этого источника в текущий момент выполняется
         */

        String _sql = "UPDATE DMC." + getTableDownload() + "\n" +
                "SET ID_LOG=?,\n" +
                "LINUX_PID=?,\n" +
                "SERVER_NAME=?,\n" +
                "WORK_STATUS = ?\n" +
                "WHERE ID_WORK = " + DMCParameters.get().getIntValue("idWork");
        // The whole builder chain is rebuilt and re-run until DMCDBUtil.get().isError() reports
        // false. There is no attempt cap or pause, so the method returns only after a successful
        // execute. The later do/while blocks follow the same pattern.
        do {
            DMCDBUtil.get()
                    .setConnection(DMCConnection.get().getConnection(),
                            DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setPreparedStatement(_sql)
                    .setIntParam(1, DMCParameters.get().getIntValue("idLog"))
                    .setIntParam(2, DMCSystemParametersInfo.get().getPID())
                    .setStringParam(3, DMCSystemParametersInfo.get().getServerName())
                    .setStringParam(4, DMCStatuses.PROCESSING_WORK.toString())
                    .executePreparedStatement();
        } while (DMCDBUtil.get().isError());
        // The in-memory log status is changed only after the database update has succeeded, so the
        // two stay in step.
        DMCLog.get().getLog().setJobStatus(DMCStatuses.PROCESSING_WORK.toString());
        DMCLog.get().addLog("Изменение статуса работы на " + DMCStatuses.PROCESSING_WORK.toString());
    }

    public void successWorkUpdateParams() throws Exception {
        /*
            Манипуляция происходит в несколько этапов:
            1 - получаем список партиций работы по имени партиции
                (формируется из originalWorkStartTime) и idWork
            2 - для каждой партиции из списка сохраняем дату
                из параметра downloadStartTime
            3 - обновляем параметры работы в таблице загрузки
                и выставляем статус DMCStatuses.SUCCESS_WORK
        */

        ResultSet _resultSet = null;

        // The partition name is "P" followed by originalWorkStartTime reparsed with format_5 and
        // re-rendered with format_4. The query's result rows supply the SYSTEM_NAME and
        // PARTITION_NAME pairs used below.
        do {
            _resultSet = DMCDBUtil.get()
                    .setConnection(DMCConnection.get().getConnection(),
                            DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setPreparedStatement(DMCSql.get().getSqlInfoUpdatePartitionName())
                    .setStringParam(
                            1,
                            "P" +
                                    LocalDate.parse(DMCParameters.get().getStringValue("originalWorkStartTime"), DMCDateTimeUtils.get().format_5)
                                            .format(DMCDateTimeUtils.get().format_4)
                    )
                    .setIntParam(2, DMCParameters.get().getIntValue("idWork"))
                    .executeQueryPreparedStatement()
                    .getResultSet();
        } while (DMCDBUtil.get().isError());
        DMCLog.get().addLog("Выполнение метода: successWorkUpdateParams");
        // For each partition row, the date is written with its own retry loop. downloadStartTime
        // is stamped on every partition of this work.
        while (_resultSet.next()) {
            do {
                DMCDBUtil.get()
                        .setConnection(DMCConnection.get().getConnection(),
                                DMCEnumConfiguration.CDB_CONFIGURATION)
                        .setPreparedStatement(DMCSql.get().getSqlUpdateLastDownloadPartitionDate())
                        .setDateTimeParam(1, DMCParameters.get().getLocalDateTimeValue("downloadStartTime"))
                        .setStringParam(2, _resultSet.getString("SYSTEM_NAME"))
                        .setStringParam(3, _resultSet.getString("PARTITION_NAME"))
                        .executePreparedStatement();
            } while (DMCDBUtil.get().isError());
        }

        // Both branches null out ID_LOG, LINUX_PID, SERVER_NAME, RESTART_TIME and RESTART_COUNT,
        // releasing the claim set by updateWorkStart. Only the production branch stores
        // LAST_SEQUENCE and clears the MANUAL_* columns; the test branch sets SKIP_JOB = 1
        // instead. The parameter indexes must follow each SQL text's own placeholder order, which
        // is 13 in one branch and 9 in the other.
        if (isProductiveDownload()) {
            String _sql = "UPDATE DMC." + getTableDownload() + "\n" +
                    "SET ID_LOG = ?, -- ID_LOG - INT(11)\n" +
                    "    LINUX_PID = ?, -- LINUX_PID - INT(11)\n" +
                    "    SERVER_NAME = ?, -- SERVER_NAME - VARCHAR(255)\n" +
                    "    RESTART_TIME = ?, -- RESTART_TIME - DATETIME\n" +
                    "    RESTART_COUNT = ?, -- RESTART_COUNT - SMALLINT(6)\n" +
                    "    LAST_SEQUENCE=?,\n" +
                    "    MANUAL_WORK_START_TIME = ?, -- MANUAL_JOB_START_TIME - DATETIME\n" +
                    "    MANUAL_PARAM_START = ?, -- MANUAL_PARAM_START - DATETIME\n" +
                    "    MANUAL_PARAM_END = ?, -- MANUAL_PARAM_END - DATETIME\n" +
                    "    WORK_STATUS = ?,\n" +
                    "    WORK_START_TIME = ?, -- JOB_START_TIME - DATETIME\n" +
                    "    PARAM_START = ?, -- PARAM_START - DATETIME\n" +
                    "    PARAM_END = ? -- PARAM_END - DATETIME\n" +
                    "WHERE ID_WORK = " + DMCParameters.get().getIntValue("idWork");
            do {
                DMCDBUtil.get()
                        .setConnection(DMCConnection.get().getConnection(),
                                DMCEnumConfiguration.CDB_CONFIGURATION)
                        .setPreparedStatement(_sql)
                        .setIntParam(1, null)
                        .setIntParam(2, null)
                        .setStringParam(3, null)
                        .setDateTimeParam(4, null)
                        .setIntParam(5, null)
                        .setIntParam(6, DMCParameters.get().getIntValue("lastSequence"))
                        .setDateTimeParam(7, null)
                        .setDateTimeParam(8, null)
                        .setDateTimeParam(9, null)
                        .setStringParam(10, DMCStatuses.SUCCESS_WORK.toString())
                        .setDateTimeParam(11, DMCParameters.get().getLocalDateTimeValue("workStartTime"))
                        .setDateTimeParam(12, DMCParameters.get().getLocalDateTimeValue("paramStart"))
                        .setDateTimeParam(13, DMCParameters.get().getLocalDateTimeValue("paramEnd"))
                        .executePreparedStatement();
            } while (DMCDBUtil.get().isError());
            System.out.println("Продуктивная загрузка...");
        } else {
            String _sql = "UPDATE DMC." + getTableDownload() + "\n" +
                    "SET ID_LOG = ?, -- ID_LOG - INT(11)\n" +
                    "    LINUX_PID = ?, -- LINUX_PID - INT(11)\n" +
                    "    SERVER_NAME = ?, -- SERVER_NAME - VARCHAR(255)\n" +
                    "    RESTART_TIME = ?, -- RESTART_TIME - DATETIME\n" +
                    "    RESTART_COUNT = ?, -- RESTART_COUNT - SMALLINT(6)\n" +
                    "    WORK_STATUS = ?,\n" +
                    "    SKIP_JOB = 1,\n" +
                    "    WORK_START_TIME = ?, -- JOB_START_TIME - DATETIME\n" +
                    "    PARAM_START = ?, -- PARAM_START - DATETIME\n" +
                    "    PARAM_END = ? -- PARAM_END - DATETIME\n" +
                    "WHERE ID_WORK = " + DMCParameters.get().getIntValue("idWork");
            do {
                DMCDBUtil.get()
                        .setConnection(DMCConnection.get().getConnection(),
                                DMCEnumConfiguration.CDB_CONFIGURATION)
                        .setPreparedStatement(_sql)
                        .setIntParam(1, null)
                        .setIntParam(2, null)
                        .setStringParam(3, null)
                        .setDateTimeParam(4, null)
                        .setIntParam(5, null)
                        .setStringParam(6, DMCStatuses.SUCCESS_WORK.toString())
                        .setDateTimeParam(7, DMCParameters.get().getLocalDateTimeValue("workStartTime"))
                        .setDateTimeParam(8, DMCParameters.get().getLocalDateTimeValue("paramStart"))
                        .setDateTimeParam(9, DMCParameters.get().getLocalDateTimeValue("paramEnd"))
                        .executePreparedStatement();
            } while (DMCDBUtil.get().isError());
            System.out.println("Тестовая загрузка...");
        }
        // The log record gets SUCCESS_WORK_LOG while the download table received SUCCESS_WORK, so
        // the two statuses differ on purpose.
        DMCLog.get().getLog().setJobStatus(DMCStatuses.SUCCESS_WORK_LOG.toString());

        // The final database log line is skipped when DMCLog marks the load as skipped. Otherwise
        // its wording depends on the boolean "restarted" parameter.
        if (!DMCLog.get().isSkipLoad()) {
            if (DMCParameters.get().getBooleanValue("restarted")) {
                DMCLog.get().addLogForDB("Загрузка завершена (Были перезапуски)");
            } else {
                DMCLog.get().addLogForDB("Загрузка завершена");
            }
        }

        DMCLog.get().addLog("Обновление параметров после успешгого завершения копирования данных(SUCCESS): OK");
        DMCLog.get().addLog("Изменение статуса работы на " + DMCStatuses.SUCCESS_WORK.toString() + ": OK");
    }

    /**
     * Clears PID and server but keeps ID_LOG, stores the restart time and count, and sets
     * WAIT_AND_RESTART. SKIP_JOB is not touched, unlike in errorWorkUpdateParams.
     */
    public void restartWorkUpdateParams() throws Exception {

        String _sql = "UPDATE DMC." + getTableDownload() + "\n" +
                "SET LINUX_PID = ?,\n" +
                "    SERVER_NAME = ?,\n" +
                "    RESTART_TIME = ?,\n" +
                "    RESTART_COUNT = ?,\n" +
                "    WORK_STATUS = ?\n" +
                "WHERE ID_WORK = " + DMCParameters.get().getIntValue("idWork");
        do {
            DMCDBUtil.get()
                    .setConnection(DMCConnection.get().getConnection(),
                            DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setPreparedStatement(_sql)
                    .setIntParam(1, null)
                    .setStringParam(2, null)
                    .setDateTimeParam(3, DMCParameters.get().getLocalDateTimeValue("restartTime"))
                    .setIntParam(4, DMCParameters.get().getIntValue("restartCount"))
                    .setStringParam(5, DMCStatuses.WAIT_AND_RESTART.toString())
                    .executePreparedStatement();
        } while (DMCDBUtil.get().isError());
        DMCLog.get().getLog().setJobStatus(DMCStatuses.WAIT_AND_RESTART.toString());
        DMCLog.get().addLog("Обновление параметров после ошибки копирования данных(RESTART): OK");
        DMCLog.get().addLog("Изменение статуса работы на " + DMCStatuses.WAIT_AND_RESTART.toString() + ": OK");
    }

    /**
     * Same update as restartWorkUpdateParams except that the status is ERROR_WORK and SKIP_JOB is
     * set to 1.
     */
    public void errorWorkUpdateParams() throws Exception {

        String _sql = "UPDATE DMC." + getTableDownload() + "\n" +
                "SET LINUX_PID = ?,\n" +
                "    SERVER_NAME = ?,\n" +
                "    RESTART_TIME = ?,\n" +
                "    RESTART_COUNT = ?,\n" +
                "    WORK_STATUS = ?,\n" +
                "    SKIP_JOB = 1\n" +
                "WHERE ID_WORK = " + DMCParameters.get().getIntValue("idWork");
        do {
            DMCDBUtil.get()
                    .setConnection(DMCConnection.get().getConnection(),
                            DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setPreparedStatement(_sql)
                    .setIntParam(1, null)
                    .setStringParam(2, null)
                    .setDateTimeParam(3, DMCParameters.get().getLocalDateTimeValue("restartTime"))
                    .setIntParam(4, DMCParameters.get().getIntValue("restartCount"))
                    .setStringParam(5, DMCStatuses.ERROR_WORK.toString())
                    .executePreparedStatement();
        } while (DMCDBUtil.get().isError());
        DMCLog.get().getLog().setJobStatus(DMCStatuses.ERROR_WORK.toString());
        DMCLog.get().addLog("Обновление параметров после ошибки копирования данных(ERROR): OK");
        DMCLog.get().addLog("Изменение статуса работы на " + DMCStatuses.ERROR_WORK.toString() + ": OK");
    }

    /**
     * Writes the in-memory log record into the act_id04_work_log row whose ID_LOG was set by
     * insertNewLogID. The caller's DMCDBUtil runs the update.
     */
    public void updateLog(DMCDBUtil dmcdbUtil) throws Exception {

        String _sql = "UPDATE DMC.act_id04_work_log\n" +
                "SET ADD_TO_POOL = ?,\n" +
                "    START_TIME = ?,\n" +
                "    END_TIME = ?,\n" +
                "    PERIOD_DOWNLOAD_START = ?,\n" +
                "    PERIOD_DOWNLOAD_END = ?,\n" +
                "    DATA_TYPE = ?,\n" +
                "    COUNTS_SOURCE = ?,\n" +
                "    COUNTS_DEST = ?,\n" +
                "    PERCENT_COMPLEATE = ?,\n" +
                "    DOWNLOAD_TIME = ?,\n" +
                "    STATUS = ?,\n" +
                "    DESCRIPTION = ?\n" +
                " WHERE ID_LOG = " + DMCLog.get().getLog().getJobIdLog();

        // Negative source counts are clamped to 0 for the percentage arithmetic, while parameter 7
        // below still receives the raw value.
        long _countSource = DMCLog.get().getLog().getJobCountsSource() > 0 ?
                DMCLog.get().getLog().getJobCountsSource() :
                0;
        // -1 marks a count that was never received. Otherwise the value is dest/source*100 with
        // two decimals, for example 750 of 1000 gives "75.00%". With a clamped source of 0, float
        // division yields Infinity or NaN, which %.2f prints as "Infinity%" or "NaN%". %.2f also
        // uses the default locale's decimal separator.
        if (DMCLog.get().getLog().getJobCountsSource() != -1) {
            DMCLog.get().getLog().setJobPercentCompleate(
                    String.format(
                            "%.2f",
                            (float) DMCLog.get().getLog().getJobCountsDest() / _countSource * 100
                    ) + "%"
            );
        } else {
            DMCLog.get().getLog().setJobPercentCompleate("COUNT NOT RECEIVED");
        }
        do {
            dmcdbUtil
                    .setConnection(DMCConnection.get().getConnection(),
                            DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setPreparedStatement(_sql)
                    .setDateTimeParam(1, DMCLog.get().getLog().getJobAddToPool())
                    .setDateTimeParam(2, DMCLog.get().getLog().getJobStartTime())
                    .setDateTimeParam(3, DMCLog.get().getLog().getJobEndTime())
                    .setDateTimeParam(4, DMCLog.get().getLog().getJobPeriodDownloadStart())
                    .setDateTimeParam(5, DMCLog.get().getLog().getJobPeriodDownloadEnd())
                    .setStringParam(6, DMCLog.get().getLog().getJobDataType())
                    .setLongParam(7, DMCLog.get().getLog().getJobCountsSource())
                    .setLongParam(8, DMCLog.get().getLog().getJobCountsDest())
                    .setStringParam(9, DMCLog.get().getLog().getJobPercentCompleate())
                    .setStringParam(10, DMCLog.get().getLog().getJobDownloadTime())
                    .setStringParam(11, DMCLog.get().getLog().getJobStatus())
                    .setStringParam(12, DMCLog.get().getLog().getJobDescription())
                    .executePreparedStatement();
        } while (DMCDBUtil.get().isError());
    }

    /**
     * Uses this class's own connection and a Statement closed by try-with-resources. It runs once
     * with no retry, so an SQLException reaches the caller. Only ERROR_WORK also sets SKIP_JOB=1,
     * and statuses without a case, such as SUCCESS_WORK_LOG, execute nothing.
     */
    public void setWorkStatus(DMCStatuses status) throws SQLException {

        try (Statement _statement = connection.createStatement()) {
            switch (status) {
                case WAITING_QUEUE:
                    _statement.execute("UPDATE DMC." + getTableDownload() + " SET WORK_STATUS='" + DMCStatuses.WAITING_QUEUE.toString() + "' WHERE ID_WORK=" +
                            DMCParameters.get().getIntValue("idWork"));
                    break;
                case PROCESSING_WORK:
                    _statement.execute("UPDATE DMC." + getTableDownload() + " SET WORK_STATUS='" + DMCStatuses.PROCESSING_WORK.toString() + "' WHERE ID_WORK=" +
                            DMCParameters.get().getIntValue("idWork"));
                    break;
                case SUCCESS_WORK:
                    _statement.execute("UPDATE DMC." + getTableDownload() + " SET WORK_STATUS='" + DMCStatuses.SUCCESS_WORK.toString() + "' WHERE ID_WORK=" +
                            DMCParameters.get().getIntValue("idWork"));
                    break;
                case WAIT_AND_RESTART:
                    _statement.execute("UPDATE DMC." + getTableDownload() + " SET WORK_STATUS='" + DMCStatuses.WAIT_AND_RESTART.toString() + "' WHERE ID_WORK=" +
                            DMCParameters.get().getIntValue("idWork"));
                    break;
                case ERROR_WORK:
                    _statement.execute("UPDATE DMC." + getTableDownload() + " SET WORK_STATUS='" + DMCStatuses.ERROR_WORK.toString() + "', SKIP_JOB=1" +
                            " WHERE ID_WORK=" + DMCParameters.get().getIntValue("idWork"));
                    break;
                case SKIP_DAY:
                    _statement.execute("UPDATE DMC." + getTableDownload() + " SET WORK_STATUS='" + DMCStatuses.SKIP_DAY.toString() + "' WHERE ID_WORK=" +
                            DMCParameters.get().getIntValue("idWork"));
                    break;
                case SKIP_HOUR:
                    _statement.execute("UPDATE DMC." + getTableDownload() + " SET WORK_STATUS='" + DMCStatuses.SKIP_HOUR.toString() + "' WHERE ID_WORK=" +
                            DMCParameters.get().getIntValue("idWork"));
                    break;

            }
        }
    }

    /**
     * Upsert keyed on ID_LOG. Parameters 6 to 9 repeat the values of 2 to 5 for the ON DUPLICATE
     * KEY UPDATE clause, so re-running with the same idLog overwrites the row instead of failing.
     */
    public void insertNewLogID() throws Exception {
        String _sql = "INSERT INTO DMC.act_id04_work_log(ID_LOG,ID_WORK,ID_DATA_SOURCE,ADD_TO_POOL,START_TIME)values(?,?,?,?,?)" +
                "\nON DUPLICATE KEY UPDATE\n" +
                "ID_WORK=?,\n" +
                "ID_DATA_SOURCE=?,\n" +
                "ADD_TO_POOL=?,\n" +
                "START_TIME=?";
        // Computed once, outside the retry loop, so the database row and the in-memory log below
        // carry the same start time with microseconds removed.
        LocalDateTime _locDateTime = DMCDateTimeUtils.get().dateTimeWithoutMicrosecconds(LocalDateTime.now());
        do {
            DMCDBUtil.get()
                    .setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setPreparedStatement(_sql)
                    .setIntParam(1, DMCParameters.get().getIntValue("idLog"))
                    .setIntParam(2, DMCParameters.get().getIntValue("idWork"))
                    .setIntParam(3, DMCParameters.get().getIntValue("idDatasource"))
                    .setDateTimeParam(4, DMCParameters.get().getLocalDateTimeValue("addToPool"))
                    .setDateTimeParam(5, _locDateTime)
                    .setIntParam(6, DMCParameters.get().getIntValue("idWork"))
                    .setIntParam(7, DMCParameters.get().getIntValue("idDatasource"))
                    .setDateTimeParam(8, DMCParameters.get().getLocalDateTimeValue("addToPool"))
                    .setDateTimeParam(9, _locDateTime)
                    .executePreparedStatement();
        } while (DMCDBUtil.get().isError());
        DMCLog.get().getLog().setJobIdLog(DMCParameters.get().getIntValue("idLog"))
                .setJobAddToPool(DMCParameters.get().getLocalDateTimeValue("addToPool"))
                .setJobStartTime(_locDateTime);
        DMCLog.get().addLog("Присвоение log-id <<" + DMCParameters.get().getIntValue("idLog") + ">>: OK");
    }

    /**
     * The SQL text comes from a new DMCSql bound to the current global parameters. Column 6 takes
     * LocalDateTime.now() inside the loop, so a retried attempt records the time of that attempt.
     */
    public void insertValidationInfo(LocalDateTime updateDate, int dataSource, String validateName, int fileLines, int errorLines, String validationTime, String status) throws Exception {
        do {
            DMCDBUtil.get()
                    .setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setPreparedStatement(new DMCSql().setDmcJson(DMCParameters.get()).getSqlInsertValidationInfo())
                    .setIntParam(1, dataSource)
                    .setStringParam(2, validateName)
                    .setIntParam(3, fileLines)
                    .setIntParam(4, errorLines)
                    .setDateTimeParam(5, updateDate)
                    .setDateTimeParam(6, LocalDateTime.now())
                    .setStringParam(7, validationTime)
                    .setStringParam(8, status)
                    .executePreparedStatement();
        } while (DMCDBUtil.get().isError());
    }

    /*
        метод для генерации ID_LOG
     */
    public int generateNewLogID() throws Exception {

        // Returns 1 when the table is empty and the maximum plus one otherwise.
        String _sql = "SELECT IFNULL(MAX(ID_LOG),0)+1 AS ID_LOG FROM DMC.act_id04_work_log";
        int _idLog = -1;
        do {
            _idLog = DMCDBUtil.get()
                    .setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setStatement()
                    .executeQueryStatement(_sql)
                    .nextRecord()
                    .getResultSet()
                    .getInt(1);
            // The result set and statement are closed on every attempt, successful or not, before
            // the error flag is checked.
            DMCDBUtil.get().closeResultSet().closeStatement();
        } while (DMCDBUtil.get().isError());
        // Takes the database value only when it is ahead of the local counter. Example: the table
        // maximum is 41, so the first call returns 42. A second call before row 42 is inserted
        // also reads 42, and since that is not greater than 42 the counter is bumped and 43 is
        // returned.
        if (_idLog > idLog) {
            idLog = _idLog;
        } else {
            idLog++;
        }
        return idLog;
    }

    /*
        Получаем список источников для закачки
        (id_datasource, threads_count)
     */
    public DMCConfiguration refreshDataSourceList() throws SQLException {
        // Each data-source row creates a pool with its THREADS_COUNT. The ResultSet comes from the
        // shared "datasourcestatement", so refreshCheckValid closes it if called in between.
        ResultSet _resultSetDataSource = resultSets.get("datasourcestatement").executeQuery("SELECT ID_DATASOURCE, THREADS_COUNT FROM DMC.cat_id01_data_sources");
        while (_resultSetDataSource.next()) {
            /*
                Создаем пул потоков для источника:
                    ID_DATASOURCE
                    THREADS_COUNT - количество потоков для параллельного выполнения
             */
            DMCThreadsPoolsDownload.get().createNewPool(_resultSetDataSource.getInt("ID_DATASOURCE"), _resultSetDataSource.getInt("THREADS_COUNT"));
        }
        return this;
    }

    /*
        Получаем список задач для загрузок данных
     */
    public DMCConfiguration refreshJobList() throws Exception {
        ResultSet _resultSetWork = resultSets.get("worksstatement").executeQuery("SELECT * FROM DMC.MASTER_FULL_LOAD_CONTROLLER");
        int i = 0;
        // Every row overwrites the global DMCParameters, so all values read below belong to the
        // current row only.
        while (_resultSetWork.next()) {

            //настраиваем настроечные параметры по полученному ResultSet
            DMCSetParameters.get().setParameters(_resultSetWork);
            /*
                Формируем json-объект и конвертируем его в string
                json-string мы передоем на worker
            */
            DMCParameters.get().setJsonObject(DMCParameters.get().getJsonString());
            /*
                Добавлеям в json параметр dsValidateName
             */
            String _extendedName = DMCParameters.get().getStringValue("extendedName") != null ?
                    "_" + DMCParameters.get().getStringValue("extendedName").replace("_", "") :
                    "";
            DMCParameters.get().addJsonParam(
                    "dsValidateName",
                    DMCParameters.get().getStringValue("dataSourceName") + "." +
                            DMCParameters.get().getStringValue("dataSection") +
                            _extendedName
            );
            /*
                Если контроллер разрешает добавить новую работу:
                выбираем сервер
                формируем конфиг и команду запуска worker'а
                ставим ssh-поток в пул
             */
            if (DMCLoadController.getMaster().isAddNewJobThread()) {

                /*
                    Под это условие мы не попадем только в том случае, если
                    все сервера не имеют больше рабочих мест
                 */
                refreshWorkerServers();
                // Stays null when the server query returned no rows, that is, when no server had
                // NUMBER_WORKS below NUMBER_CORES. The job is then left for a later pass.
                if (serverName != null) {
                    // A row that already carries an idLog keeps it, and only rows without one draw
                    // a new id.
                    if (DMCParameters.get().getIntValue("idLog") == null) {
                        DMCParameters.get().addJsonParam("idLog", generateNewLogID());
                    }

                    DMCParameters.get().addJsonParam(
                            "serverName",
                            serverName
                    );
                    String serverUser = DMCCustomConfiguration.get().getParam("server-user");
                    String serverPassword = DMCCustomConfiguration.get().getParam("server-password");

                    // The queueing time travels in the JSON payload under "addToPool", the same
                    // key insertNewLogID reads.
                    DMCParameters.get().addJsonParam(
                            "addToPool",
                            DMCDateTimeUtils.get().dateTimeWithoutMicrosecconds(LocalDateTime.now())
                    );
                    //выставляем статус работы на WAITING_QUEUE
                    get().setWorkStatus(DMCStatuses.WAITING_QUEUE);

                    DMCDownloadSSHThread dmcsshThread = new DMCDownloadSSHThread(
                            serverName,
                            serverUser,
                            serverPassword,
                            DMCThreadsPoolsDownload.get()
                    );
                    // Line breaks become spaces, and one pass collapses double spaces. Example:
                    // "-Xmx2g\r\n-Xms1g" becomes "-Xmx2g  -Xms1g" and then "-Xmx2g -Xms1g". Runs
                    // of four spaces only halve, to two.
                    String javaConfig = DMCParameters.get().getStringValue("runParameters").replace("\r", " ").replace("\n", " ").replace("  ", " ");
                    // Removed before encoding, so the JVM options appear only in the command and
                    // not inside the payload.
                    DMCParameters.get().deleteJsonParam("runParameters");
                    // The command has the form: java <options> -jar <workers-path>/<runner>
                    // <payload>, where the payload is the full parameter JSON hex-encoded in upper
                    // case so it passes as a single argument.
                    String command = "java " + javaConfig +
                            " -jar " + DMCCustomConfiguration.get().getParam("workers-path") + "/" + DMCParameters.get().getStringValue("runner") +
                            " " + DMCHex.get().encodeString(DMCParameters.get().getJsonString()).toUpperCase();
                    // One log file per work id, under
                    // user.dir/../log/launched-download/<idWork>.log, so repeated launches of the
                    // same work share a path.
                    DMCLog _downloadLog = new DMCLog().createLogFile(
                            DMCUtils.get().toAbsolutePath(
                                    System.getProperty("user.dir") +
                                            "/../log/launched-download/" +
                                    DMCParameters.get().getIntValue("idWork") + ".log")
                    );
                    // This smaller JSON is what the SSH thread itself uses. It is separate from
                    // the worker payload embedded in the command.
                    dmcsshThread.setJsonConfig(
                            new DMCJson()
                                    .addJsonParam("idWork", DMCParameters.get().getIntValue("idWork"))
                                    .addJsonParam("idDataSource", DMCParameters.get().getIntValue("idDatasource"))
                                    .addJsonParam("dataSourceName", DMCParameters.get().getDownloadDataSourceName())
                                    .addJsonParam("download-table", getTableDownload())
                                    .addJsonParam("restartCount", DMCParameters.get().getIntValue("restartCount"))
                                    .addJsonParam("restartWaitSeconds", DMCParameters.get().getIntValue("restartWaitSeconds"))
                                    .addJsonParam("mail", DMCParameters.get().getStringValue("email"))
                    ).setCommand(command)
                            .setLog(_downloadLog).setConsoleLog(false);
                    DMCThreadsPoolsDownload.get().addToPool(dmcsshThread);
                }
            }
        }

        return this;
    }

    /*
        Сохраняем список серверов для обработки
        и выбираем сервер для очередной работы
     */
    private void refreshWorkerServers() throws SQLException, IllegalAccessException, ClassNotFoundException, InstantiationException, CloneNotSupportedException {
        // The server list is loaded from the database only when the map is empty, which happens on
        // the first call and after the reset in the final branch. Rows come in ID_SERVER order and
        // start unused.
        if (serversStatus.size() == 0) {
            ResultSet _resultSetWorkerServers = resultSets.get("serversstatement").executeQuery("SELECT * FROM DMC.act_id06_working_servers WHERE NUMBER_WORKS<NUMBER_CORES ORDER BY ID_SERVER");
            while (_resultSetWorkerServers.next()) {
                System.out.println(_resultSetWorkerServers.getString("SERVER_NAME"));
                serversStatus.put(
                        new ServerWorker()
                                .setServerId(_resultSetWorkerServers.getInt("ID_SERVER"))
                                .setServerName(_resultSetWorkerServers.getString("SERVER_NAME")),
                        false
                );
            }
        }

        serverName = null;
        // The first unused server in id order is chosen and then marked used.
        Optional<Map.Entry<ServerWorker, Boolean>> entry = serversStatus.entrySet().stream().filter(f -> !f.getValue()).findFirst();
        //Если в списке есть свободный сервер, то берем его и помечаем как занятый
        if (entry.isPresent()) {
            serverName = entry.get().getKey().getServerName();
            entry.get().setValue(true);
        }
        //все сервера уже заняты: берем первый и сбрасываем список
        else if (!serversStatus.isEmpty()) {
            Map.Entry<ServerWorker, Boolean> entryFirst = serversStatus.entrySet().iterator().next();
            serverName = entryFirst.getKey().getServerName();
            serversStatus.clear();
        }
    }

    /**
     * Shares "datasourcestatement" with refreshDataSourceList. The caller must finish reading this
     * ResultSet before that method runs, since re-executing the statement closes it.
     */
    public ResultSet refreshCheckValid() throws SQLException {
        return resultSets.get("datasourcestatement").executeQuery(DMCSql.get().getSqlCheckValid());
    }

    /**
     * The stored procedure is run with retry first, so the addition controller query below reads
     * the rows it prepared.
     */
    public void refreshAdditionController() throws Exception {

        /*
            Выполняем сборку данных
         */
        do {
            DMCDBUtil.get()
                    .setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setStatement()
                    .executeStatement("CALL DATA_ADDITION");
        } while (DMCDBUtil.get().isError());

        ResultSet _resultSetWork = resultSets.get("worksstatement").executeQuery("SELECT * FROM DMC.MASTER_LOAD_CONTROLLER_ADDITION");
        while (_resultSetWork.next()) {
            // Each row replaces the global parameters, and the RDB file name is then derived from
            // them through DMCFileSystems.
            DMCSetParameters.get().setParameters(_resultSetWork);
            String _fileName = DMCTools.originalFileName(DMCFileSystems.get().setWorkingDirectory().getRDBFileName());
            System.out.println(_fileName);
            DMCParameters.get().addJsonParam("is-addition-data", 1);
        }
    }

    /**
     * Runs a single time with no retry loop, unlike the other DMCDBUtil calls. The returned
     * ResultSet is the one held by the shared DMCDBUtil.
     */
    public ResultSet refreshAllTabModificationInfo() throws Exception {
        return DMCDBUtil.get()
                .setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                .setStatement().executeQueryStatement("SELECT * FROM DMC.DOWNLOAD_ADDITION_BD").getResultSet();
    }

    /**
     * Key type of serversStatus. Only the id takes part in ordering and equality within the
     * TreeMap, and -1 marks an id that was never set.
     */
    private class ServerWorker {
        private int serverId = -1;
        private String serverName = null;

        public int getServerId() {
            return serverId;
        }

        public ServerWorker setServerId(int serverId) {
            this.serverId = serverId;
            return this;
        }

        public String getServerName() {
            return serverName;
        }

        public ServerWorker setServerName(String serverName) {
            this.serverName = serverName;
            return this;
        }
    }

    private class SortServerWorker implements Comparator<ServerWorker> {

        @Override
        public int compare(ServerWorker o1, ServerWorker o2) {
            // Orders servers by ascending id. Equal ids compare as 0, so a second put with the
            // same id replaces the first entry's value instead of adding a key.
            return o1.getServerId() - o2.getServerId();
        }
    }
}
