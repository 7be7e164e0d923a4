/*
 * Supplies SQL text for the job-tracking database as plain strings and runs nothing itself. One
 * shared instance, reached through get(), holds the current job's JSON parameters. The private
 * table resolvers read that JSON on every call, so setDmcJson must come before any builder that
 * names a computing, dependency or validation table. A later setDmcJson changes the tables that
 * every caller sees. Builders with fixed table names never touch the JSON. The strings use ?
 * placeholders that the caller binds in order, for example through DMCSqlExecutor.execute, and a
 * few use %s for a table name the caller must format in first.
 */
package kz.welrelio.packages.configuration;

import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.variables.DMCVariablesContainer;

public class DMCSql {
    /**
     * Written once under the class lock and read without it; volatile makes the fully constructed
     * instance visible to threads that skip the lock.
     */
    private static volatile DMCSql ourInstance = null;

    /**
     * Double-checked lazy creation: the outer null check avoids locking after the first call, and
     * the inner one stops two threads that both saw null from each building an instance.
     */
    public static DMCSql get() {
        if (ourInstance == null) {
            synchronized (DMCSql.class) {
                if (ourInstance == null) ourInstance = new DMCSql();
            }
        }
        return ourInstance;
    }

    //JSON WITH CURRENT PARAM
    private DMCJson dmcJson = null;

    /**
     * Returns this so a caller can chain DMCSql.get().setDmcJson(json).getSql...() in one
     * expression; the value is shared by every caller of the singleton.
     */
    public DMCSql setDmcJson(DMCJson dmcJson) {
        this.dmcJson = dmcJson;
        return this;
    }

    public String getDmcJsonString() {
        return dmcJson.getJsonString();
    }


    /**
     * %s must be replaced with a bare table name, since DMC. is already prefixed. With no WHERE
     * clause, every row of that table goes back to STAND BY.
     */
    public String getSqlResetDownloadStatus() {
        String _sql = "UPDATE DMC.%s SET WORK_STATUS = 'STAND BY'";
        return _sql;
    }

    /**
     * Unlike the download reset, no schema is prefixed, so the formatted-in name must carry its
     * own. RESTART_COUNT is cleared along with the status for all rows.
     */
    public String getSqlResetComputingStatus() {
        String _sql = "UPDATE %s SET RESTART_COUNT=NULL, WORK_STATUS = 'STAND BY'";
        return _sql;
    }

    /**
     * Nine parameters in order: ID_COMPUTING, LINUX_PID, LINUX_PID_LAST_CHECK, RESTART_TIME,
     * RESTART_COUNT, WORK_STATUS, LAST_WORK_START, LAST_WORK_FINISH, then ID_WORK for the WHERE.
     * The table follows type-computing.
     */
    public String getSqlUpdateParam() {
        String _sql = "UPDATE " + getTableComputing() + "\n" +
                "set\n" +
                "   ID_COMPUTING = ?\n" +
                "  ,LINUX_PID = ?\n" +
                "  ,LINUX_PID_LAST_CHECK = ?\n" +
                "  ,RESTART_TIME = ?\n" +
                "  ,RESTART_COUNT = ?\n" +
                "  ,WORK_STATUS = ?\n" +
                "  ,LAST_WORK_START = ?\n" +
                "  ,LAST_WORK_FINISH = ?\n" +
                "WHERE ID_WORK = ?";
        return _sql;
    }

    /**
     * Same shape as getSqlUpdateParam, but the PID columns are forced to NULL and SKIP_WORK is
     * added. That leaves eight parameters: ID_COMPUTING, RESTART_TIME, RESTART_COUNT, WORK_STATUS,
     * LAST_WORK_START, LAST_WORK_FINISH, SKIP_WORK, ID_WORK.
     */
    public String getSqlUpdateErroParam() {
        String _sql = "UPDATE " + getTableComputing() + "\n" +
                "set\n" +
                "   ID_COMPUTING = ?\n" +
                "  ,LINUX_PID = NULL\n" +
                "  ,LINUX_PID_LAST_CHECK = NULL\n" +
                "  ,RESTART_TIME = ?\n" +
                "  ,RESTART_COUNT = ?\n" +
                "  ,WORK_STATUS = ?\n" +
                "  ,LAST_WORK_START = ?\n" +
                "  ,LAST_WORK_FINISH = ?\n" +
                "  ,SKIP_WORK = ?\n" +
                "WHERE ID_WORK = ?";
        return _sql;
    }

