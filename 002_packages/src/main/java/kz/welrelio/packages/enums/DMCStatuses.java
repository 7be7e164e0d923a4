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
    WAIT_FOR_WORK {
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
    COMPUTING_INFO {
        @Override
        public String toString() {
            return "INFO";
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
    WAIT_AND_RESTART {
        @Override
        public String toString() {
            return "WAIT AND RESTART";
        }
    },
    ERROR_WORK {
        @Override
        public String toString() {
            return "ERROR - (SKIP)";
        }
    },
    ERROR_LOG {
        @Override
        public String toString() {
            return "ERROR";
        }
    },
    PROCESSING_WORK {
        @Override
        public String toString() {
            return "PROCESSING";
        }
    },

    SKIP_DAY {
        @Override
        public String toString() {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

            return "NO JOB RUN IN " + LocalDateTime.now().format(formatter);
        }
    },

    SKIP_HOUR {
        @Override
        public String toString() {
            return "NO JOB RUN IN " + LocalDateTime.now().getHour() + " HOUR";
        }
    }
}
