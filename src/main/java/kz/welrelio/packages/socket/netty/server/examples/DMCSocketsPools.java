/*
 * Sets the sizes of the five named thread pools the socket server uses: data, SQL and e-mail get 4
 * each, and slave and error get 16 each.
 */
package kz.welrelio.packages.socket.netty.server.examples;

import kz.welrelio.packages.socket.netty.interfaces.IDMCSocketsPools;
import kz.welrelio.packages.threads.DMCThreadsPoolsContainer;

public class DMCSocketsPools implements IDMCSocketsPools {

    @Override
    public void initializePools() {
        // This key must match the name DMCServerHandler looks up, or its data handlers end up in a
        // pool of a different name.
        DMCThreadsPoolsContainer.get().getContainer("socket-server-pool-handler-data").setPoolSize(4);
        DMCThreadsPoolsContainer.get().getContainer("socket-server-pool-handler-sql").setPoolSize(4);
        DMCThreadsPoolsContainer.get().getContainer("socket-server-pool-handler-email").setPoolSize(4);
        DMCThreadsPoolsContainer.get().getContainer("socket-server-pool-handler-slave").setPoolSize(16);
        DMCThreadsPoolsContainer.get().getContainer("socket-server-pool-handler-error").setPoolSize(16);
    }
}
