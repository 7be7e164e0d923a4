/*
 * Keeps one connection status for the whole JVM in a static field, starting at UNKNOWN. The
 * handler writes it on connection events, and disconnectFromServer sets MANUAL_DISCONNECTION.
 */
package kz.welrelio.packages.socket.netty.client_old;

class DMCSocketNettyClientStatus {
    private static DMCSocketNettyClientStatuses currentStatus = DMCSocketNettyClientStatuses.UNKNOWN;

    public static DMCSocketNettyClientStatuses getCurrentStatus() {
        return currentStatus;
    }

    public static void setCurrentStatus(DMCSocketNettyClientStatuses _currentStatus) {
        currentStatus = _currentStatus;
    }
}