    /**
     * Chooses the validation table from the downloadType key, not type-computing; production and
     * production-parts share one table. Any other configuration value leaves the result null.
     */
    private String getTableDownloadValidation() {
        String _result = null;
        System.out.println("dmcJson.getStringValue(\"downloadType\") = " + dmcJson.getStringValue("downloadType"));
        switch (DMCEnums.getEnumConfiguration(dmcJson.getStringValue("downloadType"))) {
            case DT_PRODUCTION:
            case DT_PRODUCTION_PARTS:
                _result = "DMC.act_id07_download_validation";
                break;
            case DT_CUSTOM:
                _result = "DMC.act_id07_download_validation_custom";
                break;
            case DT_ADDITION:
                _result = "DMC.act_id07_download_validation_addition";
                break;
        }
        return _result;
    }

    /**
     * Production, custom and addition computing reuse the download validation tables, and only the
     * incubator type has its own. Any other value leaves the result null.
     */
    private String getTableComputingValidation() {
        String _result = null;
        switch (DMCEnums.getEnumConfiguration(dmcJson.getStringValue("type-computing"))) {
            case СT_PRODUCTION:
                _result = "DMC.act_id07_download_validation";
                break;
            case СT_CUSTOM:
                _result = "DMC.act_id07_download_validation_custom";
                break;
            case СT_ADDITION:
                _result = "DMC.act_id07_download_validation_addition";
                break;
            case CT_INCUBATOR:
                _result = "DMC_INCUBATOR.incubator_validation";
                break;
        }
        return _result;
    }

    /**
     * Status table behind most UPDATE builders below, keyed by type-computing. Each call rereads
     * the JSON, so the answer tracks the latest setDmcJson.
     */
    private String getTableComputing() {
        String _result = null;
        switch (DMCEnums.getEnumConfiguration(dmcJson.getStringValue("type-computing"))) {
            case СT_PRODUCTION:
                _result = "DMC.cat_id10_computing";
                break;
            case СT_CUSTOM:
                _result = "DMC.cat_id11_computing_custom";
                break;
            case СT_ADDITION:
                _result = "DMC.cat_id12_computing_addition";
                break;
            case CT_INCUBATOR:
                _result = "DMC_INCUBATOR.cat_incubator_computing";
                break;
        }
        return _result;
    }

    /**
     * Dependency table that pairs with getTableComputing for the same type-computing value.
     * Clearing, inserting and checking dependencies therefore hit the table set that matches the
     * job's status table.
     */
    private String getTableComputingDependensys() {
        String _result = null;
        switch (DMCEnums.getEnumConfiguration(dmcJson.getStringValue("type-computing"))) {
            case СT_PRODUCTION:
                _result = "DMC.cat_id10_computing_dependencys";
                break;
            case СT_CUSTOM:
                _result = "DMC.cat_id11_computing_dependencys_custom";
                break;
            case СT_ADDITION:
                _result = "DMC.cat_id12_computing_dependencys_addition";
                break;
            case CT_INCUBATOR:
                _result = "DMC_INCUBATOR.cat_incubator_computing_dependencys";
                break;

        }
        return _result;
    }

    /**
     * One parameter, ID_WORK; removes every dependency row of that work in the table chosen by
     * type-computing.
     */
    public String getSqlClearComputingDependencys() {
        String _sql = "DELETE FROM " + getTableComputingDependensys() + " WHERE  ID_WORK = ?";
        return _sql;
    }


    /**
     * Five parameters: ID_WORK, ID_DEPENDENSY, DEPENDENCY_NAME, DATA_SOURCE_NAME, NEXT_CHECK_DATE.
     * LAUNCH_READINESS always starts at 0.
     */
    public String getSqlInsertComputingDependencys() {
        String _sql = "INSERT INTO " + getTableComputingDependensys() +
                "(ID_WORK, ID_DEPENDENSY, DEPENDENCY_NAME ,DATA_SOURCE_NAME, NEXT_CHECK_DATE, LAUNCH_READINESS) " +
                "VALUES(?,?,?,?,?,0)";
        return _sql;
    }

