/*
 * Base Runnable for the message tasks placed in the message pools. A subclass is built either from
 * JSON text or from a database connection plus SQL text. It then gets its pools and its log
 * through the chained setters and does its work in runTask, which run calls. Shared fields hold
 * the retry limit, the current attempt count and an error flag for subclasses. log and closeLog
 * fall back to the console when no log is set.
 */
package kz.welrelio.packages.socket.netty.server_old;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.socket.netty.DMCSocketNettyMessagePool;
import kz.welrelio.packages.utils.DMCSleep;

/**
 * Класс для создания потоков
 */

public abstract class DMCSocketNettyServerCommonMessageThread implements Runnable {

    //количество повторений запросов при ошибке
    protected final int tryCount = 5;
    /**
     * The pool the task belongs to and the pool for failed tasks; both stay null unless their
     * setters are called.
     */
    protected DMCSocketNettyMessagePool messagePool = null;
    protected DMCSocketNettyMessagePool errorMessagePool = null;
    //подключение к БД
    protected Connection connection = null;
    //объект работы с JSON обектом
    protected DMCJson json = null;
    //объект ведения лога
    protected DMCLog log = null;
    //время паузы
    protected DMCSleep sleep = new DMCSleep();
    //колличество выполнения кода
    protected int currentTryCount = 0;
    //признак ошибки
    protected boolean isErrorExecute = false;
    //SQL запрос
    protected String sqlText = null;

    /**
     * @throws SQLException
     */

    protected DMCSocketNettyServerCommonMessageThread(String jsonText) throws SQLException {
        // With this constructor, connection and sqlText stay null.
        this.json = new DMCJson().setJsonObject(jsonText);
    }

    /**
     * @throws SQLException
     */

    protected DMCSocketNettyServerCommonMessageThread(Connection connection, String sqlText) throws SQLException {
        // With this constructor, json stays null.
        this.connection = connection;
        this.sqlText = sqlText;
    }

    /**
     * The setters return this so the factory can chain them right after the constructor.
     */
    public DMCSocketNettyServerCommonMessageThread setMessagePool(DMCSocketNettyMessagePool messagePool) {
        this.messagePool = messagePool;
        return this;
    }

    public DMCSocketNettyServerCommonMessageThread setErrorMessagePool(DMCSocketNettyMessagePool errorMessagePool) {
        this.errorMessagePool = errorMessagePool;
        return this;
    }

    /**
     * Unlike the pool setters this one is protected, but classes in the same package can still
     * call it.
     */
    protected DMCSocketNettyServerCommonMessageThread setLog(DMCLog log) {
        this.log = log;
        return this;
    }

    /**
     * Метод выполнения задачи, должен будет переопределен
     */

    protected abstract void runTask();

    @Override
    public void run() {
        // All the work happens in runTask; run adds nothing around it.
        runTask();
    }

    protected void log(String text) throws IOException {
        // When no log is set, the text goes to standard output.
        if (log != null)
            log.addLog(text);
        else
            System.out.println(text);
    }

    protected void closeLog() throws IOException {
        // Does nothing when no log was set.
        if (log != null)
            log.closeLogFile();
    }

}
