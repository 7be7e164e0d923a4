/*
 * Validation reader for Parquet files that forwards to DMCParquetReader. The file is opened in the
 * constructor and stays open until closeFile is called, so the caller owns closing it.
 */
package kz.welrelio.packages.validation;

import java.io.IOException;

import kz.welrelio.packages.fileformats.parquet.reader.DMCParquetReader;
import kz.welrelio.packages.interfaces.IDMCValidationFile;

import org.apache.hadoop.fs.Path;

public class DMCValidParquetFile implements IDMCValidationFile {

    DMCParquetReader parquetReader = null;

    public DMCValidParquetFile(String filePath) throws IOException {
        parquetReader = new DMCParquetReader(new Path(filePath));
    }

    @Override
    public boolean readNextLine() throws IOException {
        return parquetReader.readNextLine();
    }

    /**
     * Callers pass 1-based column numbers and the reader is 0-based, so getValue(1) returns the
     * reader's column 0.
     */
    @Override
    public String getValue(int insexColumn) {
        return parquetReader.getValue(insexColumn - 1);
    }

    @Override
    public void closeFile() throws IOException {
        parquetReader.closeFile();
    }
}
