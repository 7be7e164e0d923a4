package kz.welrelio.packages.fileformats.parquet.merge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.error.DMCErrorAppendFileToParquet;
import kz.welrelio.packages.error.DMCErrorDeleteFile;
import kz.welrelio.packages.error.DMCErrorRenameFile;
import kz.welrelio.packages.filesystems.DMCPath;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.hadoop.util.HiddenFileFilter;

public class DMCMergeParquet {

    private Configuration configuration = null;
    private FileSystem hadoopFileSystem = null;
    private boolean isNeedMerge = true;
    private String outFileName = null;
    private String finalFileName = null;

    public DMCMergeParquet(Configuration configuration) throws IOException {
        this.configuration = configuration;
        hadoopFileSystem = DistributedFileSystem.get(configuration);
    }

    public List<Path> getInputFilesFromDirectory(String directory) throws IOException {
        FileStatus[] inputFiles = hadoopFileSystem.listStatus(new Path(directory), HiddenFileFilter.INSTANCE);
        List<Path> input = new ArrayList<>();
        for (FileStatus f : inputFiles) {
            if (f.isFile()) {
                String file = f.getPath().toString();
                // Выбираем только parquet-файлы, кроме тех, которые находятся во временной папке _temporary/0
                if (file.endsWith(".snappy.parquet") &&
                        !file.matches(".*_temporary/0.*"))
                    input.add(f.getPath());
            }
        }
        checkParquetFiles(input);
        return input;
    }

    private void checkParquetFiles(List<Path> inputFiles) {
        if (inputFiles == null || inputFiles.size() <= 1) {
            if (inputFiles.size() == 1) System.out.println("Нет файлов для соединения: " + inputFiles.get(0).toString());
            isNeedMerge = false;
        }
    }

    /**
     * @return the hadoopFileSystem
     */
    public FileSystem getHadoopFileSystem() {
        return hadoopFileSystem;
    }

    /**
     * @return the outFileName
     */
    public String getOutFileName() {
        return outFileName;
    }

    /**
     * @return the finalFileName
     */
    public String getFinalFileName() {
        return finalFileName;
    }

    public void mergeFiles(List<Path> inputFiles, Path outputFile) throws DMCErrorAppendFileToParquet, DMCErrorDeleteFile, DMCErrorRenameFile {
        if (isNeedMerge) {
            try {
                StringBuilder errorStr = new StringBuilder();
                String dirame = DMCPath.setPathDelimeter(outputFile.toString());
                String fileName = "merged_datafile.parq_merger_";

                outFileName = dirame + fileName;
                finalFileName = outFileName.replace("_merger_", "");

                if (hadoopFileSystem.exists(new Path(outFileName)))
                    hadoopFileSystem.delete(new Path(outFileName), false);

                if (hadoopFileSystem.exists(new Path(finalFileName)))
                    hadoopFileSystem.delete(new Path(finalFileName), false);

                ParquetMetadata readFooter = ParquetFileReader.readFooter(configuration, new Path(inputFiles.get(0).toString()), ParquetMetadataConverter.NO_FILTER);
                FileMetaData fileMetadata = readFooter.getFileMetaData();

                ParquetFileWriter writer = new ParquetFileWriter(configuration, readFooter.getFileMetaData().getSchema(), new Path(outFileName), ParquetFileWriter.Mode.CREATE);
                writer.start();
                String _file = null;
                try {
                    for (Path input : inputFiles) {
                        _file = input.toString();
                        writer.appendFile(configuration, input);
                    }
                } catch (Exception e) {
                    errorStr.append("ОШИБКА ПРИ ДОБАВЛЕНИИ ФАЙЛА: " + _file + "\n");
                    errorStr.append(DMCError.get().getFullErrorText(e));
                    throw new DMCErrorAppendFileToParquet(errorStr.toString());
                }
                writer.end(fileMetadata.getKeyValueMetaData());

                try {
                    for (Path input : inputFiles) {
                        _file = input.toString();
                        hadoopFileSystem.delete(input, false);
                    }
                } catch (Exception e) {
                    errorStr.append("ОШИБКА УДАЛЕНИЯ: " + _file + "\n");
                    errorStr.append(DMCError.get().getFullErrorText(e));
                    throw new DMCErrorDeleteFile(errorStr.toString());
                }
                try {
                    System.out.println("Директория очищена: " + dirame + "(новый файл: merged_datafile.parq)");
                    hadoopFileSystem.rename(new Path(outFileName), new Path(finalFileName));
                } catch (Exception e) {
                    errorStr.append("ОШИБКА ПЕРЕИМЕНОВАНИЯ: " + outFileName + "\n");
                    errorStr.append("ОШИБКА ПЕРЕИМЕНОВАНИЯ: " + finalFileName + "\n");
                    errorStr.append(DMCError.get().getFullErrorText(e));
                    throw new DMCErrorRenameFile(errorStr.toString());
                }
            } catch (Exception e) {
                System.out.println("------------------------------------ mergeFiles ERROR ----------------------------");
                System.out.println(DMCError.get().getFullErrorText(e));
                System.out.println("----------------------------------------------------------------------------------");
            }
        }
    }
}
