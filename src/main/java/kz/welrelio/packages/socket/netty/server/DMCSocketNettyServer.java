/*
 * Configures and starts a single Netty TCP server. The caller takes the instance from get() and
 * chains setPort, setDataHandler, initializePools and initializeLogs. It then calls serverListen,
 * which checks that handler, pools and logs are present, builds a ServerBootstrap over the boss
 * and worker groups and blocks until the port is bound. Each accepted channel gets its pipeline
 * from DMCServerChannelInitializer around the one shared handler. serverShutDown stops both
 * groups.
 */
package kz.welrelio.packages.socket.netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import kz.welrelio.packages.error.DMCException;
import kz.welrelio.packages.socket.netty.interfaces.IDMCSocketsLogs;
import kz.welrelio.packages.socket.netty.interfaces.IDMCSocketsPools;
import kz.welrelio.packages.socket.netty.server.abstracts.DMCAbstractServerDataHandler;
import kz.welrelio.packages.socket.netty.server.abstracts.DMCAbstractServerHandler;
import kz.welrelio.packages.socket.netty.server.handlers.DMCServerHandler;
import kz.welrelio.packages.socket.netty.server.initializers.DMCServerChannelInitializer;
import kz.welrelio.packages.socket.netty.server.listeners.DMCServerBindListener;

public class DMCSocketNettyServer {
    private static DMCSocketNettyServer ourInstance = null;
    /**
     * One boss thread accepts connections, and the four worker threads below carry all I/O of
     * accepted channels; both groups test Epoll.isAvailable() so their transport matches the
     * channel class chosen in serverListen.
     */
    private final EventLoopGroup bossGroup = Epoll.isAvailable() ? new EpollEventLoopGroup(1) : new NioEventLoopGroup(1);
    private final EventLoopGroup workerGroup = Epoll.isAvailable() ? new EpollEventLoopGroup(4) : new NioEventLoopGroup(4);
    private DMCAbstractServerHandler handler = null;
    private IDMCSocketsPools pools = null;
    private IDMCSocketsLogs logs = null;
    /**
     * Holds the reflective constructor of whichever pools or logs class was initialized last; it
     * is used only inside those two methods.
     */
    private Constructor constructor = null;
    private int port = 0;

    public static DMCSocketNettyServer get() throws Exception {
        if (ourInstance == null) {
            synchronized (DMCSocketNettyServer.class) {
                ourInstance = new DMCSocketNettyServer();
            }
        }
        return ourInstance;
    }

    public DMCSocketNettyServer setPort(int port) {
        this.port = port;
        return this;
    }

    /**
     * Only the class is taken here; the single DMCServerHandler built from it is what serverListen
     * hands to every new channel's initializer.
     */
    public DMCSocketNettyServer setDataHandler(Class<? extends DMCAbstractServerDataHandler> handler) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, IOException, SQLException {
        this.handler = new DMCServerHandler(handler);
        return this;
    }

    /**
     * The class needs a no-argument constructor reachable from here, and initializePools runs
     * immediately, so its failures reach the caller before serverListen.
     */
    public DMCSocketNettyServer initializePools(Class<? extends IDMCSocketsPools> pools) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        this.constructor = pools.getDeclaredConstructor();
        this.pools = (IDMCSocketsPools) constructor.newInstance();
        this.pools.initializePools();
        return this;
    }

    public DMCSocketNettyServer initializeLogs(Class<? extends IDMCSocketsLogs> logs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, IOException {
        this.constructor = logs.getDeclaredConstructor();
        this.logs = (IDMCSocketsLogs) constructor.newInstance();
        this.logs.initializeLogs();
        return this;
    }

    /**
     * Any failure, including a missing component reported by check() or a bind error, is only
     * printed, and the same instance is returned, so the return value does not show whether the
     * server is listening.
     */
    public DMCSocketNettyServer serverListen() {
        try {
            check();
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(Epoll.isAvailable() ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.SO_RCVBUF, 1024 * 256) // Устанавливаем размер приёмного буфера (256 КБ)
                    .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(1024 * 256)) // Размер буфера 256 КБ
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000) // таймаут ожидания создания нового соединения
                    .childOption(ChannelOption.SO_KEEPALIVE, true) // определение состояние сокета
                    .childOption(ChannelOption.SO_REUSEADDR, true)
                    .childHandler(new DMCServerChannelInitializer(handler));

            b.bind(port)
                    .addListener(new DMCServerBindListener())
                    .sync();
        } catch (Exception e) {
            System.out.println("DMCSocketServer: " + e.getLocalizedMessage());
        }
        return this;
    }

    /**
     * Checks pools, logs and handler in that order and throws DMCException at the first one still
     * null.
     */
    private void check() throws DMCException, IllegalAccessException, InvocationTargetException, InstantiationException {
        if (pools == null) {
            throw new DMCException("Не инициализированы необходимые пулы...");
        }
        if (logs == null) {
            throw new DMCException("Не инициализированы необходимые логи...");
        }
        if (handler == null) {
            throw new DMCException("Не инициализированы необходимые логи...");
        }
    }

    /**
     * The boss group stops first, so no new connections are accepted; then the worker group stops,
     * and sync() blocks until each group has terminated.
     */
    public void serverShutDown() throws InterruptedException {
        System.out.print("Остановка сервера...");
        bossGroup.shutdownGracefully().sync();
        workerGroup.shutdownGracefully().sync();
        System.out.println("OK");
    }
}
