package kz.welrelio.packages.datawriters.files;

import java.io.IOException;
import java.sql.SQLException;

import kz.welrelio.packages.interfaces.IDMCWriter;
import kz.welrelio.packages.reformatter.DMCReformatter;

public class DMCWriterCsv implements IDMCWriter {

    @Override
    public void writeData() throws IOException, SQLException {
        DMCReformatter.get().reformatFilesToCsv();
    }
}
