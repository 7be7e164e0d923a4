/*
 * Builds SQL text and sends it through a Netty client socket as hex-encoded JSON carrying
 * "message-type" and "sql". Prepared statements are emulated. setPreparedStatement turns each ?
 * into a %s placeholder, the typed setters store literal SQL text per index in a sorted map, and
 * executePreparedStatement fills the placeholders in index order and clears the map. Failures in
 * executeStatement are recorded with a retry counter. isError reports whether a retry is still
 * allowed and rethrows the stored exception once the count passes tryCount. setClientSocket must
 * be called before anything is sent.
 */
package kz.welrelio.packages.configuration;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.interfaces.IDMCMessage;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.socket.netty.client.DMCSocketNettyClient;

public class DMCSocketMessageUtil implements IDMCMessage {

    private static DMCSocketMessageUtil ourInstance = null;

    private DMCSocketNettyClient clientSocket = null;

    public DMCSocketMessageUtil setClientSocket(DMCSocketNettyClient clientSocket) {
        this.clientSocket = clientSocket;
        return this;
    }

    private String sqlText = null;
    /**
     * A TreeMap, so values() iterates in ascending parameter index.
     */
    private Map<Integer, String> preparedParams = null;
    private boolean isError = false;
    /**
     * currentTryCount counts failures since the last successful send and goes back to 0 after one.
     */
    private int tryCount = 10;
    private int currentTryCount = 0;

    private Exception exception = null;

    public DMCSocketMessageUtil() {
        preparedParams = new TreeMap<>();
    }

    public static DMCSocketMessageUtil get() {
        if (ourInstance == null) {
            ourInstance = new DMCSocketMessageUtil();
        }
        return ourInstance;
    }

    /**
     * Marks the error, counts the attempt, keeps the exception for isError, logs it and pauses
     * three seconds before the caller retries.
     */
    private void errorException(String text, Exception e) throws Exception {
        isError = true;
        currentTryCount++;
        exception = e;
        System.out.println("ERROR: " + text + " - " + e.getLocalizedMessage());
        System.out.println(DMCError.get().getFullErrorText(e));
        Thread.sleep(3000);
    }

    /**
     * With tryCount 10, failures 1 through 10 return true so the caller may retry; an 11th failure
     * makes currentTryCount 11, and the stored exception is thrown.
     */
    public boolean isError() throws Exception {
        boolean _result = isError && currentTryCount <= tryCount;
        if (currentTryCount > tryCount) {
            throw exception;
        }
        return _result;
    }

    public DMCSocketMessageUtil setPreparedStatement(String sqlText) throws Exception {
        isError = false;
        // Percent signs are doubled first so they survive String.format: "name LIKE 'a%' AND id =
        // ?" becomes "name LIKE 'a%%' AND id = %s".
        this.sqlText = sqlText.replace("%", "%%").replace("?", "%s");
        return this;
    }

    public DMCSocketMessageUtil setIntParam(int id, Integer value) throws Exception {
        isError = false;
        if (value == null) {
            // Null becomes the unquoted SQL keyword rather than a string literal.
            setPreparedParam(id, "null");
        } else {
            setPreparedParam(id, value.toString());
        }
        return this;
    }

    public DMCSocketMessageUtil setLongParam(int id, Long value) throws Exception {
        isError = false;
        if (value == null) {
            setPreparedParam(id, "null");
        } else {
            setPreparedParam(id, value.toString());
        }
        return this;
    }

    public DMCSocketMessageUtil setDoubleParam(int id, Double value) throws Exception {
        isError = false;
        if (value == null) {
            setPreparedParam(id, "null");
        } else {
            setPreparedParam(id, value.toString());
        }
        return this;
    }

    public DMCSocketMessageUtil setStringParam(int id, String value) throws Exception {
        isError = false;
        if (value == null) {
            setPreparedParam(id, "null");
        } else {
            // Double embedded quotes so the value stays a single SQL literal
            setPreparedParam(id, "'" + value.replace("'", "''") + "'");
        }
        return this;
    }

    @Override
    public DMCSocketMessageUtil setDateTimeParam(int id, LocalDateTime value) throws Exception {
        isError = false;
        if (value == null) {
            setPreparedParam(id, "null");
        } else {
            // Formatted with the format_6 pattern from DMCDateTimeUtils and quoted as a literal;
            // dates below use format_2.
            setPreparedParam(id, "'" + value.format(DMCDateTimeUtils.get().format_6) + "'");
        }
        return this;
    }

    @Override
    public DMCSocketMessageUtil setDateParam(int id, LocalDate value) throws Exception {
        isError = false;
        if (value == null) {
            setPreparedParam(id, "null");
        } else {
            setPreparedParam(id, "'" + value.format(DMCDateTimeUtils.get().format_2) + "'");
        }
        return this;
    }

    /**
     * Setting the same index again replaces the earlier value.
     */
    private void setPreparedParam(int key, String value) {
        preparedParams.put(key, value);
    }

    public DMCSocketMessageUtil executeStatement(String sql) throws Exception {
        try {
            isError = false;
            clientSocket.addDataToPool(DMCHex.get().encodeString(
                    new DMCJson()
                            .addJsonParam("message-type", DMCEnumConfiguration.SOCKET_MESSAGE_SQL.toString())
                            .addJsonParam("sql", sql)
                            .getJsonString()
            ));
            // Reset only after the message has been queued, so a failure keeps counting.
            currentTryCount = 0;
        } catch (Exception e) {
            errorException("DMCDBUtil executeStatement", e);
        }
        return this;
    }

    public DMCSocketMessageUtil executePreparedStatement() throws Exception {
        isError = false;
        // Values fill the placeholders by position in ascending index order, whatever order the
        // setters were called in; the index numbers themselves are not matched to positions.
        Collection<String> values = preparedParams.values();
        String[] paramsArray = values.toArray(new String[values.size()]);
        // Extra values are ignored by String.format, but too few throw
        // MissingFormatArgumentException. Exceptions here reach the caller directly and do not
        // pass through errorException.
        String _sqlText = String.format(sqlText, (Object[]) paramsArray);
        currentTryCount = 0;
        // Cleared before sending, so the next statement starts with an empty map even if the send
        // throws.
        preparedParams.clear();

        clientSocket.addDataToPool(DMCHex.get().encodeString(
                new DMCJson()
                        .addJsonParam("message-type", DMCEnumConfiguration.SOCKET_MESSAGE_SQL.toString())
                        .addJsonParam("sql", _sqlText)
                        .getJsonString()
        ));

        return this;
    }

}
