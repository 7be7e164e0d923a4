/*
 * Declares a single no-argument rename operation that may throw any exception.
 */
package kz.welrelio.packages.interfaces;

public interface IDMCDataFile {
    void renameDataFile() throws Exception;
}
