/*
 * Polls the database without end for computing jobs, decides for each row whether it is due, and
 * hands due jobs to a shared thread pool as SSH tasks. Each pass, startController runs a check
 * query on the shared DMCDBUtil singleton and calls isStartScheduler for every row; the helpers it
 * uses read columns from that singleton's current row, so they only make sense while the cursor
 * sits on a row. startScheduler then loads the job's settings through its own DMCDBUtil, builds
 * the SSH thread and marks the job as waiting. setInitialStatus resets job statuses in the
 * computing tables.
 */
package kz.welrelio.packages.controllers.computing;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.controllers.DMCAbstractController;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.ssh.DMCComputingSSHThread;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolComputing;
import kz.welrelio.packages.utils.DMCUtils;
import kz.welrelio.packages.variables.DMCVariablesContainer;

import org.apache.commons.codec.DecoderException;

public class DMCComputingController2 extends DMCAbstractController {

    /**
     * Resizes the shared computing pool that startScheduler submits SSH threads to.
     */
    public void setThreadCount(int threadCount) {
        DMCThreadsPoolComputing.get().setPoolSize(threadCount);
    }

    @Override
    protected void setInitialStatus() throws Exception {
        // Work row 1 is always reset to STAND BY with its restart time cleared, whatever
        // "set-standby" holds.
        DMCDBUtil
                .get()
                .setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                .setStatement()
                .executeStatement("UPDATE DMC.cat_id10_computing" +
                        " SET WORK_STATUS = 'STAND BY',  RESTART_TIME = NULL WHERE ID_WORK = 1");

        // The bulk reset is skipped only when "set-standby" is exactly Boolean.FALSE; a missing
        // variable (null) or any other value still runs it.
        if(!isError() && !Boolean.FALSE.equals(DMCVariablesContainer.get().getVariable("set-standby"))){

            System.out.println("Присвоение статуса всем задачам (STAND BY - при запуске контроллера)...");

            String[] _computingTables = new String[] {
                    "DMC.cat_id10_computing", "DMC.cat_id11_computing_custom",
                    "DMC.cat_id12_computing_addition", "DMC_INCUBATOR.cat_incubator_computing"
            };

            // Tables are reset in array order; the reset SQL is a format template whose single
            // placeholder takes the table name.
            Arrays.stream(_computingTables).forEach(tableName -> {
                try {
                    System.out.println(String.format(DMCSql.get().getSqlResetComputingStatus(), tableName));
                    DMCDBUtil
                            .get()
                            .setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                            .setStatement()
                            .executeStatement(String.format(DMCSql.get().getSqlResetComputingStatus(), tableName));
                } catch (Exception e) {
                    System.out.println(e.getLocalizedMessage());
                    // Wrapping in RuntimeException ends the stream, so the remaining tables are
                    // not reset and the exception leaves setInitialStatus.
                    throw new RuntimeException(e);
                }
            });
        }


    }

    @Override
    public void startController() throws Exception {

        boolean isError = false;

        System.out.println("Запуск контроллера...");

        super.setControllerType(DMCEnumConfiguration.CONTROLLER_COMPUTING);

        System.out.println("Ожидание 10 сек. перед запуском контроля задач...");

        System.out.println("Запуск контроля задач...");

        // The loop has no exit; the method ends only when Thread.sleep is interrupted, because
        // that call sits outside every catch.
        while(true){
            try {
                // This result set on the singleton is the cursor that isStartScheduler and the
                // column helpers read through DMCDBUtil.get().
                DMCDBUtil
                        .get().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                        .setStatement()
                        .executeQueryStatement(DMCSql.get().getSqlCheckValid());

                while(DMCDBUtil.get().getResultSet().next()){
                    // The per-row catch keeps one failing job from stopping the rest of the rows
                    // in this pass.
                    try{
                        if(isStartScheduler()){
                            System.out.println("Запуск... idWork = "+ DMCDBUtil.get().getIntValue("ID_WORK"));
                            startScheduler();
                        }
                    }catch(Exception e){
                        System.out.println("==== E X C E P T I O N - C O N T R O L L E R - E R R O R - WORK ====");
                        System.out.println("=====================================================================");
                        System.out.println(DMCError.get().getFullErrorText(e));
                        System.out.println("=====================================================================");
                        System.out.println("ID_WORK Error: "+DMCDBUtil.get().getIntValue("ID_WORK"));
                    }
                }
            } catch (Exception e1) {
                System.out.println("============ E X C E P T I O N - C O N T R O L L E R - E R R O R 1 =========================");
                try{
                    System.out.println(DMCError.get().getFullErrorText(e1));
                    System.out.println("ID_WORK Error: "+DMCDBUtil.get().getIntValue("ID_WORK"));
                    System.out.println(e1.getLocalizedMessage());
                    isError = true;
                    System.out.println("ОШИБКА - БЛОК-2: "+e1.getLocalizedMessage());
                    System.out.println("=======================================================================");
                } catch (Exception e2) {
                    System.out.println("============ E X C E P T I O N - C O N T R O L L E R - E R R O R 2 =========================");
                    System.out.println("ОШИБКА - БЛОК-3: "+e2.getLocalizedMessage());
                    System.out.println(e2.getLocalizedMessage());
                    System.out.println("=======================================================================");
                }
            }catch (Throwable e3){
                System.out.println("================== Throwable====================================");
                System.out.println(DMCError.get().getFullErrorText(e3));
            }
            finally {
                // Closing the result set and statement every pass means the next pass starts with
                // a fresh statement.
                DMCDBUtil.get()
                        .closeResultSet()
                        .closeStatement();
            }

            // Three-second pause between polls.
            Thread.sleep(3000);
        }
    }

