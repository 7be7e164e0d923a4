/*
 * Declares a single accessor that hands out a JDBC Connection.
 */
package kz.welrelio.packages.interfaces;

import java.sql.Connection;

public interface IDMCRDBConnection {
    public Connection getConnection();
}
