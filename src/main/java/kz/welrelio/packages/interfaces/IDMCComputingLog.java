/*
 * Declares one callback that takes a DMCStatuses value and a message string and returns nothing.
 */
package kz.welrelio.packages.interfaces;

import kz.welrelio.packages.enums.DMCStatuses;

public interface IDMCComputingLog {
    void computingLog(DMCStatuses dmcStatuses, String mess);
}
