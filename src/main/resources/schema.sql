-- DMC configuration database: the objects the library's SQL uses (MariaDB 10.11, utf8mb4).
-- Load afresh with:  mariadb -h127.0.0.1 -uroot < schema.sql   (drops and recreates DMC, DMC_INCUBATOR, DMC_TEST).
-- Every statement ends with ';' except the one procedure at the end of the file, which needs a compound body:
-- it is wrapped in DELIMITER $$ ... $$ for the mariadb CLI (a JDBC runner must send that CREATE PROCEDURE whole).
-- Names are spelled as the code spells them (DEPENDENSY, COMPLEATE, CHEMA). Computing types begin with a
-- Cyrillic 'С' (U+0421) in СT_PRODUCTION, СT_CUSTOM, СT_ADDITION; CT_INCUBATOR is Latin.
-- Tables are lower case, views upper case. No triggers: DMCConnection sets @DMC_SYSTEM_DISABLED_TRIGGERS=1.

SET NAMES utf8mb4;

DROP DATABASE IF EXISTS DMC_TEST;
DROP DATABASE IF EXISTS DMC_INCUBATOR;
DROP DATABASE IF EXISTS DMC;
CREATE DATABASE DMC CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE DATABASE DMC_INCUBATOR CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE DATABASE DMC_TEST CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;

USE DMC;

-- ---------------------------------------------------------------- download side

-- Data sources: connection of the source and what every work of the source shares.
CREATE TABLE cat_id01_data_sources (
  ID_DATASOURCE    INT AUTO_INCREMENT PRIMARY KEY,
  DATA_SOURCE_NAME VARCHAR(255),
  THREADS_COUNT    INT NOT NULL DEFAULT 1,          -- size of the source's download pool
  DATASOURCE_TYPE  VARCHAR(32),                     -- RDB_ORACLE, RDB_MARIADB, ..., FTP, SFTP, NONE
  HOST             VARCHAR(255),
  PORT             INT,
  LOGIN            VARCHAR(255),
  PASSWORD         VARCHAR(255),
  DATABASE_NAME    VARCHAR(255),                    -- read as databaseName (DMCDataBases)
  DEST_TEMP_PATH   VARCHAR(1024),                   -- working folder of the worker (DMCFileSystems)
  RUNNER           VARCHAR(255),                    -- worker jar in workers-path
  RUN_PARAMETERS   TEXT NOT NULL DEFAULT '',        -- java options of the worker (DMCConfiguration calls replace() on it)
  EMAIL            VARCHAR(1024)
);

