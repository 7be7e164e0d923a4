package kz.welrelio.packages.fileformats.parquet.writer;

import java.io.IOException;

import kz.welrelio.packages.controllers.download.datasource.DMCLoadController;
import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;

/**
 * Класс для записи Parquet файла
 */
public class DMCParquetWriter {
    /**
     * Парквет райтер
     */
    private ParquetWriter<GenericRecord> parquetWriter = null;
    /**
     * Ави запись
     */
    private GenericRecord genericRecord = null;
    /**
     * Ави схема
     */
    private Schema avroSchema = null;
    /**
     * Хадуп путь, а также имя файла
     */
    private Path file = null;

    /**
     * Конструктор
     * @throws Exception
     */
    public DMCParquetWriter() throws Exception {
        /* Необходимо убить файл, чтобы перезаписать */
        DMCLoadController.getWorker().deleteDestFile(DMCParameters.get().getStringArray("outputFileNames")[0]);
        // Получение Ави Чемы целиком в виде строки
        String avroChema = DMCParameters.get().jsonObjectToString(DMCParameters.get().getJsonObject("avroChema"));
        // Only the first entry of outputFileNames is used. It is the same path deleted above, so
        // the writer always starts on a fresh file.
        file = new Path(DMCParameters.get().getStringArray("outputFileNames")[0]);
        // The schema is parsed here rather than in createFile, so a malformed avroChema fails when
        // the object is built.
        avroSchema = new Schema.Parser().parse(avroChema);
    }

    /**
     * Конструктор
     * @param fileName  имя файла
     * @throws IOException
     */
    public DMCParquetWriter(String fileName) throws IOException {
        // Получение Ави Чемы целиком в виде строки
        String avroChema = DMCParameters.get().jsonObjectToString(DMCParameters.get().getJsonObject("avroChema"));
        file = new Path(fileName);
        avroSchema = new Schema.Parser().parse(avroChema);
    }

    /**
     * Создание паркэт в хадупе
     * @throws IOException
     */
    public void createFile() throws IOException {
        // Snappy compression with 128 * 1024 * 1024 = 134217728-byte row groups. Rows are buffered
        // in memory until a group fills or the writer is closed.
        parquetWriter = AvroParquetWriter.<GenericRecord>builder(file)
                .withSchema(avroSchema)
                .withConf(DMCFileSystems.get().getConfiguration())
                .withCompressionCodec(CompressionCodecName.SNAPPY)
                .withRowGroupSize(128 * 1024 * 1024)
                .build();
        DMCLog.get().addLog("Создание/пересоздание файла с данными: " + file.getName() + ": OK");
    }

    /**
     * Создание новой записи
     */
    public void createNewRecord() {
        // Each row needs a new record. Fields that are never put stay null.
        genericRecord = new GenericData.Record(avroSchema);
    }

    /**
     * Заполнение записи значением
     * @param fieldName Имя поля AVRO
     * @param value Значение поля
     */
    public void putData(String fieldName, Object value) {
        // fieldName must be a field of avroChema.
        genericRecord.put(fieldName, value);
    }

    /**
     * Записать данные
     * @throws IOException
     */
    public void writeData() throws IOException {
        // Call order per file: createFile, then for each row createNewRecord, putData, writeData,
        // and closeFile at the end.
        parquetWriter.write(genericRecord);
    }

    /**
     * Закрыть файл
     * @throws IOException
     */
    public void closeFile() throws IOException {
        // Closing flushes the last row group and writes the Parquet footer. Without it the file
        // cannot be read back.
        parquetWriter.close();
        System.gc();
    }
}
