/*
 * Keeps one TCP client connection to the address held in DMCSocketNettyServerAddress and sends
 * text messages over it. connectToServer builds a Netty bootstrap whose pipeline uses
 * DMCClientHandler. That handler tracks the connection status and, after an unplanned drop, calls
 * back into connectToServer in non-blocking mode. Messages go out either directly through sendData
 * or as tasks in a one-thread pool via addDataToPool. waitForHandlingAllMessages drains that pool,
 * and disconnectFromServer marks the disconnect as manual before closing, so the handler does not
 * reconnect.
 */
package kz.welrelio.packages.socket.netty.client;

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
import kz.welrelio.packages.socket.netty.address.DMCSocketNettyServerAddress;
import kz.welrelio.packages.socket.netty.client.handlers.DMCClientHandler;
import kz.welrelio.packages.socket.netty.client.listeners.DMCClientConnectionListener;
import kz.welrelio.packages.socket.netty.client.messages.DMCClientMessageThread;
import kz.welrelio.packages.socket.netty.client.statuses.DMCClientStatus;
import kz.welrelio.packages.socket.netty.client.statuses.DMCClientStatuses;
import kz.welrelio.packages.socket.netty.server.initializers.DMCServerChannelInitializer;
import kz.welrelio.packages.threads.DMCThreadsPoolsContainer;
import kz.welrelio.packages.threads.pools.DMCThreadsPool;

public class DMCSocketNettyClient {

    //region ->Singleton Realization
    private static DMCSocketNettyClient ourInstance = null;

    public static DMCSocketNettyClient get() {
        synchronized (DMCSocketNettyClient.class) {
            if (ourInstance == null) ourInstance = new DMCSocketNettyClient();
        }

        return ourInstance;
    }
    //endregion
    //region ->Variables
    private final EventLoopGroup workGroup = Epoll.isAvailable() ? new EpollEventLoopGroup(1) : new NioEventLoopGroup(1);
    /**
     * Volatile because a reconnect scheduled by the handler replaces the channel on the event-loop
     * thread, while sendData reads it from caller threads.
     */
    private volatile Channel channel = null;
    private volatile ChannelFuture channelFuture = null;
    private volatile boolean isWasConnected = false;

    /**
     * Attempt budget for blocking connects; the counter starts at 1 and is bumped after each
     * failure, so with 10 there is the first try plus at most 9 retries (the counter reaches 11
     * and stops). The count persists across calls on this instance.
     */
    private int wasReconnect = 10;
    private int currentWasReconnect = 1;

    private final DMCThreadsPool pool = DMCThreadsPoolsContainer.get().getContainer("socket-client-pool-handler-data").setPoolSize(1);
    //endregion

    //region ->Set/Get
    public boolean isWasConnected() {
        return isWasConnected;
    }

    public void setWasConnected(boolean wasConnected) {
        isWasConnected = wasConnected;
    }
    //endregion
    //region ->Methods

    public DMCSocketNettyClient connectToServer() throws InterruptedException {
        return connectToServer(workGroup, true);
    }

    /**
     * With isInitialConnect true the call blocks until the connect completes and failures are
     * retried here. With false it only starts the connect and returns, which is what the handler
     * needs when it calls this from inside the event loop.
     */
    public DMCSocketNettyClient connectToServer(final EventLoopGroup workGroup, boolean isInitialConnect) {
        try {
            System.out.println("-1-");
            final DMCClientHandler handler = new DMCClientHandler(this);
            System.out.println("-2-");
            final Bootstrap bootstrapBase = new Bootstrap();
            System.out.println("-3-");

            // Bootstrap's builder methods return the same object, so bootstrap and bootstrapBase
            // are one instance and the later connect() on bootstrapBase uses the address set here.
            final Bootstrap bootstrap = bootstrapBase.group(workGroup)
                    .channel(Epoll.isAvailable() ? EpollSocketChannel.class : NioSocketChannel.class)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
                    .handler(new DMCServerChannelInitializer(handler));
            bootstrap.remoteAddress(DMCSocketNettyServerAddress.get().getAddress());
            System.out.println("-4-");
            if (isInitialConnect) {
                // sync() rethrows a failed connect, sending control to the catch block below; only
                // after it returns is the client marked as having connected.
                channelFuture = bootstrapBase.connect().addListener(new DMCClientConnectionListener(this)).sync();
                System.out.println("-5-");
                setWasConnected(true);
            } else {
                // Without sync a failed connect does not throw here; its result reaches only the
                // attached listener.
                channelFuture = bootstrapBase.connect().addListener(new DMCClientConnectionListener(this));
            }
            channel = channelFuture.channel();

        } catch (Exception e) {
            System.out.println(DMCConsoleColors.colorRedText("connectToServer -> error: " + DMCError.get().getFullErrorText(e)));

            // Synchronous connects are retried after a short pause, up to wasReconnect attempts
            if (isInitialConnect) {

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }

                currentWasReconnect++;

                if (currentWasReconnect <= wasReconnect) {
                    connectToServer(workGroup, isInitialConnect);
                }

            }

        }

        return this;
    }

    /**
     * True only once a connect future exists and has completed successfully; it is false while a
     * non-blocking reconnect is still pending.
     */
    public boolean isSuccess() {
        return channelFuture != null && channelFuture.isSuccess();
    }

    public void disconnectFromServer() throws InterruptedException {
        System.out.println(DMCConsoleColors.colorYellowText("Отключение от Socket-Server'а..."));

        // Set before closing so that DMCClientHandler.channelInactive sees a manual disconnection
        // and schedules no reconnect.
        DMCClientStatus.setCurrentStatus(DMCClientStatuses.MANUAL_DISCONNECTION);

        channel.close().sync();
        channel.disconnect().sync();

        // Shuts down the channel's own loop first, then the whole group, waiting on each.
        channelFuture.channel().eventLoop().shutdownGracefully().sync();

        workGroup.shutdownGracefully().sync();

        System.out.println(DMCConsoleColors.colorGreenText("Отключено от Socket-Server'а..."));
    }

    public DMCSocketNettyClient waitForHandlingAllMessages() throws InterruptedException {
        System.out.println(DMCConsoleColors.colorYellowText("Ожидание отправки всех сообщений Socket-Server'у..."));

        // Waits for the tasks queued by addDataToPool to finish in the pool set to size one.
        pool.shutDownAndWait();

        System.out.println(DMCConsoleColors.colorGreenText("Все сообщения отправлены Socket-Server'у..."));

        return this;
    }
    //endregion

    public synchronized void sendData(final String msg) throws InterruptedException {
        if (channel == null) {
            //соединение не установлено при запуске: новая попытка перед отправкой
            connectToServer(workGroup, true);
        }
        // Each message is framed with text markers and sent as UTF-8, e.g. "abc" goes out as
        // ":msg-start:abc:msg-end:". sync() waits until the write completes, and the method lock
        // keeps concurrent callers from interleaving frames.
        channel.writeAndFlush(Unpooled.wrappedBuffer((":msg-start:" + msg + ":msg-end:").getBytes(StandardCharsets.UTF_8))).sync();
        channelFuture.awaitUninterruptibly();
    }

    public synchronized void addDataToPool(final String msg) throws InterruptedException {
        // Wraps the message in a task bound to this client and hands it to the pool instead of
        // writing on the caller's thread.
        pool.addToPool(new DMCClientMessageThread(msg, this));
    }
}
