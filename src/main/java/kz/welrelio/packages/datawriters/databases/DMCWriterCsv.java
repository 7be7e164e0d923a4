package kz.welrelio.packages.datawriters.databases;

import java.io.IOException;

import kz.welrelio.packages.databases.DMCDataBases;
import kz.welrelio.packages.interfaces.IDMCWriter;

/**
 * Класс-обработчик записи данных в файл формата Csv, получаемых из разных источников
 */
public class DMCWriterCsv extends DMCDataBases implements IDMCWriter {

    /**
     * Has no setup of its own. Work starts only in writeData.
     */
    public DMCWriterCsv() throws IOException, ClassNotFoundException {
    }

    @Override
    public void writeData() throws Exception {
        // Builds a write method over the current result set and writes it to a CSV file.
        DMCWriteMethod writeMethod = new DMCWriteMethod();
        writeMethod.writeDataToCsvFile();
    }
}