    /**
     * Uses a separate DMCDBUtil so the outer cursor on the singleton is not replaced; nextRecord
     * positions it on the job's first row, taken from the ID_WORK of the outer row.
     */
    protected void startScheduler() throws Exception{
        DMCDBUtil dataBase =
                new DMCDBUtil()
                .setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                .setPreparedStatement(DMCSql.get().getSqlHash())
                .setIntParam(1, DMCDBUtil.get().getIntValue("ID_WORK"))
                .executeQueryPreparedStatement()
                .nextRecord();
        // Must precede setParameters and getRunCommand, which read from the result set handed to
        // the parent controller.
        setResultSet(dataBase.getResultSet());

        setParameters();
        String _runCommand = getRunCommand();

        System.out.println(DMCParameters.get().getJsonString());
        System.out.println("####################################################################################");
        System.out.println("Сервер для запуска: "+ dataBase.getStringValue("SPARK_MASTER_HOST"));
        System.out.println("####################################################################################");

        // Stores a fresh parameter object holding the computing type as the SQL JSON, which
        // reaches the SSH thread through getDmcJsonString below.
        DMCSql.get().setDmcJson(new DMCParameters().addJsonParam("type-computing", getParameters().getStringValue("computingType")));
        // Log paths sit beside the working directory, one per job: with ID_WORK 42 the file is
        // ../log/launched-tasks/work-id=42 resolved to an absolute path.
        DMCLog _log = new DMCLog()
                .createLogFile(DMCUtils.get().toAbsolutePath(System.getProperty("user.dir")+"/../log/launched-tasks/work-id="+dataBase.getIntValue("ID_WORK")));
        DMCLog _logError = new DMCLog()
                .createLogFile(DMCUtils.get().toAbsolutePath(System.getProperty("user.dir")+"/../log/launched-tasks-error/work-id="+dataBase.getIntValue("ID_WORK")));


        // The SSH target is the job row's SPARK_MASTER_HOST; user and password come from the
        // parameters by their "->" key paths.
        DMCComputingSSHThread sshThread = new DMCComputingSSHThread(
                dataBase.getStringValue("SPARK_MASTER_HOST"),
                getParameters().getStringValue("server-configuration->server-user"),
                getParameters().getStringValue("server-configuration->server-password"), DMCThreadsPoolComputing.get());

        sshThread
                .setJson(getParameters().getJsonString())
                .setSqlJson(DMCSql.get().getDmcJsonString())
                .setIdWork(dataBase.getIntValue("ID_WORK"))
                .setCommand(_runCommand).setLog(_log).setLogError(_logError).setConsoleLog(true);

        // The waiting status is written before the thread is added to the pool.
        setWaitingQueueStatus(dataBase.getIntValue("ID_WORK"));
        DMCThreadsPoolComputing.get().addToPool(sshThread);

        // Closes only the per-job result set and statement; the connection is left open.
        dataBase.closeResultSet().closeStatement();
    }

    /**
     * All four checks run before any branching. A start needs the job absent from the pool,
     * RESTART_TIME passed or null, WORK_START_TIME reached or null, and no RUN_PARAMS date in the
     * future; for example, with both times null and RUN_PARAMS holding only past dates, it returns
     * true. A job still in the pool is reported in red when LAST_WORK_FINISH is over 30 seconds
     * old, otherwise in yellow.
     */
    protected boolean isStartScheduler() throws SQLException, DecoderException, IOException {

        boolean
                _isContainsStartWork = DMCThreadsPoolComputing.get().isContainsWork(DMCDBUtil.get().getIntValue("ID_WORK")),
                _isRestartComputingTime = isRestartComputingTime(),
                _isNextWorkDateTime = isNextWorkDateTime(),
                _isExistRunParamsDateAfterNow = isExistRunParamsDateAfterNow();

        if(_isContainsStartWork){

            if(is30SecondsAfterLastFinish()) {
                System.out.println(DMCConsoleColors.colorRedText("Внимание!!! - Джоб "+DMCDBUtil.get().getIntValue("ID_WORK")
                        +" находится в пуле потоков ("+DMCDBUtil.get().getStringValue("APPLICATION_FILE")+")"));
                System.out.println(DMCConsoleColors.colorRedText("По каким-то причинам, джоб не был удален из пула потоков и его запуск не будет произведен"));

                System.out.println(DMCConsoleColors.colorRedText("Прошло времени после последнего завершения: "+getTimeAfterLastFinish()));
            } else {
                System.out.println(DMCConsoleColors.colorYellowText("Внимание!!! - Джоб "+DMCDBUtil.get().getIntValue("ID_WORK")
                        +"("+DMCDBUtil.get().getStringValue("WORK_NAME")+") еще не завершил свою работу основываясь на данных поля \"LAST_WORK_FINISH\""));
                System.out.println(DMCConsoleColors.colorYellowText("Запуск джоба не будет произведен!!!"));
            }

        } else if( _isRestartComputingTime &&
                _isNextWorkDateTime &&
                !_isExistRunParamsDateAfterNow ){

            System.out.println(DMCConsoleColors.colorGreenText("Подошло время запуска/рестарта джоба: "+DMCDBUtil.get().getIntValue("ID_WORK")));
        }

        // Same condition as the green message above, so a true result always comes with that
        // message.
        if(!_isContainsStartWork &&
                _isRestartComputingTime &&
                _isNextWorkDateTime &&
                !_isExistRunParamsDateAfterNow ){
            return true;
        }

        return false;
    }

