/*
 * Checks how parameters are stored and read: hex encoding, DMCJson paths with the "->" separator,
 * typed getters and arrays, deletion, loading a database row, and reading config files.
 * DMCParameters and DMCConfigFile are singletons, so what one test loads stays for the rest.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.welrelio.packages.configuration.DMCConfigFile;
import kz.welrelio.packages.configuration.DMCSetParameters;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.parameters.DMCParameters;

/** Параметры и кодировки */
class ParametersTest {

    @Test
    void hexRoundTripKeepsCyrillicJson() throws Exception {
        String json = "{\"имя\":\"Работа №1\"}";
        String hex = DMCHex.get().encodeString(json);
        // The output has only uppercase hex digits; the round trip restores the non-ASCII text
        // exactly.
        assertTrue(hex.matches("[0-9A-F]+"));
        assertEquals(json, DMCHex.get().decodeString(hex.toCharArray()));
    }

    @Test
    void pathsTypedGettersArraysAndDelete() {
        // "->" nests keys, creating missing parent objects, and a LocalDateTime is stored as text.
        // With true as the third argument the value is appended to an array under the key instead
        // of replacing it.
        DMCJson json = new DMCJson()
                .addJsonParam("system->restart->count", 3)
                .addJsonParam("system->name", "work")
                .addJsonParam("start", LocalDateTime.of(2024, 2, 29, 13, 5, 7))
                .addJsonParam("flag", "1")
                .addJsonParam("files", "a.csv", true)
                .addJsonParam("files", "b.csv", true);

        assertEquals(3, json.getIntValue("system->restart->count"));
        assertEquals("work", json.getStringValue("system->name"));
        assertNull(json.getStringValue("system->missing"));
        // A date-time comes back as dd.MM.yyyy HH:mm:ss and parses back to the same value.
        assertEquals("29.02.2024 13:05:07", json.getStringValue("start"));
        assertEquals(LocalDateTime.of(2024, 2, 29, 13, 5, 7), json.getLocalDateTimeValue("start"));
        // "1" reads as true; a missing key reads as false, not null.
        assertTrue(json.getBooleanValue("flag"));
        assertFalse(json.getBooleanValue("missing"));
        assertArrayEquals(new String[]{"a.csv", "b.csv"}, json.getStringArray("files"));

        // Deleting a leaf keeps its sibling restart and the parent object.
        json.deleteJsonParam("system->name");
        assertFalse(json.isExistParam("system->name"));
        assertTrue(json.isExistParam("system->restart"));
    }

    @Test
    void nestedPathsMissingNullAndDelete() {
        // The root count of 9 is what a wrong lookup would find if it fell back to the root.
        DMCJson json = new DMCJson()
                .setJsonObject("{\"count\":9,\"system\":{\"restart\":{\"count\":3},\"flag\":\"true\",\"none\":null},\"nil\":null}")
                .addJsonParam("names", new String[]{"a"})
                .addJsonParam("dirs", new String[]{"b"});

        // ключ ищется только внутри найденного объекта, не в корне
        assertNull(json.getIntValue("absent->count"));
        assertFalse(json.isExistParam("absent->count"));
        // A path that continues through a string value yields null rather than an error.
        assertNull(json.getIntValue("system->flag->count"));
        assertNull(json.getIntValue("system->absent"));
        // A JSON null yields Java null from the int, long, date and object getters alike.
        assertNull(json.getIntValue("system->none"));
        assertNull(json.getLongValue("system->none"));
        assertNull(json.getLocalDateValue("system->none"));
        assertNull(json.getJsonObject("nil"));
        // The string "true" reads as true.
        assertTrue(json.getBooleanValue("system->flag"));
        assertArrayEquals(new String[]{"a"}, json.getStringArray("names"));
        assertArrayEquals(new String[]{"b"}, json.getStringArray("dirs"));

        // Deleting under a non-object value does nothing, so flag remains.
        json.deleteJsonParam("system->flag->count");
        assertTrue(json.isExistParam("system->flag"));
        // Deleting an object key removes its whole subtree.
        json.deleteJsonParam("system->restart");
        assertFalse(json.isExistParam("system->restart"));
    }

