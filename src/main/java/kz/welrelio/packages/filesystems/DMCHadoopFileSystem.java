/*
 * Implements the file-system interface over a Hadoop FileSystem chosen by its Configuration, so
 * the same calls work on HDFS or local paths. Every method turns a string path into a Hadoop Path
 * and delegates to the FileSystem held in the field.
 */
package kz.welrelio.packages.filesystems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import com.google.gson.JsonObject;

import kz.welrelio.packages.interfaces.IDMCFileSystems;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Класс для работы с файлами файловой системы Hadoop (HDFS, либо file:/// и т.д. по fs.defaultFS)
 */
public class DMCHadoopFileSystem implements IDMCFileSystems {

    private Configuration configuration = null;
    private FileSystem fileSystem = null;

    public DMCHadoopFileSystem(Configuration configuration) throws IOException {
        this.configuration = configuration;
        this.fileSystem = FileSystem.get(configuration);
    }

    /**
     * @param hadoopFsPath параметры конфигурации Hadoop (может быть null)
     */
    public DMCHadoopFileSystem(JsonObject hadoopFsPath) throws IOException {
        // Starts from the default Hadoop settings; the JSON values then override them one key at a
        // time, each taken as a string.
        this(new Configuration());
        if (hadoopFsPath != null) {
            hadoopFsPath.entrySet().forEach(param -> configuration.set(param.getKey(), param.getValue().getAsString()));
            // The FileSystem is fetched again because the delegated constructor built it before
            // the JSON settings were applied; with null JSON the defaults stay.
            this.fileSystem = FileSystem.get(configuration);
        }
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public boolean isExists(String fileOrDir) throws IOException {
        return fileSystem.exists(new Path(fileOrDir));
    }

    @Override
    public Path createFile(String fileName) {
        // Only builds a Path; nothing is created on the file system.
        return new Path(fileName);
    }

    // Перезаписывает файл, создает родительские папки
    @Override
    public OutputStream createOutputStream(String fileName) throws IOException {
        return fileSystem.create(new Path(fileName), true);
    }

    @Override
    public InputStream createInputStream(String fileName) throws IOException {
        return fileSystem.open(new Path(fileName));
    }

    /**
     * Поиск файлов в папке
     * @param dirName путь поиска
     * @param filter "*" - все файлы, иначе список окончаний через запятую (".parq,.parquet")
     * @return полные пути найденных файлов
     */
    @Override
    public String[] findFiles(String dirName, String filter) throws IOException {
        Path _dir = new Path(dirName);
        if (!fileSystem.exists(_dir)) {
            return new String[0];
        }
        // For example, filter ".parq, .parquet" splits into two endings, each trimmed, so
        // "a.parquet" matches and "a.csv" does not. Only direct files are listed, and
        // subdirectories and their contents are skipped. A missing directory gives an empty array
        // instead of an error.
        String[] _endings = filter.split(",");
        return Arrays.stream(fileSystem.listStatus(_dir))
                .filter(FileStatus::isFile)
                .map(status -> status.getPath().toString())
                .filter(name -> "*".equals(filter) || Arrays.stream(_endings).anyMatch(e -> name.endsWith(e.trim())))
                .toArray(String[]::new);
    }

    @Override
    public boolean deleteFile(String fileName) throws IOException {
        // Non-recursive, so a non-empty directory is not removed here; deleteDirectory removes it
        // with its contents.
        return fileSystem.delete(new Path(fileName), false);
    }

    @Override
    public boolean deleteDirectory(String dirName) throws IOException {
        return fileSystem.delete(new Path(dirName), true);
    }

    @Override
    public boolean renameFile(String oldName, String newName) throws IOException {
        // The target's parent directories are created first, so the rename does not rely on them
        // already existing.
        fileSystem.mkdirs(new Path(newName).getParent());
        return fileSystem.rename(new Path(oldName), new Path(newName));
    }

    @Override
    public boolean createDirs(String dirName) throws IOException {
        return fileSystem.mkdirs(new Path(dirName));
    }
}
