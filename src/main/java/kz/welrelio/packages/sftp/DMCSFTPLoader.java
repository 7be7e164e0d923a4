/*
 * Connects to an SFTP server with JSch, using the login, password, host, optional port and source
 * path read from DMCParameters, then builds a list of remote files to fetch and copies them into a
 * destination file system. connect must run first. getFilesToDownload then walks the remote tree
 * and queues one sourceFile/destFile/destFolder entry per selected file. downloadFiles copies each
 * queued entry over the same channel and can remove the source, and disconnect closes the channel
 * and session. The channel's current directory and workingDirectory are shared state that the
 * recursive walk moves up and down.
 */
package kz.welrelio.packages.sftp;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.nio.file.Paths;
import java.util.Vector;

import kz.welrelio.packages.arrays.DMCArrays;
import kz.welrelio.packages.arrays.DMCFolders;
import kz.welrelio.packages.controllers.download.datasource.DMCLoadController;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.filesystems.DMCPath;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;

/**
 * Each instance holds one SSH session and SFTP channel and keeps adding to its queued file list
 * across calls.
 */
public class DMCSFTPLoader {
    
    FileSystemOptions opts = null;  
    
    JSch jschSftp = null;
    Session session = null;
    Channel channel = null;
    /**
     * Same object as channel, cast once connected; its current directory decides what ls lists
     * during the walk.
     */
    ChannelSftp channelSftp = null;
    
    FileTransferClient ftp = null; 
    private DefaultFileSystemManager manager = null;
    /**
     * Starts as the URL from getConnectionUrl plus sourcePath, and during the walk is replaced by
     * the bare remote path returned by pwd.
     */
    private String workingDirectory = null;
    
    
    /**
     * Queued downloads; nothing here clears it, so a second getFilesToDownload call appends to the
     * earlier entries.
     */
    private JsonArray jsonArray = null;


    /**
     * Only prepares the empty list and the JSch instance; no network work happens until connect.
     */
    public DMCSFTPLoader() throws FileSystemException {
        this.jsonArray = new JsonArray(); 
        this.jschSftp = new JSch();
    }  
    
    private String getConnectionUrl() {
        return "sftp://"+ DMCParameters.get().getStringValue("login") +":" +DMCParameters.get().getStringValue("password") +"@"+DMCParameters.get().getStringValue("host");
    } 
    
