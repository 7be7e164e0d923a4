/*
 * Streams the rows of the result set held by DMCResultSet into one sink: a Parquet file, a CSV
 * file, or Kafka through buffered background producers. The constructor caches column names and
 * the starting sequence from DMCParameters. Each public writeDataTo* method picks sequence or
 * date-time mode from "filterMethod" and loops over the result set, calling a per-row method that
 * reads values through getColumnValue. In sequence mode the largest value of the "sequenceField"
 * column is kept in lastSequence and saved back as "lastSequence" plus one. Kafka rows become JSON
 * strings under random keys, gathered in a map that is handed to a thread pool whenever it fills.
 */
package kz.welrelio.packages.datawriters.databases;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;
import java.util.stream.IntStream;

import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.fileformats.csv.DMCCsv;
import kz.welrelio.packages.fileformats.kafka.writer.DMCKafkaThreadProducer;
import kz.welrelio.packages.fileformats.kafka.writer.DMCKafkaWriter;
import kz.welrelio.packages.fileformats.parquet.writer.DMCParquetWriter;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolCommon;

import org.apache.kafka.clients.producer.KafkaProducer;

public class DMCWriteMethod {
    /**
     * Maps a random row key to the JSON text of that row; kafkaRunThread hands it over and puts a
     * fresh map here.
     */
    private static HashMap<String, String> kafkaBuffer = null;
    /**
     * Static, so it keeps counting across instances; the Parquet and Kafka paths report it to the
     * job log, while the CSV paths use a local counter.
     */
    private static int numRecords = 0;
    private DMCKafkaWriter kafka = null;
    private DMCJson dmcJsonKafka = null;
    /**
     * Row count that triggers a Kafka send, taken from DMCKafkaWriter.getBufferSize in kafkaWrite.
     */
    private int kafkaBufferSize = 0;
    /**
     * One-based label for the buffers, used only in log messages.
     */
    private int kafkaBufferNumber = 1;
    private WeakReference<ResultSet> referenceResultSet = null;
    private ResultSetMetaData metaData = null;
    private DMCParquetWriter parquet = null;
    private DMCCsv csv = null;
    private int lastSequence = 0;
    private String sequenceColumn = null;
    /* Кол-во колонок */
    private int numberColumns = 0;
    /* Массив названий колонок */
    private String[] columnNames = null;

    /**
     * Requires DMCResultSet to hold a live result set already, because the metadata and column
     * names are read from it here.
     */
    public DMCWriteMethod() throws SQLException {
        // последний загруженный номер на единицу меньше следующего (lastSequence), пустой запуск его не сдвигает
        this.lastSequence = DMCParameters.get().getIntValue("lastSequence")!=null
                ? DMCParameters.get().getIntValue("lastSequence") - 1 : 0;
        this.sequenceColumn = DMCParameters.get().getStringValue("sequenceField");
        this.referenceResultSet = DMCResultSet.get().getResultSet();
        this.metaData = referenceResultSet.get().getMetaData();
        this.numberColumns = this.metaData.getColumnCount();
        // Names are stored from index 0, while JDBC columns start at 1, hence the i-1 in every
        // loop.
        this.columnNames = new String[this.numberColumns];
        for(int i = 1; i <= this.numberColumns; i++)
            this.columnNames[i-1] = this.metaData.getColumnName(i);
    }

    // Паркет. Запись по дате - время
    private void writeParquetLineByDateTime() throws IOException, SQLException {
        // Keys use upper-cased column names; values are trimmed, and a null stays null.
        this.parquet.createNewRecord();
        for(int i = 1; i <= this.numberColumns; i++) {
            String _value = getColumnValue(i);
            _value = _value!=null ? _value.trim() : null;
            this.parquet.putData(this.columnNames[i-1].toUpperCase(), _value);
        }
        this.parquet.writeData();
        // The running total goes to the job log after every row.
        numRecords++;
        DMCLog.get().getLog().setJobCountsDest(numRecords);
    }

    private void writeByDateTimeParquet() throws Exception {
        // The file is created before the loop, and the finally block closes it even when a row
        // write throws.
        this.parquet = new DMCParquetWriter();
        this.parquet.createFile();
        try {
            while(this.referenceResultSet.get().next()) {
                writeParquetLineByDateTime();
            }
        } finally {
            this.parquet.closeFile();
        }
    }
// Паркет. Запись по номеру сиквенса
    private void writeParquetLineBySequence() throws IOException, SQLException {
        this.parquet.createNewRecord();
        for(int i = 1; i <= this.numberColumns; i++) {
            String _value = getColumnValue(i);
            _value = _value!=null ? _value.trim() : null;
            this.parquet.putData(this.columnNames[i-1].toUpperCase(), _value);
            // Both names are upper-cased, so the sequence column matches regardless of case; a
            // null or non-integer value makes parseInt throw.
            if (this.sequenceColumn.toUpperCase().equals(this.columnNames[i-1].toUpperCase())) {
                int _seq = Integer.parseInt(_value);
                if (this.lastSequence < _seq) this.lastSequence = _seq;
            }
        }
        this.parquet.writeData();
        numRecords++;
        DMCLog.get().getLog().setJobCountsDest(numRecords);
    }

