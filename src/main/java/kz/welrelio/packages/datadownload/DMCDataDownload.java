/*
 * Moves data from a configured source into a configured writer target. The constructor builds the
 * source and the writer through factories and opens the source connection, and downloadData
 * disconnects it in its finally block. The result set is handed to the writer through the shared
 * DMCResultSet holder rather than as an argument. Column names are kept in columnsArr for
 * getDownloadColumns. For CSV and Parquet destinations the file is renamed after writing.
 */
package kz.welrelio.packages.datadownload;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import kz.welrelio.packages.configuration.DMCConfiguration;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.controllers.download.datasource.DMCLoadController;
import kz.welrelio.packages.datasources.DMCDataSources;
import kz.welrelio.packages.datawriters.DMCDataWriter;
import kz.welrelio.packages.datawriters.databases.DMCResultSet;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.interfaces.IDMCDataFile;
import kz.welrelio.packages.interfaces.IDMCDataSource;
import kz.welrelio.packages.interfaces.IDMCWriter;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;

public class DMCDataDownload {

    private IDMCDataSource idmcDataSource = null;
    private IDMCDataFile idmcDataFile = null;
    private IDMCWriter idmcWriter = null;

    /**
     * Upper-cased column names of the downloaded result set. It is null until downloadData reaches
     * the metadata step, and empty when the source returns no row set.
     */
    private String[] columnsArr = null;


    /**
     * The source object must implement both IDMCDataSource and IDMCDataFile, because it is cast to
     * the file interface before connecting. A failed cast or a failed connect propagates out of
     * the constructor.
     */
    public DMCDataDownload() throws Exception {

        DMCLoadController.getWorker();

        // Фабрика для получения объекта интерфейса источника данных (файл, БД)
        idmcDataSource = DMCDataSources.get().getDataSource();

        // Инициализируемновый интерфейс связанный с файлом, приводим объект источника данных к нему
        // Для работы только с файлами
        idmcDataFile = (IDMCDataFile) idmcDataSource;

        // Установка соединения
        idmcDataSource.connect();

        // Фабрика для получения объекта писателя данных в разные файлы или базу данных
        idmcWriter = DMCDataWriter.get().getWriter();

    }

    public String[] getDownloadColumns() {
        return columnsArr;
    }

    /**
     * Maps the source's download information to a go/no-go flag. An existing output file or an
     * empty source sets the skip-load flag and logs a reason. Any status other than NO_ERROR also
     * returns false, but those other statuses are not logged.
     */
    private boolean readyToDownload() throws Exception {

        boolean _result = false;

        switch (idmcDataSource.getDownloadInformation()) {
            case ERROR_FILE_EXIST:
                DMCLog.get().setSkipLoad(true);
                DMCLog.get().addLogForDB("Файл с данными уже существует(загрузка не произведена)");
                break;
            case ERROR_NO_DATA_FOUND:
                DMCLog.get().setSkipLoad(true);
                DMCLog.get().addLogForDB("На источнике отсутствуют данные(загрузка не произведена)");
                break;
            case NO_ERROR:
                _result = true;
                break;
            default:
                break;
        }

        return _result;

    }

    public void downloadData() throws Exception {

        boolean isDownload = false;

        try {
            isDownload = readyToDownload();

            // Начало времени забора данных
            DMCDateTimeUtils.get().setStartWorkTime();

            // The start time is set even when the download is skipped. In that case the download
            // time recorded at the end covers only the readiness check.
            if (isDownload) {

                DMCConfiguration.get().updateLog(DMCDBUtil.get());

                // Берем данные с интерфейса источника данных
                DMCResultSet.get().setResultSet(this.idmcDataSource.getDownloadResultSet());

                // Файловые источники (FTP, SFTP) загружают файлы и набора строк не отдают
                ResultSetMetaData metaData = DMCResultSet.get().getResultSet().get() == null ? null : ((ResultSet) DMCResultSet.get().getResultSet().get()).getMetaData();

                // A null metadata gives a columnCount of 0, so the loop is skipped. For example, a
                // query returning id and name yields {"ID","NAME"}.
                int columnCount = metaData == null ? 0 : metaData.getColumnCount();
                columnsArr = new String[columnCount];
                for (int i = 1; i <= columnCount; i++) {
                    // Массив наименований полей
                    columnsArr[i - 1] = metaData.getColumnName(i).toUpperCase();
                }

                DMCLog.get().addLog("Забор данных... Начался");
                // Runs only after the holder is set and columnsArr is built.
                idmcWriter.writeData();
                DMCLog.get().addLog("Забор данных... Завершился");

                // Other destination types skip renaming. An exception from writeData leaves this
                // switch unreached, so no rename happens.
                switch (DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("destFileType"))) {
                    case CSV:
                    case PARQUET: {
                        DMCLog.get().addLog("Переименование файла (удаление _downloading_ из имени файла и замена старого вайла если он есть)");
                        idmcDataFile.renameDataFile();
                        break;
                    }
                    default:
                        break;
                }

            }

            // Also reached on skipped downloads, so a time is logged in every run that throws no
            // exception.
            DMCLog.get().getLog().setJobDownloadTime(DMCDateTimeUtils.get().getWorkTime());
        } finally {
            // Runs on success, on skip and on exception alike, releasing the connection opened in
            // the constructor.
            DMCLog.get().addLog("Отключение от источника данных...");

            // Отключаемся от источника данных
            idmcDataSource.disconnect();
        }

    }

}