    /**
     * Returns the text after the last slash, e.g. "in/2024/a.csv" gives "a.csv"; with no slash,
     * lastIndexOf is -1 and the whole string comes back.
     */
    private String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    } 
    
    /**
     * Connection to server
     * 
     */ 
    public void connect() throws IOException, JSchException, SftpException, FTPException {
        // Host keys are read from .ssh/known_hosts under the user's home folder before the session
        // is created.
        this.jschSftp.setKnownHosts(Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts").toString());
        
        // A null port parameter selects the two-argument getSession, which uses JSch's default SSH
        // port 22.
        this.session =  DMCParameters.get().getIntValue("port") == null ?
                this.jschSftp.getSession(DMCParameters.get().getStringValue("login"), DMCParameters.get().getStringValue("host")) :
                this.jschSftp.getSession(DMCParameters.get().getStringValue("login"), DMCParameters.get().getStringValue("host"), DMCParameters.get().getIntValue("port"));
        this.session.setPassword(DMCParameters.get().getStringValue("password"));
        // The session must be connected before an SFTP channel can be opened on it.
        this.session.connect();
        
        this.channel = this.session.openChannel("sftp");
        this.channel.connect();
        DMCLog.get().addLog("Подключение к SFTP ресурсу: OK");
        
        this.channelSftp = (ChannelSftp)this.channel;
        
        // Moves into sourcePath so the first ls("*") in getRecursiveFiles lists that folder.
        this.channelSftp.cd(DMCParameters.get().getStringValue("sourcePath"));
        DMCLog.get().addLog("Установка рабочей директории " + DMCParameters.get().getStringValue("sourcePath") + ": OK");  
        
        this.workingDirectory = getConnectionUrl() + DMCParameters.get().getStringValue("sourcePath");
    } 
    
    /**
     * Disconnection to server
     * 
     */ 
    public void disconnect() throws IOException {
        // Requires a completed connect, since channel and session are null before it; the channel
        // is closed before its session.
        this.channel.disconnect();
        this.session.disconnect(); 
        DMCLog.get().addLog("Отключение от SFTP ресурса: OK");  
    }  
    
    
    
    /**
     * Get array information of files
     * 
     */  
    public int getFilesToDownload() throws Exception { 
        
        // With destReformat set, files are staged in the buffer working directory instead of the
        // final one.
        if(!DMCParameters.get().getBooleanValue("destReformat")) {
            DMCFileSystems.get().setWorkingDirectory();
        } else {
            DMCFileSystems.get().setBufferWorkingDirectory();
        } 

        DMCLog.get().addLog("Получение списка файлов для загрузки...");
        // The walk lists whatever folder the channel is currently in, which after connect is
        // sourcePath.
        getRecursiveFiles(this.workingDirectory); 
        DMCLog.get().addLog("Количество файлов для загрузки: " + jsonArray.size());  
        
        // The count covers every entry in jsonArray, including any left from earlier calls.
        return  this.jsonArray.size(); 
    }     
    
    /**
     * Get recursion files
     * 
     */ 
    private void getRecursiveFiles(String dir) throws Exception {
        // Lists the channel's current directory, so each recursion level depends on the cd done
        // just before it.
        Vector<ChannelSftp.LsEntry > list = this.channelSftp.ls("*");
        for (ChannelSftp.LsEntry entry : list) { 
            SftpATTRS attrs = entry.getAttrs();
                 
            // Subfolders are entered only when scanSubfolders is true; otherwise they are skipped.
            if(attrs.isDir()) {
                if(DMCParameters.get().getBooleanValue("scanSubfolders")) { 
                    // The recursive call ends with cd(".."), which returns the channel to this
                    // folder before the loop goes on.
                    this.channelSftp.cd(entry.getFilename());
                    this.workingDirectory = this.channelSftp.pwd();
                    getRecursiveFiles(this.workingDirectory);
                }
            } else { 
                // mtime is seconds since the epoch read as UTC and then shifted to the JVM's zone;
                // e.g. mtime 0 is 1970-01-01T00:00 UTC, which becomes 05:00 in a UTC+5 zone.
                LocalDateTime _localDateTime = LocalDateTime.ofEpochSecond(attrs.getMTime(), 0, ZoneOffset.UTC); 
                LocalDateTime _lastModify = LocalDateTime.ofInstant(_localDateTime.toInstant(ZoneOffset.UTC), ZoneId.systemDefault()); //Приводим время UTC к time.zone сервера   
    
                //Проверка маски файлов
                boolean matches = getFileName(entry.getFilename()).matches(DMCParameters.get().getStringValue("sourceFileMaskRegex")); 
                // String.matches needs the whole file name to match sourceFileMaskRegex, not just
                // part of it.
                if (matches) {   
                    boolean _isRange = false; 
                    // When no date range is set, every file that matches the mask counts as in
                    // range.
                    if(DMCDateTimeUtils.get().isRange()) {
                        _isRange = DMCDateTimeUtils.get().isDateTimeInRange(_lastModify, DMCLoadController.getWorker().getJobParamStart(), DMCLoadController.getWorker().getJobParamEnd());
                    } else { 
                        _isRange = true;
                    }
                    
                    // Destination folder is the file system folder name followed by three levels
                    // formatted from the local modification time with format_13, format_14 and
                    // format_15, each passed through setPathDelimeter.
                    String _workFilePath = DMCPath.setPathDelimeter(DMCFileSystems.get().getFolderName())
                                                        + DMCPath.setPathDelimeter(_lastModify.format(DMCDateTimeUtils.get().format_13))
                                                        + DMCPath.setPathDelimeter(_lastModify.format(DMCDateTimeUtils.get().format_14))
                                                        + DMCPath.setPathDelimeter(_lastModify.format(DMCDateTimeUtils.get().format_15));
                    
                    // Same three date levels without the folder name prefix, used as the temporary
                    // folder key when destReformat is set.
                    String _tmpFilePath =  DMCPath.setPathDelimeter(_lastModify.format(DMCDateTimeUtils.get().format_13))
                                                        + DMCPath.setPathDelimeter(_lastModify.format(DMCDateTimeUtils.get().format_14))
                                                        + DMCPath.setPathDelimeter(_lastModify.format(DMCDateTimeUtils.get().format_15));
                    
                    // Taken from pwd at listing time, so files found in subfolders keep their
                    // subfolder in the source path.
                    String _sourceFilePath = DMCPath.setPathDelimeter(this.channelSftp.pwd());

                    // Set before the range and skip checks, so it is overwritten for every mask
                    // match, including files that are later left out.
                    DMCParameters.get().addJsonParam("originalFileName", _workFilePath + entry.getFilename());  
                    
                    if(_isRange) {
                        // When the worker reports a skip, the file is only logged as already
                        // existing and is not queued.
                        if(!DMCLoadController.getWorker().isSkipLoad()) {
                            DMCLoadController.getWorker().safeDeleteDestFile();
                              
                            DMCParameters.get().addJsonParam("outputFileNames", _workFilePath + entry.getFilename(), true);
                            if(DMCParameters.get().getBooleanValue("destReformat")) { 
                                // A destination/temporary folder pair is registered only if
                                // neither path is already known, so repeated dates add no
                                // duplicates.
                                if(!DMCArrays.get().containsDestFolder(_workFilePath) && !DMCArrays.get().containsTmpFolder(_tmpFilePath)) { 
                                    DMCFolders _folders = new DMCFolders();
                                    _folders.setDestDirPath(_workFilePath);
                                    _folders.setTmpDirPath(_tmpFilePath);
                                    DMCArrays.get().putFolder(_folders);
                                } 
                            } 
                            
                            // Each queued entry records the absolute remote source, the
                            // destination file and its folder; downloadFiles reads these three
                            // keys.
                            JsonObject _jsonObject = new JsonObject();     
                            _jsonObject.add("sourceFile", new JsonPrimitive(_sourceFilePath + entry.getFilename()));
                            _jsonObject.add("destFile", new JsonPrimitive(_workFilePath + entry.getFilename()));
                            _jsonObject.add("destFolder", new JsonPrimitive(_workFilePath));
                            
                            this.jsonArray.add(_jsonObject);
                        } else {
                            DMCLog.get().addLog("Файл с данными уже существует(файл исключен из загрузки): " + _workFilePath + entry.getFilename());
                        }
                    }
                }
            }
        } 
      
        // Runs at every level, including the top one, so after the walk the channel sits in the
        // parent of sourcePath; queued source paths are absolute and so are unaffected.
        this.channelSftp.cd("..");
        this.workingDirectory = this.channelSftp.pwd(); 
    }

    
    /**
     * Download files in the specified directory
     * 
     */ 
    public void downloadFiles() throws IOException, SftpException {  
        // Publishes the list under downloadData, and the loop below reads it back from the
        // parameters.
        DMCParameters.get().addJsonParam("downloadData", jsonArray);

        // The source count is set once up front, while the destination count is updated after
        // every file.
        DMCLog.get().getLog().setJobCountsSource(this.jsonArray.size());
        if(jsonArray.size() > 0) {
            int _downloadFiles = 0;

            JsonArray _jsonArray = DMCParameters.get().getJsonArray("downloadData");
            for(int i = 0; i < _jsonArray.size(); i++) {
                final JsonObject _jsonObject = _jsonArray.get(i).getAsJsonObject();
                
                //Проверяем существование папки, если такой нет то создание ее
                final String _filepath = _jsonObject.get("destFolder").getAsString();
                // Creates the dated destination folder if it is missing, before the output stream
                // is opened in it.
                if(!DMCFileSystems.get().getFileSystem().isExists(_filepath)) {
                    DMCFileSystems.get().getFileSystem().createDirs(_filepath);
                }   
                
                // Opened before the transfer and flushed and closed after the try/catch, so a
                // failed transfer also closes it.
                final OutputStream destOutput = DMCFileSystems.get().createOutputStream(_jsonObject.get("destFile").getAsString());
                
                try {
                    this.channelSftp.get(_jsonObject.get("sourceFile").getAsString(), destOutput);
                    DMCLog.get().addLog("Файл загружен: " + DMCPath.setPathDelimeter(_jsonObject.get("sourceFile").getAsString()) );  
                    
                    //Удаляем данные из источника
                    if(DMCParameters.get().getBooleanValue("deleteFromSource")) {
                        // A failed removal is only logged; the file still counts as downloaded
                        // because the increment follows this block.
                        try {
                            this.channelSftp.rm(_jsonObject.get("sourceFile").getAsString());
                            DMCLog.get().addLog("Файл удален с источника: " + _jsonObject.get("sourceFile").getAsString());
                        } catch(Exception e) {
                            DMCLog.get().addLog("Ошибка удаления файла с источника: " + _jsonObject.get("sourceFile").getAsString());
                            DMCLog.get().addLog(e);
                        }
                    }  
                    
                    _downloadFiles++; 
                } catch (Exception e) { 
                    // A failed transfer is logged for the database and the loop moves on to the
                    // next entry without counting it.
                    DMCLog.get().addLogForDB("Ошибка загрузки файла: " + e.getLocalizedMessage() + "(" + _jsonObject.get("sourceFile").getAsString() + ")");
                }
                // Running total of successful copies, reported after each file.
                DMCLog.get().getLog().setJobCountsDest(_downloadFiles);
                
                destOutput.flush();
                destOutput.close();   
            }
        } 
    }
    
    /**
     * Plain holder for a source file name and path, destination file name and folder, temporary
     * folder and file timestamp, with one getter and setter per field.
     */
    private class FilePath {
        private String sourceFileName = null;
        private String sourceFileParh = null;
        private String destFileName = null;
        private String destDirPath = null;
        private String tmpDirPath = null;
        private LocalDateTime dateTimeFile = null;
        
        public String getSourceFileName() {
            return this.sourceFileName;
        } 
        public void setSourceFileName(String sourceFileName) {
            this.sourceFileName = sourceFileName;
        }
        public String getSourceFileParh() {
            return this.sourceFileParh;
        } 
        public void setSourceFileParh(String sourceFileParh) {
            this.sourceFileParh = sourceFileParh;
        } 
        public String getDestFileName() {
            return this.destFileName;
        } 
        public void setDestFileName(String destFileName) {
            this.destFileName = destFileName;
        } 
        public String getDestDirPath() {
            return this.destDirPath;
        } 
        public void setDestDirPath(String destDirPath) {
            this.destDirPath = destDirPath;
        } 
        public String getTmpDirPath() {
            return this.tmpDirPath;
        } 
        public void setTmpDirPath(String tmpDirPath) {
            this.tmpDirPath = tmpDirPath;
        } 
        public LocalDateTime getDateTimeFile() {
            return this.dateTimeFile;
        }  
        public void setDateTimeFile(LocalDateTime dateTimeFile) {
            this.dateTimeFile = dateTimeFile;
        }  
    } 
}
