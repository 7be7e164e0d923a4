/*
 * Starts the computing controller: it opens a log file, then retries one setup pass until it
 * completes without an exception. Each pass reloads the database and path settings, connects to
 * the configuration database, sets the email logo and background, and may reset task statuses in
 * four computing tables. It extends DMCComputing so the inherited setConnection keeps the
 * connection and registers it with DMCDBUtil. After setup succeeds, one task row is marked STAND
 * BY.
 */
package kz.welrelio.packages.controllers.computing;

import java.util.Arrays;

import kz.welrelio.packages.configuration.DMCConfigFile;
import kz.welrelio.packages.configuration.DMCConfiguration;
import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.email.DMCSocketEmail;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolComputing;
import kz.welrelio.packages.utils.DMCUtils;
import kz.welrelio.packages.variables.DMCVariablesContainer;

public class DMCComputingController extends DMCComputing {

    /**
     * SET THREAD COUNT
     */
    public void setThreadCount(int threadCount) {

        // Passes the count straight to the shared computing pool; no range check is done here.
        DMCThreadsPoolComputing.get().setPoolSize(threadCount);

    }

    /**
     * START CONTROLLER
     */
    public void startController() throws Exception {

        /*ПЕРЕМЕННЫЕ*/
        boolean isError = false;

        /*ИНИЦИАЛИЗАЦИЯ ФАЙЛА ЛОГА*/
        DMCLog.get().createLogFile(DMCUtils.get().toAbsolutePath(System.getProperty("user.dir") + "/../log/system/controller-computing.log"));
        DMCLog.get().addLog("Запуск контроллера...");

        // Any exception inside the try reaches the catch, which continues, so the loop ends only
        // through the break after a full pass. Attempts follow each other with no delay between
        // them.
        while (true) {
            System.out.println("Соединение с конфигурационной базой данных...");
            DMCLog.get().addLog("Соединение с конфигурационной базой данных...");
            try {
                /*ВЫВОД НАЧАЛЬНЫХ ПАРАМЕТРОВ*/
                System.out.println("------------------Начальные параметры--------------------------------------------");
                // Printed before createJsonObject runs, so it shows the parameters as they were
                // before this attempt rebuilt them.
                System.out.println(DMCParameters.get().getJsonString());
                System.out.println("---------------------------------------------------------------------------------");

                /*ПЕРЕЗАПИСЬ НАЧАЛЬНЫХ ПАРАМЕТРОВ*/
                DMCParameters.get().createJsonObject();

                /*СОЕДИНЕНИЕ С КОНФИГУРАЦИОННОЙ БД*/
                DMCConfiguration
                        .get()
                        .setConfig(DMCConfigFile
                                .get()
                                .readConfigFile(System.getProperty("user.dir") + "/../../configuration/database.conf")
                                .readConfigFile(System.getProperty("user.dir") + "/../../configuration/paths.conf")
                                .getConfig())
                        .acceptConfiguration()
                        .createResultSets();

                /*ИНИЦИАЛИЗАЦИЯ СОЕДИНЕНИЯ*/
                setConnection(DMCConnection.get().getConnection());

                /*АДРЕС ЛОГОТИПА*/
                DMCSocketEmail.get().setEmailLogo(DMCParameters.get().getStringValue("file-configuration->email-logo"));

                /*ФОН EMAIL*/
                DMCSocketEmail.get().setEmailBackground(DMCParameters.get().getStringValue("file-configuration->email-background"));

                /*ПОМЕТКА ЗАДАЧ КАК STAND BY*/
                if (!isError && !Boolean.FALSE.equals(DMCVariablesContainer.get().getVariable("set-standby"))) {
                    // Runs unless the set-standby variable is exactly Boolean.FALSE; a null or any
                    // other value also triggers the reset.
                    DMCLog.get().addLog("Присвоение статуса всем задачам (STAND BY - при запуске контроллера)...");
                    /*МАССИВ ТАБЛИЦ ДЛЯ СБРОСА СОСТОЯНИЙ ЗАДАЧ*/
                    String[] _computingTables = new String[]{"DMC.cat_id10_computing",
                            "DMC.cat_id11_computing_custom",
                            "DMC.cat_id12_computing_addition",
                            "DMC_INCUBATOR.cat_incubator_computing"};
                    /*СБРОС ВСЕХ СОСТОЯНИЙ СЕРЕЗ ПОТОК*/
                    Arrays.stream(_computingTables).forEach((i -> {
                        try {
                            // Each table name fills the reset SQL template through String.format,
                            // for example "DMC.cat_id10_computing", followed by the next of the
                            // four names in array order.
                            System.out.println(String.format(DMCSql.get().getSqlResetComputingStatus(), i));
                            DMCDBUtil.get()
                                    .setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                                    .setStatement()
                                    .executeStatement(String.format(DMCSql.get().getSqlResetComputingStatus(), i));
                        } catch (Exception e) {
                            System.out.println(e.getLocalizedMessage());
                            // A lambda cannot throw checked exceptions, so the error is wrapped;
                            // the outer catch takes it, skips any tables not yet reset and
                            // restarts the whole setup pass.
                            throw new RuntimeException(e);
                        }
                    }));
                }
            } catch (Exception e) {
                // Handles failures from config reading, connecting, email setup or the status
                // reset alike.
                System.out.println("ERROR CONNECT TO CONFIG DATABASE: " + e.getLocalizedMessage());
                DMCLog.get().addLog("ОШИБКА - БЛОК-1: " + e.getLocalizedMessage());
                System.out.println("FULL-TEXT: " + DMCError.get().getFullErrorText(e));
                continue;
            }

            System.out.println("Ожидание 10 сек. перед запуском контроля задач...");
            // Runs outside the try, so a failure here leaves startController instead of retrying.
            // It marks only task ID_WORK 1 as STAND BY and clears its RESTART_TIME.
            DMCDBUtil.get()
                    .setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setStatement()
                    .executeStatement("UPDATE DMC.cat_id10_computing SET WORK_STATUS = 'STAND BY',  RESTART_TIME = NULL WHERE ID_WORK = 1");
            DMCLog.get().addLog("Запуск контроля задач...");
            break;
        }
    }
}
