package kz.welrelio.packages.fileformats.parquet.reader;

import java.io.IOException;

import kz.welrelio.packages.filesystems.DMCFileSystems;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;

/**
 * Класс для чтения Parquet файла
 */
public class DMCParquetReader {
    /**
     * Парквет ридер
     */
    private ParquetReader<GenericRecord> parquetReader = null;
    /**
     * Ави запись
     */
    private GenericRecord genericRecord = null;

    /**
     * Конструктор
     * @param file Парквет файл для чтения
     * @throws IOException
     */
    public DMCParquetReader(Path file) throws IOException {
        /* Параметры чтения паркэт файла */
        parquetReader = AvroParquetReader
                .<GenericRecord>builder(file)
                .withConf(DMCFileSystems.get().getConfiguration())
                .build();
    }

    /**
     * Чтение следующей строки
     * @return true - OK; false - EOF
     * @throws IOException
     */
    public boolean readNextLine() throws IOException {
        // read() returns null once every record has been consumed; the record read here is kept
        // for getValue until the next call.
        genericRecord = parquetReader.read();

        if(genericRecord == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Получить значение
     * @param insexColumn индекс в парквет файле
     * @return Значение
     */
    public String getValue(int insexColumn) {
        // Uses the record from the last readNextLine call, so call this only after that returned
        // true. The index is the field position in the record schema. A null field comes back as
        // the text "null".
        return String.valueOf(genericRecord.get(insexColumn));
    }

    /**
     * Закрыть файл
     * @throws IOException
     */
    public void closeFile() throws IOException {
        parquetReader.close();
    }
}
