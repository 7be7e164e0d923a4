/*
 * Runs one download work over SSH, reading every identifier and setting from jsonConfig, which
 * setJsonConfig must supply before any hook or getter runs. Both the finish hook and the error
 * hook first remove the work id from the IDMCThreadPools registry and then log. For exit statuses
 * -100000000 and -10000, the error hook also mails the configured address, if there is one, and
 * marks the row in the download table as waiting to restart. Any other status is only logged.
 */
package kz.welrelio.packages.ssh;

import java.time.LocalDateTime;

import kz.welrelio.packages.configuration.DMCSocketMessageUtil;
import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.email.DMCEmailTemplate;
import kz.welrelio.packages.email.DMCSocketEmail;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.interfaces.IDMCThreadPools;
import kz.welrelio.packages.interfaces.IDMCWork;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.ssh.abstracts.DMCAbstractSSHThread;

public class DMCDownloadSSHThread extends DMCAbstractSSHThread implements IDMCWork {
    private DMCJson jsonConfig = null;
    private IDMCThreadPools idmcThreadPools = null;

    public DMCDownloadSSHThread(String host, String user, String password, IDMCThreadPools idmcThreadPools) {
        super(host, user, password);
        this.idmcThreadPools = idmcThreadPools;
    }

    public DMCDownloadSSHThread setJsonConfig(DMCJson jsonConfig) {
        this.jsonConfig = jsonConfig;
        return this;
    }

    @Override
    protected void startHandler() throws Exception {
        addLogFile(DMCConsoleColors.colorGreenText("Запуск загрузки - WorkID: " + jsonConfig.getIntValue("idWork")));
    }

    @Override
    protected void errorHandler(int exitStatus, String errorText) throws Exception {
        // удаляю WorkID в списке пула
        idmcThreadPools.removeWork(jsonConfig.getIntValue("idWork"));

        // Прописываю данные для переотправки
        switch (exitStatus) {
            // Статусы, при которых загрузка перезапускается
            case -100000000:
            case -10000:
                // Mail is sent only when a "mail" value exists; the template is filled with the
                // data source name, the work id and the error text, in that order.
                if (jsonConfig.getStringValue("mail") != null) {
                    DMCSocketEmail.get().sendMail(jsonConfig.getStringValue("mail"),
                            "DMC-Download-Controller - Error-Running",
                            String.format(
                                    DMCEmailTemplate.getEmailDownloadRunningError(),
                                    jsonConfig.getStringValue("dataSourceName"),
                                    jsonConfig.getIntValue("idWork"),
                                    errorText
                            )
                    );
                }
                // The table name comes from "download-table" and the work id is written into the
                // SQL text, so only the five SET values are bound.
                String _sql = "UPDATE DMC." + jsonConfig.getStringValue("download-table") + "\n" +
                        "SET LINUX_PID = ?,\n" +
                        "    SERVER_NAME = ?,\n" +
                        "    RESTART_TIME = ?,\n" +
                        "    RESTART_COUNT = ?,\n" +
                        "    WORK_STATUS = ?\n" +
                        "WHERE ID_WORK = " + jsonConfig.getIntValue("idWork");
                // Clears the pid and server name, sets the restart time restartWaitSeconds ahead
                // of now (60 gives one minute later), stores restartCount as given without adding
                // one, and sets WAIT_AND_RESTART.
                DMCSocketMessageUtil.get()
                        .setPreparedStatement(_sql)
                        .setIntParam(1, null)
                        .setStringParam(2, null)
                        .setDateTimeParam(3, DMCDateTimeUtils.get().dateTimeWithoutMicrosecconds(LocalDateTime.now()).plusSeconds(jsonConfig.getIntValue("restartWaitSeconds")))
                        .setIntParam(4, jsonConfig.getIntValue("restartCount"))
                        .setStringParam(5, DMCStatuses.WAIT_AND_RESTART.toString())
                        .executePreparedStatement();
                break;
        }
        // Both error lines are logged for every status passed here, including statuses that were
        // not rescheduled.
        addLogFile(DMCConsoleColors.colorRedText("Загрузка отработала с ошибкой: WorkID: " + jsonConfig.getIntValue("idWork") + " (exit-status: " + exitStatus + ")"));
        addLogFile(DMCConsoleColors.colorRedText("Текст ошибки: " + errorText));
    }

    @Override
    protected void finishHandler() throws Exception {
        // удаляю WorkID в списке пула
        idmcThreadPools.removeWork(jsonConfig.getIntValue("idWork"));
        addLogFile(DMCConsoleColors.colorGreenText("Загрузка отработала успешно: WorkID: " + jsonConfig.getIntValue("idWork") + " (exit-status: 0)"));
    }

    @Override
    public int getIdWork() {
        // Read from jsonConfig on each call rather than cached.
        return jsonConfig.getIntValue("idWork");
    }

    @Override
    public int getIdDataSource() {
        return jsonConfig.getIntValue("idDataSource");
    }
}
