/*
 * Writes Parquet and CSV files into a JUnit temporary folder and reads them back through the
 * validators. Writers and validators take their settings from the shared DMCParameters singleton,
 * so each test calls addJsonParam before it builds them. Nothing here clears the parameters
 * between tests, and a test that needs one to be absent deletes it explicitly. The Parquet test
 * writes rows, checks the footer codec, reads the metadata through DMCParquetInformation and reads
 * the rows back through DMCValidDataFile. The CSV tests write through DMCWriteMethod or DMCCsv and
 * read back through DMCValidOtherFile.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;

import com.google.gson.JsonParser;

import org.apache.avro.Schema;
import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.welrelio.packages.datawriters.files.DMCWriteMethod;
import kz.welrelio.packages.fileformats.csv.DMCCsv;
import kz.welrelio.packages.fileformats.parquet.util.DMCParquetAvroChema;
import kz.welrelio.packages.fileformats.parquet.util.DMCParquetInformation;
import kz.welrelio.packages.fileformats.parquet.writer.DMCParquetWriter;
import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.interfaces.IDMCValidationFile;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.validation.*;

/** Parquet и CSV файлы на локальной файловой системе */
class ParquetFilesTest {

    /**
     * JUnit creates a fresh directory for each test method and deletes it afterwards, so file
     * names can repeat across tests.
     */
    @TempDir Path tmp;

    static {
        // The static initializer runs once, when the class loads and before any test, so every
        // writer in this class targets the local file system.
        DMCParameters.get().addJsonParam("destStorageType", "LOCAL_FILE_SYSTEM");
    }

    @Test
    void writeReadInformationAndValidateParquet() throws Exception {
        String file = tmp + "/data.parq";
        // The target already holds plain text, and the footer read below must still succeed, so
        // the writer has to replace an existing file.
        Files.writeString(Path.of(file), "stale file is replaced");
        // outputFileNames is a JSON array with one path. Both schema fields are null-first unions
        // with a null default, which is what lets the second row carry a null NAME.
        DMCParameters.get().addJsonParam("outputFileNames", JsonParser.parseString("[\"" + file + "\"]").getAsJsonArray())
                .addJsonParam("destFileType", "PARQUET")
                .addJsonParam("avroChema", "{\"type\":\"record\",\"name\":\"row\",\"fields\":["
                        + "{\"name\":\"ID\",\"type\":[\"null\",\"string\"],\"default\":null},"
                        + "{\"name\":\"NAME\",\"type\":[\"null\",\"string\"],\"default\":null}]}");
        // The writer takes no arguments; createFile picks up the destination, file type and schema
        // from the parameters set above.
        DMCParquetWriter writer = new DMCParquetWriter();
        writer.createFile();
        String[][] rows = {{"1", "Алма"}, {"2", null}};
        // Each row is one createNewRecord, putData per field, writeData cycle. closeFile after the
        // loop completes the file, and only then can the footer below be opened.
        for (String[] row : rows) {
            writer.createNewRecord();
            writer.putData("ID", row[0]);
            writer.putData("NAME", row[1]);
            writer.writeData();
        }
        writer.closeFile();

        // Opens the footer with the Parquet library itself to confirm SNAPPY compression. Only the
        // first column chunk of the first row group is checked.
        try (ParquetFileReader footer = ParquetFileReader.open(HadoopInputFile.fromPath(
                new org.apache.hadoop.fs.Path(file), new Configuration()))) {
            assertEquals(CompressionCodecName.SNAPPY, footer.getRowGroups().get(0).getColumns().get(0).getCodec());
        }

        DMCParquetInformation info = new DMCParquetInformation();
        info.getParquetInformation(file);
        // Two schema fields and two rows; this little data fits in a single row group.
        assertEquals(2, info.getColumnsCount());
        assertEquals(2, info.getRecordCount());
        assertEquals(1, info.getRowGroupsCount());
        assertArrayEquals(new String[]{"Блок 1 - строк: 2"}, info.getBlocksInfo());

        // Columns are addressed from 1, in schema order.
        IDMCValidationFile valid = DMCValidDataFile.get().setFilePath(file).getInterface();
        for (String[] row : rows) {
            assertTrue(valid.readNextLine());
            assertEquals(row[0], valid.getValue(1));
            // String.valueOf(null) is the text "null", so a missing value must come back as that
            // literal string rather than as null.
            assertEquals(String.valueOf(row[1]), valid.getValue(2));
        }
        assertFalse(valid.readNextLine());
        valid.closeFile();
    }