    /**
     * Eight parameters in column order. INSERT IGNORE drops a row that collides with an existing
     * key instead of failing. The target table comes from downloadType.
     */
    public String getSqlInsertValidationInfo() {
        String _sql = "INSERT IGNORE INTO " + getTableDownloadValidation() + "\n" +
                "(\n" +
                "  ID_DATASOURCE\n" +
                " ,DATA_SOURCE_NAME\n" +
                " ,SOURCE_FILE_LINES\n" +
                " ,ERROR_LINES\n" +
                " ,VALIDATION_DATE_TIME\n" +
                " ,INSERT_ROW_DATETIME\n" +
                " ,VALIDATION_TIME\n" +
                " ,STATUS\n" +
                ")\n" +
                "VALUES\n" +
                "(\n" +
                "  ?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                ")";
        return _sql;
    }

    /**
     * Ten parameters: those of getSqlInsertValidationInfo plus EVENT_CODE and EVENT_TYPE before
     * STATUS. The table follows type-computing.
     */
    public String getSqlComputingInsertValidationInfo() {
        String _sql = "INSERT IGNORE INTO " + getTableComputingValidation() + "\n" +
                "(\n" +
                "  ID_DATASOURCE\n" +
                " ,DATA_SOURCE_NAME\n" +
                " ,SOURCE_FILE_LINES\n" +
                " ,ERROR_LINES\n" +
                " ,VALIDATION_DATE_TIME\n" +
                " ,INSERT_ROW_DATETIME\n" +
                " ,VALIDATION_TIME\n" +
                " ,EVENT_CODE\n" +
                " ,EVENT_TYPE\n" +
                " ,STATUS\n" +
                ")\n" +
                "VALUES\n" +
                "(\n" +
                "  ?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                ")";
        return _sql;
    }

    /**
     * Five parameters; the log table is fixed and shared by all computing types, so this works
     * before setDmcJson.
     */
    public String getSqlInsertComputingLog() {

        String _sql = "INSERT INTO DMC.computing_log\n" +
                "(\n" +
                "  ID_COMPUTING\n" +
                " ,ID_WORK\n" +
                " ,DATETIME\n" +
                " ,EVENT_TYPE\n" +
                " ,DESCRIPTION\n" +
                ")\n" +
                "VALUES\n" +
                "(\n" +
                "  ?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                " ,?\n" +
                ")";
        return _sql;
    }

    /**
     * Parameter order is ID_WORK then ID_COMPUTING, the reverse of the insert's first two columns.
     */
    public String getSqlDeleteComputingLog() {
        String _sql = "DELETE FROM DMC.computing_log\n" +
                "WHERE\n" +
                "  ID_WORK = ?\n" +
                "  AND ID_COMPUTING = ?";
        return _sql;
    }

    /**
     * Next ID is the current maximum plus one. IFNULL turns the NULL maximum of an empty log into
     * 0, so the first ID is 1, and a maximum of 41 yields 42. The read itself reserves nothing.
     */
    public String getSqlGenerateComputingID() {
        String _sql = "SELECT\n" +
                "  IFNULL(MAX(ID_COMPUTING), 0) + 1 AS ID_COMPUTING\n" +
                "FROM DMC.computing_log";
        return _sql;
    }

    /**
     * Removes every validation row for one data source name, in the table chosen by
     * type-computing.
     */
    public String getSqlDeleteValidDataSource() {
        String _sql = "DELETE FROM " + getTableComputingValidation() +
                " WHERE DATA_SOURCE_NAME = ?";
        return _sql;
    }

    //COMPUTING PREPARE DEPENDENSYS
    public String getSqlComputingSelectDependensys() {
        // Two parameters, ID_WORK and DEPENDENCY_NAME, read from the dependency table for the
        // current type-computing.
        String _sql = "SELECT ID_WORK, DEPENDENCY_NAME, DATA_SOURCE_NAME, UPDATE_TYPE, UPDATE_STEP, NEXT_CHECK_DATE " +
                "FROM " + getTableComputingDependensys() + " WHERE ID_WORK = ? AND DEPENDENCY_NAME = ?";
        return _sql;
    }

    /**
     * Moves the next check forward and resets LAUNCH_READINESS to 0. Four parameters:
     * NEXT_CHECK_DATE, ID_WORK, DEPENDENCY_NAME, DATA_SOURCE_NAME.
     */
    public String getSqlUpdateDependensysCheckDate() {
        String _sql = "UPDATE " + getTableComputingDependensys() + "\n" +
                "SET NEXT_CHECK_DATE = ?,\n" +
                "    LAUNCH_READINESS = 0\n" +
                "WHERE ID_WORK = ?\n" +
                "AND DEPENDENCY_NAME = ?\n" +
                "AND DATA_SOURCE_NAME = ?";
        return _sql;
    }


    public String getSqlCheckValid() {
        String _sql = null;
        // Only a Boolean TRUE stored under test-mode selects the test controller. A missing
        // variable or a String such as "true" falls through to the normal table.
        if (Boolean.TRUE.equals(DMCVariablesContainer.get().getVariable("test-mode"))) {
            _sql = "SELECT * FROM DMC_TEST.MASTER_FULL_CR_CONTROLLER_TEST";
        } else {
            _sql = "SELECT * FROM DMC.MASTER_FULL_CR_CONTROLLER";
        }
        return _sql;
    }


    //SPARK SQL
    public String getSqlSparkServerConfiguration() {
        String _sql = "SELECT SERVER_NAME, CONFIGURATION FROM DMC.cat_id10_spark_servers WHERE SERVER_NAME = ?";
        return _sql;
    }

    //SCRIPT HASH
    public String getSqlHash() {
        String _sql = "SELECT * FROM DMC.HASH_GENERATION WHERE ID_WORK = ?";
        return _sql;
    }

    //get data source paths
    public String getSqlDataSourcesPaths(){
        // Two parameters, DATA_SOURCE_NAME and SYSTEM_SOURCE_NAME. Rows whose system name is NULL
        // or 'NOT FILLED' match any system name, and the GROUP BY collapses duplicate path rows
        // into one.
        String _sql = "SELECT\n" +
                "  DATA_SOURCE_NAME,\n" +
                "  PATH\n" +
                "FROM DMC.ALL_DATA_SOURCE_PATHS\n" +
                "  WHERE DATA_SOURCE_NAME=?\n" +
                "    AND (SYSTEM_SOURCE_NAME=? OR SYSTEM_SOURCE_NAME IS NULL OR SYSTEM_SOURCE_NAME = 'NOT FILLED')\n" +
                "GROUP BY DATA_SOURCE_NAME,\n" +
                "         SYSTEM_SOURCE_NAME,\n" +
                "         PATH";
        return _sql;
    }

    public String getSqlFinishWork() {
        // Clears run-time state (computing ID, PID, restart data) when a work finishes. Five
        // parameters: WORK_STATUS, LAST_WORK_FINISH, RUN_PARAMS, WORK_START_TIME, ID_WORK.
        String _sql = "UPDATE " + getTableComputing() + " \n" +
                "SET\n" +
                "  ID_COMPUTING = NULL\n" +
                " ,LINUX_PID = NULL\n" +
                " ,LINUX_PID_LAST_CHECK = NULL\n" +
                " ,WORK_STATUS = ?\n" +
                " ,LAST_WORK_FINISH = ?\n" +
                " ,RESTART_TIME = NULL\n" +
                " ,RESTART_COUNT = NULL\n" +
                " ,RUN_PARAMS = ?\n" +
                " ,WORK_START_TIME = ?\n" +
                "WHERE\n" +
                "  ID_WORK = ?";
        return _sql;
    }

    public String getSqlWaitingQueueStatus() {
        // Puts one work into WAITING QUEUE and wipes its start, finish and restart fields; one
        // parameter, ID_WORK.
        String _sql = "UPDATE " + getTableComputing() + " \n" +
                "SET\n" +
                "  WORK_STATUS = 'WAITING QUEUE'\n" +
                " ,LAST_WORK_START = NULL\n" +
                " ,LAST_WORK_FINISH = NULL\n" +
                " ,RESTART_TIME = NULL\n" +
                " ,RESTART_COUNT = NULL\n" +
                "WHERE\n" +
                "  ID_WORK = ?";
        return _sql;
    }

    public String getSqlRunningStatus() {
        String _sql = "UPDATE " + getTableComputing() + " \n" +
                "SET\n" +
                "  WORK_STATUS = 'RUNNING...'\n" +
                "WHERE\n" +
                "  ID_WORK = ?";
        return _sql;
    }

    public String getSqlUpdateWaitForStatus() {
        // Matches by WORK_NAME rather than ID_WORK, so every row with that name gets the status.
        // Parameters are the status, then the name.
        String _sql = "UPDATE " + getTableComputing() + " SET WORK_STATUS = ? WHERE  WORK_NAME = ?";
        return _sql;
    }


    public String getSqlUpdateLinuxPIDLife() {
        // Heartbeat update; parameters are the check time, then ID_WORK.
        String _sql = "UPDATE " + getTableComputing() + " SET LINUX_PID_LAST_CHECK = ? WHERE  ID_WORK = ?";
        return _sql;
    }




    public String getSqlAllTabModification() {
        // Lists changed partitions of a fixed set of tables owned by DWH. Partition names must be
        // P plus eight characters, which TO_DATE reads as YYYYMMDD. A change counts only if its
        // day minus the partition date is more than 1 and at most 62 days, so a change 3 days
        // after the partition date is kept and one the next day is not. The latest TIMESTAMP is
        // returned per table and partition.
        String _sql = "SELECT/* PARALLEL*/\n" +
                " TABLE_NAME,\n" +
                " PARTITION_NAME,\n" +
                " MAX(TIMESTAMP) AS NEW_UPDATE\n" +
                "  FROM ALL_TAB_MODIFICATIONS s\n" +
                "  WHERE s.TABLE_OWNER = 'DWH'\n" +
                "    AND s.TABLE_NAME IN ('FCT_PREP_CHARGES_N', 'FCT_PREP_RECHARGES_N', 'FCT_USAGE_PREP_CHA_N', 'FCT_USAGE_PREP_OGPRS_N', 'FCT_USAGE_PREP_PSA_N')\n" +
                "    AND s.PARTITION_NAME LIKE 'P%'\n" +
                "    AND LENGTH(s.PARTITION_NAME) = 9\n" +
                "    AND s.TIMESTAMP > DATE '2019-01-01'\n" +
                "    AND (INSERTS > 0\n" +
                "    OR UPDATES > 0\n" +
                "    OR DELETES > 0)\n" +
                "    AND (\n" +
                "         (TRUNC(s.TIMESTAMP) - TO_DATE(SUBSTR(s.PARTITION_NAME, 2, 8), 'YYYYMMDD') > 1)  AND\n" +
                "         (TRUNC(s.TIMESTAMP) - TO_DATE(SUBSTR(s.PARTITION_NAME, 2, 8), 'YYYYMMDD') <= 62)\n" +
                "        )\n" +
                "  GROUP BY TABLE_NAME,\n" +
                "           PARTITION_NAME";
        return _sql;
    }

    public String getSqlInsertTabModification() {
        // Five parameters: the four column values in table order, then NEW_UPDATE again for the
        // duplicate-key branch. A partition already stored only has its NEW_UPDATE refreshed.
        String _sql = "INSERT INTO DMC.download_partition_modification VALUES (?, ?, ?, ?)\n" +
                "ON DUPLICATE KEY UPDATE NEW_UPDATE = ?";
        return _sql;
    }


    public String getSqlInsertAdditionWork() {
        // Takes no parameters. Creates one addition download work per modified partition whose
        // NEW_UPDATE is newer than LAST_UPDATE or never loaded, limited to sources with
        // CONTROL_DATA_ADDITION = 1. Settings are copied from the base download row, with STAND BY
        // and the skip and replace flags forced. The partition name without its first character
        // becomes the start, and PARAM_END adds 86399 seconds, one short of 86400, so the window
        // ends at 23:59:59 that day. The text holds % date patterns and must not go through
        // String.format.
        String _sql = "INSERT IGNORE INTO DMC.data_download_addition (ID_DATASOURCE,\n" +
                "ORIG_ID_WORK,\n" +
                "ID_LOG,\n" +
                "LINUX_PID,\n" +
                "SERVER_NAME,\n" +
                "DESCRIPTION,\n" +
                "COMMENT,\n" +
                "DEST_FILE_TYPE,\n" +
                "DEST_STORAGE_TYPE,\n" +
                "DATA_SECTION,\n" +
                "EXTENDED_NAME,\n" +
                "HADOOP_FS_PATH,\n" +
                "DEST_PATH,\n" +
                "DEST_FORMAT_PATH,\n" +
                "SOURCE_SCRIPT,\n" +
                "SCRIPT_TYPE,\n" +
                "DOWNLOAD_PRIORITY,\n" +
                "AVRO_CHEMA,\n" +
                "FILTER_METHOD,\n" +
                "RUN_TYPE,\n" +
                "RUN_STEP,\n" +
                "WORK_STATUS,\n" +
                "RESTART_TIME,\n" +
                "RESTART_COUNT,\n" +
                "RESTART_WAIT_SECONDS,\n" +
                "RESTART_MAX,\n" +
                "IGNORE_HOURS,\n" +
                "IGNORE_DAYS,\n" +
                "FETCH_SIZE,\n" +
                "SKIP_JOB,\n" +
                "REPLACE_DATA,\n" +
                "WORK_START_TIME,\n" +
                "PARAM_START,\n" +
                "PARAM_END)\n" +
                "  SELECT\n" +
                "    d.ID_DATASOURCE,\n" +
                "    d.ID_WORK,\n" +
                "    NULL AS ID_LOG,\n" +
                "    NULL AS LINUX_PID,\n" +
                "    NULL AS SERVER_NAME,\n" +
                "    d.DESCRIPTION,\n" +
                "    d.COMMENT,\n" +
                "    d.DEST_FILE_TYPE,\n" +
                "    d.DEST_STORAGE_TYPE,\n" +
                "    d.DATA_SECTION,\n" +
                "    d.EXTENDED_NAME,\n" +
                "    d.HADOOP_FS_PATH,\n" +
                "    '/mnt/gluster-storage/etl/download/' AS DEST_PATH,\n" +
                "    d.DEST_FORMAT_PATH,\n" +
                "    d.SOURCE_SCRIPT,\n" +
                "    d.SCRIPT_TYPE,\n" +
                "    d.DOWNLOAD_PRIORITY,\n" +
                "    d.AVRO_CHEMA,\n" +
                "    d.FILTER_METHOD,\n" +
                "    d.RUN_TYPE,\n" +
                "   '3000' AS RUN_STEP,\n" +
                "    'STAND BY' AS WORK_STATUS,\n" +
                "    d.RESTART_TIME,\n" +
                "    d.RESTART_COUNT,\n" +
                "    d.RESTART_WAIT_SECONDS,\n" +
                "    d.RESTART_MAX,\n" +
                "    1 AS IGNORE_HOURS,\n" +
                "    1 AS IGNORE_DAYS,\n" +
                "    d.FETCH_SIZE,\n" +
                "    1 AS SKIP_JOB,\n" +
                "    1 AS REPLACE_DATA,\n" +
                "    STR_TO_DATE(SUBSTR(a.PARTITION_NAME, 2), '%Y%m%d %H:%i:%s') AS WORK_START_TIME,\n" +
                "    STR_TO_DATE(SUBSTR(a.PARTITION_NAME, 2), '%Y%m%d %H:%i:%s') AS PARAM_START,\n" +
                "    DATE_ADD(STR_TO_DATE(SUBSTR(a.PARTITION_NAME, 2), '%Y%m%d %H:%i:%s'), INTERVAL 86399 SECOND) AS PARAM_END\n" +
                "  FROM DMC.download_partition_modification a\n" +
                "    INNER JOIN cat_match_sources_names b\n" +
                "      ON a.SYSTEM_TABLE_NAME = b.SYSTEM_NAME\n" +
                "    INNER JOIN DOWNLOAD_ADDITION_INF c\n" +
                "      ON b.DMC_NAME = c.NAME\n" +
                "    INNER JOIN cat_id02_data_download d\n" +
                "      ON d.ID_WORK = c.ID_WORK\n" +
                "  WHERE (LAST_UPDATE < NEW_UPDATE\n" +
                "  OR LAST_UPDATE IS NULL)\n" +
                "  AND c.CONTROL_DATA_ADDITION = 1";
        return _sql;
    }

    public String getSqlDeleteDownloadAdditionWork() {
        // Removes addition download works by a WORK_START_TIME cutoff; getSqlDeleteAdditionWork
        // returns identical text.
        String _sql = "DELETE FROM DMC.data_download_addition WHERE WORK_START_TIME>='2020-01-01'";
        return _sql;
    }

    public String getSqlDeleteComputingAdditionWork() {
        // Filters on the value extract_date_from_json_param returns for each row's RUN_PARAMS with
        // the '$.date' path.
        String _sql = "DELETE FROM DMC.cat_id12_computing_addition WHERE extract_date_from_json_param(RUN_PARAMS,'$.date')>='2020-01-01'";
        return _sql;
    }

    public String getSqlDeleteValidationAdditionWork() {
        // No WHERE clause, so every row of the addition validation table is removed.
        String _sql = "DELETE FROM DMC.act_id07_download_validation_addition";
        return _sql;
    }

    public String getSqlInfoUpdatePartitionName() {
        // Two parameters: the partition name, echoed back as a column, then the addition ID_WORK.
        // The inner query builds DATA_SOURCE_NAME.DATA_SECTION and, when EXTENDED_NAME is set,
        // appends _ plus that name with its underscores removed; source SRC, section S1 and
        // extended A_B give SRC.S1_AB. That name is matched to DMC_NAME, and the upper-cased
        // system table name is returned.
        String _sql = "SELECT\n" +
                "  UPPER(b.SYSTEM_NAME) AS SYSTEM_NAME,\n" +
                "  a.PARTITION_NAME AS PARTITION_NAME\n" +
                "FROM (SELECT\n" +
                "    b.ID_WORK AS ID_WORK,\n" +
                "    a.ID_DATASOURCE AS ID_DATASOURCE,\n" +
                "    CONCAT(a.DATA_SOURCE_NAME, '.', b.DATA_SECTION, IF(ISNULL(b.EXTENDED_NAME), '', CONCAT('_', REPLACE(b.EXTENDED_NAME, '_', '')))) AS NAME,\n" +
                "    ? AS PARTITION_NAME\n" +
                "  FROM DMC.cat_id01_data_sources a\n" +
                "    JOIN DMC.data_download_addition b\n" +
                "      ON a.ID_DATASOURCE = b.ID_DATASOURCE\n" +
                "  WHERE b.ID_WORK = ?) a\n" +
                "  JOIN DMC.cat_match_sources_names b\n" +
                "    ON a.NAME = b.DMC_NAME";
        return _sql;
    }

    public String getSqlUpdateLastDownloadPartitionDate() {
        // Three parameters: LAST_UPDATE, SYSTEM_TABLE_NAME, PARTITION_NAME. Once LAST_UPDATE is no
        // longer earlier than NEW_UPDATE, getSqlInsertAdditionWork stops picking that partition.
        String _sql = "UPDATE DMC.download_partition_modification \n" +
                "SET\n" +
                " LAST_UPDATE = ?\n" +
                "WHERE\n" +
                "  SYSTEM_TABLE_NAME = ?\n" +
                "  AND PARTITION_NAME = ?";
        return _sql;
    }

    public String getSqlComputingSelectIdWorkForDependensy() {
        String _sql = "SELECT ID_WORK, WORK_NAME " +
                "FROM DMC.ALL_COMPUTING WHERE ID_WORK = ?";
        return _sql;
    }

    public String getSqlComputingSelectAccSourceIdWork() {
        String _sql = "SELECT ID_WORK, WORK_START_TIME, RUN_PARAMS " +
                "FROM DMC.ACC_SOURCE_ID_WORK";
        return _sql;
    }

    /**
     * Fixed to the production table whatever type-computing says, and only works with
     * SKIP_COPY_ADDITION=0 are returned.
     */
    public String getSqlComputingSelectRunParams() {
        String _sql = "SELECT ID_WORK,RUN_PARAMS FROM DMC.cat_id10_computing WHERE ID_WORK = ? AND SKIP_COPY_ADDITION=0";
        return _sql;
    }

    public String getSqlComputingSelectAccIdWork() {
        String _sql = "SELECT ID_WORK FROM DMC.cat_id10_computing_dependencys WHERE ID_WORK = ?";
        return _sql;
    }

    /**
     * Finds production works that depend on the given ID_DEPENDENSY, leaving out those marked
     * SKIP_COPY_ADDITION.
     */
    public String getSqlComputingSelectAccDependencyIdWork() {
        String _sql = "SELECT a.ID_WORK FROM DMC.cat_id10_computing_dependencys a INNER JOIN cat_id10_computing b ON a.ID_WORK = b.ID_WORK WHERE a.ID_DEPENDENSY = ? AND b.SKIP_COPY_ADDITION=0";
        return _sql;
    }

    public String getSqlComputingCallAccAddComputing() {
        // Stored procedure call with three positional parameters; its effect is defined in the
        // database.
        String _sql = "CALL DMC.COPY_WORK_FOR_DATA_ADDITION(?, ?, ?)";
        return _sql;
    }

    public String deleteGarbageDependencysAddition() {
        String _sql = "CALL DMC.DELETE_GARBAGE_DEPENDENCYS_ADDITION";
        return _sql;
    }


    public String getSqlAllPidControl() {
        String _sql = "SELECT * FROM DMC.ALL_PID_CONTROL";
        return _sql;
    }

    public String getSqlUpdateErrorPid() {
        // %s takes a bare table name under DMC. Only rows still in PROCESSING are reset to STAND
        // BY.
        String _sql = "UPDATE DMC.%s SET  LINUX_PID_LAST_CHECK=NULL, RESTART_TIME = NULL, WORK_STATUS = 'STAND BY'  WHERE  ID_WORK = ? AND WORK_STATUS='PROCESSING'";
        return _sql;
    }

    public String getSqlUpdateLastCheckSumm() {
        // Two parameters, the checksum, then ID_WORK.
        String _sql = "UPDATE " + getTableComputing() + " SET LAST_CHECKSUMM = ? WHERE ID_WORK = ?";
        return _sql;
    }

    public String getSqlUpdateRunningToError() {
        // The WORK_STATUS = 'RUNNING...' guard leaves a work alone once it has left the running
        // state. Four parameters: new status, RESTART_TIME, RESTART_COUNT, ID_WORK.
        String _sql = "UPDATE " + getTableComputing() + "\n" +
                "SET WORK_STATUS = ?\n" +
                ",LAST_WORK_START = NULL\n" +
                ",LAST_WORK_FINISH = NULL\n" +
                ",RESTART_TIME = ?\n" +
                ",RESTART_COUNT = ?\n" +
                "WHERE  ID_WORK = ? AND WORK_STATUS = 'RUNNING...'";
        return _sql;
    }

    public String getSqlUpdateMessageQueue() {
        // Upsert of a queue counter with three parameters; the count is given twice, once for the
        // insert and once for the duplicate-key update.
        String _sql = "INSERT INTO MONITORING.act_queue_status\n" +
                "(QUEUE_NAME ,QUEUE_COUNT)\n" +
                "VALUES(?, ?)\n" +
                "ON DUPLICATE KEY UPDATE QUEUE_COUNT=?";
        return _sql;
    }

    public String getSqlQueueSql() {
        // Reads back the counter that getSqlUpdateMessageQueue writes for sql-queue.
        String _sql = "SELECT QUEUE_NAME, QUEUE_COUNT FROM MONITORING.act_queue_status WHERE QUEUE_NAME='sql-queue'";
        return _sql;
    }

    public String getSqlQueueEmail() {
        String _sql = "SELECT QUEUE_NAME, QUEUE_COUNT FROM MONITORING.act_queue_status WHERE QUEUE_NAME='email-queue'";
        return _sql;
    }

    public String getSqlUpdateDownloadAvroSchema() {
        // %s takes a bare table name under DMC; parameters are the schema text, then ID_WORK.
        String _sql = "UPDATE DMC.%s SET AVRO_CHEMA = ? WHERE ID_WORK = ?";
        return _sql;
    }




    public String getSqlUpdateDownloadStatus() {
        // The table name carries no schema, so it resolves in the connection's default schema.
        // Every download row is reset to STAND BY.
        String _sql = "UPDATE cat_id02_data_download SET WORK_STATUS = 'STAND BY'";
        
        return _sql;
    }

    public String getSqlRunComputing() {
        // Same text as getSqlHash.
        String _sql = "SELECT * FROM DMC.HASH_GENERATION WHERE ID_WORK = ?";
        
        return _sql;
    }

    public String getSqlSetIncrementAdditionWork() {
        // No parameters; sets the next auto-increment value of download_addition_info to the
        // literal in the text.
        String _sql = "ALTER TABLE DMC.download_addition_info AUTO_INCREMENT = 80000";
        
        return _sql;
    }

    public String getSqlDeleteAdditionWork() {
        String _sql = "DELETE FROM DMC.data_download_addition WHERE WORK_START_TIME>='2020-01-01'";
        
        return _sql;
    }
}
