package kz.welrelio.packages.filesystems;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import kz.welrelio.packages.interfaces.IDMCFileSystems;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;

/**
 * Класс для работы с файлами Локальной файловой системы в системе
 */
public class DMCLocalFileSystem implements IDMCFileSystems {
    /**
     * Сингелтон
     */
    private static volatile DMCLocalFileSystem ourInstance = null;
    /**
     * Конфигурация LFS
     */
    private Configuration configuration = null;

    /**
     * Конструктор
     */
    public DMCLocalFileSystem() {
        // Получение объекта работы с LOCAL FILE SYSTEM
        configuration = new Configuration();
    }

    /**
     * Сингелтон
     * @return переданный обʼект
     */
    public static DMCLocalFileSystem get() {
        // The first check avoids taking the lock once the instance exists. The second check,
        // inside the lock, stops two threads from each creating an instance. The field is volatile
        // so other threads see a fully constructed object. The constructor is public, so separate
        // instances can still be made.
        if(ourInstance == null) {
            synchronized (DMCLocalFileSystem.class) {
                if (ourInstance == null) ourInstance = new DMCLocalFileSystem();
            }
        }
        return ourInstance;
    }

    /**
     * Получить конфигурацию
     * @return переданный обʼект
     */
    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Существует ли файл или директория
     * @param fileOrDir имя файла или директории
     * @return переданный обʼект
     */
    @Override
    public boolean isExists(String fileOrDir) {
        // True for directories as well as files.
        return (new File(fileOrDir)).exists();
    }

    /**
     * Создание файла
     * @param fileName имя файла
     * @return переданный обʼект
     */
    @Override
    public Path createFile(String fileName) {
        // Only builds a path; nothing is created on disk.
        Path file = Paths.get(fileName);
        return file;
    }

    /**
     * Создание потока записи
     * @param fileName имя файла
     * @return созданный обʼект
     * @throws FileNotFoundException
     */
    @Override
    public OutputStream createOutputStream(String fileName) throws FileNotFoundException {
        // An existing file is truncated. Parent directories are not created, so a missing parent
        // gives FileNotFoundException.
        return new FileOutputStream(fileName);
    }

    /**
     * Создание потока чтения
     * @param fileName имя файла
     * @return созданный обʼект
     * @throws IOException
     */
    @Override
    public InputStream createInputStream(String fileName) throws IOException {
        return new FileInputStream(fileName);
    }

    /**
     * Поиск файлов в папке
     * @param pathDir путь поиска
     * @param ext "*" - все файлы, иначе список окончаний через запятую (".parq,.parquet")
     * @return полные пути найденных файлов
     * @throws IOException
     */
    @Override
    public String[] findFiles(String pathDir, String ext) throws IOException {
        // listFiles returns null when the path is not a directory or cannot be read; that case
        // becomes an empty array. Only regular files directly inside the directory are listed.
        File[] _files = new File(pathDir).listFiles(File::isFile);
        if(_files == null)
            return new String[0];
        // The filter rules match the Hadoop implementation: trimmed endings compared against the
        // absolute path, and "*" as the whole filter means every file.
        String[] _endings = ext.split(",");
        return Arrays.stream(_files)
                .map(File::getAbsolutePath)
                .filter(name -> "*".equals(ext) || Arrays.stream(_endings).anyMatch(e -> name.endsWith(e.trim())))
                .toArray(String[]::new);
    }

    /**
     * Удаление файла (директории не удаляются)
     * @param fileName имя файла
     * @return статус удаления
     */
    @Override
    public boolean deleteFile(String fileName) {
        File file = new File(fileName);
        // Directories are refused here, because File.delete would also remove an empty directory.
        if(file.isDirectory() == false)
            return file.delete();
        else
            return false;
    }

    /**
     * Удаление директории
     * @param directoryName имя директории
     * @return статус удаления
     */
    @Override
    public boolean deleteDirectory(String directoryName) throws IOException {
        // Failures surface as IOException, so the returned value is always true.
        FileUtils.deleteDirectory(new File(directoryName));
        return true;
    }

    /**
     * Переименовывание файла
     * @param fileNameFrom источник
     * @param fileNameTo приемник
     * @return статус переименовывания
     * @throws IOException
     */
    @Override
    public boolean renameFile(String fileNameFrom, String fileNameTo) throws IOException {
        File f = new File(fileNameFrom);
        // Only regular files are renamed. renameTo does not create the target's parent and reports
        // failure as false.
        if(f.isFile())
            return f.renameTo(new File(fileNameTo));
        else
            return false;
    }

    /**
     * Создание папки
     * @param dirName имя папки
     * @return при создании true или false
     */
    @Override
    public boolean createDirs(String dirName) {
        File dirs = new File(dirName);
        // False when nothing was created, which includes the case where the directory already
        // exists.
        return dirs.mkdirs();
    }

    /**
     * Получить MD5 сумму для файла
     * @param file имя файла
     * @return строковое представление MD5 суммы
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public String getFileCheckSum(String file) throws IOException, NoSuchAlgorithmException {

        // The whole file is read into memory before hashing. The 16-byte MD5 digest becomes 32
        // upper-case hex characters.
        byte[] b = Files.readAllBytes(Paths.get(file));
        byte[] hash = MessageDigest.getInstance("MD5").digest(b);
        String checksum = DatatypeConverter.printHexBinary(hash);
        return checksum;
    }
}
