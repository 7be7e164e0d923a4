/*
 * Declares a hash builder fed a JDBC ResultSet and DMCParameters, with generateHash and
 * generateRun returning strings and setters whose generic result the caller types.
 */
package kz.welrelio.packages.interfaces;

import java.sql.ResultSet;

import kz.welrelio.packages.parameters.DMCParameters;

public interface IDMCHash {
    public <T> T setResultSet(ResultSet RS);
    public String generateHash() throws Exception;
    public String generateRun() throws Exception;
    public DMCParameters getParameters();
    public <T> T setParameters() throws Exception;
}
