/*
 * Turns the current row of a JDBC ResultSet into JSON parameters held by one shared instance. Each
 * column's value is read through a DMCGetDataTypes helper chosen by the column's SQL type name,
 * and stored under the name produced by DMCUtils.reformatColumnName. The global
 * "file-configuration" object is captured before the parameters are reset and attached again at
 * the end. A caller may first supply its own DMCParameters with setParameters(DMCParameters);
 * otherwise one is taken from DMCParameters.get().
 */
package kz.welrelio.packages.configuration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kz.welrelio.packages.databases.DMCGetDataTypes;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.utils.DMCUtils;

public class DMCSetParameters {

    private static DMCSetParameters ourInstance = null;

    private DMCParameters parameters = null;

    /**
     * Creates the shared instance on first use; both setParameters overloads return it so calls
     * can be chained.
     */
    public static DMCSetParameters get() {
        if (ourInstance == null) {
            synchronized (DMCSetParameters.class) {
                ourInstance = new DMCSetParameters();
            }
        }
        return ourInstance;
    }

    public DMCSetParameters setParameters(DMCParameters parameters) {
        this.parameters = parameters;
        return this;
    }

    public DMCSetParameters setParameters(ResultSet resultSet) throws SQLException {
        DMCGetDataTypes dataTypes = new DMCGetDataTypes();
        dataTypes.setResultSet(resultSet);

        final ResultSetMetaData _metaData = resultSet.getMetaData();
        final int _columnCount = _metaData.getColumnCount();
        // Read before the parameters are reset below, so it can be added back after the row is
        // written.
        JsonObject _fileConfiguration = DMCParameters.get().getJsonObject("file-configuration");

        // The first call adopts the object returned by DMCParameters.get().createJsonObject();
        // later calls run createJsonObject again on the held object before filling it.
        if (parameters == null) {
            parameters = (DMCParameters) DMCParameters.get().createJsonObject();
        } else {
            parameters.createJsonObject();
        }

        // JDBC column indexes start at 1, so the loop runs from 1 to the count inclusive.
        for (int i = 1; i <= _columnCount; i++) {
            switch (_metaData.getColumnTypeName(i)) {
                case "TINYINT": //BYTE
                case "SMALLINT": //SHORT
                case "BIGINT": //LONG
                case "INTEGER": {
                    // INT
                    if (dataTypes.getStringParam(_metaData.getColumnName(i)) != null) {
                        parameters.addJsonParam(
                                DMCUtils.get().reformatColumnName(_metaData.getColumnName(i)),
                                _metaData.getColumnTypeName(i).equals("BIGINT")
                                        ? (Object) Long.valueOf(dataTypes.getStringParam(_metaData.getColumnName(i)))
                                        : dataTypes.getIntParam(_metaData.getColumnName(i))
                        );
                    } else {
                        // A SQL NULL is stored as an explicit null; the cast selects the overload.
                        parameters.addJsonParam(
                                DMCUtils.get().reformatColumnName(_metaData.getColumnName(i)),
                                (Integer) null
                        );
                    }
                    break;
                }
                case "DATETIME": {
                    parameters.addJsonParam(
                            DMCUtils.get().reformatColumnName(_metaData.getColumnName(i)),
                            dataTypes.getLocalDateTimeParam(_metaData.getColumnName(i)) != null ? dataTypes.getLocalDateTimeParam(_metaData.getColumnName(i)) : null
                    );
                    break;
                }
                case "DATE": {
                    parameters.addJsonParam(
                            DMCUtils.get().reformatColumnName(_metaData.getColumnName(i)),
                            dataTypes.getLocalDateParam(_metaData.getColumnName(i)) != null ? dataTypes.getLocalDateParam(_metaData.getColumnName(i)) : null
                    );
                    break;
                }
                // Any other type is stored as a JsonObject when its text parses as one, otherwise
                // as the raw string.
                default: {
                    parameters.addJsonParam(
                            DMCUtils.get().reformatColumnName(_metaData.getColumnName(i)),
                            (Object) convertStringToJsonObject(dataTypes.getStringParam(_metaData.getColumnName(i)))
                    );
                    break;
                }
            }
        }

        // Reloads the object from its own JSON text, then re-adds the file configuration captured
        // at the start.
        parameters
                .setJsonObject(parameters.getJsonString())
                .addJsonParam("file-configuration", _fileConfiguration);
        return this;
    }

    /**
     * Returns a JsonObject for text such as {"a":1}. Any exception, including text that parses to
     * something other than an object, as with abc, returns the original value instead.
     */
    @SuppressWarnings("unchecked")
    private <T> T convertStringToJsonObject(String value) {
        try {
            return (T) new JsonParser().parse(value).getAsJsonObject();
        } catch (Exception e) {
            return (T) value;
        }
    }

    public void setUpdateSQL() {

    }

}
