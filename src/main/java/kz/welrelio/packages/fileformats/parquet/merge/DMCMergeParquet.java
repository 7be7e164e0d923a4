/*
 * Merges the Snappy Parquet files in an HDFS directory into one file and then either splits that
 * file into parts of about 1 GB or renames it. Calls must run in order: getInputFilesFromDirectory
 * decides through isNeedMerge whether merging happens, mergeFiles sets directory and fileSize, and
 * splitMergedFile relies on both. mergeFiles copies row groups without re-encoding, while
 * splitMergedFile rewrites each record through an Avro writer. Intermediate output is named
 * merged_datafile.parq_merger_ until the split or rename step finishes.
 */
package kz.welrelio.packages.fileformats.parquet.merge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.error.DMCErrorAppendFileToParquet;
import kz.welrelio.packages.error.DMCErrorDeleteFile;
import kz.welrelio.packages.error.DMCErrorRenameFile;
import kz.welrelio.packages.filesystems.DMCPath;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.hadoop.util.HiddenFileFilter;

public class DMCMergeParquet {

    private Configuration configuration = null;
    private FileSystem hadoopFileSystem = null;
    private ParquetWriter<GenericRecord> writerParquet = null;
    private boolean isNeedMerge = true;
    private String outFileName = null;
    private String finalFileName = null;
    private String directory = null;
    private long fileSize = 0;
    /**
     * FileSystem.get resolves the configuration's default file system, and Hadoop may cache and
     * share that instance.
     */
    public DMCMergeParquet(Configuration configuration) throws IOException {
        this.configuration = configuration;
        hadoopFileSystem = DistributedFileSystem.get(configuration);
    }

    public DMCMergeParquet getFileSize() throws IOException {
        // Integer division gives whole megabytes rounded down, e.g. 1,073,741,823 bytes gives 1023
        // MB, which is below the split threshold.
        fileSize = hadoopFileSystem.getFileStatus(new Path(directory+"merged_datafile.parq_merger_")).getLen()/1024/1024;
        return this;
    }

    public List<Path> getInputFilesFromDirectory(String directory) throws IOException {
        System.out.println(DMCConsoleColors.colorGreenText("Сканирование директории и получение списка файлов для объединения..."));
        // HiddenFileFilter drops names that start with an underscore or a dot.
        FileStatus[] inputFiles = hadoopFileSystem.listStatus(new Path(directory), HiddenFileFilter.INSTANCE);
        List<Path> input = new ArrayList<Path>();
        for (FileStatus f : inputFiles) {
            if (f.isFile()) {
                String file = f.getPath().toString();
                // matches needs a whole-path match, so any path containing _temporary/0 is
                // skipped; for example, part-00000.snappy.parquet is kept.
                if(file.endsWith(".snappy.parquet") && !file.matches(".*_temporary/0.*"))
                    input.add(f.getPath());
            }
        }
        checkParquetFiles(input);
        return input;
    }

    /** Проверка на кол-во файлов */
    private void checkParquetFiles(List<Path> inputFiles) {
        // Zero or one file clears isNeedMerge, and nothing here sets it back, so later mergeFiles
        // calls on this instance do nothing.
        if(inputFiles == null || (inputFiles != null && inputFiles.size() <= 1)) {
            if (inputFiles.size() == 1)
                System.out.println(DMCConsoleColors.colorYellowText("Нет файлов для соединения: " + inputFiles.get(0).toString()));
            isNeedMerge = false;
        }
    }

    public FileSystem getHadoopFileSystem() {
        return hadoopFileSystem;
    }

    public String getOutFileName() {
        return outFileName;
    }

    public String getFinalFileName() {
        return finalFileName;
    }

