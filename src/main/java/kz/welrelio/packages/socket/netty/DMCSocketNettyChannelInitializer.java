package kz.welrelio.packages.socket.netty;

import io.netty.channel.ChannelHandler;

import kz.welrelio.packages.socket.netty.server.initializers.DMCServerChannelInitializer;

/**
 * Инициализация канала для server_old и client_old (та же, что у нового сервера)
 */
public class DMCSocketNettyChannelInitializer extends DMCServerChannelInitializer {

    /**
     * Adds nothing of its own, so the old server and client get the same pipeline as the new
     * server.
     */
    public DMCSocketNettyChannelInitializer(ChannelHandler handler) {
        super(handler);
    }
}
