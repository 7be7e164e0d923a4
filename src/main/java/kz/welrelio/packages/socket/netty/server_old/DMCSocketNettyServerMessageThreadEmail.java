/*
 * Sends one e-mail per task, taking the recipient, subject, body, background and logo from the
 * JSON message given to the constructor and read back through the inherited json field. runTask
 * times the send and logs the result together with the queue size of the pool set by
 * setMessagePool, so that setter has to run before the task does. If any step fails, the task logs
 * every field and puts itself into errorMessagePool to run again. It keeps doing this until
 * currentTryCount passes tryCount.
 */
package kz.welrelio.packages.socket.netty.server_old;

import java.sql.SQLException;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.email.DMCEmail;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.socket.netty.DMCSocketNettyMessagePool;

public class DMCSocketNettyServerMessageThreadEmail extends DMCSocketNettyServerCommonMessageThread {

    public DMCSocketNettyServerMessageThreadEmail(String argJson) throws SQLException {
        super(argJson);
    }

    /**
     * The return type narrows to this subclass, so a chained call after it keeps the e-mail task
     * type.
     */
    @Override
    public DMCSocketNettyServerMessageThreadEmail setMessagePool(DMCSocketNettyMessagePool argMessagePool) {
        messagePool = argMessagePool;
        return this;
    }

    @Override
    public void runTask() {
        DMCDateTimeUtils _timeUtils = new DMCDateTimeUtils();
        
        try {
            _timeUtils.setStartWorkTime();
            // The counter goes up before the work starts, so a failed attempt is counted even when
            // the send throws at once. The same object is re-queued, so the count carries over
            // from one retry to the next.
            currentTryCount++;
            
            System.out.println(DMCConsoleColors.colorYellowText("==================================================================================="));
            System.out.println(DMCConsoleColors.colorYellowText(json.getJsonString()));
            System.out.println(DMCConsoleColors.colorYellowText("==================================================================================="));
            
            DMCEmail email = new DMCEmail();
            // The five JSON keys are passed positionally as recipient, subject, body, background
            // and logo. The hyphenated keys have to match the sender's message format exactly.
            email.sendMail(json.getStringValue("mail"), json.getStringValue("subject"), json.getStringValue("body"), json.getStringValue("email-background"), json.getStringValue("email-logo"));
            
            log(DMCConsoleColors.colorCayanText( DMCStatuses.CONSOLE_INFO.toString() ));
            // The elapsed time is measured from setStartWorkTime above, so it covers building the
            // DMCEmail as well as sending the mail.
            log(DMCConsoleColors.colorCayanText("DMCMessageEmail -> Почта отправлена -> Время отправки почты: " + _timeUtils.getWorkTime() + " -> В очереди: " + messagePool.getQueueTaskCount()));
            log(DMCConsoleColors.colorCayanText("DMCMessageEmail -> Текст письма -> " + json.getStringValue("body")));
            log(DMCConsoleColors.colorCayanText( DMCStatuses.CONSOLE_INFO.toString() ));
            
            
            // A successful run clears the flag, in case an earlier failed attempt of the same
            // object had set it.
            isErrorExecute = false;
        } catch (Exception e) {
            // This inner try keeps a failure while logging or re-queueing from leaving runTask.
            // Such an error is printed to the console instead.
            try {
                isErrorExecute = true;
                System.out.println(DMCError.get().getFullErrorText(e));
                log(DMCConsoleColors.colorRedText( DMCStatuses.CONSOLE_ERROR.toString() ));
                log("-------------------------------------------------------------------------------------");
                log("-------------------------------------------------------------------------------------");
                log("-------------------------------------------------------------------------------------");
                log("-------------------------------------------------------------------------------------");
                log("mail = " + json.getStringValue("mail"));
                log("subject = " + json.getStringValue("subject"));
                log("body = " + json.getStringValue("body"));
                log("backgroung = " + json.getStringValue("email-background"));
                log("logo = " + json.getStringValue("email-logo"));
                log("");
                log(DMCConsoleColors.colorRedText("DMCMessageEmail -> runTask -> Почта не отправлена -> " + DMCError.get().getShortErrorText(e)));
                log(DMCConsoleColors.colorRedText("DMCMessageEmail -> Текст письма: " + json.getStringValue("body")));
                log(DMCConsoleColors.colorRedText("DMCMessageEmail -> В очереди: " +  messagePool.getQueueTaskCount()));
                log(DMCConsoleColors.colorRedText("DMCMessageEmail -> Попытка перезапуска: " + currentTryCount));
                log("-------------------------------------------------------------------------------------");
                log("-------------------------------------------------------------------------------------");
                log("-------------------------------------------------------------------------------------");
                log("-------------------------------------------------------------------------------------");
                log(DMCConsoleColors.colorRedText( DMCStatuses.CONSOLE_ERROR.toString() ));


                // Re-queue the failed message until the retry limit is reached
                if (isErrorExecute && currentTryCount <= tryCount) {
                    errorMessagePool.addToPool(this);
                } else {
                    // The task is not queued again, so the e-mail is dropped once this line is
                    // reached.
                    System.out.println(DMCConsoleColors.colorRedText("DMCMessageEmail -> Исчерпан лимит попыток отправки почты -> Совершено попыток:" + currentTryCount));
                }
            } catch (Exception e1) {
                System.out.println(DMCConsoleColors.colorRedText(DMCError.get().getFullErrorText(e1)));
            }
        }
    }
}
