/*
 * Sharable Netty handler that hands each incoming data handler to the shared data thread pool
 * instead of processing it in the handler. It fetches the pool once by name in the constructor,
 * and its connect and disconnect hooks do nothing.
 */
package kz.welrelio.packages.socket.netty.server.handlers;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import kz.welrelio.packages.socket.netty.server.abstracts.DMCAbstractServerDataHandler;
import kz.welrelio.packages.socket.netty.server.abstracts.DMCAbstractServerHandler;
import kz.welrelio.packages.threads.DMCThreadsPoolsContainer;
import kz.welrelio.packages.threads.pools.DMCThreadsPool;

/**
 * Sharable lets one instance sit in every channel's pipeline; the only state it keeps is the pool
 * reference, which is the same for all channels.
 */
@ChannelHandler.Sharable
public class DMCServerHandler extends DMCAbstractServerHandler {

    private final DMCThreadsPool poolHandlerData;

    public DMCServerHandler(Class<? extends DMCAbstractServerDataHandler> dataHandler) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, IOException, SQLException {
        super(dataHandler);
        // The pool is looked up once at construction under the "socket-server-pool-handler-data"
        // key, which DMCSocketsPools sizes at 4.
        this.poolHandlerData = DMCThreadsPoolsContainer.get().getContainer("socket-server-pool-handler-data");
    }

    @Override
    protected void handlerData(DMCAbstractServerDataHandler dataHandler) throws IOException, SQLException, IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
        // Each data handler is only queued here; the parsing work happens wherever the pool runs
        // it.
        poolHandlerData.addToPool(dataHandler);
    }

    /**
     * Left empty, so connecting and disconnecting need no extra work in this subclass.
     */
    @Override
    protected void handlerActive(ChannelHandlerContext ctx) {

    }

    @Override
    protected void handlerInActive(ChannelHandlerContext ctx) {

    }

}
