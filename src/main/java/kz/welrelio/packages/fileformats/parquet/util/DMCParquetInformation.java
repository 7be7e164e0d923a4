/*
 * Reads footer metadata of a Parquet file on HDFS and keeps the column count, record count, row
 * group count and a per-row-group summary for the getters. The constructor fixes an HA client
 * configuration. getParquetInformation must run before the getters, which otherwise return zero or
 * null. Each call overwrites the previous results.
 */
package kz.welrelio.packages.fileformats.parquet.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.schema.MessageType;

/**
 * Получение информации по паркэт файлу
 */
public class DMCParquetInformation {

    /**
     * Конфигурация подключения к Hadoop
     */
    private Configuration configuration = null;
    /**
     * Парквет ридер
     */
    private ParquetFileReader reader = null;
    /**
     * Метадата файла
     */
    private ParquetMetadata metadata = null;
    /**
     * Другая метадата файла
     */
    private ParquetMetadata readFooter = null;
    /**
     * Формат файла
     */
    private MessageType mtSchema = null;
    /**
     * Список полей
     */
    private List<String> columns = new ArrayList<>();
    /**
     * Строковый массив описания блоков
     */
    private String[] blocksInfo = null;
    /**
     * Количество полей
     */
    private int columnsCount = 0;
    /**
     * Количество блоков
     */
    private int blocksCount = 0;
    /**
     * Количество групп строк
     */
    private int rowGroupsCount = 0;
    /**
     * Количество строк
     */
    private long recordCount = 0;

    /**
     * Конструктор
     * Устанавливаем параметры подключения
     */
    public DMCParquetInformation() {
        // A single nameservice with two namenodes; the failover proxy provider lets the client
        // switch to the other namenode when the active one is unreachable.
        configuration = new Configuration();
        configuration.set("dfs.nameservices", "dmpcluster");
        configuration.set("dfs.ha.namenodes.dmpcluster", "nn1,nn2");
        configuration.set("dfs.namenode.rpc-address.dmpcluster.nn1", "namenode-1.example:8020");
        configuration.set("dfs.namenode.rpc-address.dmpcluster.nn2", "namenode-2.example:8020");
        configuration.set("dfs.client.failover.proxy.provider.dmpcluster",
                "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
    }

    /**
     * Each getter returns the value from the most recent getParquetInformation call.
     */
    public String[] getBlocksInfo() {
        return blocksInfo;
    }

    public int getColumnsCount() {
        return columnsCount;
    }

    public int getRowGroupsCount() {
        return rowGroupsCount;
    }

    public long getRecordCount() {
        return recordCount;
    }

    /**
     * Получение информации из паркэт файла
     * @param fileName имя файла
     * @throws IOException
     */
    public void getParquetInformation(String fileName) throws IOException {
        reader = new ParquetFileReader(HadoopInputFile.fromPath(new Path(fileName), configuration), ParquetReadOptions.builder().build());
        ParquetFileReader.open(configuration, new Path(fileName)).close();
        mtSchema = reader.getFileMetaData().getSchema();
        // The schema's columns are its leaf column paths, so a nested group adds one per primitive
        // leaf.
        columnsCount = mtSchema.getColumns().size();
        // The record count is the sum of row counts over all row groups.
        recordCount = reader.getRecordCount();
        rowGroupsCount = reader.getRowGroups().size();
        // A one-element array serves as a counter that the lambda can change.
        final int[] block = {0};
        // The array is sized to the row group count; a file with no row groups yields an empty
        // array.
        blocksInfo = new String[rowGroupsCount];
        reader.getRowGroups().forEach(rowGroup -> {
            // Numbering is 1-based: row groups of 1000 and 500 rows give "Блок 1 - строк: 1000"
            // and "Блок 2 - строк: 500".
            blocksInfo[block[0]] = "Блок " + (block[0] + 1) + " - строк: " + rowGroup.getRowCount();
            block[0] = block[0] + 1;
        });
        // All needed values are copied into fields first, so they stay available after the reader
        // is closed.
        reader.close();
    }
}
