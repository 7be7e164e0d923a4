package kz.welrelio.packages.datawriters.files;

import java.io.IOException;
import java.sql.SQLException;

import kz.welrelio.packages.arrays.DMCArrays;
import kz.welrelio.packages.arrays.DMCFolders;
import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.interfaces.IDMCWriter;
import kz.welrelio.packages.reformatter.DMCReformatter;

public class DMCWriterCsv implements IDMCWriter {

    @Override
    public void writeData() throws Exception {
        // Папки загруженных файлов (буфер) переформатируются в папку назначения: рабочая папка + год/месяц/день
        for (DMCFolders _folders : DMCArrays.get().getFoldersList()) {
            DMCReformatter.get().setSourceFilesPath(_folders.getDestDirPath());
            DMCReformatter.get().setDestFilesPath(DMCFileSystems.get().setWorkingDirectory().getWorkingDirectory() + _folders.getTmpDirPath());
            DMCReformatter.get().getFilesList();
            DMCReformatter.get().reformatFilesToCsv();
        }
    }
}