    private void writeBySequenceParquet() throws Exception {
        this.parquet = new DMCParquetWriter();
        this.parquet.createFile();
        try {
            while(this.referenceResultSet.get().next()) {
                writeParquetLineBySequence();  // запись сиквенс
            }
        } finally {
            this.parquet.closeFile();
        }
        // Runs only when the loop and close succeed. Example: parameter lastSequence 101 gives a
        // field value of 100; rows with sequences 150 and 120 raise it to 150, and 151 is stored.
        // With no rows, 101 is stored again.
        DMCParameters.get().addJsonParam("lastSequence", this.lastSequence + 1);
    }
// Кафка
    private void kafkaWriteLine(boolean isSequence) throws IOException {
        // The lambda wraps checked exceptions in RuntimeException, because forEach cannot throw
        // checked ones.
        this.dmcJsonKafka.createJsonObject();
        IntStream.rangeClosed(1, this.numberColumns).forEach(i -> {
            try {
                String _value = getColumnValue(i);
                if (_value!=null) {
                    this.dmcJsonKafka.addJsonParam(this.columnNames[i-1].toUpperCase(), _value.trim());
                }
                else {
                    // Null is added explicitly so the key still appears, and
                    // getJsonStringWithNulls keeps it in the output.
                    this.dmcJsonKafka.addJsonParam(this.columnNames[i-1].toUpperCase(), (Object)null);
                }
                // Sequence tracking happens only in sequence mode; date-time runs skip it.
                if (isSequence && this.sequenceColumn.toUpperCase().equals(this.columnNames[i-1].toUpperCase())) {
                    int _seq = Integer.parseInt(_value);
                    if (this.lastSequence < _seq) this.lastSequence = _seq;
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A random 32-character key per row, so no two rows share a key in the HashMap.
        String _key = UUID.randomUUID().toString().toUpperCase().replace("-", "");
        String _val = this.dmcJsonKafka.getJsonStringWithNulls();
        kafkaBuffer.put(_key, _val);
        // Проверка не полон ли буффер. Если полон -> отправка на запись в кафку в отдельном потоке
        if (kafkaBuffer.size()>=this.kafkaBufferSize) {
            kafkaRunThread();
            DMCLog.get().addLog("Отправка в очередь на запись в Kafka: Буфер_" + this.kafkaBufferNumber);
            this.kafkaBufferNumber++;
        }
        numRecords++;
        DMCLog.get().getLog().setJobCountsDest(numRecords);
    }

    private void kafkaWrite(boolean isSequence) throws Exception {
        this.kafka = new DMCKafkaWriter();
        this.kafkaBufferSize = this.kafka.getBufferSize();
        this.dmcJsonKafka = new DMCJson();
        // Reloads the result set and its metadata before the map is created and the rows are read.
        this.referenceResultSet = DMCResultSet.get().getResultSet();
        this.metaData = this.referenceResultSet.get().getMetaData();
        // Буфер для записи в кафку
        this.kafkaBuffer = new HashMap<>();
        while(this.referenceResultSet.get().next()) {
            kafkaWriteLine(isSequence);
        }
        // Проверка в буфере остались не отправленные записи и их отправка
        if (this.kafkaBuffer.size()>0) {
            kafkaRunThread();
            DMCLog.get().addLog("Отправка в очередь на запись в Kafka финального буффера: Буфер_" + this.kafkaBufferNumber);
            this.kafkaBufferNumber++;
        }

        // The sequence is saved before the pool's shutDownAndWait call; the final log line follows
        // that call.
        if (isSequence) DMCParameters.get().addJsonParam("lastSequence", this.lastSequence + 1);
        DMCThreadsPoolCommon.get().shutDownAndWait();
        DMCLog.get().addLog("Все буферы отправлены в Kafka");
    }

    /**
     * Fills the parquet field like writeParquetLineBySequence, but does not update numRecords or
     * the job log.
     */
    private void writeKafkaLineBySequence() throws IOException, SQLException {
        this.parquet.createNewRecord();
        for(int i = 1; i <= this.numberColumns; i++) {
            String _value = getColumnValue(i);
            _value = _value!=null ? _value.trim() : null;
            this.parquet.putData(this.columnNames[i-1].toUpperCase(), _value);
            if (this.sequenceColumn.toUpperCase().equals(this.columnNames[i-1].toUpperCase())) {
                int _seq = Integer.parseInt(_value);
                if (this.lastSequence < _seq) this.lastSequence = _seq;
            }
        }
        this.parquet.writeData();
    }
// Csv. Запись по номеру сиквенса
    private void writeCsvLineBySequence() throws IOException, SQLException {
        // CSV values are passed untrimmed, unlike the Parquet and Kafka paths.
        this.csv.createNewLine();
        for(int i = 1; i <= this.numberColumns; i++) {
            String _value = getColumnValue(i);
            this.csv.putData(_value);
            if (this.sequenceColumn.toUpperCase().equals(this.columnNames[i-1].toUpperCase())) {
                int _seq = Integer.parseInt(_value);
                if (this.lastSequence < _seq) this.lastSequence = _seq;
            }
        }
        this.csv.writeLine();
    }
// Csv. Запись по дате-времени
    private void writeCsvLineByDateTime() throws IOException, SQLException {
        this.csv.createNewLine();
        for(int i = 1; i <= this.numberColumns; i++) {
            this.csv.putData(getColumnValue(i));
        }
        this.csv.writeLine();
    }
    // Csv. Запись заголовков таблицы
    private void writeCsvHeader() throws IOException, SQLException {
        // Writes the upper-cased column names once, before any data row.
        this.csv.createNewLine();
        /* Запись заголовков, таблиц в файл */
        for(int i = 1; i <= this.numberColumns; i++) {
            this.csv.putData(this.columnNames[i-1].toUpperCase());
        }
        this.csv.writeLine();
    }

    private void writeBySequenceCsv() throws Exception {
        this.csv = new DMCCsv();
        this.csv.createFile();
        writeCsvHeader();
        // Local counter that starts at zero for each file.
        int _numRecords = 0;
        try {
            while(this.referenceResultSet.get().next()) {
                writeCsvLineBySequence();  // запись сиквенс
                _numRecords++;
                DMCLog.get().getLog().setJobCountsDest(_numRecords);
            }
        } finally {
            this.csv.closeFile();
        }
        // Same write-back as the Parquet path, reached only when no exception escaped the loop.
        DMCParameters.get().addJsonParam("lastSequence", this.lastSequence + 1);
    }

    private void writeByDateTimeCsv() throws Exception {
        this.csv = new DMCCsv();
        this.csv.createFile();
        writeCsvHeader();
        int _numRecords = 0;
        try {
            while(this.referenceResultSet.get().next()) {
                writeCsvLineByDateTime();
                _numRecords++;
                DMCLog.get().getLog().setJobCountsDest(_numRecords);
            }
        } finally {
            this.csv.closeFile();
        }
    }

    public void writeDataToKafka() throws Exception {
        // Any filterMethod value other than these two cases writes nothing.
        switch (DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("filterMethod"))) {
            case FM_SEQUENCE: kafkaWrite(true);
                break;
            case FM_DATETIME: kafkaWrite(false);
                break;
        }
    }

    public void writeDataToParquetFile() throws Exception {
        switch (DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("filterMethod"))) {
            case FM_SEQUENCE: writeBySequenceParquet();
                break;
            case FM_DATETIME: writeByDateTimeParquet();
                break;
        }
    }

    public void writeDataToCsvFile() throws Exception {
        switch (DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("filterMethod"))) {
            case FM_SEQUENCE: writeBySequenceCsv();
                break;
            case FM_DATETIME: writeByDateTimeCsv();
                break;
        }
    }

    private String getColumnValue(int index) throws SQLException {
        String _value = null;
        // Dispatches on the database type name; only the "BLOB" name gets special handling.
        switch (this.metaData.getColumnTypeName(index)) {
            case "BLOB":
                Blob _blob = this.referenceResultSet.get().getBlob(index);
                // Reads the whole blob from position 1, with its length cast to int, and decodes
                // it with the platform default charset; a null blob gives null.
                _value = _blob != null ? new String(_blob.getBytes(1, (int) _blob.length())) : null;
                break;
            default:
                // Every other type is read as text through getString.
                _value = this.referenceResultSet.get().getString(index);
                break;
        }
        return _value;
    }

    private void kafkaRunThread() {
        // Each buffer gets its own KafkaProducer built from DMCKafkaWriter properties, and the
        // topic comes from the nested workConfiguration parameter path.
        DMCKafkaThreadProducer kafkaThreadProducer = new DMCKafkaThreadProducer(new KafkaProducer(this.kafka.getProps()),
                this.kafkaBuffer, DMCParameters.get().getStringValue("workConfiguration->kafka-producer->topic"));
        DMCThreadsPoolCommon.get().addToPool(kafkaThreadProducer);
        // A new map replaces the field, so later rows never go into the map already handed to the
        // producer thread.
        this.kafkaBuffer = new HashMap<>();
    }
}