-- Production download works; the parts, custom and addition tables have the same columns.
CREATE TABLE cat_id02_data_download (
  ID_WORK                  INT AUTO_INCREMENT PRIMARY KEY,
  ID_DATASOURCE            INT,
  ORIG_ID_WORK             INT,                     -- addition works: the production work copied
  ID_LOG                   INT,
  LINUX_PID                INT,
  SERVER_NAME              VARCHAR(255),
  WORK_STATUS              VARCHAR(100) DEFAULT 'STAND BY',
  RESTART_TIME             DATETIME,
  RESTART_COUNT            INT,
  RESTART_WAIT_SECONDS     INT NOT NULL DEFAULT 0,
  RESTART_MAX              INT,
  LAST_SEQUENCE            INT,
  MANUAL_WORK_START_TIME   DATETIME,
  MANUAL_PARAM_START       DATETIME,
  MANUAL_PARAM_END         DATETIME,
  WORK_START_TIME          DATETIME,
  PARAM_START              DATETIME,
  PARAM_END                DATETIME,
  SKIP_JOB                 INT NOT NULL DEFAULT 0,
  REPLACE_DATA             INT NOT NULL DEFAULT 0,
  IGNORE_HOURS             INT NOT NULL DEFAULT 0,
  IGNORE_DAYS              INT NOT NULL DEFAULT 0,
  DESCRIPTION              TEXT,
  COMMENT                  TEXT,
  DEST_FILE_TYPE           VARCHAR(32),             -- CSV, PARQUET, KAFKA
  DEST_STORAGE_TYPE        VARCHAR(32),             -- LOCAL_FILE_SYSTEM, HDFS
  DATA_SECTION             VARCHAR(255),
  EXTENDED_NAME            VARCHAR(255),
  HADOOP_FS_PATH           TEXT,                    -- JSON
  DEST_PATH                VARCHAR(1024),
  DEST_FORMAT_PATH         VARCHAR(255),
  DEST_HEADER              VARCHAR(1024),           -- file sources: column names, comma separated (DMCWriteMethod)
  DEST_COLUMN_DELIMETER    VARCHAR(16),
  DEST_REFORMAT            INT,
  SOURCE_SCRIPT            LONGTEXT,
  SCRIPT_TYPE              VARCHAR(32),             -- SQL, PROCEDURE
  SOURCE_PATH              VARCHAR(1024),           -- file sources
  SOURCE_FILE_MASK_REGEX   VARCHAR(255),
  SOURCE_FILE_COLUMN_DELIMETER      VARCHAR(16),
  SOURCE_FILE_SKIP_LINES_TOP        INT NOT NULL DEFAULT 0,
  SOURCE_FILE_SKIP_LINES_BOTTOM     INT NOT NULL DEFAULT 0,
  SOURCE_FILE_SKIP_LINES_EXPRESSION VARCHAR(255),
  SCAN_SUBFOLDERS          INT,
  DELETE_FROM_SOURCE       INT,
  DOWNLOAD_PRIORITY        INT,
  AVRO_CHEMA               LONGTEXT,                -- JSON
  FILTER_METHOD            VARCHAR(32),             -- FM_NONE, FM_DATETIME, FM_SEQUENCE, ...
  SEQUENCE_FIELD           VARCHAR(255),
  RUN_TYPE                 VARCHAR(32),             -- EVERY_TIME, EVERY_DAY, EVERY_MONTH
  RUN_STEP                 VARCHAR(32),             -- HH:mm:ss or a number
  DIRECTION                VARCHAR(32) NOT NULL DEFAULT 'FORWARD',  -- FORWARD, BACKWARD (valueOf, never NULL)
  FETCH_SIZE               INT NOT NULL DEFAULT 0,                  -- setFetchSize(int)
  WORK_CONFIGURATION       TEXT,                    -- JSON
  CONTROL_DATA_ADDITION    INT NOT NULL DEFAULT 0   -- 1: changed partitions of this work get addition works
);
CREATE TABLE cat_data_download_parts LIKE cat_id02_data_download;
CREATE TABLE data_download_custom    LIKE cat_id02_data_download;
CREATE TABLE data_download_addition  LIKE cat_id02_data_download;
-- addition works are numbered apart from the others (DMCSql.getSqlSetIncrementAdditionWork); one per work and date
ALTER TABLE data_download_addition AUTO_INCREMENT = 80000,
  ADD UNIQUE KEY UK_ADDITION_WORK (ORIG_ID_WORK, WORK_START_TIME);

-- Download log: ID_LOG is MAX+1 from the code, inserted with ON DUPLICATE KEY UPDATE.
CREATE TABLE act_id04_work_log (
  ID_LOG                INT PRIMARY KEY,
  ID_WORK               INT,
  ID_DATA_SOURCE        INT,
  ADD_TO_POOL           DATETIME,
  START_TIME            DATETIME,
  END_TIME              DATETIME,
  PERIOD_DOWNLOAD_START DATETIME,
  PERIOD_DOWNLOAD_END   DATETIME,
  DATA_TYPE             VARCHAR(64),
  COUNTS_SOURCE         BIGINT,
  COUNTS_DEST           BIGINT,
  PERCENT_COMPLEATE     VARCHAR(32),
  DOWNLOAD_TIME         VARCHAR(64),
  STATUS                VARCHAR(64),
  DESCRIPTION           LONGTEXT
);

-- Servers that run download workers.
CREATE TABLE act_id06_working_servers (
  ID_SERVER    INT AUTO_INCREMENT PRIMARY KEY,
  SERVER_NAME  VARCHAR(255),
  NUMBER_WORKS INT NOT NULL DEFAULT 0,
  NUMBER_CORES INT NOT NULL DEFAULT 0
);

