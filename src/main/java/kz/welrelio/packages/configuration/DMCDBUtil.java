/*
 * Wraps a JDBC connection with chainable helpers for plain and prepared statements, parameter
 * binding, result reading and a retry count. Callers set a connection, prepare a statement, bind
 * parameters, execute, then move through and read the ResultSet kept here. The statement, prepared
 * statement and result set live in fields, so one instance serves one sequence of calls at a time.
 * For CDB_CONFIGURATION each failing call logs, waits three seconds and returns normally, leaving
 * isError() to report it; for CDB_OTHER the original exception is thrown.
 */
package kz.welrelio.packages.configuration;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.interfaces.IDMCMessage;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;

public class DMCDBUtil implements IDMCMessage {
    private static DMCDBUtil ourInstance = null;

    private Connection connection = null;
    private PreparedStatement preparedStatement = null;
    private Statement statement = null;
    /**
     * Result of the latest query, read by the get*Value methods and replaced by each executeQuery
     * call.
     */
    private ResultSet resultSet = null;
    /**
     * Parameter values by 1-based placeholder index, bound later by setPreparedParams; entries
     * persist between calls and putting the same index again replaces the earlier value.
     */
    private HashMap<Integer, Object> preparedParams = null;
    /**
     * Chooses the failure handling in errorException; defaults to CDB_CONFIGURATION.
     */
    private DMCEnumConfiguration typeConnect = null;

    private boolean isError = false;
    /**
     * Failures allowed before isError throws: with 10, the eleventh failure without a successful
     * execute in between makes isError throw.
     */
    private int tryCount = 10;

    /**
     * Counts failures since the last successful execute call; setters, nextRecord and
     * closeResultSet raise it on failure but never reset it.
     */
    private int currentTryCount = 0;

    /**
     * Last failure, rethrown by isError once the count passes tryCount.
     */
    private Exception exception = null;

    public DMCDBUtil() {
        typeConnect = DMCEnumConfiguration.CDB_CONFIGURATION;
        preparedParams = new HashMap<>();
    }

    public static DMCDBUtil get() {
        if (ourInstance == null){
            ourInstance = new DMCDBUtil();
        }
        return ourInstance;
    }

    /**
     * The CDB_CONFIGURATION branch swallows the exception after logging and a 3000 ms sleep, so
     * the caller carries on with whatever the failed step left behind; CDB_OTHER rethrows, and a
     * type matching neither case does nothing.
     */
    private void errorException(String text, Exception e) throws Exception {
        switch (typeConnect) {
            case CDB_CONFIGURATION:
                isError = true;
                currentTryCount++;
                exception = e;
                DMCLog.get().addLog("ERROR: " + text + " - " +e.getLocalizedMessage());
                DMCLog.get().addLog(DMCError.get().getFullErrorText(e));
                Thread.sleep(3000);
            break;
            case CDB_OTHER: throw e;
        }
    }

    @Override
    public boolean isError() throws Exception {
        // Each operation clears isError at its start, so this reflects only the most recent call.
        // With tryCount 10: a failure bringing the count to 3 gives true, a count of 11 throws the
        // stored exception, and a success gives false.
        boolean _result = isError && currentTryCount <= tryCount;
        if (currentTryCount > tryCount) {
            throw exception;
        }
        return _result;
     }

    public PreparedStatement getPreparedStatement() {
        return preparedStatement;
    }

