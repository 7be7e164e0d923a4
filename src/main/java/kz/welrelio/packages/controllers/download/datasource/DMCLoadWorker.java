/*
 * Runs one download job in its own process. It decodes the job parameters passed by the master,
 * registers a log row and marks the work as started, then downloads the data. It then records
 * success, restart or error in the configuration database and exits with a code. A daemon timer
 * writes the log every ten seconds while the download runs. Job state lives in the shared
 * DMCParameters JSON, which later steps both read and extend, so the order of the setup calls
 * matters.
 */
package kz.welrelio.packages.controllers.download.datasource;

import java.time.LocalDateTime;
import java.util.Timer;

import kz.welrelio.packages.configuration.DMCConfiguration;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.configuration.DMCUpdateConfiguration;
import kz.welrelio.packages.datadownload.DMCDataDownload;
import kz.welrelio.packages.datadownload.DMCDataDownloadMail;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.error.DMCErrorZeroDownload;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.log.DMCLogThread;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.utils.DMCChecker;

/**
 * Воркер загрузки: мастер запускает его командой
 * java <runParameters> -jar <workers-path>/<runner> HEX(JSON параметров работы)
 */
public class DMCLoadWorker {

    public static void main(String[] args) throws Exception {
        // Stays 0 on success; the catch block sets 1000, which System.exit hands back to the
        // launching process.
        int _exitCode = 0;
        // Параметры работы от мастера загрузки
        DMCParameters.get().setJsonObject(DMCHex.get().decodeString(args[0].toCharArray()));
        // The start time is truncated once, so the parameters and the log row hold the same value.
        LocalDateTime _startTime = DMCDateTimeUtils.get().dateTimeWithoutMicrosecconds(LocalDateTime.now());
        DMCParameters.get().addJsonParam("downloadStartTime", _startTime);
        // True only when an earlier failed run left a restartCount above zero; a missing or zero
        // count means a first run.
        DMCParameters.get().addJsonParam("restarted", DMCParameters.get().getIntValue("restartCount") != null &&
                DMCParameters.get().getIntValue("restartCount") > 0);
        // The SQL helper and the configuration must receive the decoded parameters before any
        // database call below.
        DMCSql.get().setDmcJson(DMCParameters.get());
        DMCConfiguration.get().setConfig(DMCParameters.get().getJsonObject("file-configuration"));

        // Строка лога загрузки и статус работы
        DMCLog.get().getLog()
                .setJobIdWork(DMCParameters.get().getIntValue("idWork"))
                .setJobIdDataSource(DMCParameters.get().getIntValue("idDatasource"))
                .setJobAddToPool(DMCParameters.get().getLocalDateTimeValue("addToPool"))
                .setJobStartTime(_startTime)
                .setJobPeriodDownloadStart(DMCLoadController.getWorker().getJobParamStart())
                .setJobPeriodDownloadEnd(DMCLoadController.getWorker().getJobParamEnd())
                .setJobDataType(DMCParameters.get().getStringValue("destFileType"));
        // The log ID is created before the work is marked as started and before the periodic log
        // thread is scheduled.
        DMCConfiguration.get().insertNewLogID();
        DMCConfiguration.get().updateWorkStart();
        // Daemon timer with delay 0 and period 10000 ms; it cannot keep the JVM alive and is
        // cancelled after the job ends.
        Timer _logTimer = new Timer(true);
        _logTimer.schedule(new DMCLogThread(), 0, 10000);

        // Дата данных для валидации (до пересчета периода на следующий запуск)
        LocalDateTime _validationDate = DMCLoadController.getWorker().getJobParamStart() != null ?
                DMCLoadController.getWorker().getJobParamStart() :
                DMCParameters.get().getLocalDateTimeValue("originalWorkStartTime");
        try {
            new DMCDataDownload().downloadData();
            // An empty result counts as a failure only when restart on zero data is enabled; the
            // exception then takes the same restart or error path as any other failure.
            if (DMCChecker.get().isDownloadZeroCount() && DMCChecker.get().isRestartDownloadZeroData()) {
                throw new DMCErrorZeroDownload("На источнике отсутствуют данные");
            }
            // The next run time is moved forward only after a download that was not turned into a
            // failure.
            DMCUpdateConfiguration.get().setNewNextDateTime();
            DMCConfiguration.get().successWorkUpdateParams();
            // && binds tighter than ||: validation is written when it is enabled and either the
            // load was not skipped, or zero rows came back and zero-row validation is on.
            if (DMCChecker.get().isInsertDataValidation() && (!DMCLog.get().isSkipLoad() ||
                    DMCChecker.get().isDownloadZeroCount() && DMCChecker.get().isDownloadZeroValidation())) {
                // A negative destination count is stored as 0.
                DMCConfiguration.get().insertValidationInfo(_validationDate,
                        DMCParameters.get().getIntValue("idDatasource"),
                        DMCParameters.get().getStringValue("dsValidateName"),
                        (int) Math.max(0, DMCLog.get().getLog().getJobCountsDest()), 0,
                        DMCDateTimeUtils.get().getWorkTimeShort(), DMCStatuses.SUCCESS_WORK_LOG.toString());
            }
            if (DMCChecker.get().isDownloadZeroCount() && DMCChecker.get().isDownloadZeroWarning() &&
                    DMCParameters.get().getStringValue("email") != null) {
                DMCDataDownloadMail.get().sendZeroCountWarning();
            }
        } catch (Exception e) {
            // Ошибка загрузки: перезапуск, пока не исчерпан RESTART_MAX, иначе ошибка
            _exitCode = 1000;
            DMCLog.get().addLogForDB("Ошибка загрузки: " + e.getLocalizedMessage());
            DMCLog.get().addLog(e);
            DMCParameters.get().addJsonParam("smallError", DMCError.get().getShortErrorText(e));
            DMCParameters.get().addJsonParam("fullError", DMCError.get().getFullErrorText(e));
            // restartCount counts failures: absent becomes 1, otherwise it grows by one. With
            // restartMax 3, the first three failures restart the work and the fourth sets the
            // error state. A missing restartMax never restarts.
            int _restartCount = DMCParameters.get().getIntValue("restartCount") == null ? 1 :
                    DMCParameters.get().getIntValue("restartCount") + 1;
            DMCParameters.get().addJsonParam("restartCount", _restartCount);
            // The restart time is the truncated current time plus restartWaitSeconds.
            DMCParameters.get().addJsonParam("restartTime", DMCDateTimeUtils.get().dateTimeWithoutMicrosecconds(
                    LocalDateTime.now()).plusSeconds(DMCParameters.get().getIntValue("restartWaitSeconds")));
            boolean _isRestart = DMCParameters.get().getIntValue("restartMax") != null &&
                    _restartCount <= DMCParameters.get().getIntValue("restartMax");
            if (_isRestart) {
                DMCConfiguration.get().restartWorkUpdateParams();
            } else {
                DMCConfiguration.get().errorWorkUpdateParams();
            }
            // Mail is sent only when an email address is set, and its kind follows the restart
            // decision.
            if (DMCParameters.get().getStringValue("email") != null) {
                if (_isRestart) {
                    DMCDataDownloadMail.get().sendWaitAndRestartMail();
                } else {
                    DMCDataDownloadMail.get().sendErrorMail();
                }
            }
        }

        // Runs after both paths: it stops the periodic log, stamps the end time and the
        // accumulated DB log text, writes the log row, then exits with the code.
        _logTimer.cancel();
        DMCLog.get().getLog()
                .setJobEndTime(DMCDateTimeUtils.get().dateTimeWithoutMicrosecconds(LocalDateTime.now()))
                .setJobDescription(DMCLog.get().getLogForDB());
        DMCConfiguration.get().updateLog(DMCDBUtil.get());
        System.exit(_exitCode);
    }
}
