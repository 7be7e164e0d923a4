package kz.welrelio.packages.controllers.download.datasource;

import java.io.IOException;
import java.time.LocalDateTime;

import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolsDownload;

/**
 * Контроллер загрузки: сторона мастера (запуск новых работ) и сторона воркера (файл назначения)
 */
public class DMCLoadController {

    private static DMCLoadController worker = null;
    private static DMCLoadController master = null;

    /**
     * Worker and master are two separate instances, each created on its first call.
     */
    public static DMCLoadController getWorker() {
        if (worker == null) {
            synchronized (DMCLoadController.class) {
                worker = new DMCLoadController();
            }
        }
        return worker;
    }

    public static DMCLoadController getMaster() {
        if (master == null) {
            synchronized (DMCLoadController.class) {
                master = new DMCLoadController();
            }
        }
        return master;
    }

    /* МАСТЕР: работа еще не выполняется в пулах загрузки */
    public boolean isAddNewJobThread() {
        // True when the download pools hold no work with the current idWork, so the master may
        // start a new job thread for it.
        return !DMCThreadsPoolsDownload.get().isContainsWork(DMCParameters.get().getIntValue("idWork"));
    }

    /* ВОРКЕР: начало периода выборки (ручной период важнее) */
    public LocalDateTime getJobParamStart() {
        return DMCParameters.get().getLocalDateTimeValue(DMCParameters.get().getParamStart());
    }

    /* ВОРКЕР: конец периода выборки (ручной период важнее) */
    public LocalDateTime getJobParamEnd() {
        return DMCParameters.get().getLocalDateTimeValue(DMCParameters.get().getParamEnd());
    }

    /* Файл назначения уже есть и не должен заменяться */
    public boolean isSkipLoad() throws IOException {
        // The load is skipped only when replaceData is false and the destination file already
        // exists. With replaceData true it always proceeds.
        return !DMCParameters.get().getBooleanValue("replaceData") && isDeleteDestFile();
    }

    /* Файл назначения существует (при замене его нужно удалить) */
    public boolean isDeleteDestFile() throws IOException {
        String _fileName = DMCParameters.get().getStringValue("originalFileName");
        // A missing originalFileName counts as no existing file.
        return _fileName != null && DMCFileSystems.get().getFileSystem().isExists(_fileName);
    }

    /**
     * Does nothing when the file is absent, so a second call for the same name has no effect.
     */
    public void deleteDestFile(String fileName) throws IOException {
        if (DMCFileSystems.get().getFileSystem().isExists(fileName)) {
            DMCLog.get().addLog("Удаление файла: " + fileName);
            DMCFileSystems.get().getFileSystem().deleteFile(fileName);
        }
    }

    public void deleteDestFile() throws IOException {
        deleteDestFile(DMCParameters.get().getStringValue("originalFileName"));
    }

    /* Удаление файла назначения, только если его можно заменить */
    public void safeDeleteDestFile() throws IOException {
        // Deletes only when replacement is allowed and the file exists.
        if (!isSkipLoad() && isDeleteDestFile()) {
            deleteDestFile();
        }
    }

    /* _downloading_ файл -> окончательное имя */
    public void renameFile() throws IOException {
        // Only the first output name is renamed, and every "_downloading_" in it is removed:
        // "data_downloading_.csv" becomes "data.csv".
        String _fileName = DMCParameters.get().getStringArray("outputFileNames")[0];
        DMCFileSystems.get().getFileSystem().renameFile(_fileName, _fileName.replace("_downloading_", ""));
    }
}