-- Validation rows (downloads and computings); INSERT IGNORE keeps one row per data set and date.
CREATE TABLE act_id07_download_validation (
  ID_DATASOURCE        INT,                          -- data source id, or ID_WORK for a computing
  DATA_SOURCE_NAME     VARCHAR(255),                 -- SOURCE.SECTION[_EXT], or WORK_NAME for a computing
  SOURCE_FILE_LINES    BIGINT,
  ERROR_LINES          BIGINT,
  VALIDATION_DATE_TIME DATETIME,                     -- date of the data validated
  INSERT_ROW_DATETIME  DATETIME,
  VALIDATION_TIME      VARCHAR(64),
  EVENT_CODE           INT,                          -- 2: critical event, dependents wait
  EVENT_TYPE           VARCHAR(64),
  STATUS               VARCHAR(1024),
  UNIQUE KEY UK_VALIDATION (DATA_SOURCE_NAME, VALIDATION_DATE_TIME)
);
CREATE TABLE act_id07_download_validation_custom   LIKE act_id07_download_validation;
CREATE TABLE act_id07_download_validation_addition LIKE act_id07_download_validation;
CREATE TABLE DMC_INCUBATOR.incubator_validation    LIKE act_id07_download_validation;

-- Additions: partitions changed in the source (ALL_TAB_MODIFICATIONS), written in this column order.
CREATE TABLE download_partition_modification (
  SYSTEM_TABLE_NAME VARCHAR(128) NOT NULL,
  PARTITION_NAME    VARCHAR(128) NOT NULL,            -- P + yyyyMMdd
  LAST_UPDATE       DATETIME,                         -- start of the last addition download of the partition
  NEW_UPDATE        DATETIME,                         -- last change seen in the source
  PRIMARY KEY (SYSTEM_TABLE_NAME, PARTITION_NAME)
);

-- Additions: source table name -> DMC data set name (SOURCE.SECTION[_EXT]).
CREATE TABLE cat_match_sources_names (
  SYSTEM_NAME VARCHAR(255) NOT NULL,
  DMC_NAME    VARCHAR(255) NOT NULL,
  PRIMARY KEY (SYSTEM_NAME, DMC_NAME)
);

-- ---------------------------------------------------------------- computing side

-- Spark/computing servers: CONFIGURATION is the JSON the scheduler reads (SPARK/JAVA/PYSPARK/HDFS/server-user...).
CREATE TABLE cat_id10_spark_servers (
  SERVER_NAME           VARCHAR(255) PRIMARY KEY,
  CONFIGURATION         TEXT,
  APPLICATION_ROOT_PATH VARCHAR(1024)
);

