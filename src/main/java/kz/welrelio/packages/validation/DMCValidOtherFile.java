package kz.welrelio.packages.validation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.interfaces.IDMCValidationFile;
import kz.welrelio.packages.parameters.DMCParameters;

public class DMCValidOtherFile implements IDMCValidationFile {

    BufferedReader fileReader = null;
    String delimeter = null;
    String[] values = null;

    public DMCValidOtherFile(String filePath) throws IOException {
        fileReader = new BufferedReader(new InputStreamReader(DMCFileSystems.get().createInputStream(filePath), StandardCharsets.UTF_8));
        // The two-character parameter "\t" becomes a real tab. Without the parameter, a comma is
        // used.
        delimeter = DMCParameters.get().getStringValue("destColumnDelimeter") != null ? DMCParameters.get().getStringValue("destColumnDelimeter") : ",";
        if ("\\t".equals(delimeter))
            delimeter = "\t";
        //заголовок пишется всегда для реляционных источников, для файловых - при destHeader; это не строка данных
        if (DMCParameters.get().getStringValue("datasourceType").startsWith("RDB_") || DMCParameters.get().getStringValue("destHeader") != null)
            fileReader.readLine();
    }

    @Override
    public boolean readNextLine() throws IOException {
        String _line = fileReader.readLine();
        if (_line == null)
            return false;
        // Quoted, so "|" or "." split literally. Limit -1 keeps trailing empty columns, so "a,,"
        // gives three values.
        values = _line.split(Pattern.quote(delimeter), -1);
        return true;
    }

    @Override
    public String getValue(int insexColumn) {
        // Column numbers start at 1. Before the first readNextLine, values is still null.
        return values[insexColumn - 1];
    }

    @Override
    public void closeFile() throws IOException {
        fileReader.close();
    }
}
