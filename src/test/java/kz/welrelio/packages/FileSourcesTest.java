/*
 * Runs the file download worker and its FTP and SFTP loaders against an Apache FtpServer and a
 * MINA SSHD SFTP server. Each serves its own folder under the class temp directory. params puts a
 * work's settings into the DMCParameters singleton that the loaders read, and sourceFiles lays out
 * four source files with set modification times. Results are read from destination paths built by
 * dated, which sorts files by their modification day. Each test writes to its own destination
 * folder, but source folders and singletons are shared, so reset clears the folder list and the
 * skip flag before every test.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.enterprisedt.net.ftp.FTPException;
import com.jcraft.jsch.JSchException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.welrelio.packages.arrays.DMCArrays;
import kz.welrelio.packages.configuration.DMCSetParameters;
import kz.welrelio.packages.datadownload.DMCDataDownload;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.fileformats.parquet.util.DMCParquetInformation;
import kz.welrelio.packages.ftp.DMCFTPApacheLoader;
import kz.welrelio.packages.ftp.DMCFTPEdtftpjLoader;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.reformatter.DMCReformatter;
import kz.welrelio.packages.sftp.DMCSFTPLoader;

/** Download worker for file sources (FTP → Apache FtpServer, SFTP → MINA SSHD, both on loopback) */
class FileSourcesTest {

