/*
 * Lazily created singleton that reads columns of the current row of one shared ResultSet.
 * setResultSet stores the set and returns the instance, so reads can be chained. The caller moves
 * the cursor, and every getter throws NullPointerException if no set was stored.
 */
package kz.welrelio.packages.databases;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Получение значений текущей строки ResultSet по имени колонки
 */
public class DMCGetDataTypes {

    private static DMCGetDataTypes ourInstance = null;
    private ResultSet resultSet = null;

    /**
     * All callers share the stored ResultSet, so setting a new one redirects every later read.
     */
    public static DMCGetDataTypes get() {
        if (ourInstance == null) {
            synchronized (DMCGetDataTypes.class) {
                ourInstance = new DMCGetDataTypes();
            }
        }
        return ourInstance;
    }

    public DMCGetDataTypes setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
        return this;
    }

    public String getStringParam(String columnName) throws SQLException {
        return resultSet.getString(columnName);
    }

    // NULL -> 0
    public int getIntParam(String columnName) throws SQLException {
        return resultSet.getInt(columnName);
    }

    /**
     * SQL NULL gives null instead of an exception, unlike getIntParam.
     */
    public LocalDateTime getLocalDateTimeParam(String columnName) throws SQLException {
        Timestamp _value = resultSet.getTimestamp(columnName);
        return _value != null ? _value.toLocalDateTime() : null;
    }

    public LocalDate getLocalDateParam(String columnName) throws SQLException {
        Date _value = resultSet.getDate(columnName);
        return _value != null ? _value.toLocalDate() : null;
    }
}
