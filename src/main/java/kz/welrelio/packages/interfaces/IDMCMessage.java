/*
 * Declares a chainable statement builder: each setter and execute method returns IDMCMessage, so
 * calls can be strung together, e.g. setPreparedStatement(sql).setIntParam(1,
 * 5).executePreparedStatement(), and isError reports the status afterwards.
 */
package kz.welrelio.packages.interfaces;

import java.time.LocalDate;
import java.time.LocalDateTime;

public interface IDMCMessage {
    /* Get status */
    public boolean isError() throws Exception;

    /* add param from File or new query */
    public IDMCMessage setPreparedStatement(String ms) throws Exception;

    /* set params method */
    public IDMCMessage setIntParam(int index, Integer intParam) throws Exception;
    /**
     * Like setIntParam, these take boxed values, so null is an accepted argument.
     */
    public IDMCMessage setLongParam(int index, Long longParam) throws Exception;
    public IDMCMessage setDoubleParam(int index, Double doubleParam) throws Exception;
    public IDMCMessage setStringParam(int index, String strParam) throws Exception;
    public IDMCMessage setDateTimeParam(int index, LocalDateTime dateTimeParam) throws Exception;
    public IDMCMessage setDateParam(int index, LocalDate dateParam) throws Exception;

    /* execute statement */
    public IDMCMessage executeStatement(String query) throws Exception;

    /* execute prepared statement */
    public IDMCMessage executePreparedStatement() throws Exception;
}
