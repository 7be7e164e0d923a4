package kz.welrelio.packages.ssh.abstracts;

import java.io.IOException;
import java.time.LocalDateTime;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.ssh.common.DMCAbstractSshCommon;

/**
 *
 * Класс абстракции потоков для SSH сессий
 *
 */
public abstract class DMCAbstractSSHThread extends DMCAbstractSshCommon implements Runnable {

    private DMCLog log = null;
    private DMCLog logError = null;
    private String command = null;
    private String workingDirectory = null;
    private boolean isConsoleLog = false;

    /**
     *
     * Конструктор
     * @param host - ip адресс сервера
     * @param user - пользователь сервера
     * @param password - пароль пользователя, для входа на сервер
     *
     */
    public DMCAbstractSSHThread(String host, String user, String password) {
        super(host, user, password);
    }

    /**
     *
     * Устанавливает в файл лог консоли
     *
     * @param log - out лог файл консоли
     * @return DMCAbstractSSHThread
     *
     */
    public DMCAbstractSSHThread setLog(DMCLog log) {
        this.log = log;
        return this;
    }

    /**
     *
     * Устанавливает в файл лог консоли
     *
     * @param logError - error лог файл консоли
     * @return DMCAbstractSSHThread
     *
     */
    public DMCAbstractSSHThread setLogError(DMCLog logError) {
        this.logError = logError;
        return this;
    }

    /**
     *
     * Установка флага вывода лога в консоль, если лог-файл не задан.
     *
     * @param consoleLog
     *
     * @return DMCAbstractSSHThread
     *
     */
    public DMCAbstractSSHThread setConsoleLog(boolean consoleLog) {
        isConsoleLog = consoleLog;
        return this;
    }

    /**
     *
     * Устанавливает команду запуска, для выполнения на стороне удаленного сервера.
     *
     * @param command - текст команды
     * @return DMCAbstractSSHThread
     *
     */
    public DMCAbstractSSHThread setCommand(String command) {
        this.command = command;
        return this;
    }

    /**
     *
     * Установка удаленного рабочего каталога.
     *
     * @param workingDirectory
     *
     * @return DMCAbstractSSHThread
     *
     */
    public DMCAbstractSSHThread setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    private void setPrintToConsole(boolean localLogOut) {
        if (this.log != null) this.log.setPrintToConsole(localLogOut);
    }

    /**
     *
     * Старт потока.
     *
     */
    @Override
    public void run() {

        // Any failure before executeCommand returns leaves this nonzero value, so the error path
        // runs.
        int exitStatus = -10000;
        // Created before the try block so that the catch blocks have an object to store the error
        // text in.
        DMCJson jsonExec = new DMCJson();

        try {

            synchronized(this) {
                setRunningStatus();
            }

            addLogFile("======================================= START ================================================");
            addLogFile("Открытие SSH сессии...");
            connect();
            addLogFile("SSH сессия открыта...");

            if (workingDirectory != null) {
                executeCommand("cd " + workingDirectory);
                System.out.println(LocalDateTime.now() + " - Установка удаленного рабочего каталога:OK");
            }

            // Runs after connect and after the optional cd, so the start message is logged only
            // once a session exists.
            startHandler();

            // Console echo of the out log is off while the command output is logged, and is turned
            // back on once the command returns.
            setPrintToConsole(false);

            addLogFile("Команда запуска приложения: " + DMCConsoleColors.colorYellowText(command));
            jsonExec = executeCommand(command);
            // executeCommand reports -100000000 when it never reached the exit status, so channel
            // failures also count as nonzero.
            exitStatus = jsonExec.getIntValue("exit-code");

            setPrintToConsole(true);

        } catch (Exception e) {
            jsonExec.addJsonParam("error-text", DMCError.get().getShortErrorText(e));
        } catch (Throwable e) {
            // Errors as well as exceptions are caught, so the handlers below always run.
            jsonExec.addJsonParam("error-text", DMCError.get().getShortErrorText(e));
        } finally {

            try {

                try {
                    // Only an exit code of exactly 0 from the remote command counts as success.
                    // Both sentinel values go to errorHandler.
                    if(exitStatus != 0) {
                        synchronized(this) {
                            addLogErrorFile(jsonExec.getStringValue("error-text"));
                            errorHandler(exitStatus, jsonExec.getStringValue("error-text"));
                        }
                    } else {
                        synchronized(this) {
                            finishHandler();
                        }
                    }
                } finally {
                    // Runs even if a handler throws. disconnect comes before closeLogFile because
                    // it still writes to the log.
                    disconnect();

                    closeLogFile();
                }

            } catch (Exception e) {
                // Cleanup failures are only printed, so run() never throws.
                System.out.println(DMCConsoleColors.colorRedText("finally block DMCSSHThread: ") + DMCError.get().getFullErrorText(e));
            }

        }
    }

    /**
     *
     * Добавление текста в out log-файл запуска потока.
     * Если log = null и включен вывод в консоль, то вывод осуществляется на консоль.
     *
     * @param log
     *
     */
    @Override
    protected void addLogFile(String log) throws IOException {
        // Nothing is written when log is null and console output is off.
        if (this.log != null) this.log.addLog(log);
        else if(isConsoleLog) System.out.println(log);
    }

    /**
     *
     * Добавление текста в error log-файл запуска потока.
     * Если logError = null и включен вывод в консоль, то вывод осуществляется на консоль.
     *
     * @param logError
     *
     */
    @Override
    protected void addLogErrorFile(String logError) throws IOException {
        if (this.logError != null) this.logError.addLog(logError);
        else if(isConsoleLog) System.out.println(logError);
    }

    /**
     *
     * Закрытие потока лог-файла.
     *
     */
    @Override
    protected void closeLogFile() throws IOException {
        // Written before the files are closed, so every log ends with the FINISH line.
        addLogFile("Закрытие LOG файла...");
        addLogFile("==================================== FINISH ==============================================");
        if (this.log != null) this.log.closeLogFile();
        if (this.logError != null) this.logError.closeLogFile();
    }

    protected abstract void startHandler() throws Exception;
    /**
     * No-op by default. Subclasses that store a status override it.
     */
    protected void setRunningStatus() throws Exception { };
    protected abstract void finishHandler() throws Exception;
    protected abstract void errorHandler(int status, String errorText) throws Exception;

}