-- Production computing works; custom, addition and incubator tables have the same columns.
-- ID_WORK must be unique across the four tables (HASH_GENERATION looks a work up by ID_WORK alone).
CREATE TABLE cat_id10_computing (
  ID_WORK                INT AUTO_INCREMENT PRIMARY KEY,
  ORIG_ID_WORK           INT,                         -- addition copies: the production work copied
  WORK_NAME              VARCHAR(255),
  DESCRIPTION            TEXT,
  ID_COMPUTING           VARCHAR(36),
  LINUX_PID              INT,
  LINUX_PID_LAST_CHECK   DATETIME,
  RESTART_TIME           DATETIME,
  RESTART_COUNT          INT,
  WORK_STATUS            VARCHAR(100) DEFAULT 'STAND BY',
  LAST_WORK_START        DATETIME,
  LAST_WORK_FINISH       DATETIME,
  SKIP_WORK              INT NOT NULL DEFAULT 0,
  SKIP_COPY_ADDITION     INT NOT NULL DEFAULT 0,
  RUN_PARAMS             TEXT,                        -- JSON
  WORK_START_TIME        DATETIME,
  LAST_CHECKSUMM         VARCHAR(64),
  PROGRAM_TYPE           VARCHAR(32),                 -- SPARK, PYSPARK, JAVA, PYTHON
  APPLICATION_FILE       VARCHAR(1024),
  MAIN_CLASS             VARCHAR(255),
  SPARK_MASTER_HOST      VARCHAR(255),                -- cat_id10_spark_servers.SERVER_NAME
  SPARK_CONFIG           TEXT,                        -- JSON
  MEMORY_PARAMETERS      TEXT,
  CONFIGURATION          TEXT,                        -- JSON: data-sources, override-jars, send-email
  SAVE_PATH              VARCHAR(1024),
  IS_WAIT_FOR            INT NOT NULL DEFAULT 0,      -- works do getIntValue("wait-for") != 0
  RESET_WAIT_FOR_SOURCES TEXT,                        -- JSON {"reset-waitfor-sources":[WORK_NAME,...]}; keep NULL when unused
  MAX_RESTART            INT NOT NULL DEFAULT 0,
  WAIT_SECONDS           INT NOT NULL DEFAULT 0,
  EMAIL                  VARCHAR(1024),
  INCREMENT_TYPE         VARCHAR(32),                 -- EVERY_TIME, EVERY_DAY, EVERY_MONTH
  INCREMENT_STEP         VARCHAR(32),
  `OFFSET`               INT NOT NULL DEFAULT 0       -- works unbox getIntValue("off-set"); OFFSET is reserved: quote it
);
CREATE TABLE cat_id11_computing_custom                LIKE cat_id10_computing;
CREATE TABLE cat_id12_computing_addition              LIKE cat_id10_computing;
CREATE TABLE DMC_INCUBATOR.cat_incubator_computing    LIKE cat_id10_computing;
ALTER TABLE cat_id12_computing_addition AUTO_INCREMENT = 80000;

-- Dependencies: the work ID_WORK waits for the data set DATA_SOURCE_NAME (of the configuration source
-- DEPENDENCY_NAME) dated NEXT_CHECK_DATE; ID_DEPENDENSY is the ID_WORK of the work that makes it.
CREATE TABLE cat_id10_computing_dependencys (
  ID_WORK          INT NOT NULL,
  ID_DEPENDENSY    INT,
  DEPENDENCY_NAME  VARCHAR(255),
  DATA_SOURCE_NAME VARCHAR(255),
  NEXT_CHECK_DATE  DATETIME NOT NULL,                 -- read with getTimestamp().toLocalDateTime()
  LAUNCH_READINESS INT NOT NULL DEFAULT 0,            -- 1: met regardless of validation rows
  UPDATE_TYPE      VARCHAR(32),                       -- EVERY_TIME, EVERY_DAY, EVERY_MONTH
  UPDATE_STEP      VARCHAR(32),
  KEY IX_WORK (ID_WORK),
  KEY IX_DEPENDENSY (ID_DEPENDENSY)
);
CREATE TABLE cat_id11_computing_dependencys_custom          LIKE cat_id10_computing_dependencys;
CREATE TABLE cat_id12_computing_dependencys_addition        LIKE cat_id10_computing_dependencys;
CREATE TABLE DMC_INCUBATOR.cat_incubator_computing_dependencys LIKE cat_id10_computing_dependencys;

-- Computing log (one row per event of a run).
CREATE TABLE computing_log (
  ID_COMPUTING VARCHAR(36),
  ID_WORK      INT,
  DATETIME     DATETIME,
  EVENT_TYPE   VARCHAR(64),
  DESCRIPTION  LONGTEXT,
  KEY IX_WORK (ID_WORK, ID_COMPUTING)
);

-- Where a data set named in a work's CONFIGURATION.data-sources is read from.
CREATE TABLE cat_data_source_paths (
  DATA_SOURCE_NAME   VARCHAR(255),
  SYSTEM_SOURCE_NAME VARCHAR(255),                    -- NULL or 'NOT FILLED': any
  PATH               VARCHAR(1024)
);

-- ---------------------------------------------------------------- views

