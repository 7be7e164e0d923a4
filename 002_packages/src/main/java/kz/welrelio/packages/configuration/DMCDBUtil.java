package kz.welrelio.packages.configuration;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public class DMCDBUtil {

    private static DMCDBUtil ourInstance = null;

    private Connection connection = null;

    private PreparedStatement preparedStatement = null;

    private Statement statement = null;

    private ResultSet resultSet = null;

    private HashMap<Integer, Object> preparedParams = null;

    public DMCDBUtil () {

        preparedParams = new HashMap<>();
    }

    public static DMCDBUtil get() {
        if (ourInstance == null) ourInstance = new DMCDBUtil();
        return ourInstance;
    }


    public PreparedStatement getPreparedStatement() {
        return preparedStatement;
    }

    public DMCDBUtil setPreparedStatement(String sqlText) throws SQLException {
        this.preparedStatement = connection.prepareStatement(sqlText,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);

        return this;
    }



    public DMCDBUtil setConnection(Connection connection) {

        this.connection = connection;

        return this;
    }

    public DMCDBUtil setStatement() throws SQLException {

        this.statement = connection.createStatement();

        return this;
    }

    public DMCDBUtil setFetchSize(int fetchSize) throws SQLException {

        if (statement != null) statement.setFetchSize(fetchSize);
        if (preparedStatement != null) preparedStatement.setFetchSize(fetchSize);

        return this;
    }

    public DMCDBUtil setIntParam(int id, Integer value) throws SQLException {

        if (value == null) preparedStatement.setNull(id, java.sql.Types.INTEGER);
        else preparedStatement.setInt(id, value);

        return this;
    }

    public DMCDBUtil setLongParam(int id, Long value) throws SQLException {

        if (value == null) preparedStatement.setNull(id, java.sql.Types.INTEGER);
        else preparedStatement.setLong(id, value);

        return this;
    }

    public DMCDBUtil setDoubleParam(int id, Double value) throws SQLException {

        if (value == null) preparedStatement.setNull(id, java.sql.Types.DOUBLE);
        else preparedStatement.setDouble(id, value);

        return this;
    }

    public DMCDBUtil setStringParam(int id, String value) throws SQLException {

        if (value == null) preparedStatement.setNull(id, java.sql.Types.VARCHAR);
        else preparedStatement.setString(id, value);

        return this;
    }

    public DMCDBUtil setBooleanParam(int id, Boolean value) throws SQLException {

        if (value == null) preparedStatement.setNull(id, java.sql.Types.BOOLEAN);
        else preparedStatement.setBoolean(id, value);

        return this;
    }

    public DMCDBUtil setDateTimeParam(int id, LocalDateTime value) throws SQLException {

        if (value == null) preparedStatement.setNull(id, java.sql.Types.TIMESTAMP);
        else preparedStatement.setTimestamp(id, Timestamp.valueOf(value));

        return this;
    }

    public DMCDBUtil setDateParam(int id, LocalDate value) throws SQLException {

        if (value == null) preparedStatement.setNull(id, java.sql.Types.TIMESTAMP);
        else preparedStatement.setDate(id, Date.valueOf(value));

        return this;
    }

    public void setPreparedParam(int key, Object value) {

        preparedParams.put(key, value);
    }


    public DMCDBUtil setPreparedParams() throws Exception {

        for (Map.Entry<Integer, Object> entry : preparedParams.entrySet()) {

            switch (entry.getValue().getClass().getSimpleName()) {

                case "String":

                    setStringParam(entry.getKey(), entry.getValue().toString());

                    break;

                case "Integer":

                    setIntParam(entry.getKey(), Integer.parseInt(entry.getValue().toString()));

                    break;

            }
        }

        return this;
    }

    public String getStringValue(String columnName) throws SQLException {

        return resultSet.getString(columnName);
    }

    public int getIntValue(String columnName) throws SQLException {

        String _number = resultSet.getString(columnName);

        if (_number != null) {

            return Integer.parseInt(_number);
        }

        return 0;
    }

    public boolean getBooleanValue(String columnName) throws SQLException {

        String _number = resultSet.getString(columnName);

        if (_number != null) {

            return Integer.parseInt(_number) > 0;
        }

        return false;
    }

    public LocalDateTime getLocalDateTimeValue(String columnName) throws SQLException {

        Timestamp _dateTime = resultSet.getTimestamp(columnName);

        if (_dateTime != null) {

            return _dateTime.toLocalDateTime();
        }

        return null;
    }

    public ResultSet getResultSet() {

        return resultSet;
    }

    public DMCDBUtil nextRecord() throws SQLException {

        resultSet.next();
        return this;
    }

    public DMCDBUtil executeStatement(String sql) throws SQLException {

        statement.execute(sql);

        return this;
    }

    public DMCDBUtil executeQueryStatement(String sql) throws SQLException {

        resultSet = statement.executeQuery(sql);
        return this;
    }

    public void statementClose() throws SQLException {

        statement.close();
    }

    public DMCDBUtil executePreparedStatement() throws SQLException {

        preparedStatement.execute();
        return this;
    }

    public DMCDBUtil executeQueryPreparedStatement() throws SQLException {

        resultSet = preparedStatement.executeQuery();

        return this;
    }

    public DMCDBUtil closeResultSet() throws SQLException {

        resultSet.close();

        return this;
    }
}
