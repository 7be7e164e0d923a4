/*
 * Runs one computing work over SSH and reports its outcome by overriding the parent's start,
 * finish and error hooks, which log, write statuses and drop the work from the IDMCThreadPools
 * registry. setJson, setSqlJson and setIdWork must be called before running, because the hooks
 * read json, sql and idWork. Success only logs and removes the work; failure first records a
 * restart through the socket message utility. setRunningStatus instead writes the running status
 * over a direct database connection.
 */
package kz.welrelio.packages.ssh;

import java.time.LocalDateTime;

import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSocketMessageUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.interfaces.IDMCThreadPools;
import kz.welrelio.packages.interfaces.IDMCWork;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.socket.netty.client.DMCSocketNettyClient;
import kz.welrelio.packages.ssh.abstracts.DMCAbstractSSHThread;

public class DMCComputingSSHThread extends DMCAbstractSSHThread implements IDMCWork {
    /**
     * Stays -1 until setIdWork is called.
     */
    private int idWork = -1;
    private DMCJson json = null;
    private DMCSql sql = null;
    private IDMCThreadPools idmcThreadPools = null;

    public DMCComputingSSHThread(String host, String user, String password, IDMCThreadPools idmcThreadPools) {
        super(host, user, password);
        this.idmcThreadPools = idmcThreadPools;
    }

    public DMCComputingSSHThread setJson(String jsonText) {
        json = new DMCJson().setJsonObject(jsonText);
        return this;
    }

    public DMCComputingSSHThread setSqlJson(String jsonText) {
        sql = new DMCSql().setDmcJson(new DMCJson().setJsonObject(jsonText));
        return this;
    }

    @Override
    protected void startHandler() throws Exception {
        addLogFile("Запуск процесса... WorkID: " + idWork);
    }

    @Override
    protected void finishHandler() throws Exception {
        addLogFile(DMCConsoleColors.colorGreenText("Процесс WorkID: " + idWork + " отработал успешно (exit-status: 0)"));
        idmcThreadPools.removeWork(idWork);
    }

    @Override
    protected void errorHandler(int exitStatus, String errorText) throws Exception {
        try {
            // Binds ERROR_RUNNING, a restart time waitSeconds from now, the next restart count and
            // this work's id, in that order.
            DMCSocketMessageUtil.get()
                    .setClientSocket(DMCSocketNettyClient.get())
                    .setPreparedStatement(sql.getSqlUpdateRunningToError())
                    .setStringParam(1, DMCStatuses.ERROR_RUNNING.toString())
                    .setDateTimeParam(2, newRestartDateTime())
                    .setIntParam(3, isNullInt(getRestartCount(), 1))
                    .setIntParam(4, getIdWork())
                    .executePreparedStatement();
            addLogFile(DMCConsoleColors.colorRedText("Ошибка при запуске процесса WorkID: " + idWork + "(exit-status: " + exitStatus + ")"));
        } finally {
            idmcThreadPools.removeWork(idWork);
        }
    }

    @Override
    protected void setRunningStatus() throws Exception {
        // Uses a direct connection to the CDB configuration, not the socket used on error, with
        // this work's id as the only parameter.
        new DMCDBUtil().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION).setPreparedStatement(sql.getSqlRunningStatus()).setIntParam(1, getIdWork()).executePreparedStatement();
    }

    /**
     * Returns the JSON restartCount plus one, e.g. 2 gives 3; returns null when the value is null,
     * and isNullInt then turns that into 1.
     */
    private Integer getRestartCount() {
        Integer _restartCount = json.getIntValue("restartCount");
        if (_restartCount != null) {
            return _restartCount + 1;
        }
        return null;
    }

    private LocalDateTime newRestartDateTime() {
        // Adds the JSON waitSeconds to the current time, e.g. 30 at 12:00:00 gives 12:00:30.
        return LocalDateTime.now().plusSeconds(json.getIntValue("waitSeconds"));
    }

    private Integer isNullInt(Integer param, Integer val) {
        if (param != null) {
            return param;
        }
        return val;
    }

    @Override
    public int getIdWork() {
        return idWork;
    }

    @Override
    public int getIdDataSource() {
        // Always -1 for this work type.
        return -1;
    }

    public DMCComputingSSHThread setIdWork(int idWork) {
        this.idWork = idWork;
        return this;
    }
}
