/*
 * Older Netty TCP server kept as one process-wide instance. The constructor creates a one-thread
 * boss group and a four-thread worker group, using epoll when the native transport is available
 * and NIO otherwise, and sets the message pool size to 8. setPort has to be called before
 * serverListen, which builds the bootstrap around one shared handler and waits for the bind.
 * serverShutDown stops both groups.
 */
package kz.welrelio.packages.socket.netty.server_old;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import kz.welrelio.packages.socket.netty.DMCSocketNettyChannelInitializer;
import kz.welrelio.packages.socket.netty.DMCSocketNettyMessagePool;

/**
 * Сервер для работы через сеть, используя библиотеку Netty
 * Данные обрабатываются отдельно, используя пулы.
 *
 */

public class DMCSocketNettyServer {

    private static DMCSocketNettyServer ourInstance = null;

    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;

    /**
     * Stays 0 until setPort is called; binding to port 0 lets the operating system pick a free
     * port.
     */
    private int port = 0;

    /**
     * The first call creates the instance, and later calls return the same object.
     */
    public static DMCSocketNettyServer get() throws Exception {
        if (ourInstance == null) {
            synchronized (DMCSocketNettyServer.class) {
                ourInstance = new DMCSocketNettyServer();
            }
        }
        return ourInstance;
    }

    public DMCSocketNettyServer() {
        boolean useEpoll = Epoll.isAvailable();
        // The boss group only accepts connections, so one thread is enough; the worker group does
        // the I/O of the accepted channels.
        bossGroup = useEpoll ? new EpollEventLoopGroup(1) : new NioEventLoopGroup(1);
        workerGroup = useEpoll ? new EpollEventLoopGroup(4) : new NioEventLoopGroup(4);
        DMCSocketNettyMessagePool.get().setPoolSize(8);
    }

    public DMCSocketNettyServer setPort(int port) {
        this.port = port;
        return this;
    }

    public DMCSocketNettyServer serverListen() {
        try {
            // One handler serves all channels; it is Sharable and keeps per-connection state in
            // its own map.
            DMCSocketNettyServerHandler handler = new DMCSocketNettyServerHandler();
            // This repeats the constructor's check so that the channel class matches the event
            // loop group type; Netty cannot register an epoll channel on an NIO loop, or the
            // reverse.
            boolean useEpoll = Epoll.isAvailable();
            ServerBootstrap b = new ServerBootstrap();
            // option() settings apply to the listening socket and childOption() settings to each
            // accepted connection; 256 * 1024 is 262144 bytes for both the receive buffer and the
            // fixed read size.
            b.group(bossGroup, workerGroup)
                    .channel(useEpoll ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.SO_RCVBUF, 256 * 1024)
                    .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(256 * 1024))
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.SO_REUSEADDR, true)
                    .childHandler(new DMCSocketNettyChannelInitializer(handler));
            // sync blocks until the bind completes. A failure is printed by the listener and also
            // rethrown by sync into the catch below.
            b.bind(port).addListener(new DMCSocketNettyServerBindListener()).sync();
        } catch (Exception e) {
            // Errors are only printed, and the method returns this either way.
            System.out.println("DMCTCPNettyServer: " + e.getLocalizedMessage());
        }
        return this;
    }

    public void serverShutDown() throws InterruptedException {
        System.out.print("Остановка сервера...");
        // The boss group stops first so that no new connections are accepted while the workers
        // finish.
        bossGroup.shutdownGracefully().sync();
        workerGroup.shutdownGracefully().sync();
        System.out.println("OK");
    }
}
