/*
 * Keeps a run log that prints each timestamped line to the console and, once a file is set, to
 * that file, and separately gathers lines meant for a database in memory. Call createLogFile
 * before the first addLog to get file output: it only fixes the path and directory, and addLog
 * opens the writer on first use. closeLogFile releases the writer, and a later addLog opens it
 * again in overwrite mode. All writers share one instance obtained through get().
 */
package kz.welrelio.packages.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.filesystems.DMCPath;

public class DMCLog {

    /**
     * Shared instance, created on the first call to get().
     */
    private static DMCLog ourInstance = null;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private File logFile = null;
    private FileWriter logFileWriter = null;
    private DMCLogParameters logParameters = null;
    /**
     * Text gathered by addLogForDB, one line per call ending in a newline, and returned by
     * getLogForDB.
     */
    private StringBuilder logStrings = null;
    private boolean isSkipLoad = false;
    private boolean isPrintToConsole = true;
    private String logDir = null;

    public DMCLog() {
        this.logParameters = new DMCLogParameters();
        this.logStrings = new StringBuilder();
    }

    public static DMCLog get() {
        if(ourInstance == null) {
            synchronized (DMCLog.class) {
                ourInstance = new DMCLog();
            }
        }
        return ourInstance;
    }

    public DMCLog setPrintToConsole(boolean consoleLogOut) {
        this.isPrintToConsole = consoleLogOut;
        return this;
    }

    public boolean isSkipLoad() {
        return isSkipLoad;
    }

    public void setSkipLoad(boolean skipLoad) {
        isSkipLoad = skipLoad;
    }

    /**
     * The parent is taken from the absolute path, so a bare name such as "run.log" resolves to the
     * working directory. Any file already at that path is deleted so the run starts with an empty
     * log.
     */
    public DMCLog createLogFile(String logFile) throws IOException {
        this.logFile = new File(logFile);
        File _logDir = this.logFile.getAbsoluteFile().getParentFile();
        _logDir.mkdirs();
        this.logDir = DMCPath.setPathDelimeter(_logDir.getPath());
        if(this.logFile.exists()) {
            this.logFile.delete();
        }
        return this;
    }

    /**
     * The target path is logDir with newName appended directly, so newName is a name, not a path.
     */
    public synchronized void renameLogFile(String newName) {
        this.logFile.renameTo(new File(this.logDir + newName));
    }

    public synchronized DMCLog closeLogFile() throws IOException {
        if(this.logFileWriter != null) {
            this.logFileWriter.flush();
            this.logFileWriter.close();
            this.logFileWriter = null;
        }
        return this;
    }

    /**
     * Returns null instead of an empty string when nothing has been added.
     */
    public synchronized String getLogForDB() {
        String _str = this.logStrings.toString();
        if(_str.length() > 0) {
            return _str;
        } else {
            return null;
        }
    }

    public DMCLogParameters getLog() {
        return this.logParameters;
    }

    public synchronized void addLogForDB(String text) throws IOException {
        logStrings.append(text);
        logStrings.append("\n");
        addLog(text);
    }

    public synchronized DMCLog addLog(String text) throws IOException {
        // FileWriter with append set to false truncates the file. When createLogFile was never
        // called, logFile stays null and output goes to the console only. An IOException from
        // opening is thrown to the caller because it happens outside the try.
        if(this.logFileWriter == null && this.logFile != null) {
            this.logFileWriter = new FileWriter(this.logFile, false);
        }
        // Write failures are caught and printed in red rather than thrown, and the flush pushes
        // each line to disk as soon as it is written.
        try {
            if(isPrintToConsole) {
                System.out.println(LocalDateTime.now().format(this.formatter) + " - " + text);
            }
            if(this.logFileWriter != null) {
                this.logFileWriter.write(LocalDateTime.now().format(this.formatter) + " - " + text + "\n");
                this.logFileWriter.flush();
            }
        } catch (Exception e) {
            System.out.println(DMCConsoleColors.colorRedText("ERROR ADD LOG: " + DMCError.get().getFullErrorText(e)));
        }
        return this;
    }

    /**
     * The exception is turned into text by DMCError and logged like any other line.
     */
    public synchronized DMCLog addLog(Exception e) throws IOException {
        addLog(DMCError.get().getFullErrorText(e));
        return this;
    }

}
