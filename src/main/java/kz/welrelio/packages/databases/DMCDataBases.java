/*
 * Builds a JDBC URL for the source database from the host, port, database name and type in the
 * shared parameters. It then opens or closes a connection using the login and password from the
 * same parameters. The constructor picks the URL scheme; the connection field stays null until
 * connect() is called, and disconnect() closes it.
 */
package kz.welrelio.packages.databases;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.parameters.DMCParameters;

/**
 * Подключение к базе данных источника по типу источника (datasourceType)
 */
public class DMCDataBases {

    /**
     * Protected, so subclasses that read the source use this connection and keep their own record
     * count.
     */
    protected Connection connection = null;
    protected long numRecords = 0;
    private String url = null;

    public DMCDataBases() throws ClassNotFoundException, IOException {
        String _host = DMCParameters.get().getStringValue("host");
        String _port = DMCParameters.get().getStringValue("port");
        String _base = DMCParameters.get().getStringValue("databaseName");
        String _type = DMCParameters.get().getStringValue("datasourceType");
        // An unsupported type fails here as a ClassNotFoundException, before any connection
        // attempt.
        switch (DMCEnums.getEnumConfiguration(_type)) {
            case RDB_ORACLE:
                url = "jdbc:oracle:thin:@//" + _host + ":" + _port + "/" + _base;
                break;
            case RDB_MYSQL:
                url = "jdbc:mysql://" + _host + ":" + _port + "/" + _base;
                break;
            case RDB_MARIADB:
                url = "jdbc:mariadb://" + _host + ":" + _port + "/" + _base;
                break;
            case RDB_SQLSERVER:
                // SQL Server takes the database name as a semicolon property instead of a path
                // segment, and encryption is turned off in the URL.
                url = "jdbc:sqlserver://" + _host + ":" + _port + ";databaseName=" + _base + ";encrypt=false";
                break;
            case RDB_POSTGRESQL:
                url = "jdbc:postgresql://" + _host + ":" + _port + "/" + _base;
                break;
            case RDB_INFORMIX:
                url = "jdbc:informix-sqli://" + _host + ":" + _port + "/" + _base;
                break;
            default:
                throw new ClassNotFoundException("Нет драйвера для типа источника: " + _type);
        }
    }

    public Connection connect() throws SQLException {
        Properties _properties = new Properties();
        _properties.setProperty("user", DMCParameters.get().getStringValue("login"));
        _properties.setProperty("password", DMCParameters.get().getStringValue("password"));
        // Each call replaces the stored reference, so disconnect() closes only the most recent
        // connection.
        connection = DriverManager.getConnection(url, _properties);
        return connection;
    }

    public void disconnect() throws SQLException {
        // Does nothing when no connection was opened or it is already closed.
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }
}
