/*
 * Base for the download addition controllers: it shares two result-set fields with subclasses,
 * opens a database connection through a new DMCRDBDataSource on each call, and loads a result row
 * into the shared DMCSetParameters. The controller calls setParameters for a server row before
 * getConnection.
 */
package kz.welrelio.packages.controllers.download.addition;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import kz.welrelio.packages.configuration.DMCSetParameters;
import kz.welrelio.packages.datasources.DMCRDBDataSource;
import kz.welrelio.packages.interfaces.IDMCDataSource;

public class DMCDownloadAddition {

    protected ResultSet resultSet1 = null;
    protected ResultSet resultSet2 = null;

    protected Connection getConnection() throws Exception {
        // у каждого сервера свой источник: адрес берется из его параметров (DMCRDBDataSource.get() помнит первый)
        IDMCDataSource iDataSource = new DMCRDBDataSource();
        return iDataSource.connect();
    }

    protected void setParameters(ResultSet resultSet) throws SQLException {
        DMCSetParameters.get().setParameters(resultSet);
    }

}