    @Override
    public DMCDBUtil setPreparedStatement(String sqlText) throws Exception {
        try {
            isError = false;
            // Forward-only, read-only result sets; needs a connection from setConnection first,
            // otherwise the NullPointerException goes through errorException like any other
            // failure.
            this.preparedStatement = connection.prepareStatement(sqlText, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        } catch (Exception e) {
            errorException("DMCDBUtil setPreparedStatement", e);
        }
        return this;
    }

    public DMCDBUtil setConnection(Connection connection, DMCEnumConfiguration typeConnect){
        this.typeConnect = typeConnect;
        this.connection = connection;
        return this;
    }

    public DMCDBUtil setStatement() throws Exception {
        try{
            isError = false;
            this.statement = connection.createStatement();
        } catch (Exception e){
            errorException("DMCDBUtil setStatement", e);
        }
        return this;
    }

    /**
     * Applies the size to whichever of the two statements exists, including one left over from
     * earlier calls.
     */
    public DMCDBUtil setFetchSize(int fetchSize) throws Exception {
        try {
            isError = false;
            if (this.statement != null){
                this.statement.setFetchSize(fetchSize);
            }
            if (this.preparedStatement != null) {
                this.preparedStatement.setFetchSize(fetchSize);
            }
        } catch (Exception e){
            errorException("DMCDBUtil setFetchSize", e);
        }
        return this;
    }

    /**
     * Each set*Param binds SQL NULL when value is null and the typed value otherwise, at the
     * 1-based placeholder index of the current prepared statement.
     */
    @Override
    public DMCDBUtil setIntParam(int id, Integer value) throws Exception {
        try {
            isError = false;
            if (value == null) {
                this.preparedStatement.setNull(id, Types.INTEGER);
            } else {
                this.preparedStatement.setInt(id, value);
            }
        } catch (Exception e) {
            errorException("DMCDBUtil setIntParam", e);
        }
        return this;
    }

    @Override
    public DMCDBUtil setLongParam(int id, Long value) throws Exception {
        try {
            isError = false;
            if (value == null) {
                this.preparedStatement.setNull(id, Types.INTEGER);
            } else {
                this.preparedStatement.setLong(id, value);
            }
        } catch (Exception e){
            errorException("DMCDBUtil setLongParam", e);
        }
        return this;
    }

    @Override
    public DMCDBUtil setDoubleParam(int id, Double value) throws Exception {
        try {
            isError = false;
            if (value == null){
                this.preparedStatement.setNull(id, Types.DOUBLE);
            } else {
                this.preparedStatement.setDouble(id, value);
            }
        } catch (Exception e) {
            errorException("DMCDBUtil setDoubleParam", e);
        }
        return this;
    }

    @Override
    public DMCDBUtil setStringParam(int id, String value) throws Exception {
        try {
            isError = false;
            if (value == null){
                this.preparedStatement.setNull(id, Types.VARCHAR);
            } else {
                this.preparedStatement.setString(id, value);
            }
        } catch (Exception e){
            errorException("DMCDBUtil setStringParam", e);
        }
        return this;
    }

    public DMCDBUtil setBooleanParam(int id, Boolean value) throws Exception {
        try {
            isError = false;
            if (value == null){
                this.preparedStatement.setNull(id, Types.BOOLEAN);
            } else {
                this.preparedStatement.setBoolean(id, value);
            }
        } catch (Exception e) {
           errorException("DMCDBUtil setBooleanParam", e);
        }
        return this;
    }

    @Override
    public DMCDBUtil setDateTimeParam(int id, LocalDateTime value) throws Exception {
        try {
            isError = false;
            if (value == null){
                this.preparedStatement.setNull(id, Types.TIMESTAMP);
            } else {
                this.preparedStatement.setTimestamp(id, Timestamp.valueOf(value));
            }
        } catch (Exception e){
            errorException("DMCDBUtil setDateTimeParam", e);
        }
        return this;
    }

    @Override
    public DMCDBUtil setDateParam(int id, LocalDate value) throws Exception {
        try {
            isError = false;
            if (value == null){
                this.preparedStatement.setNull(id, Types.TIMESTAMP);
            } else {
                this.preparedStatement.setDate(id, Date.valueOf(value));
            }
        } catch (Exception e){
            errorException("DMCDBUtil setDateParam", e);
        }
        return this;
    }

    public void setPreparedParam(int key, Object value) {
        preparedParams.put(key, value);
    }

    /**
     * Dispatches on the runtime class name, so only String and Integer values are bound and values
     * of other types are skipped silently; a null value fails at getClass and goes to
     * errorException. Each inner setter handles its own failure, so under CDB_CONFIGURATION the
     * loop goes on after a failed bind. HashMap order does not matter because each entry carries
     * its own index.
     */
    public DMCDBUtil setPreparedParams() throws Exception {
        try{
            isError = false;
            for(Map.Entry<Integer,Object> entry : preparedParams.entrySet()){
                switch (entry.getValue().getClass().getSimpleName()){
                    case "String": setStringParam(entry.getKey(), entry.getValue().toString()); break;
                    case "Integer": setIntParam(entry.getKey(), Integer.parseInt(entry.getValue().toString())); break;
                }
            }
        } catch (Exception e){
            errorException("DMCDBUtil setPreparedParams", e);
        }
        return this;
    }

    public String getStringValue(String columnName) throws SQLException  {
        return resultSet.getString(columnName);
    }

    /**
     * A SQL NULL reads as 0; text that is not an int, such as "12.5" or "3000000000", is logged
     * with the idWork parameter and the NumberFormatException is rethrown.
     */
    public int getIntValue(String columnName) throws SQLException, IOException {
        String _number = resultSet.getString(columnName);
        if (_number != null){
            try{
                int _result = Integer.parseInt(_number);
                return _result;
            } catch (Exception e){
                DMCLog.get()
                        .addLog("---------------------------------------------------------------------------------")
                        .addLog("idWork = " + DMCParameters.get().getIntValue("idWork"))
                        .addLog("Int value = " + _number)
                        .addLog(e.getLocalizedMessage())
                        .addLog("---------------------------------------------------------------------------------");
                throw  e;
            }
        }
        return 0;
    }

    /**
     * Same as getIntValue over the long range; NULL gives 0.
     */
    public long getLongValue(String columnName) throws SQLException, IOException {
        String _number = resultSet.getString(columnName);
        if (_number != null){
            try{
                long _result = Long.parseLong(_number);
                return _result;
            } catch (Exception e){
                DMCLog.get()
                        .addLog("---------------------------------------------------------------------------------")
                        .addLog("idWork = " + DMCParameters.get().getIntValue("idWork"))
                        .addLog("Long value = " + _number)
                        .addLog(e.getLocalizedMessage())
                        .addLog("---------------------------------------------------------------------------------");
                throw  e;
            }
        }
        return 0;
    }

    /**
     * Any integer above zero is true, e.g. "2"; "0", negatives and NULL are false, and non-integer
     * text such as "true" throws NumberFormatException.
     */
    public boolean getBooleanValue(String columnName) throws SQLException {
        String _number = resultSet.getString(columnName);
        if (_number != null){
            return Integer.parseInt(_number) > 0;
        }
        return false;
    }

    /**
     * Returns null, not a default, for a SQL NULL timestamp.
     */
    public LocalDateTime getLocalDateTimeValue(String columnName) throws SQLException {
        Timestamp _dateTime = resultSet.getTimestamp(columnName);
        if (_dateTime != null){
            return _dateTime.toLocalDateTime();
        }
        return null;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * The boolean from next() is dropped, so reaching the end of the rows is not reported here;
     * getResultSet gives direct access.
     */
    public DMCDBUtil nextRecord() throws Exception {
        try {
            isError = false;
            resultSet.next();
        } catch (Exception e) {
           errorException("DMCDBUtil nextRecord", e);
        }
        return this;
    }

    @Override
    public DMCDBUtil executeStatement(String sql) throws Exception {
        try {
            isError = false;
            statement.execute(sql);
            // A success resets the failure count that isError compares with tryCount; the other
            // execute methods do the same.
            currentTryCount = 0;
        } catch (Exception e){
            System.out.println(statement.toString());
            errorException("DMCDBUtil executeStatement", e);
        }
        return this;
    }

    public DMCDBUtil executeQueryStatement(String sql) throws Exception {
        try {
            isError = false;
            this.resultSet = statement.executeQuery(sql);
            currentTryCount = 0;
        } catch (Exception e){
            errorException("DMCDBUtil executeQueryStatement", e);
        }
        return this;
    }

    /**
     * Closes both statements when present but keeps the references, so a later call on them fails
     * until a new one is set.
     */
    public DMCDBUtil closeStatement() throws SQLException {
        if (statement != null){
            statement.close();
        }
        if (preparedStatement != null){
            preparedStatement.close();
        }
        return this;
    }

    /**
     * Needs a prior query; without one the NullPointerException is handled by errorException.
     */
    public DMCDBUtil closeResultSet() throws Exception {
        try{
            isError = false;
            this.resultSet.close();
        } catch (Exception e){
            errorException("DMCDBUtil executeQueryPreparedStatement", e);
        }
        return this;
    }

    @Override
    public DMCDBUtil executePreparedStatement() throws Exception {
        try {
            isError = false;
            this.preparedStatement.execute();
            currentTryCount = 0;
        } catch (Exception e){
            errorException("DMCDBUtil executePreparedStatement", e);
        }
        return this;
    }

    public DMCDBUtil executeQueryPreparedStatement() throws Exception {
        try{
            isError = false;
            this.resultSet = preparedStatement.executeQuery();
            currentTryCount = 0;
        } catch (Exception e){
            errorException("DMCDBUtil executeQueryPreparedStatement", e);
        }
        return this;
    }

    /**
     * Unlike the two-argument form, leaves typeConnect as it was.
     */
    public DMCDBUtil setConnection(Connection connection) {

        this.connection = connection;

        return this;
    }

    /**
     * Closes only the plain statement and, unlike closeStatement, needs it to be non-null.
     */
    public void statementClose() throws SQLException {

        statement.close();
    }
}
