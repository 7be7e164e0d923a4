/*
 * Creates the socket-server log file at ../log/controllers/socket-server.log, resolved from the
 * working directory into an absolute path, so its location depends on where the process starts.
 */
package kz.welrelio.packages.socket.netty.server.examples;

import java.io.IOException;

import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.socket.netty.interfaces.IDMCSocketsLogs;
import kz.welrelio.packages.utils.DMCUtils;

public class DMCSocketsLogs implements IDMCSocketsLogs {

    @Override
    public void initializeLogs() throws IOException {
        DMCLog.get().createLogFile(DMCUtils.get().toAbsolutePath(System.getProperty("user.dir") + "/../log/controllers/socket-server.log"));
    }
}
