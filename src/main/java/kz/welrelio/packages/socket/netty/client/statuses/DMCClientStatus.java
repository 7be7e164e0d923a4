/*
 * Holds one connection status for the whole JVM in a static field, starting as UNKNOWN, which
 * every caller reads and overwrites.
 */
package kz.welrelio.packages.socket.netty.client.statuses;

public class DMCClientStatus {
    private static DMCClientStatuses currentStatus = DMCClientStatuses.UNKNOWN;

    public static DMCClientStatuses getCurrentStatus() {
        return currentStatus;
    }

    public static void setCurrentStatus(DMCClientStatuses _currentStatus) {
        currentStatus = _currentStatus;
    }
}
