/*
 * Reconnects to the socket server when a connect attempt fails after the client has already been
 * connected once. On a failed future it closes that channel and asks the client to connect again
 * one second later, on the same event loop, with sync set to false. A successful future, or any
 * result while the client reports no earlier connection, is left alone.
 */
package kz.welrelio.packages.socket.netty.client.listeners;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoop;

import java.util.concurrent.TimeUnit;

import kz.welrelio.packages.socket.netty.client.DMCSocketNettyClient;

/**
 * Класс - DMCClientConnectionListener
 * <br>
 * <br>
 * <b>Если попытка соединения не удалась после того, как клиент
 * уже был подключен, через 1 сек. повторяем подключение
 * к Socket Server'у</b>
 */
public class DMCClientConnectionListener implements ChannelFutureListener {
    private DMCSocketNettyClient client = null;

    public DMCClientConnectionListener(DMCSocketNettyClient _client) {
        client = _client;
    }


    public void operationComplete(ChannelFuture channelFuture) throws Exception {
        if (client.isWasConnected()) {
            if (!channelFuture.isSuccess()) {
                channelFuture.channel().close();
                System.out.println("ChannelFuture: Попытка переподключени к Socket-Server'у после потери соединения...");
                final EventLoop eventLoop = channelFuture.channel().eventLoop();
                eventLoop.schedule(new Runnable() {
                    @Override
                    public void run() {
                        client.connectToServer(eventLoop, false);
                    }
                }, 1L, TimeUnit.SECONDS);
            }
        }
    }
}
