/*
 * Shared controller, extending DMCCommonController, that adds HDFS operations. setParams lets the
 * parent parse the hex JSON parameters and then builds a Hadoop Configuration and a
 * DMCHadoopFileSystem. That configuration uses fixed defaults overlaid with entries from the
 * optional "hdfs" object. setParams must therefore run before getFileSystem, moveFolder,
 * deleteFolder or mergeParquetFilesInFolder, which all depend on those fields.
 * mergeParquetFilesInFolder merges the parquet files of a folder and deletes partial outputs on
 * merge errors. moveFolder empties the destination and renames the source parquet files into it.
 */
package kz.welrelio.packages.controllers;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

import javax.mail.NoSuchProviderException;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.error.DMCErrorAppendFileToParquet;
import kz.welrelio.packages.error.DMCErrorDeleteFile;
import kz.welrelio.packages.error.DMCErrorRenameFile;
import kz.welrelio.packages.fileformats.parquet.merge.DMCMergeParquet;
import kz.welrelio.packages.filesystems.DMCHadoopFileSystem;
import kz.welrelio.packages.filesystems.DMCPath;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class DMCController extends DMCCommonController {
    // Сам контроллер общий для всех классов(singleton)
    private static volatile DMCController ourInstance = null;
    private DMCHadoopFileSystem fileSystem = null;
    private Configuration hadoopConf = null;
    private JsonObject hdfsObject = null;

    public DMCController() throws IOException, SQLException, ClassNotFoundException, NoSuchProviderException {
    }

    public DMCController(Class mainClass) throws Exception {
        super(mainClass);
    }

    /**
     * mainClass matters only on the first call; later calls return the existing instance whatever
     * class is passed.
     */
    public static DMCController get(Class mainClass) throws Exception{
        if(ourInstance == null)
        {
            synchronized (DMCController.class) {
                if (ourInstance == null) ourInstance = new DMCController(mainClass);
            }
        }
        return ourInstance;
    }

    /**
     * Returns null until get(Class) has created the instance.
     */
    public static DMCController get() throws SQLException, IOException,
            ClassNotFoundException, NoSuchProviderException {
        return ourInstance;
    }

    public DMCHadoopFileSystem getFileSystem() {
        return fileSystem;
    }

    @Override
    public DMCController setParams(String jsonHexParams) throws Exception {
        super.setParams(jsonHexParams);
        // dmcJson is filled by the parent's setParams. Gson's getAsJsonObject returns null when
        // "hdfs" is missing and throws ClassCastException when it is not an object.
        hdfsObject = dmcJson.getJsonObject().getAsJsonObject("hdfs");
        setHadoopParams();
        return this;
    }

    private boolean fileOrDirExists(String fileOrDir) throws IOException {
        return fileSystem.isExists(fileOrDir);
    }

    /**
     * Defaults are set first, so an entry in "hdfs" with the same key replaces them. Each value
     * must be a primitive, because a nested object makes getAsString throw.
     */
    private void setHadoopParams() throws Exception {
        hadoopConf = new Configuration();
        hadoopConf.set("fs.hdfs.impl",
                "org.apache.hadoop.hdfs.DistributedFileSystem");
        hadoopConf.set("fs.file.impl",
                "org.apache.hadoop.fs.LocalFileSystem");
        hadoopConf.set("hadoop.home.dir", "/");
        hadoopConf.set("HADOOP_USER_NAME", "hdfs");

        // Добавляем конфигурацию, если она определена в параметрах
        if(hdfsObject != null) {
            hdfsObject.entrySet().forEach((param -> {
                hadoopConf.set(param.getKey(), param.getValue().getAsString());
            }));
        }

        // Each call replaces the previous file system with one built on the new configuration.
        fileSystem = new DMCHadoopFileSystem(hadoopConf);
    }

    public DMCController mergeParquetFilesInFolder(String folderName) throws IOException {
        System.out.println(DMCConsoleColors.colorGreenText("Запуск процесса соединения parquet файлов(MergeParquet)..."));
        // The merge uses the same Hadoop configuration as fileSystem.
        DMCMergeParquet dmcMergeParquet = new DMCMergeParquet(hadoopConf);
        try {
            // Input files found in the folder are merged into one output under that folder, and
            // that output is then split.
            dmcMergeParquet
                    .mergeFiles(dmcMergeParquet.getInputFilesFromDirectory(folderName), new Path(folderName))
                    .splitMergedFile();
            System.out.println(DMCConsoleColors.colorGreenText("Процесс соединения parquet файлов(MergeParquet) завершен..."));
        } catch (DMCErrorAppendFileToParquet | DMCErrorDeleteFile | DMCErrorRenameFile e) {
            System.out.println(DMCConsoleColors.colorRedText("MergeParquet ОШИБКА: " + DMCError.get().getFullErrorText(e)));
            // Удаляем файл только в момент ошибки
            if(dmcMergeParquet.getHadoopFileSystem().exists(new Path(dmcMergeParquet.getOutFileName()))) {
                dmcMergeParquet.getHadoopFileSystem().delete(new Path(dmcMergeParquet.getOutFileName()), false);
            }
            if(dmcMergeParquet.getHadoopFileSystem().exists(new Path(dmcMergeParquet.getFinalFileName()))) {
                dmcMergeParquet.getHadoopFileSystem().delete(new Path(dmcMergeParquet.getFinalFileName()), false);
            }
            System.out.println(DMCConsoleColors.colorRedText("MergeParquet ОШИБКА: ") +
                    DMCConsoleColors.colorGreenText("Процесс поиска и очистки мусора завершен..."));
        }

        return this;
    }

    public DMCController moveFolder(String source, String destination)
            throws IOException {
        System.out.println("Перемещаем с: " + DMCPath.setPathDelimeter(source));
        System.out.println("Перемещаем в: " + DMCPath.setPathDelimeter(destination));
        // Source files are filtered to the .parq and .parquet extensions, while the destination
        // listing takes every file.
        String[] _filesSource = fileSystem.findFiles(DMCPath.setPathDelimeter(source),
                ".parq,.parquet");
        String[] _filesDestination = fileSystem.findFiles(DMCPath.setPathDelimeter(destination),
                "*");
        // Удляем все файлы, если что-то там есть
        Arrays.stream(_filesDestination).forEach(i -> {
            try {
                fileSystem.deleteFile(i);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Перемещаем каждый файл
        Arrays.stream(_filesSource).forEach(i -> {
            try {
                // The target name keeps the part after the last '/', e.g. a.parquet from
                // ".../in/a.parquet", appended to the normalized destination.
                fileSystem.renameFile(i,
                        DMCPath.setPathDelimeter(destination) +
                                i.substring(i.lastIndexOf("/") + 1));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        return this;
    }

    public DMCController deleteFolder(String directoryName) throws IOException {
        fileSystem.deleteDirectory(directoryName);
        return this;
    }

    public Configuration getHadoopConf() {
        return hadoopConf;
    }
}
