/*
 * Netty TCP client that connects to the address from DMCSocketNettyServerAddress, sends framed
 * UTF-8 text and reconnects after losses. connectToServer builds a bootstrap on a one-thread event
 * loop, using epoll when available and NIO otherwise. It stores the channel and future that
 * sendMessage and disconnectFromServer rely on, so it must run first. Messages can also be queued
 * through addMessageToPool, where a retrying runnable calls sendMessage. The handler and the
 * connection listener call connectToServer again without blocking when the link drops.
 */
package kz.welrelio.packages.socket.netty.client_old;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.nio.charset.StandardCharsets;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.socket.netty.DMCSocketNettyChannelInitializer;
import kz.welrelio.packages.socket.netty.DMCSocketNettyMessagePool;
import kz.welrelio.packages.socket.netty.server_old.DMCSocketNettyServerAddress;

/**
 * Класс для подключения к Netty SocketServer
 * <br>
 * Используется для общения с Socket Server'м
 */
public class DMCSocketNettyClient {
    /**
     * volatile so that the double-checked get() never returns a half-built instance.
     */
    private static volatile DMCSocketNettyClient ourInstance = null;
    /**
     * One thread serves every channel this client opens, including the reconnects scheduled on
     * that channel's loop.
     */
    private final EventLoopGroup workGroup = Epoll.isAvailable() ? new EpollEventLoopGroup(1) : new NioEventLoopGroup(1);
    private DMCSocketNettyMessagePool messagePool = null;
    private Channel channel = null;
    private ChannelFuture channelFuture = null;
    /**
     * Set only after a synchronous connect succeeds, and the connection listener reconnects only
     * while this is true.
     */
    private boolean isWasConnected = false;
    /**
     * Limit and counter for synchronous connect attempts; the counter is never reset, so the limit
     * covers all synchronous calls on this instance together.
     */
    private int wasReconnect = 10;
    private int currentWasReconnect = 1;


    public static DMCSocketNettyClient get() {
        if (ourInstance == null) {
            synchronized (DMCSocketNettyClient.class) {
                if (ourInstance == null) {
                    ourInstance = new DMCSocketNettyClient();
                }
            }
        }
        return ourInstance;
    }


    public DMCSocketNettyClient() {
        messagePool = new DMCSocketNettyMessagePool();
    }


    /**
     * Вернет, был ли успешно произведен хотя бы единожды
     * запрос на подключение к серверу сокетов
     *
     * @return true/false
     */
    public boolean isWasConnected() {
        return this.isWasConnected;
    }


    public void setWasConnected(boolean _wasConnected) {
        isWasConnected = _wasConnected;
    }


    public DMCSocketNettyClient connectToServer() throws InterruptedException {
        return connectToServer(workGroup, true);
    }


    public DMCSocketNettyClient connectToServer(EventLoopGroup workGroup, boolean sync) {
        try {
            DMCSocketNettyClientHandler handler = new DMCSocketNettyClientHandler(this);
            Bootstrap b = new Bootstrap()
                    .group(workGroup)
                    .channel(Epoll.isAvailable() ? EpollSocketChannel.class : NioSocketChannel.class)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
                    .handler(new DMCSocketNettyChannelInitializer(handler))
                    .remoteAddress(DMCSocketNettyServerAddress.getAddress());
            if (sync) {
                // sync() rethrows the connect failure, so setWasConnected(true) runs only when the
                // connection really succeeded.
                channelFuture = b.connect().addListener(new DMCSocketNettyClientConnectionListener(this)).sync();
                setWasConnected(true);
            } else {
                // Non-blocking path used by the reconnect tasks on event loop threads, where the
                // outcome is seen only by the listener.
                channelFuture = b.connect().addListener(new DMCSocketNettyClientConnectionListener(this));
            }
            channel = channelFuture.channel();
        } catch (Exception e) {
            System.out.println(DMCConsoleColors.colorRedText("connectToServer -> error: " + DMCError.get().getFullErrorText(e)));
            if (sync) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interruptedException) {
                }
                // With the counter starting at 1 and the limit at 10, an unreachable server gets
                // the first try plus nine retries 500 ms apart; at count 11 the recursion stops
                // and the method returns with no new channel.
                currentWasReconnect++;
                if (currentWasReconnect <= wasReconnect) {
                    this.connectToServer(workGroup, sync);
                }
            }
        }
        return this;
    }


    public boolean isSuccess() {
        // False before any connect attempt, while an attempt is still pending, or after it failed.
        return channelFuture != null && channelFuture.isSuccess();
    }


    public void disconnectFromServer() throws InterruptedException {
        System.out.println(DMCConsoleColors.colorYellowText("Отключение от Socket-Server'а..."));
        // The status is set before closing so that channelInactive in the handler sees
        // MANUAL_DISCONNECTION and schedules no reconnect.
        DMCSocketNettyClientStatus.setCurrentStatus(DMCSocketNettyClientStatuses.MANUAL_DISCONNECTION);
        // Needs a prior connectToServer, since channel and channelFuture are null until then.
        channel.close().sync();
        channel.disconnect().sync();
        // Shuts down the channel's loop and then its whole group; because workGroup is final, this
        // client cannot connect through it again afterwards.
        channelFuture.channel().eventLoop().shutdownGracefully().sync();
        workGroup.shutdownGracefully().sync();
        System.out.println(DMCConsoleColors.colorGreenText("Отключено от Socket-Server'а..."));
    }


    public DMCSocketNettyClient waitForHandlingAllMessages() throws InterruptedException {
        System.out.println(DMCConsoleColors.colorYellowText("Ожидание отправки всех сообщений Socket-Server'у..."));
        this.messagePool.shutDownAndWait();
        System.out.println(DMCConsoleColors.colorGreenText("Все сообщения отправлены Socket-Server'у..."));
        return this;
    }


    /**
     * synchronized keeps writes from pooled runnables to one at a time, and sync() waits for the
     * write and throws if it failed, which the message runnable takes as a reason to retry. For
     * "hi" the bytes sent are the UTF-8 form of ":msg-start:hi:msg-end:".
     */
    public synchronized void sendMessage(String msg) throws InterruptedException {
        channel.writeAndFlush(Unpooled.wrappedBuffer((":msg-start:" + msg + ":msg-end:").getBytes(StandardCharsets.UTF_8))).sync();
        channelFuture.awaitUninterruptibly();
    }


    public synchronized void addMessageToPool(String msg) throws InterruptedException {
        // Wraps the text in a retrying runnable and hands it to the pool, so the actual write
        // happens later through sendMessage.
        this.messagePool.addToPool(new DMCSocketNettyClientMessageThread(msg, this));
    }
}
