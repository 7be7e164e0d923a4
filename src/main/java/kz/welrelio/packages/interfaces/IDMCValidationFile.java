package kz.welrelio.packages.interfaces;

import java.io.IOException;

/**
 * getValue reads fields by index from the current line.
 */
public interface IDMCValidationFile {
    /* read new line from buffer */
    public boolean readNextLine() throws IOException;

    /* get field by index */
    public String getValue(int index);

    /* closing opened file */
    public void closeFile() throws IOException;
}
