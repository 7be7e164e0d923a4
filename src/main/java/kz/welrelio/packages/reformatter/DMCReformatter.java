/*
 * Converts each file found in a source folder into a CSV or Parquet file with the same base name
 * in a destination folder. The setters and getFilesList fill shared fields, and the reformat
 * methods loop over files, so the order must be: set both paths, call getFilesList, then reformat.
 * Until getFilesList runs, files is null. reformatDownloadedFolders follows that order once per
 * folder entry.
 */
package kz.welrelio.packages.reformatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;

import kz.welrelio.packages.arrays.DMCArrays;
import kz.welrelio.packages.arrays.DMCFolders;
import kz.welrelio.packages.datawriters.files.DMCWriteMethod;
import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.filesystems.DMCPath;
import kz.welrelio.packages.parameters.DMCParameters;

public class DMCReformatter {
    private static DMCReformatter ourInstance = null;

    /**
     * Full paths of the files to convert. Each getFilesList call replaces the whole array, and
     * filesCount is set to its length.
     */
    private String[] files = null;
    private int filesCount = 0;
    private String sourceFilesPath = null;
    private String destFilesPath = null;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static DMCReformatter get() throws IOException {
        if (ourInstance == null) {
            synchronized (DMCReformatter.class) {
                ourInstance = new DMCReformatter();
            }
        }
        return ourInstance;
    }

    /**
     * Drops everything up to the last slash and the extension after the last dot, so
     * "/in/sales.v2.txt" gives "sales.v2". In ".env" the dot is at index 0, so the name is kept
     * whole.
     */
    private String getFileName(String fileWithPath){
        String _fName = fileWithPath.substring(fileWithPath.lastIndexOf("/") + 1);
        _fName = _fName.lastIndexOf(".") > 0 ? _fName.substring(0, _fName.lastIndexOf(".")) : _fName;
        return _fName;
    }

    public long getFilesCount(){
        return filesCount;
    }

    /**
     * Counts lines by reading the stream to its end and then closes it, so the stream cannot be
     * read again.
     */
    private long getLinesInFile(InputStream inputStream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        long _count = br.lines().count();
        inputStream.close();
        return _count;
    }

    public void setSourceFilesPath (String sourceFilesPath){
        this.sourceFilesPath = DMCPath.setPathDelimeter(sourceFilesPath);
    }

    public void setDestFilesPath (String destFilesPath){
        this.destFilesPath = DMCPath.setPathDelimeter(destFilesPath);
    }

    public void getFilesList() throws IOException {
        ArrayList<String> _arrFiles = new ArrayList<>();
        String[] _files = DMCFileSystems.get().getFileSystem().findFiles(sourceFilesPath, "*");
        for (String _file : _files){
            _arrFiles.add(_file);
        }
        files = _arrFiles.toArray(new String[_arrFiles.size()]);
        filesCount = files.length;
    }

    // Папки загруженных файлов (буфер) переформатируются в папку назначения: рабочая папка + год/месяц/день
    public void reformatDownloadedFolders(boolean toParquet) throws Exception {
        // Each folder's download directory is the source, and the working directory joined with
        // its temporary path is the destination.
        String _workingDirectory = DMCFileSystems.get().setWorkingDirectory().getWorkingDirectory();
        for (DMCFolders _folders : DMCArrays.get().getFoldersList()) {
            setSourceFilesPath(_folders.getDestDirPath());
            setDestFilesPath(_workingDirectory + _folders.getTmpDirPath());
            getFilesList();
            if (toParquet) {
                reformatFilesToParquet();
            } else {
                reformatFilesToCsv();
            }
        }
    }

    public void reformatFilesToParquet() throws Exception {
        if (!DMCFileSystems.get().getFileSystem().isExists(destFilesPath)){
            DMCFileSystems.get().getFileSystem().createDirs(destFilesPath);
        }

        for (String _file : files){
            // Opens a fresh input stream and writer for each file and writes to the destination
            // path plus the base name plus ".parq".
            new DMCWriteMethod(DMCFileSystems.get().createInputStream(_file)).writeDataToParquetFile(destFilesPath + getFileName(_file) + ".parq");
        }
    }

    public void reformatFilesToCsv() throws IOException, SQLException {
        if (!DMCFileSystems.get().getFileSystem().isExists(destFilesPath)){
            DMCFileSystems.get().getFileSystem().createDirs(destFilesPath);
        }

        for (String _file : files){
            DMCWriteMethod _writeMethod = null;
            System.out.println(_file);

            // При пропуске строк снизу нужно заранее знать число строк в файле
            if (DMCParameters.get().getIntValue("sourceFileSkipLinesBottom").intValue() > 0) {
                InputStream _is = DMCFileSystems.get().createInputStream(_file);
                Long _cntLines = getLinesInFile(_is);
                _is.close();
                // The counting pass used up and closed the first stream, so a second one is opened
                // for the conversion and receives the counted total for skipping bottom lines.
                _is = DMCFileSystems.get().createInputStream(_file);
                _writeMethod = new DMCWriteMethod(_is).withLineCount(_cntLines);
            } else {
                InputStream _is = DMCFileSystems.get().createInputStream(_file);
                _writeMethod = new DMCWriteMethod(_is);
            }

            _writeMethod.writeDataToCsvFile(destFilesPath+getFileName(_file) +".csv");

        }
    }
}
