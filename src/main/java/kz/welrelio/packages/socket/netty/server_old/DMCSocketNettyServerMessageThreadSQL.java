/*
 * Runs one SQL text on the connection given to the constructor and logs how long it took and how
 * many tasks wait in messagePool. A failure is logged with the full error text, and the task
 * re-queues itself into errorMessagePool with the same counter rule as the e-mail task.
 */
package kz.welrelio.packages.socket.netty.server_old;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.socket.netty.DMCSocketNettyMessagePool;

public class DMCSocketNettyServerMessageThreadSQL extends DMCSocketNettyServerCommonMessageThread {


    /**
     * The superclass keeps the connection and the SQL text, and runTask reads them back as
     * connection and sqlText.
     */
    public DMCSocketNettyServerMessageThreadSQL(Connection argConnection, String argSQL) throws SQLException {
        super(argConnection, argSQL);
    }

    @Override
    public void runTask() {
        DMCDateTimeUtils _timeUtils = new DMCDateTimeUtils();
        
        try {
            _timeUtils.setStartWorkTime();
            currentTryCount++;
            // A new Statement is made for each attempt and closed by try-with-resources, even when
            // execute throws. Whatever execute returns is ignored, so queries that return rows
            // work only for their side effects.
            try (Statement _statement = connection.createStatement()) {
                _statement.execute(sqlText);
            }
            
            log(DMCStatuses.CONSOLE_INFO.toString());
            log(DMCConsoleColors.colorCayanText("DMCMessageSQL -> SQL Запрос (") + sqlText + DMCConsoleColors.colorCayanText(";)") + " " + DMCConsoleColors.colorCayanText("Время выполнения: " + _timeUtils.getWorkTimeShort() + " -> В очереди: " + messagePool.getQueueTaskCount()));
            log(DMCStatuses.CONSOLE_INFO.toString());
            
            isErrorExecute = false;
            
        } catch (RuntimeException | SQLException | IOException e) {
            try {
                isErrorExecute = true;
                log(DMCConsoleColors.colorRedText(DMCStatuses.CONSOLE_ERROR.toString()));
                log(DMCConsoleColors.colorRedText("DMCMessageSQL -> runTask -> " + "ERROR SQL: " + sqlText));
                log(DMCConsoleColors.colorRedText(DMCError.get().getFullErrorText(e)));
                log(DMCConsoleColors.colorRedText("Попытка перезапуска: " + currentTryCount));
                log(DMCConsoleColors.colorRedText(DMCStatuses.CONSOLE_ERROR.toString()));

                // Re-queue the failed query until the retry limit is reached
                if (isErrorExecute && currentTryCount <= tryCount) {
                    errorMessagePool.addToPool(this);
                } else {
                    System.out.println(DMCConsoleColors.colorRedText("DMCMessageSQL -> Исчерпан лимит попыток выполнения запроса -> совершено попыток:" + currentTryCount));
                }           
            } catch (Exception e1) {
                System.out.println(DMCConsoleColors.colorRedText( DMCError.get().getFullErrorText(e1) ));
            }    
        }
    }
}
