/*
 * Runs one SQL statement with positional arguments on the shared connection from DMCConnection,
 * binding each argument with a JDBC setter chosen by its runtime class. It fits the ?-placeholder
 * strings built by DMCSql. Arguments are bound left to right from index 1, so their order must
 * match the placeholders.
 */
package kz.welrelio.packages.configuration;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;

import kz.welrelio.packages.error.DMCError;

public class DMCSqlExecutor {


    /**
     * A null args array skips preparation and execution entirely; a call with no arguments passes
     * an empty array instead, so that statement still runs. Only the statement is closed here, by
     * try-with-resources; the connection stays with DMCConnection.
     */
    public void execute(String sqlText, Object... args) throws SQLException {
        if (args != null) {
            try (PreparedStatement _statement = DMCConnection.get().getConnection().prepareStatement(sqlText)) {

                // One-element array so the lambda can advance the counter, since captured locals
                // must be effectively final; JDBC indexes start at 1.
                final int[] _paramIndex = {1};

                Arrays
                        .stream(args)
                        .forEach(parameter -> {
                            try {
                                // Dispatch by simple class name. A null argument goes to setNull,
                                // and any unlisted class, including subclasses such as
                                // java.sql.Timestamp, goes to setObject.
                                switch (parameter == null ? "null" : parameter.getClass().getSimpleName()) {
                                    case "Long":
                                        _statement.setLong(_paramIndex[0], (Long) parameter);
                                        break;
                                    case "Integer":
                                        _statement.setInt(_paramIndex[0], (Integer) parameter);
                                        break;
                                    case "String":
                                        _statement.setString(_paramIndex[0], (String) parameter);
                                        break;
                                    case "Boolean":
                                        _statement.setBoolean(_paramIndex[0], (Boolean) parameter);
                                        break;
                                    case "LocalDateTime":
                                        _statement.setTimestamp(_paramIndex[0], Timestamp.valueOf((LocalDateTime) parameter));
                                        break;
                                    case "LocalDate":
                                        _statement.setDate(_paramIndex[0], Date.valueOf((LocalDate)parameter));
                                        break;
                                    case "null":
                                        _statement.setNull(_paramIndex[0], Types.NULL);
                                        break;
                                    default:
                                        _statement.setObject(_paramIndex[0], parameter);
                                        break;
                                }
                                // Advanced only after a successful bind, so the next argument
                                // takes the next placeholder.
                                _paramIndex[0]++;
                            } catch (SQLException e) {
                                // Rethrown unchecked because a forEach lambda cannot throw a
                                // checked exception, so callers see IllegalArgumentException
                                // rather than SQLException.
                                System.out.println(DMCError.get().getFullErrorText(e));
                                //запрос с непривязанным параметром не выполняется
                                throw new IllegalArgumentException(e);
                            }
                        });

                // execute rather than executeUpdate, so one path serves UPDATE, INSERT, DELETE and
                // CALL; any result set or update count is ignored.
                _statement.execute();
            }
        }
    }
}
