/*
 * Chooses how a finished data file is read back for validation. The caller stores the file path on
 * the shared instance with setFilePath, then calls getInterface. That picks a reader
 * implementation from the "destFileType" parameter and opens it on the stored path. Since the path
 * lives on the shared instance, each getInterface call uses the most recently set path.
 */
package kz.welrelio.packages.validation;

import java.io.IOException;

import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.interfaces.IDMCValidationFile;
import kz.welrelio.packages.parameters.DMCParameters;

public class DMCValidDataFile {
    private static DMCValidDataFile ourInstance = null;
    private String filePath = null;

    public static DMCValidDataFile get() {
        if (ourInstance == null) {
            synchronized (DMCValidDataFile.class) {
                ourInstance = new DMCValidDataFile();
            }
        }

        return ourInstance;
    }

    public DMCValidDataFile setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public IDMCValidationFile getInterface() throws IOException {
        IDMCValidationFile idmcDataSource = null;
        // PARQUET files get the Parquet reader and CSV files the other-file reader. Any other
        // configured type leaves the result null, so callers must handle a null interface.
        switch (DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("destFileType"))) {
            case PARQUET:
                idmcDataSource = new DMCValidParquetFile(filePath);
                break;
            case CSV:
                idmcDataSource = new DMCValidOtherFile(filePath);
                break;
        }

        return idmcDataSource;
    }

}
