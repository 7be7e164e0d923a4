package kz.welrelio.packages.interfaces;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import kz.welrelio.packages.enums.DMCEnumConfiguration;

/**
 * Common contract for JDBC-style sources, per the notes below.
 */
public interface IDMCDataSource {
    /* abstract connect for all jdbc types:
        - hbase-hive */
    public <T> T connect() throws SQLException, Exception;

    /* abstract disconnect for all jdbc types:
        - hbase-hive */
    public void disconnect() throws IOException, SQLException;

    /* get populate enum structure */
    public DMCEnumConfiguration getDownloadInformation() throws Exception;

    /* get result from data source */
    public ResultSet getDownloadResultSet() throws Exception;
}
