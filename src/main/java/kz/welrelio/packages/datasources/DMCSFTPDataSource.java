/*
 * Adapts DMCSFTPLoader to the data source interfaces in the same way as the FTP source. connect
 * opens the session, getDownloadInformation checks whether files are waiting, getDownloadResultSet
 * downloads them, and disconnect closes the session.
 */
package kz.welrelio.packages.datasources;

import com.enterprisedt.net.ftp.FTPException;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.interfaces.IDMCDataFile;
import kz.welrelio.packages.interfaces.IDMCDataSource;
import kz.welrelio.packages.sftp.DMCSFTPLoader;

public class DMCSFTPDataSource implements IDMCDataSource, IDMCDataFile {

    private DMCSFTPLoader sftp = null;

    public DMCSFTPDataSource() throws IOException, SftpException, FTPException, JSchException {
        // The loader is built at construction, so its JSch, SFTP, FTP or IO exceptions surface
        // from this constructor.
        this.sftp = new DMCSFTPLoader();
    }

    @Override
    public Object connect() throws SQLException, Exception {

        // Null is returned because a file source has no connection object for callers.
        this.sftp.connect();
        return null;
    }

    @Override
    public void disconnect() throws IOException {

        // IOException from the loader passes through unchanged, whereas the FTP source wraps its
        // library exception.
        this.sftp.disconnect();
    }

    @Override
    public DMCEnumConfiguration getDownloadInformation() throws Exception {
        // A file count of 0 gives ERROR_NO_DATA_FOUND; any positive count gives NO_ERROR.
        return this.sftp.getFilesToDownload() > 0 ? DMCEnumConfiguration.NO_ERROR : DMCEnumConfiguration.ERROR_NO_DATA_FOUND;
    }

    @Override
    public ResultSet getDownloadResultSet() throws Exception {
        // Файлы загружаются сразу, набора строк у файлового источника нет
        this.sftp.downloadFiles();
        return null;
    }

    @Override
    public void renameDataFile() throws Exception {
        // Файлы сохраняются под своими именами, переименовывать нечего
    }
}
