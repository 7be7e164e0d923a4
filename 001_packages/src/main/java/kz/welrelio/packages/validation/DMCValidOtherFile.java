package kz.welrelio.packages.validation;

import java.io.IOException;

import kz.welrelio.packages.interfaces.IDMCValidationFile;

public class DMCValidOtherFile implements IDMCValidationFile {

    public DMCValidOtherFile(String filePath) {
    }

    @Override
    public boolean readNextLine() throws IOException {
        return false;
    }

    @Override
    public String getValue(int insexColumn) {
        return null;
    }

    @Override
    public void closeFile() throws IOException {

    }
}
