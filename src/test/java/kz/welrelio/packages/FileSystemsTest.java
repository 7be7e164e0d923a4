package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.util.Arrays;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.welrelio.packages.controllers.DMCController;
import kz.welrelio.packages.fileformats.parquet.util.DMCParquetInformation;
import kz.welrelio.packages.fileformats.parquet.writer.DMCParquetWriter;
import kz.welrelio.packages.filesystems.*;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.interfaces.IDMCFileSystems;
import kz.welrelio.packages.parameters.DMCParameters;

/** Файловые системы (Hadoop file:/// вместо HDFS) */
class FileSystemsTest {

    /**
     * JUnit gives each test a fresh directory and removes it afterwards; every path below is built
     * from it as a string with explicit slashes.
     */
    @TempDir Path tmp;

    static {
        DMCParameters.get().addJsonParam("destStorageType", "HDFS")
                .addJsonParam("hadoopFsPath", JsonParser.parseString("{\"fs.defaultFS\":\"file:///\"}").getAsJsonObject())
                .addJsonParam("avroChema", JsonParser.parseString("{\"type\":\"record\",\"name\":\"row\",\"fields\":["
                        + "{\"name\":\"ID\",\"type\":[\"null\",\"string\"],\"default\":null}]}").getAsJsonObject());
    }

    @Test
    void controllerMergesMovesAndDeletesFolders() throws Exception {
        // Trailing slashes matter because file names are appended directly and getRootSavePath is
        // expected to return dst exactly as given.
        String src = tmp + "/src/", dst = tmp + "/dst/", empty = tmp + "/empty/";
        // Three files of two rows each give the six records checked after the move.
        for (int f = 0; f < 3; f++) {
            DMCParquetWriter writer = new DMCParquetWriter(src + "part-" + f + ".snappy.parquet");
            writer.createFile();
            for (int r = 0; r < 2; r++) {
                writer.createNewRecord();
                writer.putData("ID", f + "-" + r);
                writer.writeData();
            }
            writer.closeFile();
        }
        Files.createDirectories(Path.of(empty));
        // Puts a file in dst beforehand; the later check that dst lists only merged_datafile.parq
        // shows the move leaves nothing of the old contents.
        Files.writeString(Files.createDirectories(Path.of(dst)).resolve("old.parq"), "stale");

        // Parameters arrive as hex-encoded JSON; under paths, current-save-path is the write
        // target and every other key names a data source folder.
        DMCController controller = DMCController.get(FileSystemsTest.class)
                .setParams(DMCHex.get().encodeString("{\"hdfs\":{\"fs.defaultFS\":\"file:///\"},\"app\":{},"
                        + "\"paths\":{\"current-save-path\":\"" + dst + "\",\"SRC.DATA\":\"" + src + "\"}}"));
        // список источников не теряет путь записи
        assertArrayEquals(new String[]{"SRC.DATA"}, controller.getListDataSources());
        assertEquals(dst, controller.getRootSavePath());
        // An empty folder must neither fail nor gain a merged file.
        controller.mergeParquetFilesInFolder(src).mergeParquetFilesInFolder(empty);

        // The three part files are replaced by one merged_datafile.parq; visible skips
        // dot-prefixed entries such as checksum side files.
        assertArrayEquals(new String[]{"merged_datafile.parq"}, visible(src));
        assertEquals(0, visible(empty).length);

        // After the move src still exists, since listing it succeeds, but it is empty.
        controller.moveFolder(src, dst);
        assertEquals(0, visible(src).length);
        assertArrayEquals(new String[]{"merged_datafile.parq"}, visible(dst));
        DMCParquetInformation info = new DMCParquetInformation();
        info.getParquetInformation(dst + "merged_datafile.parq");
        // The footer count of 6 equals 3 files times 2 rows, so the merge kept every record.
        assertEquals(6, info.getRecordCount());

        // The folder itself is removed, not only its contents.
        controller.deleteFolder(dst);
        assertFalse(Files.exists(Path.of(dst)));
    }

