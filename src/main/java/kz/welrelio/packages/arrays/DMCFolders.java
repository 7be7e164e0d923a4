/*
 * Holds the temporary directory, destination directory and destination file name for one folder
 * entry; all three stay null until set, and DMCArrays matches entries by the two directory paths.
 */
package kz.welrelio.packages.arrays;

public class DMCFolders {
    private String tmpDirPath = null;
    private String destDirPath = null;
    private String destFileName = null;

    public String getTmpDirPath() {
        return tmpDirPath;
    }

    public void setTmpDirPath(String tmpDirPath) {
        this.tmpDirPath = tmpDirPath;
    }

    public String getDestDirPath() {
        return destDirPath;
    }

    public void setDestDirPath(String destDirPath) {
        this.destDirPath = destDirPath;
    }

    public String getDestFileName() {
        return destFileName;
    }

    public void setDestFileName(String destFileName) {
        this.destFileName = destFileName;
    }
}