-- All download works of the four tables with their data source; DOWNLOAD_TYPE names the table.
CREATE VIEW ALL_DATA_DOWNLOAD AS
SELECT w.*,
       w.WORK_START_TIME AS ORIGINAL_WORK_START_TIME,
       s.DATA_SOURCE_NAME, s.THREADS_COUNT, s.DATASOURCE_TYPE, s.HOST, s.PORT, s.LOGIN, s.PASSWORD,
       s.DATABASE_NAME, s.DEST_TEMP_PATH, s.RUNNER, s.RUN_PARAMETERS, s.EMAIL
FROM (SELECT 'DT_PRODUCTION' AS DOWNLOAD_TYPE, a.* FROM cat_id02_data_download a
      UNION ALL SELECT 'DT_PRODUCTION_PARTS', b.* FROM cat_data_download_parts b
      UNION ALL SELECT 'DT_CUSTOM', c.* FROM data_download_custom c
      UNION ALL SELECT 'DT_ADDITION', d.* FROM data_download_addition d) w
JOIN cat_id01_data_sources s ON s.ID_DATASOURCE = w.ID_DATASOURCE;

-- Download works due now: not skipped, idle and start time reached, or waiting to restart and restart time reached.
CREATE VIEW MASTER_FULL_LOAD_CONTROLLER AS
SELECT * FROM ALL_DATA_DOWNLOAD
WHERE SKIP_JOB = 0
  AND (((WORK_STATUS = 'STAND BY' OR WORK_STATUS LIKE 'NO JOB RUN IN%')
        AND COALESCE(MANUAL_WORK_START_TIME, WORK_START_TIME) <= NOW())
    OR (WORK_STATUS = 'WAIT AND RESTART' AND RESTART_TIME <= NOW()));

-- All addition download works with their data source.
CREATE VIEW MASTER_LOAD_CONTROLLER_ADDITION AS
SELECT * FROM ALL_DATA_DOWNLOAD WHERE DOWNLOAD_TYPE = 'DT_ADDITION';

-- Production download works by data set name (SOURCE.SECTION[_EXT], as cat_match_sources_names.DMC_NAME).
CREATE VIEW DOWNLOAD_ADDITION_INF AS
SELECT CONCAT(s.DATA_SOURCE_NAME, '.', d.DATA_SECTION,
              IF(d.EXTENDED_NAME IS NULL, '', CONCAT('_', REPLACE(d.EXTENDED_NAME, '_', '')))) AS NAME,
       d.ID_WORK, d.CONTROL_DATA_ADDITION
FROM cat_id02_data_download d
JOIN cat_id01_data_sources s ON s.ID_DATASOURCE = d.ID_DATASOURCE;

-- Source databases to poll for changed partitions: data sources with a work under addition control.
CREATE VIEW DOWNLOAD_ADDITION_BD AS
SELECT s.* FROM cat_id01_data_sources s
WHERE EXISTS (SELECT 1 FROM cat_id02_data_download d
              WHERE d.ID_DATASOURCE = s.ID_DATASOURCE AND d.CONTROL_DATA_ADDITION = 1);

-- All computing works of the four tables; COMPUTING_TYPE names the table (type-computing).
CREATE VIEW ALL_COMPUTING AS
SELECT 'СT_PRODUCTION' AS COMPUTING_TYPE, a.* FROM cat_id10_computing a
UNION ALL SELECT 'СT_CUSTOM', b.* FROM cat_id11_computing_custom b
UNION ALL SELECT 'СT_ADDITION', c.* FROM cat_id12_computing_addition c
UNION ALL SELECT 'CT_INCUBATOR', d.* FROM DMC_INCUBATOR.cat_incubator_computing d;

-- All dependencies, by computing type.
CREATE VIEW ALL_COMPUTING_DEPENDENCYS AS
SELECT 'СT_PRODUCTION' AS COMPUTING_TYPE, a.* FROM cat_id10_computing_dependencys a
UNION ALL SELECT 'СT_CUSTOM', b.* FROM cat_id11_computing_dependencys_custom b
UNION ALL SELECT 'СT_ADDITION', c.* FROM cat_id12_computing_dependencys_addition c
UNION ALL SELECT 'CT_INCUBATOR', d.* FROM DMC_INCUBATOR.cat_incubator_computing_dependencys d;

