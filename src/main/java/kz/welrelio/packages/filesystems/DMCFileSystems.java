package kz.welrelio.packages.filesystems;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kz.welrelio.packages.datasources.DMCDataSources;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.interfaces.IDMCFileSystems;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.utils.DMCDateTimeStringFormatter;

import org.apache.hadoop.conf.Configuration;

/**
 * Специальный класс работы с файловыми системами
 */
public class DMCFileSystems {
    /**
     * Сингелтон
     */
    private static DMCFileSystems ourInstance = null;
    /**
     * Переменная для работы с файловой системой
     */
    private IDMCFileSystems fileSystem = null;
    /**
     * Рабочая директория продолжение пути сохранения (папка-источник/год/месяц/день)
     */
    private String workingDirectory = null;

    /**
     * Рабочая директория для зашифрованных файлов (папка-источник/год/месяц/день)
     */
    private String workingDirectoryEncrypted = null;

    /**
     * Файл
     */
    private File file = null;
    /**
     * Поток вывода
     */
    private OutputStream outputStream = null;

    /**
     * Создание сингелтона файловой системы
     * @throws IOException
     */
    public DMCFileSystems() throws IOException{
        // The backend is chosen once from destStorageType. Any other value leaves fileSystem null.
        switch(DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("destStorageType"))) {
            // Локальная файловая система
            case LOCAL_FILE_SYSTEM:
                fileSystem = new DMCLocalFileSystem();
                break;
            // Файловая система из хадупа
            case HDFS:
                fileSystem = new DMCHadoopFileSystem(DMCParameters.get().getJsonObject("hadoopFsPath"));
                break;
        }
    }

    /**
     * Получение сингелтона файловой системы
     * @return объект класса
     * @throws IOException
     */
    public static DMCFileSystems get() throws IOException {
        // Created on the first call and reused afterwards, so destStorageType and hadoopFsPath are
        // read only once.
        if(ourInstance == null) {
            synchronized (DMCFileSystems.class) {
                ourInstance = new DMCFileSystems();
            }
        }
        return ourInstance;
    }

    /**
     * Получить конфигурацию
     * @return переданный объект
     */
    public Configuration getConfiguration() {
        // The Parquet reader and writer pass this to withConf, so they work against the selected
        // backend.
        return fileSystem.getConfiguration();
    }

    /**
     * Существует ли файл/директория
     * @return переданный объект
     */
    public boolean isExists(String fileOrDir) throws IOException {
        return fileSystem.isExists(fileOrDir);
    }

    /**
     * Создать файл
     * @param fileName имя файла
     * @return объект типа
     */
    public <T> T createFile (String fileName) {
        // Unchecked cast: the caller picks T, and a mismatch shows up as ClassCastException where
        // the result is assigned.
        return (T) fileSystem.createFile(fileName);
    }

    /**
     * Удаление файла
     * @param fileName имя файла
     * @return переданный объект
     */
    public boolean deleteFile(String fileName) throws IOException {
        return fileSystem.deleteFile(fileName);
    }

    /**
     * Создание директорий
     * @param dirName имя директории
     * @return  переданный объект
     */
    public boolean createDirs(String dirName) throws IOException {
        return fileSystem.createDirs(dirName);
    }

    /**
     * Получить имя параметра начало выборки
     * @return параметр
     */
    public String getJobParamStart() {
        // A manual start bound, when set, takes priority over the scheduled one. This returns the
        // parameter name, not its value.
        if(DMCParameters.get().getLocalDateTimeValue("manualParamStart") != null)
            return "manualParamStart";
        return "paramStart";
    }

    /**
     * Получить имя параметра конец выборки
     * @return параметр
     */
    public String getJobParamEnd() {
        if(DMCParameters.get().getLocalDateTimeValue("manualParamEnd") != null)
            return "manualParamEnd";
        return "paramEnd";
    }

    /**
     * Получить имя файла для РДБ источников
     * @return подготовленное имя файла по заданным параметрам
     * @throws IOException
     */
    public String getRDBFileName() throws IOException {
        String fileName = null;
        String fileExt = null;
        // Обработка фильтров для источника РДБ
        switch(DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("filterMethod"))) {
            case FM_DATETIME:
                // Without a start date the name falls back to "datafile".
                if (DMCParameters.get().getLocalDateTimeValue(getJobParamStart()) != null) {
                    // runType sets how fine-grained the name is. With any other runType fileName
                    // stays null and is joined as the text "null".
                    switch(DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("runType"))) {
                        case EVERY_TIME:
                            // Start and end timestamps joined by "-".
                            fileName = DMCParameters.get().getLocalDateTimeValue(getJobParamStart()).
                                    format(DMCDateTimeUtils.get().format_7) + "-" +
                                    DMCParameters.get().getLocalDateTimeValue(getJobParamEnd()).
                                            format(DMCDateTimeUtils.get().format_19);
                            break;
                        case EVERY_DAY:
                            fileName = DMCParameters.get().getLocalDateTimeValue(getJobParamStart()).
                                    format(DMCDateTimeUtils.get().format_3);
                            break;
                        case EVERY_MONTH:
                            fileName = DMCParameters.get().getLocalDateTimeValue(getJobParamStart()).
                                    format(DMCDateTimeUtils.get().format_11);
                            break;
                    }
                } else {
                    fileName = "datafile";
                }
                break;
            case FM_SEQUENCE:
                // For example, lastSequence 42 gives "sequence-42".
                fileName = "sequence-" + DMCParameters.get().getIntValue("lastSequence");
                break;
        }
        // Поддержка расширенного имени файла
        String extendedName = (DMCParameters.get().getStringValue("extendedName") != null) ?
                DMCParameters.get().getStringValue("extendedName") : "";
        // Типы файлов
        switch(DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("destFileType"))) {
            case CSV:
                fileExt = ".csv";
                break;
            case PARQUET:
                fileExt = ".parq";
                break;
        }
        // workingDirectory must be set by setWorkingDirectory or setBufferWorkingDirectory first;
        // otherwise the path begins with "null".
        DMCLog.get().addLog("Сохраняемый файл: " + workingDirectory + fileName + extendedName + fileExt);

        // Если работа с шифрованием, то регистрируем параметры
        if(DMCParameters.get().isExistParam("workConfiguration->encrypt")) {
            DMCParameters.get().addJsonParam("workConfiguration->encrypt->readFile", workingDirectory + fileName + extendedName + fileExt);
            DMCParameters.get().addJsonParam("workConfiguration->encrypt->saveFile", workingDirectoryEncrypted + fileName + extendedName + fileExt);
        }

        // Only the returned name carries the "_downloading_" suffix; the names registered for
        // encryption do not. Example: "/out/src/sec/" + "datafile" + "" + ".parq" gives
        // "/out/src/sec/datafile.parq_downloading_".
        return workingDirectory + fileName + extendedName + fileExt + "_downloading_";
    }

    /**
     * Получить имя рабочей папки
     * @return преобразованное имя папки
     */
    public String getFolderName() {
        // Both setters leave workingDirectory ending in "/", so this normally returns it
        // unchanged.
        return DMCPath.setPathDelimeter(workingDirectory);
    }

    /**
     * Получить рабочую папку
     * @return имя папки
     */
    public String getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * Получить специальный интерфейс
     * @return IDMCFileSystems
     */
    public IDMCFileSystems getFileSystem() {
        return fileSystem;
    }

    /**
     * Создание потока для записи
     * @param fileName имя файла
     * @return поток записи
     * @throws IOException
     */
    public OutputStream createOutputStream(String fileName) throws IOException {
        return fileSystem.createOutputStream(fileName);
    }

    /**
     * Создание потока для чтения
     * @param fileName имя файла
     * @return поток чтения
     * @throws IOException
     */
    public InputStream createInputStream(String fileName) throws IOException {
        return fileSystem.createInputStream(fileName);
    }

    /**
     * Получить файл
     * @return возвращает объект
     */
    public File getFile() {
        return this.file;
    }

    /**
     * Получить поток вывода
     * @return возвращает объект
     */
    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    /**
     * Установка рабочей папки
     * @return переданный объект
     */
    public DMCFileSystems setWorkingDirectory() throws Exception {
        String savePath = DMCPath.setPathDelimeter(DMCParameters.get().getStringValue("destPath"));
        workingDirectory = savePath;
        // The last "/" is the one just appended, so the encrypted root is a sibling of destPath.
        // For example, "/out/data" becomes "/out/data/" and then "/out/data_encrypted/".
        workingDirectoryEncrypted = savePath.substring(0, savePath.lastIndexOf("/")) + "_encrypted";
        workingDirectoryEncrypted = DMCPath.setPathDelimeter(workingDirectoryEncrypted);

        // Gives "<dataSourceName>/<dataSection>/".
        String dataPath = DMCPath.setPathDelimeter(DMCParameters.get().getStringValue("dataSourceName")) +
                DMCPath.setPathDelimeter(DMCParameters.get().getStringValue("dataSection"));
        // Source types not listed add nothing to either path.
        switch(DMCDataSources.get().getDS()) {
            case RDB:
                // Without a start date, RDB files go directly under dataPath. Otherwise a
                // subfolder built from destFormatPath and the start date is added.
                if (DMCParameters.get().getLocalDateTimeValue(getJobParamStart()) == null) {
                    workingDirectory += dataPath;
                    workingDirectoryEncrypted += dataPath;
                } else {
                    workingDirectory += dataPath + DMCPath.setPathDelimeter(DMCDateTimeStringFormatter.get().
                            format(DMCParameters.get().getStringValue("destFormatPath"), DMCParameters.get().getLocalDateTimeValue(getJobParamStart())));
                    workingDirectoryEncrypted += dataPath + DMCPath.setPathDelimeter(DMCDateTimeStringFormatter.get().
                            format(DMCParameters.get().getStringValue("destFormatPath"), DMCParameters.get().getLocalDateTimeValue(getJobParamStart())));
                }
                break;
            case SFTP:
            case FTP:
                workingDirectory += dataPath;
                workingDirectoryEncrypted += dataPath;
                break;
        }
        return this;
    }
    /**
     * Установка рабочей папки для загрузки исходных файлов
     */
    public void setBufferWorkingDirectory() {
        // Replaces workingDirectory only; workingDirectoryEncrypted keeps its earlier value.
        workingDirectory =  DMCPath.setPathDelimeter(DMCParameters.get().getStringValue("destTempPath"));
        workingDirectory += DMCPath.setPathDelimeter(DMCParameters.get().getStringValue("dataSourceName")) +
                DMCPath.setPathDelimeter(DMCParameters.get().getStringValue("dataSection"));
    }
}