    @TempDir static Path tmp;
    static Path ftpRoot, sftpRoot;
    static FtpServer ftp;
    static SshServer sshd;
    static int ftpPort;
    static {
        // FtpServer lists file times in UTC and the FTP clients read them in the default zone
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Truncated to seconds so file times and the period bounds formatted from it hold no
     * fractions.
     */
    static final LocalDateTime NOW = LocalDateTime.now().withNano(0);
    /**
     * A header, three data rows (the second with "skip" in column 2) and a trailer; the reformat
     * test expects the first, last and "skip" lines to be dropped.
     */
    static final String ROWS = "HEADER;LINE\n1;a\n2;skip\n3;c\nTOTAL;3\n";

    @BeforeAll
    static void servers() throws Exception {
        ftpRoot = Files.createDirectories(tmp.resolve("ftp"));
        sftpRoot = Files.createDirectories(tmp.resolve("sftp"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 takes a free port, which is read back from the listener after start.
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // The passive data address is set to the same loopback host, so data connections open to
        // it as well.
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        BaseUser user = new BaseUser();
        user.setName("dmc");
        user.setPassword("secret");
        user.setHomeDirectory(ftpRoot.toString());
        factory.setUserManager(users.createUserManager());
        // The user is saved into the same manager the server uses, with the FTP folder as its
        // home.
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener("default").getPort();

        // DMCSFTPLoader checks the host key in ~/.ssh/known_hosts
        sshd = TestSshServer.start(tmp, "secret", s -> {
            s.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
            // The virtual file system roots the SFTP view at sftpRoot, so the work's '/in' is
            // sftpRoot/in.
            s.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
        });

        TestDatabase.loadSchema();
        TestDatabase.connectConfiguration();
    }

    @AfterAll
    static void stop() throws Exception {
        ftp.stop();
        sshd.stop();
    }

    @BeforeEach
    void reset() throws Exception {
        // Without this, folders found by a previous test's loader would still be listed.
        DMCArrays.get().clearFoldersList();
        DMCLog.get().setSkipLoad(false);
    }

    /** four files: two match the mask and the period (one in a subfolder), one is too old, one has another name */
    static void sourceFiles(Path root, String rows) throws Exception {
        file(root.resolve("in/data_1.csv"), rows, 2);
        file(root.resolve("in/sub/data_2.csv"), rows, 3);
        file(root.resolve("in/data_3.csv"), rows, 40);
        file(root.resolve("in/note.txt"), rows, 2);
    }

    static void file(Path file, String text, int daysAgo) throws Exception {
        // Parent folders are created first, and the time is read in the default zone, which is UTC
        // here.
        Files.writeString(Files.createDirectories(file.getParent()).resolve(file.getFileName()), text);
        Files.setLastModifiedTime(file, FileTime.from(NOW.minusDays(daysAgo).atZone(ZoneId.systemDefault()).toInstant()));
    }

    /** the work's parameters as the master hands them to the worker */
    static void params(String type, int port, String password, String dir, String extra) {
        String start = NOW.minusDays(10).format(DMCDateTimeUtils.get().format_5), end = NOW.plusDays(1).format(DMCDateTimeUtils.get().format_5);
        // Single quotes are turned into double quotes so the JSON can be written inline. extra
        // starts with a comma and may repeat a key given earlier, as the SFTP test does.
        DMCParameters.get().setJsonObject(("{'datasourceType':'" + type + "','host':'127.0.0.1','port':" + port + ",'login':'dmc',"
                + "'password':'" + password + "','sourcePath':'/in','sourceFileMaskRegex':'.*data_[0-9][.]csv',"
                + "'paramStart':'" + start + "','paramEnd':'" + end + "','destStorageType':'LOCAL_FILE_SYSTEM',"
                + "'destPath':'" + tmp.resolve(dir + "/dest") + "','destTempPath':'" + tmp.resolve(dir + "/buffer") + "',"
                + "'dataSourceName':'SRC','dataSection':'SEC','destFileType':'CSV','replaceData':0,'destReformat':0,"
                + "'scanSubfolders':1,'deleteFromSource':0" + extra + "}").replace('\'', '"'));
    }

    /** a file of the destination: folder/SRC/SEC/yyyy/MM/dd/name, dated daysAgo */
    static Path dated(String folder, int daysAgo, String name) {
        return tmp.resolve(folder + "/SRC/SEC/" + NOW.minusDays(daysAgo).format(DMCDateTimeUtils.get().format_16) + "/" + name);
    }

    /**
     * Lists paths of regular files relative to dir, so empty folders never show up.
     */
    static Set<String> files(Path dir) throws Exception {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void ftpLoadersDownloadMatchingFilesAndReplaceWhenAsked() throws Exception {
        sourceFiles(ftpRoot, ROWS);
        params("FTP", ftpPort, "secret", "ftp-loaders", "");
        DMCFTPApacheLoader apache = new DMCFTPApacheLoader();
        apache.connectToFTP();
        // data_1 and sub/data_2 match; the buffer holds both directly under SRC/SEC, with the
        // subfolder not kept.
        assertEquals(2, apache.getFilesToDownload());
        apache.downloadFiles();
        assertEquals(Set.of("data_1.csv", "data_2.csv"), files(tmp.resolve("ftp-loaders/buffer/SRC/SEC")));

        DMCFTPEdtftpjLoader edtftpj = new DMCFTPEdtftpjLoader();
        edtftpj.connectToFTP();
        assertEquals(2, edtftpj.getFilesToDownload());
        edtftpj.downloadFiles();
        edtftpj.disconnect();
        // The destination date folder follows each file's modification day: 2 days old for data_1
        // and 3 for data_2.
        assertEquals(ROWS, Files.readString(dated("ftp-loaders/dest", 2, "data_1.csv")));
        assertEquals(ROWS, Files.readString(dated("ftp-loaders/dest", 3, "data_2.csv")));

        // the files are there: skipped unless replaceData, then downloaded again over them
        Files.writeString(dated("ftp-loaders/dest", 2, "data_1.csv"), "old");
        // With the files already present, replaceData 0 leaves nothing to download, and 1
        // downloads both again, writing over the "old" text.
        for (int replace = 0; replace <= 1; replace++) {
            DMCParameters.get().addJsonParam("replaceData", replace);
            edtftpj = new DMCFTPEdtftpjLoader();
            edtftpj.connectToFTP();
            assertEquals(2 * replace, edtftpj.getFilesToDownload());
            edtftpj.downloadFiles();
            edtftpj.disconnect();
        }
        assertEquals(ROWS, Files.readString(dated("ftp-loaders/dest", 2, "data_1.csv")));

        // Apache loader: a refused login and a file gone before its transfer are errors
        params("FTP", ftpPort, "wrong", "ftp-refused", "");
        assertThrows(IOException.class, () -> new DMCFTPApacheLoader().connectToFTP());
        params("FTP", ftpPort, "secret", "ftp-gone", "");
        DMCFTPApacheLoader gone = new DMCFTPApacheLoader();
        gone.connectToFTP();
        assertEquals(2, gone.getFilesToDownload());
        // The file is removed after listing, so the transfer finds it missing; the timeout turns a
        // hung transfer into a failure.
        Files.delete(ftpRoot.resolve("in/sub/data_2.csv"));
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(IOException.class, gone::downloadFiles));
    }

    @Test
    void sftpLoaderUsesPortSubfoldersManualPeriodAndDeletesFromSource() throws Exception {
        sourceFiles(sftpRoot, ROWS);
        // paramStart and paramEnd are set to null, and the manual bounds give the period instead.
        params("SFTP", sshd.getPort(), "secret", "sftp-loader", ",'scanSubfolders':0,'deleteFromSource':1,'paramStart':null,'paramEnd':null,"
                + "'manualParamStart':'" + NOW.minusDays(10).format(DMCDateTimeUtils.get().format_5) + "',"
                + "'manualParamEnd':'" + NOW.format(DMCDateTimeUtils.get().format_5) + "'");
        for (boolean subfolders : new boolean[]{false, true}) {
            DMCParameters.get().addJsonParam("scanSubfolders", subfolders);
            DMCSFTPLoader sftp = new DMCSFTPLoader();
            sftp.connect();
            // Without subfolders only data_1 in /in is counted; with them sub/data_2 is counted
            // too, and only that run downloads.
            assertEquals(subfolders ? 2 : 1, sftp.getFilesToDownload());
            if (subfolders) sftp.downloadFiles();
            sftp.disconnect();
        }
        assertEquals(ROWS, Files.readString(dated("sftp-loader/dest", 2, "data_1.csv")));
        assertEquals(ROWS, Files.readString(dated("sftp-loader/dest", 3, "data_2.csv")));
        // deleteFromSource removed both downloaded files; the old file and note.txt stay, and the
        // now empty sub folder is not listed.
        assertEquals(Set.of("in/data_3.csv", "in/note.txt"), files(sftpRoot));
    }

    @Test
    void workerReformatsDownloadedFilesToCsvAndParquet() throws Exception {
        // FTP → CSV: header from destHeader, delimiters replaced, first and last line and lines with "skip" in column 2 left out
        sourceFiles(ftpRoot, ROWS);
        params("FTP", ftpPort, "secret", "reformat-csv", ",'destReformat':1,'destHeader':'ID,NAME','sourceFileColumnDelimeter':';',"
                + "'destColumnDelimeter':',','sourceFileSkipLinesTop':1,'sourceFileSkipLinesBottom':1,'sourceFileSkipLinesExpression':'2:skip'");
        new DMCDataDownload().downloadData();
        assertFalse(DMCLog.get().isSkipLoad());
        // Buffer files may keep subfolders, so only their names are compared.
        assertEquals(Set.of("data_1.csv", "data_2.csv"), files(tmp.resolve("reformat-csv/buffer/SRC/SEC")).stream()
                .map(f -> Path.of(f).getFileName().toString()).collect(Collectors.toSet()));
        // The result is: destHeader as the first line, ';' replaced by ',', one line skipped at
        // the top and one at the bottom, and the line whose column 2 is "skip" dropped, with no
        // trailing newline.
        assertEquals("ID,NAME\n1,a\n3,c", Files.readString(dated("reformat-csv/dest", 2, "data_1.csv")));
        assertEquals("ID,NAME\n1,a\n3,c", Files.readString(dated("reformat-csv/dest", 3, "data_2.csv")));

        // a folder without files reformats nothing, also after a folder with files
        DMCReformatter reformatter = new DMCReformatter();
        file(tmp.resolve("reformat-folders/full/data_1.csv"), ROWS, 2);
        reformatter.setSourceFilesPath(tmp.resolve("reformat-folders/full").toString());
        reformatter.getFilesList();
        reformatter.setSourceFilesPath(Files.createDirectories(tmp.resolve("reformat-folders/none")).toString());
        // The empty folder is listed last, and the test expects its empty list to replace the
        // earlier one, so nothing is written.
        reformatter.getFilesList();
        reformatter.setDestFilesPath(tmp.resolve("reformat-folders/out").toString());
        reformatter.reformatFilesToCsv();
        assertEquals(Set.of(), files(tmp.resolve("reformat-folders/out")));

        // FTP → CSV, the work as the master reads it, its skip lines left unset: every line is kept
        DMCArrays.get().clearFoldersList();
        try (Connection db = TestDatabase.jdbc(); Statement s = db.createStatement()) {
            s.execute("INSERT INTO cat_id01_data_sources (ID_DATASOURCE, DATA_SOURCE_NAME, DATASOURCE_TYPE, HOST, PORT, LOGIN, PASSWORD,"
                    + " DEST_TEMP_PATH) VALUES (1, 'SRC', 'FTP', '127.0.0.1', " + ftpPort + ", 'dmc', 'secret', '" + tmp.resolve("unset/buffer") + "')");
            s.execute("INSERT INTO cat_id02_data_download (ID_DATASOURCE, DATA_SECTION, DEST_FILE_TYPE, DEST_STORAGE_TYPE, DEST_PATH, DEST_HEADER,"
                    + " DEST_COLUMN_DELIMETER, DEST_REFORMAT, SOURCE_PATH, SOURCE_FILE_MASK_REGEX, SOURCE_FILE_COLUMN_DELIMETER, SCAN_SUBFOLDERS,"
                    + " DELETE_FROM_SOURCE, WORK_START_TIME, PARAM_START, PARAM_END) VALUES (1, 'SEC', 'CSV', 'LOCAL_FILE_SYSTEM', '"
                    + tmp.resolve("unset/dest") + "', 'ID,NAME', ',', 1, '/in', '.*data_1[.]csv', ';', 0, 0, '" + Timestamp.valueOf(NOW.minusDays(1))
                    + "', '" + Timestamp.valueOf(NOW.minusDays(10)) + "', '" + Timestamp.valueOf(NOW.plusDays(1)) + "')");
            // The work is read back through the master's view, so the unset skip columns arrive as
            // the master would pass them.
            ResultSet work = s.executeQuery("SELECT * FROM MASTER_FULL_LOAD_CONTROLLER");
            assertTrue(work.next());
            DMCSetParameters.get().setParameters(work);
        }
        new DMCDataDownload().downloadData();
        // With no skip settings, the header and trailer lines are kept under destHeader, and only
        // data_1 matches this mask.
        assertEquals("ID,NAME\nHEADER,LINE\n1,a\n2,skip\n3,c\nTOTAL,3", Files.readString(dated("unset/dest", 2, "data_1.csv")));

        // SFTP → PARQUET: every line a record of the avro schema named by destHeader
        DMCArrays.get().clearFoldersList();
        sourceFiles(sftpRoot, "1;a\n2;b\n3;c\n");
        params("SFTP", sshd.getPort(), "secret", "reformat-parquet", ",'destReformat':1,'destFileType':'PARQUET','destHeader':'ID,NAME',"
                + "'sourceFileColumnDelimeter':';','avroChema':{'type':'record','name':'row','fields':["
                + "{'name':'ID','type':['null','string'],'default':null},{'name':'NAME','type':['null','string'],'default':null}]}");
        new DMCDataDownload().downloadData();
        for (int daysAgo : new int[]{2, 3}) {
            DMCParquetInformation info = new DMCParquetInformation();
            // Output files take the .parq extension; the file 2 days old is data_1 and the one 3
            // days old is data_2, so the name uses daysAgo - 1.
            info.getParquetInformation(dated("reformat-parquet/dest", daysAgo, "data_" + (daysAgo - 1) + ".parq").toString());
            assertEquals(3, info.getRecordCount());
        }
    }

    @Test
    void workerFindsNoDataWhenNothingMatches() throws Exception {
        sourceFiles(sftpRoot, ROWS);
        params("SFTP", sshd.getPort(), "secret", "no-data", ",'sourceFileMaskRegex':'nothing[.]csv'");
        new DMCDataDownload().downloadData();
        // Nothing matches the mask, so the load is flagged as skipped with a no-data message, and
        // no destination folder is created.
        assertTrue(DMCLog.get().isSkipLoad());
        assertTrue(DMCLog.get().getLogForDB().contains("На источнике отсутствуют данные"), DMCLog.get().getLogForDB());
        assertFalse(Files.exists(tmp.resolve("no-data")));
    }

    @Test
    void wrongPasswordStopsTheWorker() throws Exception {
        params("FTP", ftpPort, "wrong", "wrong-password", "");
        // Construction alone connects, so a wrong password fails in the constructor, with
        // FTPException for FTP and JSchException for SFTP.
        assertThrows(FTPException.class, DMCDataDownload::new);
        params("SFTP", sshd.getPort(), "wrong", "wrong-password", "");
        assertThrows(JSchException.class, DMCDataDownload::new);
    }
}
