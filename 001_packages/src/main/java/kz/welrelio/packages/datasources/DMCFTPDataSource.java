package kz.welrelio.packages.datasources;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.interfaces.IDMCDataSource;

public class DMCFTPDataSource implements IDMCDataSource {

    @Override
    public Object connect() throws SQLException, Exception {
        return null;
    }

    @Override
    public void disconnect() throws IOException, SQLException {

    }

    @Override
    public DMCEnumConfiguration getDownloadInformation() throws Exception {
        return null;
    }

    @Override
    public ResultSet getDownloadResultSet() throws Exception {
        return null;
    }
}