-- All validation rows, by the computing type whose works they release (DMCSql.getTableComputingValidation).
CREATE VIEW ALL_VALIDATION AS
SELECT 'СT_PRODUCTION' AS COMPUTING_TYPE, a.* FROM act_id07_download_validation a
UNION ALL SELECT 'СT_CUSTOM', b.* FROM act_id07_download_validation_custom b
UNION ALL SELECT 'СT_ADDITION', c.* FROM act_id07_download_validation_addition c
UNION ALL SELECT 'CT_INCUBATOR', d.* FROM DMC_INCUBATOR.incubator_validation d;

-- Computing works due: not skipped, idle or to restart, start time reached, and every dependency met
-- (LAUNCH_READINESS=1, or a non-critical validation row of the data set dated at or after NEXT_CHECK_DATE).
CREATE VIEW MASTER_FULL_CR_CONTROLLER AS
SELECT c.* FROM ALL_COMPUTING c
WHERE c.SKIP_WORK = 0
  AND c.WORK_STATUS IN ('STAND BY', 'WAIT AND RESTART', 'ERROR RUNNING - RESTART')
  AND (c.WORK_START_TIME IS NULL OR c.WORK_START_TIME <= NOW())
  AND NOT EXISTS (
        SELECT 1 FROM ALL_COMPUTING_DEPENDENCYS d
        WHERE d.COMPUTING_TYPE = c.COMPUTING_TYPE AND d.ID_WORK = c.ID_WORK AND d.LAUNCH_READINESS = 0
          AND NOT EXISTS (SELECT 1 FROM ALL_VALIDATION v
                          WHERE v.COMPUTING_TYPE = d.COMPUTING_TYPE
                            AND v.DATA_SOURCE_NAME = d.DATA_SOURCE_NAME
                            AND v.VALIDATION_DATE_TIME >= d.NEXT_CHECK_DATE
                            AND IFNULL(v.EVENT_CODE, 0) < 2));

-- Test mode (DMCSql.getSqlCheckValid): the same works.
CREATE VIEW DMC_TEST.MASTER_FULL_CR_CONTROLLER_TEST AS
SELECT * FROM DMC.MASTER_FULL_CR_CONTROLLER;

-- A computing work with its Spark server, by ID_WORK, for the run command and the run JSON.
CREATE VIEW HASH_GENERATION AS
SELECT c.*, s.APPLICATION_ROOT_PATH
FROM ALL_COMPUTING c
LEFT JOIN cat_id10_spark_servers s ON s.SERVER_NAME = c.SPARK_MASTER_HOST;

-- Read paths of data sets (DMCSql.getSqlDataSourcesPaths).
CREATE VIEW ALL_DATA_SOURCE_PATHS AS
SELECT DATA_SOURCE_NAME, SYSTEM_SOURCE_NAME, PATH FROM cat_data_source_paths;

-- Additions: production computings (SKIP_COPY_ADDITION=0) that depend on a download work which has
-- an addition work, with the date of that addition.
CREATE VIEW ACC_SOURCE_ID_WORK AS
SELECT DISTINCT c.ID_WORK, a.WORK_START_TIME, c.RUN_PARAMS
FROM cat_id10_computing c
JOIN cat_id10_computing_dependencys d ON d.ID_WORK = c.ID_WORK
JOIN data_download_addition a ON a.ORIG_ID_WORK = d.ID_DEPENDENSY
WHERE c.SKIP_COPY_ADDITION = 0;

-- Computing works of the DMC tables reported running with a Linux PID (DMCSql.getSqlAllPidControl).
CREATE VIEW ALL_PID_CONTROL AS
SELECT CASE COMPUTING_TYPE WHEN 'СT_PRODUCTION' THEN 'cat_id10_computing'
                           WHEN 'СT_CUSTOM' THEN 'cat_id11_computing_custom'
                           ELSE 'cat_id12_computing_addition' END AS TABLE_NAME,
       ID_WORK, WORK_NAME, SPARK_MASTER_HOST, LINUX_PID, LINUX_PID_LAST_CHECK