    @Test
    void bothFileSystemsFindRenameAndDelete() throws Exception {
        // Each implementation works in its own subfolder named after its class, so the two passes
        // do not collide.
        for (IDMCFileSystems fs : new IDMCFileSystems[]{new DMCLocalFileSystem(), new DMCHadoopFileSystem((JsonObject) null)}) {
            String dir = tmp + "/" + fs.getClass().getSimpleName() + "/";
            assertTrue(fs.createDirs(dir + "sub"));
            for (String name : new String[]{"a.parq", "b.parquet", "c.csv"}) {
                try (OutputStream out = fs.createOutputStream(dir + name)) { out.write(name.getBytes()); }
            }
            // The result counts 3, so "*" matches files only and the sub directory is left out; it
            // is sorted because no order is assumed.
            String[] all = Arrays.stream(fs.findFiles(dir, "*")).sorted().toArray(String[]::new);
            assertEquals(3, all.length, fs.getClass().getSimpleName());
            // endsWith lets either implementation return a path with a prefix.
            assertTrue(all[0].endsWith(tmp + "/" + fs.getClass().getSimpleName() + "/a.parq"), all[0]);
            // The pattern is a comma-separated extension list with spaces; it matches a.parq and
            // b.parquet but not c.csv.
            assertEquals(2, fs.findFiles(dir, ".parq, .parquet").length);
            // A missing folder yields an empty array rather than an exception.
            assertEquals(0, fs.findFiles(dir + "missing", "*").length);

            assertTrue(fs.renameFile(dir + "a.parq", dir + "d.parq"));
            // The renamed file still holds the bytes written under the old name.
            try (InputStream in = fs.createInputStream(dir + "d.parq")) { assertEquals("a.parq", new String(in.readAllBytes())); }
            assertTrue(fs.deleteFile(dir + "d.parq"));
            assertFalse(fs.isExists(dir + "d.parq"));
            // The directory still holds sub, b.parquet and c.csv, so deletion is recursive.
            assertTrue(fs.deleteDirectory(dir));
            assertFalse(fs.isExists(dir));
        }
    }

    @Test
    void workingFoldersAndRdbFileNames() throws Exception {
        // Daily run of an RDB source; destFormatPath is the date pattern for subfolders, and
        // setting an encrypt key also makes setWorkingDirectory store an encrypted save path.
        DMCParameters.get().addJsonParam("destPath", "/data/out").addJsonParam("destTempPath", "/data/tmp/")
                .addJsonParam("dataSourceName", "bank").addJsonParam("dataSection", "clients")
                .addJsonParam("datasourceType", "RDB_MARIADB").addJsonParam("destFormatPath", "yyyy/MM/dd")
                .addJsonParam("paramStart", LocalDateTime.of(2024, 3, 5, 0, 0))
                .addJsonParam("paramEnd", LocalDateTime.of(2024, 3, 6, 0, 0))
                .addJsonParam("filterMethod", "FM_DATETIME").addJsonParam("runType", "EVERY_DAY")
                .addJsonParam("destFileType", "PARQUET").addJsonParam("workConfiguration->encrypt->key", "k");
        // setWorkingDirectory must run before getRDBFileName. From paramStart 2024-03-05, the
        // folder is 2024/03/05 and the name is 05032024 (ddMMyyyy). PARQUET gives .parq, and
        // _downloading_ is appended.
        DMCFileSystems fs = DMCFileSystems.get().setWorkingDirectory();
        assertEquals("/data/out/bank/clients/2024/03/05/05032024.parq_downloading_", fs.getRDBFileName());
        // The encrypted copy goes under destPath plus _encrypted, with the same date folders and a
        // name without the _downloading_ suffix.
        assertEquals("/data/out_encrypted/bank/clients/2024/03/05/05032024.parq",
                DMCParameters.get().getStringValue("workConfiguration->encrypt->saveFile"));

        // ручной период важнее, запуск каждый раз
        DMCParameters.get().addJsonParam("manualParamStart", LocalDateTime.of(2024, 1, 2, 10, 0))
                .addJsonParam("manualParamEnd", LocalDateTime.of(2024, 1, 2, 11, 30, 15))
                .addJsonParam("runType", "EVERY_TIME").addJsonParam("destFileType", "CSV")
                .addJsonParam("extendedName", "_x");
        fs.setWorkingDirectory();
        // Manual 2024-01-02 10:00 to 11:30:15 gives folder 2024/01/02 and name
        // 02012024-100000-113015, then extendedName _x, then .csv.
        assertEquals("/data/out/bank/clients/2024/01/02/02012024-100000-113015_x.csv_downloading_", fs.getRDBFileName());

        DMCParameters.get().addJsonParam("filterMethod", "FM_SEQUENCE").addJsonParam("lastSequence", 7);
        // getRDBFileName is recomputed without calling setWorkingDirectory again; the sequence
        // filter replaces the date part with sequence-7 and keeps _x.csv.
        assertTrue(fs.getRDBFileName().endsWith("/sequence-7_x.csv_downloading_"));

        fs.setBufferWorkingDirectory();
        // The buffer folder uses destTempPath plus source and section, with no date folders and no
        // doubled slash.
        assertEquals("/data/tmp/bank/clients/", fs.getFolderName());
        // getPathFromFilePath drops the file name as well as the leading and trailing slashes.
        assertEquals("data/tmp/bank", DMCPath.getPathFromFilePath("/data/tmp/bank/f.csv"));
    }

    /**
     * Closes the directory stream through try-with-resources and returns names sorted, without
     * dot-prefixed entries.
     */
    private static String[] visible(String dir) throws Exception {
        try (var files = Files.list(Path.of(dir))) {
            return files.map(p -> p.getFileName().toString()).filter(n -> !n.startsWith(".")).sorted().toArray(String[]::new);
        }
    }
}
