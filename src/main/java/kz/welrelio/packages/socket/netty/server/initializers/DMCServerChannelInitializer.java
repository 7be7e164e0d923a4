/*
 * Appends the one handler given at construction to every new socket channel's pipeline, with no
 * decoder before it. The same instance serves every channel, so under Netty's rules it must be
 * marked @Sharable.
 */
package kz.welrelio.packages.socket.netty.server.initializers;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * Инициализация канала: обработчик получает сырые ByteBuf
 */
public class DMCServerChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final ChannelHandler handler;

    public DMCServerChannelInitializer(ChannelHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) {
        socketChannel.pipeline().addLast(handler);
    }
}
