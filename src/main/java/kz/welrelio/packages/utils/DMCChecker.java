/*
 * Process-wide holder for download state, shared through a lazily created instance that can also
 * be replaced with setOurInstance. Several boolean flags (error, other error, zero count, restart,
 * manual start) are plain fields that one part of the program sets and another reads back. Four
 * predicates instead read the current configuration from DMCParameters on each call, using
 * "workConfiguration->data-download->..." keys. Because of this, a later configuration change is
 * seen without resetting the checker.
 */
package kz.welrelio.packages.utils;

import kz.welrelio.packages.parameters.DMCParameters;

public class DMCChecker {
    private static DMCChecker ourInstance = null;

    private boolean isDownloadError = false;
    private boolean isDownloadErrorOther = false;

    private boolean isDownloadZeroCount = false;
    private boolean isDownloadRestart = false;

    private boolean isDownloadZeroValidation = false;
    private boolean isDownloadZeroWarning = false;

    private boolean isDownloadManualStart = false;

    public static DMCChecker getOurInstance() {
        return ourInstance;
    }

    public static void setOurInstance(DMCChecker ourInstance) {
        DMCChecker.ourInstance = ourInstance;
    }

    public static DMCChecker get() {
        if (ourInstance == null) {
            synchronized (DMCChecker.class) {
                ourInstance = new DMCChecker();
            }
        }

        return ourInstance;
    }

    /**
     * Defaults to true. It returns false only when the key exists and its boolean value is false.
     */
    public boolean isDownloadZeroWarning() {
        if (DMCParameters.get().isExistParam("workConfiguration->data-download->zero-data->warning")) {
            if (!DMCParameters.get().getBooleanValue("workConfiguration->data-download->zero-data->warning")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same default-true rule as the warning check: a missing key means validation is on.
     */
    public boolean isDownloadZeroValidation() {
        if (DMCParameters.get().isExistParam("workConfiguration->data-download->zero-data->validation")) {
            if (!DMCParameters.get().getBooleanValue("workConfiguration->data-download->zero-data->validation")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Default-true as well: insert validation stays enabled unless the key is present and false.
     */
    public boolean isInsertDataValidation() {
        if (DMCParameters.get().isExistParam("workConfiguration->data-download->insert-validation")) {
            if (!DMCParameters.get().getBooleanValue("workConfiguration->data-download->insert-validation")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the three checks above, this defaults to false. It returns true only when the key
     * exists and its value is true.
     */
    public boolean isRestartDownloadZeroData() {
        if (!(DMCParameters.get().isExistParam("workConfiguration->data-download->zero-data->restart"))) {
            return false;
        } else {
            if (DMCParameters.get().getBooleanValue("workConfiguration->data-download->zero-data->restart")) {
                return true;
            }
        }

        return false;
    }

    public boolean isDownloadError() {
        return isDownloadError;
    }

    public void setDownloadError(boolean downloadError) {
        isDownloadError = downloadError;
    }

    public boolean isDownloadErrorOther() {
        return isDownloadErrorOther;
    }

    public void setDownloadErrorOther(boolean downloadErrorOther) {
        isDownloadErrorOther = downloadErrorOther;
    }

    public boolean isDownloadZeroCount() {
        return isDownloadZeroCount;
    }

    public void setDownloadZeroCount(boolean downloadZeroCount) {
        isDownloadZeroCount = downloadZeroCount;
    }

    public boolean isDownloadRestart() {
        return isDownloadRestart;
    }

    public void setDownloadRestart(boolean downloadRestart) {
        isDownloadRestart = downloadRestart;
    }

    public boolean isDownloadManualStart() {
        return isDownloadManualStart;
    }

    public void setDownloadManualStart(boolean downloadManualStart) {
        isDownloadManualStart = downloadManualStart;
    }
}
