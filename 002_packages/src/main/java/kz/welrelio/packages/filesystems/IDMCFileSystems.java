package kz.welrelio.packages.filesystems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;

public interface IDMCFileSystems {

    Configuration getConfiguration();

    boolean isExists(String hdfsPathFileName) throws IOException;

    <T> T createFile(String absPathWithFileName);

    OutputStream createOutputStream(String pathWithFileName) throws IOException;

    InputStream createInputStream(String pathWithFileName) throws IOException;

    String[] findFiles(String absPath, String findMask) throws IOException;

    boolean deleteFile(String pathWithFileName) throws IOException;

    boolean deleteDirectory(String absPath) throws IOException;

    boolean renameFile(String absPath, String newPathWithFileName) throws IOException;

    boolean createDirs(String dirAbsPath) throws IOException;

}
