/*
 * Declares the setup step for logs, which may fail with IOException.
 */
package kz.welrelio.packages.socket.netty.interfaces;

import java.io.IOException;

public interface IDMCSocketsLogs {
    void initializeLogs() throws IOException;
}
