/*
 * Declares file system operations addressed by string names, plus access to a Hadoop
 * Configuration. Existence checks, deletes, renames and directory creation report their outcome as
 * a boolean, and every method that does I/O is allowed to throw IOException.
 */
package kz.welrelio.packages.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;

public interface IDMCFileSystems {
    public Configuration getConfiguration();
    public boolean isExists(String filename) throws IOException;
    /**
     * Unlike its neighbours it declares no IOException, and its result type is inferred at the
     * call site rather than from an argument.
     */
    public <T> T createFile(String filename);
    public OutputStream createOutputStream(String filename) throws IOException;
    public InputStream createInputStream(String filename) throws IOException;
    public String[] findFiles(String dirName, String filter) throws IOException;
    public boolean deleteFile(String filename) throws IOException;
    public boolean deleteDirectory(String dirName) throws IOException;
    public boolean renameFile(String oldName, String newName) throws IOException;
    public boolean createDirs(String dirName) throws IOException;
}
