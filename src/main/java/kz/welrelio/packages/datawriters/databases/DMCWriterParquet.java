package kz.welrelio.packages.datawriters.databases;

import kz.welrelio.packages.interfaces.IDMCWriter;

/**
 * Класс-обработчик записи данных в файл формата Parquet, получаемых из разных источников
 */
public class DMCWriterParquet implements IDMCWriter {

    public DMCWriterParquet() { }

    /**
     * Builds a fresh DMCWriteMethod per call and writes through its Parquet method.
     */
    @Override
    public void writeData() throws Exception {
        DMCWriteMethod writeMethod = new DMCWriteMethod();
        writeMethod.writeDataToParquetFile();
    }
}
