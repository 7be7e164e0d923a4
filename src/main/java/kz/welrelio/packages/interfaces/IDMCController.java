/*
 * Declares one status-and-message method whose generic result type is fixed by the caller and
 * which may throw any exception.
 */
package kz.welrelio.packages.interfaces;

import kz.welrelio.packages.enums.DMCStatuses;

public interface IDMCController {
    public <T> T controllerLog(DMCStatuses dmcStatuses, String mess) throws Exception;
}