    @Test
    void rowBecomesCamelCaseParameters() throws Exception {
        // Name and label are both set per column, with the type given both as a name and as a
        // java.sql.Types code.
        RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
        meta.setColumnCount(4);
        String[][] cols = {{"ID_WORK", "INTEGER"}, {"DATA_SOURCE_NAME", "VARCHAR"}, {"PARAM_START", "DATETIME"}, {"AVRO_CHEMA", "VARCHAR"}};
        int[] types = {Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR};
        for (int i = 0; i < cols.length; i++) {
            meta.setColumnName(i + 1, cols[i][0]);
            meta.setColumnLabel(i + 1, cols[i][0]);
            meta.setColumnTypeName(i + 1, cols[i][1]);
            meta.setColumnType(i + 1, types[i]);
        }
        // An in-memory row set with one row; the cursor moves back from the insert row and onto
        // that row, which setParameters then reads.
        CachedRowSet row = RowSetProvider.newFactory().createCachedRowSet();
        row.setMetaData(meta);
        row.moveToInsertRow();
        row.updateInt(1, 7);
        row.updateString(2, "ORACLE_DWH");
        row.updateTimestamp(3, Timestamp.valueOf(LocalDateTime.of(2024, 1, 2, 3, 4, 5)));
        row.updateString(4, "{\"type\":\"record\"}");
        row.insertRow();
        row.moveToCurrentRow();
        row.beforeFirst();
        row.next();

        // Column names become camelCase keys, the values keep their types, and the AVRO_CHEMA text
        // is stored as a JSON object.
        DMCSetParameters.get().setParameters(row);

        DMCParameters p = DMCParameters.get();
        assertEquals(7, p.getIntValue("idWork"));
        assertEquals("ORACLE_DWH", p.getStringValue("dataSourceName"));
        assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4, 5), p.getLocalDateTimeValue("paramStart"));
        assertEquals("record", p.getJsonObject("avroChema").get("type").getAsString());
    }

    @Test
    void laterConfigFileWins(@TempDir Path dir) throws Exception {
        // Key and value are split by a tab or by spaces, including several spaces.
        Path first = Files.writeString(dir.resolve("database.conf"), "database-host\tdb.one\ndatabase-port 3306\n");
        Path second = Files.writeString(dir.resolve("paths.conf"), "database-host  127.0.0.1\n");

        // Files are read in order, so the second file overrides database-host while database-port
        // from the first stays. The values are also copied into the parameters under
        // file-configuration.
        DMCConfigFile.get().readConfigFile(first.toString()).readConfigFile(second.toString());

        assertEquals("127.0.0.1", DMCConfigFile.get().getConfig().get("database-host"));
        assertEquals("3306", DMCConfigFile.get().getConfig().get("database-port"));
        assertEquals("127.0.0.1", DMCParameters.get().getStringValue("file-configuration->database-host"));
    }

    @Test
    void initReadsConfigurationBesideTheWorkDir(@TempDir Path dir) throws Exception {
        Path conf = Files.createDirectories(dir.resolve("configuration"));
        // Contains a blank line and a key with no value; the key without a value is not stored.
        Files.writeString(conf.resolve("database.conf"), "database-host 127.0.0.1\n\nstandalone\n");
        Files.writeString(conf.resolve("paths.conf"), "workers-path /tmp/w\n");
        String userDir = System.getProperty("user.dir");
        // With user.dir set to dir/app/bin, given without a trailing slash, init is expected to
        // find dir/configuration.
        System.setProperty("user.dir", Files.createDirectories(dir.resolve("app/bin")).toString()); // без разделителя в конце
        try {
            DMCConfigFile.get().init();
        } finally {
            System.setProperty("user.dir", userDir);
        }
        // paths.conf is read along with database.conf.
        assertEquals("/tmp/w", DMCConfigFile.get().getConfig().get("workers-path"));
        assertFalse(DMCConfigFile.get().getConfig().containsKey("standalone"));
    }
}