    private void setWaitingQueueStatus(int idWork) throws Exception{
        DMCDBUtil.get()
                .setPreparedStatement(DMCSql.get().getSqlWaitingQueueStatus())
                .setIntParam(1, idWork)
                .executePreparedStatement();
    }

    /**
     * Reads RUN_PARAMS as a JSON object and returns true when any entry's value, read as a string,
     * is a date or date-time later than now; an absent object gives false.
     */
    private boolean isExistRunParamsDateAfterNow() throws SQLException {
        AtomicBoolean
                _returnValue = new AtomicBoolean(false);

        String
                _jsonString = DMCDBUtil.get().getStringValue("RUN_PARAMS");

        DMCJson _json = DMCJson.get().setJsonObject(_jsonString);

        if(_json != null && _json.getJsonObject() != null){
            return _json.getJsonEntrys()
                    .stream()
                    .anyMatch(obj -> isExistRunParamsDateAfterNow(obj.getValue().getAsString()));
        }

        return false;
    }

    /**
     * Tries a full date-time first, then a date alone taken as that day's midnight, both with the
     * same formatter; text matching neither counts as not in the future.
     */
    private boolean isExistRunParamsDateAfterNow(String text){

        LocalDateTime _paramDateTime = null;
        boolean _checkParam = false;

        try {
            _paramDateTime = LocalDateTime.parse(text, DMCDateTimeUtils.get().standard_Date_DateTime);
            _checkParam = true;
        } catch (DateTimeParseException ex1) {
            try{
                _paramDateTime = LocalDate.parse(text, DMCDateTimeUtils.get().standard_Date_DateTime).atStartOfDay();
                _checkParam = true;
            } catch (DateTimeParseException ex2) { /*ничего не делаем*/}
        }

        if(_checkParam){
            return _paramDateTime.isAfter(LocalDateTime.now());
        }

        return false;
    }

    /**
     * A null RESTART_TIME puts no delay on the job; otherwise now must be strictly after it, with
     * microseconds dropped.
     */
    private boolean isRestartComputingTime() throws SQLException{
        LocalDateTime _val = DMCDBUtil.get().getLocalDateTimeValue("RESTART_TIME");
        if(_val != null){
            return LocalDateTime.now().isAfter(DMCDateTimeUtils.get().dateTimeWithoutMicrosecconds(_val));
        }

        return true;
    }

    /**
     * With a finish time T, this is true only once now passes T plus 30 seconds; with no finish
     * time it is false.
     */
    private boolean is30SecondsAfterLastFinish() throws SQLException {
        LocalDateTime _val = DMCDBUtil.get().getLocalDateTimeValue("LAST_WORK_FINISH");
        if(_val != null){
            return LocalDateTime.now().isAfter(_val.plusSeconds(30));
        }

        return false;
    }

    /**
     * Sets the start time on the shared DMCDateTimeUtils instance and formats the time elapsed
     * since then, or returns "UNKNOWN" when there is no finish time.
     */
    private String getTimeAfterLastFinish() throws SQLException {
        LocalDateTime _val = DMCDBUtil.get().getLocalDateTimeValue("LAST_WORK_FINISH");
        if(_val != null){
            DMCDateTimeUtils.get().setStartWorkTime(_val);
            return DMCDateTimeUtils.get().getWorkTimeShort();
        }

        return "UNKNOWN";
    }


    /**
     * A null WORK_START_TIME counts as due; otherwise now must be at or after it, with
     * microseconds dropped.
     */
    private boolean isNextWorkDateTime() throws SQLException{
        LocalDateTime _val = DMCDBUtil.get().getLocalDateTimeValue("WORK_START_TIME");
        if(_val != null){
            return LocalDateTime.now().isAfter(DMCDateTimeUtils.get().dateTimeWithoutMicrosecconds(_val)) ||  LocalDateTime.now().isEqual(DMCDateTimeUtils.get().dateTimeWithoutMicrosecconds(_val));
        }

        return true;
    }

}