    @Test
    void validateCsvOfFileSource() throws Exception {
        // CSV файлового источника: заголовок из destHeader - не строка данных, разделитель \t
        DMCParameters.get().addJsonParam("datasourceType", "FTP").addJsonParam("destFileType", "CSV")
                .addJsonParam("destHeader", "ID,NAME").addJsonParam("sourceFileColumnDelimeter", ";")
                .addJsonParam("destColumnDelimeter", "\\t")
                .addJsonParam("sourceFileSkipLinesTop", 0).addJsonParam("sourceFileSkipLinesBottom", 0);
        // Source bytes are semicolon-separated and UTF-8 encoded, so the Cyrillic value survives
        // the round trip. The output delimiter is given as the two characters backslash and t, and
        // the writer has to turn them into a real tab.
        String file = tmp + "/data.csv";
        new DMCWriteMethod(new ByteArrayInputStream("1;Алма\n2;b\n3;c\n".getBytes("UTF-8"))).writeDataToCsvFile(file);
        IDMCValidationFile valid = DMCValidDataFile.get().setFilePath(file).getInterface();
        // For a CSV target the factory must return the generic DMCValidOtherFile.
        assertInstanceOf(DMCValidOtherFile.class, valid);
        // Rows come back in source order with the delimiter translated. After the third row,
        // readNextLine must return false.
        for (String[] row : new String[][]{{"1", "Алма"}, {"2", "b"}, {"3", "c"}}) {
            assertTrue(valid.readNextLine());
            assertEquals(row[0], valid.getValue(1));
            assertEquals(row[1], valid.getValue(2));
        }
        assertFalse(valid.readNextLine());
        valid.closeFile();
    }

    @Test
    void avroSchemaFromColumnNames() throws Exception {
        // The schema template has a name and a namespace but no fields; generateAvroChema has to
        // add one field per column name.
        DMCParameters.get().addJsonParam("avroChema", "{\"type\":\"record\",\"name\":\"row\",\"namespace\":\"kz.dmc\"}")
                .addJsonParam("downloadType", "DT_PRODUCTION").addJsonParam("idWork", 1);
        // System.out is captured because the schema is only printed, not returned. The original
        // stream is put back right after the call.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        new DMCParquetAvroChema().generateAvroChema(new String[]{"ID", "CLIENT_NAME"});
        System.setOut(console);
        // схема печатается до записи в таблицу загрузки (без базы конфигурации запись не выполняется)
        String printed = out.toString("UTF-8").replaceAll("\u001B\\[[0-9;]*m", "");
        // ANSI colour codes were stripped from the captured text first. The cut runs from the
        // first '{' through the first newline followed by '}', plus 2 to keep that brace. This
        // isolates the pretty-printed JSON from surrounding log text.
        Schema schema = new Schema.Parser().parse(printed.substring(printed.indexOf('{'), printed.indexOf("\n}") + 2));
        // The full name is the namespace and the record name joined by a dot.
        assertEquals("kz.dmc.row", schema.getFullName());
        assertEquals("[ID, CLIENT_NAME]", schema.getFields().stream().map(Schema.Field::name).toList().toString());
        // Each generated field must be a nullable string listed null first, and it must carry a
        // default value.
        assertEquals("[\"null\",\"string\"]", schema.getField("ID").schema().toString());
        assertTrue(schema.getField("ID").hasDefaultValue());
    }

    @Test
    void csvWithDelimiterAndNulls() throws Exception {
        DMCParameters.get().addJsonParam("destColumnDelimeter", "\\t");
        DMCCsv csv = new DMCCsv(tmp + "/tab.csv");
        writeCsv(csv);
        // A null cell is written as the text "null", and no newline follows the last line.
        assertEquals("ID\tNAME\n1\tnull", Files.readString(tmp.resolve("tab.csv")));

        // путь загрузчика РДБ: рабочая папка создаётся, файл из outputFileNames
        DMCParameters.get().addJsonParam("destColumnDelimeter", ";").addJsonParam("outputFileNames",
                        JsonParser.parseString("[\"" + tmp + "/ds/sec/semi.csv\"]").getAsJsonArray())
                .addJsonParam("destTempPath", tmp.toString()).addJsonParam("dataSourceName", "ds")
                .addJsonParam("dataSection", "sec");
        // The path in outputFileNames lies under destTempPath/dataSourceName/dataSection, and this
        // call must create that folder before the no-argument DMCCsv opens the file.
        DMCFileSystems.get().setBufferWorkingDirectory();
        // Without a path argument, createFile takes the file name from outputFileNames.
        csv = new DMCCsv();
        csv.createFile();
        writeCsv(csv);
        assertEquals("ID;NAME\n1;null", Files.readString(tmp.resolve("ds/sec/semi.csv")));

        // разделитель не задан: запятая, и при записи, и при проверке файла
        DMCParameters.get().deleteJsonParam("destColumnDelimeter").addJsonParam("datasourceType", "RDB_MARIADB");
        // With destColumnDelimeter deleted, writing falls back to a comma.
        writeCsv(new DMCCsv(tmp + "/plain.csv"));
        assertEquals("ID,NAME\n1,null", Files.readString(tmp.resolve("plain.csv")));
        // A validator built directly on the path must also split on the comma, so column 2 reads
        // back as "null".
        IDMCValidationFile valid = new DMCValidOtherFile(tmp + "/plain.csv");
        assertTrue(valid.readNextLine());
        assertEquals("null", valid.getValue(2));
        valid.closeFile();
    }

    /**
     * Writes a header and one row whose second cell is null, then closes the file. Every case
     * above uses this content, so the expected strings differ only in the delimiter.
     */
    private static void writeCsv(DMCCsv csv) throws Exception {
        for (String[] line : new String[][]{{"ID", "NAME"}, {"1", null}}) {
            csv.createNewLine();
            csv.putData(line[0]);
            csv.putData(line[1]);
            csv.writeLine();
        }
        csv.closeFile();
    }
}