    public DMCMergeParquet mergeFiles(List<Path> inputFiles, Path outputFile) throws DMCErrorAppendFileToParquet, DMCErrorDeleteFile, DMCErrorRenameFile {
        String _dirame = null;
        if(isNeedMerge) {
            try {
                StringBuilder	errorStr       = new StringBuilder();
                // The result is joined directly to file names below, and later steps reuse it.
                directory = DMCPath.setPathDelimeter(outputFile.toString());
                String[] _files = {"merged_datafile.parq_merger_", "merged_datafile.parq"};
                // Outputs from an earlier run are removed first because the writer below uses
                // Mode.CREATE; delete errors are only printed.
                Arrays.stream(_files).forEach(i -> {
                    try {
                        if (hadoopFileSystem.exists(new Path(directory + i)))
                            hadoopFileSystem.delete(new Path(directory + i), false);
                    } catch (IOException e1) {
                        System.out.println("ERROR:"+e1.getLocalizedMessage());
                    }
                });

                // finalFileName is merged_datafile.parq and is only exposed through its getter.
                outFileName = directory + _files[0];
                finalFileName = outFileName.replace("_merger_","");
                // The schema and key-value metadata of the first input are used for the merged
                // file, and the row groups of every input are copied under that schema.
                ParquetMetadata readFooter = ParquetFileReader.readFooter(configuration, new Path(inputFiles.get(0).toString()), ParquetMetadataConverter.NO_FILTER);
                FileMetaData fileMetadata = readFooter.getFileMetaData();

                ParquetFileWriter writer = new ParquetFileWriter(configuration, readFooter.getFileMetaData().getSchema(), new Path(outFileName), ParquetFileWriter.Mode.CREATE);

                writer.start();
                String _file = null;

                /** Добавление исходных файлов в объединённый */
                try {
                    // _file tracks the current input so the error text names the file that failed.
                    for (Path input : inputFiles) {
                        _file = input.toString();
                        writer.appendFile(configuration, input);
                    }
                } catch (Exception e) {
                    errorStr.append("ОШИБКА ПРИ ДОБАВЛЕНИИ ФАЙЛА: " + _file + "\n");
                    errorStr.append(DMCError.get().getFullErrorText(e));
                    throw new DMCErrorAppendFileToParquet(errorStr.toString());
                }

                // The footer is written only here, so the merged file is not readable as Parquet
                // before end.
                writer.end(fileMetadata.getKeyValueMetaData());
                // This must follow end, because the size is read from the finished file.
                getFileSize(); // размер объединённого файла (МБ) для деления в splitMergedFile

                /** Удаление исходных файлов */
                try {
                    // Inputs are deleted only after the merged file is complete; if one delete
                    // throws, the rest stay and DMCErrorDeleteFile is raised.
                    for (Path input : inputFiles) {
                        _file = input.toString();
                        hadoopFileSystem.delete(input, false);
                    }
                } catch (Exception e) {
                    errorStr.append("ОШИБКА УДАЛЕНИЯ: " + _file + "\n");
                    errorStr.append(DMCError.get().getFullErrorText(e));
                    throw new DMCErrorDeleteFile(errorStr.toString());
                }

                // Only a message is printed here; the merged file keeps its _merger_ name until
                // splitMergedFile runs.
                try {
                    System.out.println("Директория очищена: " + directory + "(новый файл: merged_datafile.parq)");
                } catch (Exception e) {
                    errorStr.append("ОШИБКА ПЕРЕИМЕНОВАНИЯ: " + outFileName + "\n");
                    errorStr.append("ОШИБКА ПЕРЕИМЕНОВАНИЯ: " + finalFileName + "\n");
                    errorStr.append(DMCError.get().getFullErrorText(e));
                    throw new DMCErrorRenameFile(errorStr.toString());
                }

            } catch (DMCErrorAppendFileToParquet | DMCErrorDeleteFile | DMCErrorRenameFile e) {
                throw e;
            } catch (Exception e) {
                System.out.println("------------------------------------ mergeFiles ERROR ----------------------------");
                System.out.println("dirame: "+_dirame);
                System.out.println(DMCError.get().getFullErrorText(e));
                System.out.println("----------------------------------------------------------------------------------");
            }
        }
        return this;
    }

    // Делит объединённый файл на части примерно по 1 ГБ, иначе просто переименовывает его
    public DMCMergeParquet splitMergedFile() throws IOException {
        Path _inputFileName = new Path(directory + "merged_datafile.parq_merger_");
        // fileSize comes from mergeFiles, so 1536 MB is split and 1023 MB is only renamed.
        if(hadoopFileSystem.exists(_inputFileName) && fileSize >= 1024) {
            ParquetReader<GenericRecord> reader = AvroParquetReader.<GenericRecord>builder(_inputFileName).withConf(configuration).build();
            // The first record is read up front to obtain the Avro schema for the part writers.
            GenericRecord record = reader.read();

            if(reader!=null) {
                Schema schema = record.getSchema();

                int recordsSizeMB;
                int index_part_file = 1;

                // Parts are numbered from 1, giving merged_datafile_part_1.parq,
                // merged_datafile_part_2.parq and so on.
                createNewParquetFile(schema, directory + "merged_datafile_part_" + index_part_file + ".parq");
                while (record != null) {
                    writerParquet.write(record);
                    // The cast applies before the divisions, so the size written to the current
                    // part so far is truncated to whole megabytes.
                    recordsSizeMB = (int) writerParquet.getDataSize() / 1024 / 1024;

                    // The next record is read before the size check so that a new part opens only
                    // when another record exists, which avoids an empty trailing part.
                    record = reader.read();

                    // For example, once part 1 reaches 1024 MB and a record remains, part 1 is
                    // closed and part 2 is created.
                    if (recordsSizeMB >= 1024 & record != null) {
                        index_part_file++;
                        writerParquet.close();
                        System.out.println("Файл: " + directory + "merged_datafile_part_" + index_part_file + ".parq");
                        createNewParquetFile(schema, directory + "merged_datafile_part_" + index_part_file + ".parq");
                    }
                }
                // The last part is closed before the merged source is deleted, so the data exists
                // in the parts first.
                writerParquet.close();
                hadoopFileSystem.delete(new Path(directory+"merged_datafile.parq_merger_"),false);
                System.out.println("Завершено: "+directory+"merged_datafile.parq_merger_");
            }
        } else if(hadoopFileSystem.exists(_inputFileName))
            renameFile(directory);

        return this;
    }

    /**
     * Each call replaces writerParquet, so the previous writer must already be closed; OVERWRITE
     * replaces a same-named part from an earlier run.
     */
    private void createNewParquetFile(Schema schema, String fileName) throws IOException {
        writerParquet = AvroParquetWriter.<GenericRecord>builder(new Path(fileName))
                .withSchema(schema)
                .withConf(configuration)
                .withCompressionCodec(CompressionCodecName.SNAPPY)
                .withRowGroupSize(ParquetWriter.DEFAULT_BLOCK_SIZE)
                .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
                .build();
    }

    /**
     * The directory is passed through setPathDelimeter again before the name is appended, and the
     * file is renamed to merged_datafile.parq.
     */
    private void renameFile(String directory) throws IOException {
            String _fileName = DMCPath.setPathDelimeter(directory)+"merged_datafile.parq_merger_";
            String _finalFileName = _fileName.replace("_merger_","");
            hadoopFileSystem.rename(new Path(_fileName), new Path(_finalFileName));
    }


}
