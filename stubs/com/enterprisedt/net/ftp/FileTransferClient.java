// Stand-in for edtFTPj 2.x com.enterprisedt.net.ftp.FileTransferClient (not served on Maven Central):
// only the members this library calls, handing on to the served edtFTPj 1.5.3 FTPClient.
package com.enterprisedt.net.ftp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Passes calls to an FTPClient, holding host, port and credentials until connect() applies them
 * and logs in.
 */
public class FileTransferClient {

    private final FTPClient client = new FTPClient();
    private final AdvancedFTPSettings advancedSettings = new AdvancedFTPSettings();
    private String remoteHost = null;
    private int remotePort = 21;
    private String userName = null;
    private String password = null;

    public class AdvancedFTPSettings {
        public void setConnectMode(FTPConnectMode mode) {
            client.setConnectMode(mode);
        }
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** connects and logs in */
    public void connect() throws IOException, FTPException {
        client.setRemoteHost(remoteHost);
        client.setRemotePort(remotePort);
        client.connect();
        client.login(userName, password);
    }

    public void disconnect() throws IOException, FTPException {
        client.quit();
    }

    public AdvancedFTPSettings getAdvancedFTPSettings() {
        return advancedSettings;
    }

    public void changeDirectory(String directory) throws IOException, FTPException {
        client.chdir(directory);
    }

    public String getRemoteDirectory() throws IOException, FTPException {
        return client.pwd();
    }

    public FTPFile[] directoryList() throws IOException, FTPException, ParseException {
        return client.dirDetails(".");
    }

    public InputStream downloadStream(String remoteFile) throws IOException, FTPException {
        // Reads the whole file into memory first, unlike the library's downloadStream, which
        // streams from the server.
        return new ByteArrayInputStream(client.get(remoteFile));
    }
}
