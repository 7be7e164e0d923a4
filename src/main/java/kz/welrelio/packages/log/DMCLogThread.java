/*
 * TimerTask for a java.util.Timer: each run asks DMCConfiguration to update the log, reusing one
 * DMCDBUtil made when the task is built.
 */
package kz.welrelio.packages.log;

import java.util.TimerTask;

import kz.welrelio.packages.configuration.DMCConfiguration;
import kz.welrelio.packages.configuration.DMCDBUtil;

public class DMCLogThread extends TimerTask {

    private DMCDBUtil dmcdbUtil = null;

    public DMCLogThread() {
        this.dmcdbUtil = new DMCDBUtil();
    }

    @Override
    public void run() {
        // An exception is printed and not rethrown, because an uncaught exception would end the
        // Timer's thread and cancel later runs.
        try {
            DMCConfiguration.get().updateLog(this.dmcdbUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
