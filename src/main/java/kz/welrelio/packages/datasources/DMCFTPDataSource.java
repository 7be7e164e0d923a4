/*
 * Adapts DMCFTPEdtftpjLoader to the data source interfaces. connect opens the FTP session,
 * getDownloadInformation asks how many files are waiting, getDownloadResultSet downloads them, and
 * disconnect closes the session.
 */
package kz.welrelio.packages.datasources;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.ftp.DMCFTPEdtftpjLoader;
import kz.welrelio.packages.interfaces.IDMCDataFile;
import kz.welrelio.packages.interfaces.IDMCDataSource;

public class DMCFTPDataSource implements IDMCDataSource, IDMCDataFile {

    private DMCFTPEdtftpjLoader ftp = null;

    /**
     * The loader is made here, so a failure in its setup surfaces as IOException from
     * construction, before connect is called.
     */
    public DMCFTPDataSource() throws IOException {
        this.ftp = new DMCFTPEdtftpjLoader();
    }

    @Override
    public Object connect() throws SQLException, Exception {
        // A file source has no connection object to hand back, so null is returned.
        this.ftp.connectToFTP();
        return null;
    }

    @Override
    public void disconnect() throws IOException, SQLException {
        try {
            this.ftp.disconnect();
        } catch (FTPException e) {
            // Wrapping keeps the FTP library's exception out of the interface signature, so
            // callers see only IOException.
            throw new IOException(e);
        }
    }

    @Override
    public DMCEnumConfiguration getDownloadInformation() throws Exception {
        // Zero files to fetch gives ERROR_NO_DATA_FOUND; one or more gives NO_ERROR.
        return this.ftp.getFilesToDownload() > 0 ? DMCEnumConfiguration.NO_ERROR : DMCEnumConfiguration.ERROR_NO_DATA_FOUND;
    }

    @Override
    public ResultSet getDownloadResultSet() throws Exception {
        // Файлы загружаются сразу, набора строк у файлового источника нет
        this.ftp.downloadFiles();
        return null;
    }

    @Override
    public void renameDataFile() throws Exception {
        // Файлы сохраняются под своими именами, переименовывать нечего
    }
}