FROM ALL_COMPUTING
WHERE WORK_STATUS = 'PROCESSING' AND LINUX_PID IS NOT NULL AND COMPUTING_TYPE <> 'CT_INCUBATOR';

-- ---------------------------------------------------------------- routines

-- Date from a JSON string value at path: dd.MM.yyyy[ HH:mm:ss] (the works' format) or yyyy-MM-dd; else NULL.
CREATE FUNCTION extract_date_from_json_param(p_json LONGTEXT, p_path VARCHAR(255)) RETURNS DATE
DETERMINISTIC
RETURN CASE
  WHEN JSON_VALUE(p_json, p_path) REGEXP '^[0-9]{2}[.][0-9]{2}[.][0-9]{4}'
    THEN STR_TO_DATE(LEFT(JSON_VALUE(p_json, p_path), 10), '%d.%m.%Y')
  WHEN JSON_VALUE(p_json, p_path) REGEXP '^[0-9]{4}-[0-9]{2}-[0-9]{2}'
    THEN STR_TO_DATE(LEFT(JSON_VALUE(p_json, p_path), 10), '%Y-%m-%d')
END;

-- Additions: one addition download work per changed partition of a work under addition control
-- (the same rows as DMCSql.getSqlInsertAdditionWork; INSERT IGNORE on UK_ADDITION_WORK makes it repeatable).
CREATE PROCEDURE DATA_ADDITION()
INSERT IGNORE INTO data_download_addition
  (ID_DATASOURCE, ORIG_ID_WORK, DESCRIPTION, COMMENT, DEST_FILE_TYPE, DEST_STORAGE_TYPE, DATA_SECTION,
   EXTENDED_NAME, HADOOP_FS_PATH, DEST_PATH, DEST_FORMAT_PATH, SOURCE_SCRIPT, SCRIPT_TYPE, DOWNLOAD_PRIORITY,
   AVRO_CHEMA, FILTER_METHOD, RUN_TYPE, RUN_STEP, WORK_STATUS, RESTART_TIME, RESTART_COUNT,
   RESTART_WAIT_SECONDS, RESTART_MAX, IGNORE_HOURS, IGNORE_DAYS, FETCH_SIZE, SKIP_JOB, REPLACE_DATA,
   WORK_START_TIME, PARAM_START, PARAM_END)
SELECT d.ID_DATASOURCE, d.ID_WORK, d.DESCRIPTION, d.COMMENT, d.DEST_FILE_TYPE, d.DEST_STORAGE_TYPE, d.DATA_SECTION,
       d.EXTENDED_NAME, d.HADOOP_FS_PATH, '/mnt/gluster-storage/etl/download/', d.DEST_FORMAT_PATH, d.SOURCE_SCRIPT, d.SCRIPT_TYPE,
       d.DOWNLOAD_PRIORITY, d.AVRO_CHEMA, d.FILTER_METHOD, d.RUN_TYPE, '3000', 'STAND BY', d.RESTART_TIME,
       d.RESTART_COUNT, d.RESTART_WAIT_SECONDS, d.RESTART_MAX, 1, 1, d.FETCH_SIZE, 1, 1,
       STR_TO_DATE(SUBSTR(a.PARTITION_NAME, 2, 8), '%Y%m%d'),
       STR_TO_DATE(SUBSTR(a.PARTITION_NAME, 2, 8), '%Y%m%d'),
       STR_TO_DATE(SUBSTR(a.PARTITION_NAME, 2, 8), '%Y%m%d') + INTERVAL 86399 SECOND
FROM download_partition_modification a
JOIN cat_match_sources_names b ON b.SYSTEM_NAME = a.SYSTEM_TABLE_NAME
JOIN DOWNLOAD_ADDITION_INF c ON c.NAME = b.DMC_NAME
JOIN cat_id02_data_download d ON d.ID_WORK = c.ID_WORK
WHERE (a.LAST_UPDATE IS NULL OR a.LAST_UPDATE < a.NEW_UPDATE)
  AND c.CONTROL_DATA_ADDITION = 1;

-- Additions: remove dependencies of addition computings whose work is gone, or whose producing work
-- (ID_DEPENDENSY) has no addition copy (download or computing) for that date and so will never release them.
CREATE PROCEDURE DELETE_GARBAGE_DEPENDENCYS_ADDITION()
DELETE FROM cat_id12_computing_dependencys_addition
WHERE ID_WORK NOT IN (SELECT ID_WORK FROM cat_id12_computing_addition)
   OR (NOT EXISTS (SELECT 1 FROM cat_id12_computing_addition c
                   WHERE c.ORIG_ID_WORK = cat_id12_computing_dependencys_addition.ID_DEPENDENSY
                     AND c.WORK_START_TIME = cat_id12_computing_dependencys_addition.NEXT_CHECK_DATE)
       AND NOT EXISTS (SELECT 1 FROM data_download_addition a
                       WHERE a.ORIG_ID_WORK = cat_id12_computing_dependencys_addition.ID_DEPENDENSY
                         AND a.WORK_START_TIME = cat_id12_computing_dependencys_addition.NEXT_CHECK_DATE))
   OR ID_DEPENDENSY IS NULL;

-- Additions: copy the production computing p_id_work with run parameters p_run_params for the data date
-- p_date into cat_id12_computing_addition (held with SKIP_WORK=1 until startControl), with its
-- dependencies waiting for p_date. A copy with the same work and run parameters is not made twice.
DELIMITER $$
CREATE PROCEDURE COPY_WORK_FOR_DATA_ADDITION(IN p_id_work INT, IN p_run_params TEXT, IN p_date DATE)
BEGIN
  IF NOT EXISTS (SELECT 1 FROM cat_id12_computing_addition
                 WHERE ORIG_ID_WORK = p_id_work AND RUN_PARAMS <=> p_run_params) THEN
    INSERT INTO cat_id12_computing_addition
      (ORIG_ID_WORK, WORK_NAME, DESCRIPTION, WORK_STATUS, SKIP_WORK, RUN_PARAMS,
       WORK_START_TIME, LAST_CHECKSUMM, PROGRAM_TYPE, APPLICATION_FILE, MAIN_CLASS, SPARK_MASTER_HOST,
       SPARK_CONFIG, MEMORY_PARAMETERS, CONFIGURATION, SAVE_PATH, IS_WAIT_FOR, RESET_WAIT_FOR_SOURCES,
       MAX_RESTART, WAIT_SECONDS, EMAIL, INCREMENT_TYPE, INCREMENT_STEP, `OFFSET`)
    SELECT ID_WORK, WORK_NAME, DESCRIPTION, 'STAND BY', 1, p_run_params,
           p_date, LAST_CHECKSUMM, PROGRAM_TYPE, APPLICATION_FILE, MAIN_CLASS, SPARK_MASTER_HOST,
           SPARK_CONFIG, MEMORY_PARAMETERS, CONFIGURATION, SAVE_PATH, IS_WAIT_FOR, RESET_WAIT_FOR_SOURCES,
           MAX_RESTART, WAIT_SECONDS, EMAIL, INCREMENT_TYPE, INCREMENT_STEP, `OFFSET`
    FROM cat_id10_computing WHERE ID_WORK = p_id_work;
    IF ROW_COUNT() > 0 THEN
      INSERT INTO cat_id12_computing_dependencys_addition
        (ID_WORK, ID_DEPENDENSY, DEPENDENCY_NAME, DATA_SOURCE_NAME, NEXT_CHECK_DATE, LAUNCH_READINESS,
         UPDATE_TYPE, UPDATE_STEP)
      SELECT LAST_INSERT_ID(), ID_DEPENDENSY, DEPENDENCY_NAME, DATA_SOURCE_NAME, p_date, 0,
             UPDATE_TYPE, UPDATE_STEP
      FROM cat_id10_computing_dependencys WHERE ID_WORK = p_id_work;
    END IF;
  END IF;
END$$
DELIMITER ;
