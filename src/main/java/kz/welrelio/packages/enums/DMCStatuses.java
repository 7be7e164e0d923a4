/*
 * Status and log labels whose text comes from each constant's overridden toString, so printing or
 * concatenating a constant gives the label and not the constant name. Several constants share a
 * label: "ERROR" for COMPUTING_ERROR, LOG_ERROR and ERROR_LOG, "WARNING" for COMPUTING_WARNING and
 * LOG_WARNING, "INFO" for LOG_INFO and COMPUTING_INFO, and "DURATION" for COMPUTING_DURATION and
 * LOG_WORK_DURATION. Because of this, a printed label can't be mapped back to one constant.
 * valueOf and name() still work with the constant names. SKIP_DAY and SKIP_HOUR build their text
 * from the clock on every call.
 */
package kz.welrelio.packages.enums;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public enum DMCStatuses {
    STAND_BY {
        @Override
        public String toString() {
            return "STAND BY";
        }
    },
    WAITING_FOR_FREE_FLOW {
        @Override
        public String toString() {
            return "WAITING FOR FREE FLOW";
        }
    },
    COMPUTING_WARNING {
        @Override
        public String toString() {
            return "WARNING";
        }
    },
    COMPUTING_ERROR {
        @Override
        public String toString() {
            return "ERROR";
        }
    },
    COMPUTING_DURATION {
        @Override
        public String toString() {
            return "DURATION";
        }
    },
    WAITING_QUEUE {
        @Override
        public String toString() {
            return "WAITING QUEUE";
        }
    },
    PROCESSING_WORK {
        @Override
        public String toString(){
        return "PROCESSING";
        }
    },
    PROCESSING_WORK_MANUAL {
        @Override
        public String toString(){
            return "PROCESSING(MANUAL)";
        }
    },
    WAIT_FOR_WORK{
        @Override
        public String toString() {
            return "WAIT FOR";
        }
    },
    SUCCESS_WORK {
        @Override
        public String toString() {
            return "STAND BY";
        }
    },
    SUCCESS_WORK_LOG {
        @Override
        public String toString() {
            return "SUCCESS";
        }
    },
    LOG_START_APPLICATION {
        @Override
        public String toString() {
            return "START_APP";
        }
    },
    LOG_FINISH_APPLICATION {
        @Override
        public String toString() {
            return "FINISH_APP";
        }
    },
    LOG_RUNNING_PARAMETERS {
        @Override
        public String toString() {
            return "RUNNING_PARAMETERS";
        }
    },
    LOG_INFO {
        @Override
        public String toString() {
            return "INFO";
        }
    },
    COMPUTING_INFO {
        @Override
        public String toString() {
            return "INFO";
        }
    },
    LOG_WARNING {
        @Override
        public String toString() {
            return "WARNING";
        }
    },
    LOG_ERROR {
        @Override
        public String toString() {
            return "ERROR";
        }
    },
    LOG_SPARK_MEMORY_USED{
        @Override
        public String toString(){
            return "MEMORY_USED";
        }
    },
    LOG_WORK_DURATION {
        @Override
        public String toString() {
            return "DURATION";
        }
    },
    WAIT_AND_RESTART {
        @Override
        public String toString() {
            return "WAIT AND RESTART";
        }
    },
    ERROR_RUNNING {
        @Override
        public String toString(){
            return "ERROR RUNNING - RESTART";
        }
    },
    ERROR_WORK {
        @Override
        public String toString(){
            return "ERROR - (SKIP)";
        }
    },
    ERROR_LOG {
        @Override
        public String toString(){
            return "ERROR";
        }
    },
    SKIP_DAY {
        @Override
        public String toString() {
            // The formatter is built on each call and uses the system clock in the default time
            // zone, giving a two-digit day and month and a four-digit year separated by dots.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
            return "NO JOB RUN IN "+ LocalDateTime.now().format(formatter);
        }
    },
    SKIP_HOUR {
        @Override
        public String toString() {
            // getHour returns 0 to 23 with no padding, so a call during the 9 o'clock hour gives
            // "NO JOB RUN IN 9 HOUR".
            return "NO JOB RUN IN "+ LocalDateTime.now().getHour()+" HOUR";
        }
    },
    EVENT_NORMAL{
        @Override
        public String toString(){
            return "EVENT_NORMAL";
        }
    },
    EVENT_WARNING{
        @Override
        public String toString(){
            return "EVENT_WARNING";
        }
    },
    EVENT_CRITICAL{
        @Override
        public String toString(){
            return "EVENT_CRITICAL";
        }
    },
    /**
     * Printed as a header line just before red error text, as DMCSocketEmail and DMCError do.
     */
    CONSOLE_ERROR{
        @Override
        public String toString(){
            return "----- ERROR -----";
        }
    },
    CONSOLE_INFO{
        @Override
        public String toString(){
            return "----- INFO -----";
        }
    }
}
