/*
 * Turns each incoming message text into a DMCSocketNettyServerMessageFactoryThread and runs it at
 * once on the calling thread. That unit gets the SQL, e-mail and error pools, which this shared
 * instance owns. Callers take the single instance from get(), store the channel context for the
 * current thread with setCtx, then call newMessage on that same thread so the context travels with
 * the message.
 */
package kz.welrelio.packages.socket.netty.server;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.socket.netty.DMCSocketNettyMessagePool;
import kz.welrelio.packages.socket.netty.server_old.DMCSocketNettyServerMessageFactoryThread;

public class DMCServerMessageFactory {

    private static DMCServerMessageFactory ourInstance = null;
    //контекст канала своего для каждого потока пула: сообщения разных клиентов обрабатываются одновременно
    private final ThreadLocal<WeakReference<ChannelHandlerContext>> ctx = new ThreadLocal<>();
    private final DMCSocketNettyMessagePool poolSQL = new DMCSocketNettyMessagePool().setPoolType(DMCEnumConfiguration.SOCKET_MESSAGE_SQL).setPoolSize(4);
    private final DMCSocketNettyMessagePool poolEmail = new DMCSocketNettyMessagePool().setPoolType(DMCEnumConfiguration.SOCKET_MESSAGE_EMAIL).setPoolSize(4);
    private final DMCSocketNettyMessagePool poolError = new DMCSocketNettyMessagePool().setPoolSize(16);

    public DMCServerMessageFactory() throws IOException {
    }

    /**
     * The check, the class lock and the second check together mean that threads racing on the
     * first call construct only one instance.
     */
    public static DMCServerMessageFactory get() throws SQLException, IOException {
        if (ourInstance == null) {
            synchronized (DMCServerMessageFactory.class) {
                if (ourInstance == null) {
                    ourInstance = new DMCServerMessageFactory();
                }
            }
        }
        return ourInstance;
    }

    /**
     * The reference is held per thread, so a context set on one thread is not seen by newMessage
     * running on another.
     */
    public DMCServerMessageFactory setCtx(ChannelHandlerContext ctx) {
        this.ctx.set(new WeakReference<>(ctx));
        return this;
    }

    /**
     * run() is called directly, not started as a thread, so the message is handled before
     * newMessage returns; on a thread that never called setCtx, ctx.get() yields null and that
     * null is passed on.
     */
    public void newMessage(String message) throws SQLException {
        //распределение сообщений по пулам SQL / E-mail (лог сервера - DMCLog.get())
        DMCSocketNettyServerMessageFactoryThread _factory = new DMCSocketNettyServerMessageFactoryThread(DMCLog.get(), DMCLog.get(), DMCLog.get(), message, poolSQL, poolEmail).setCtx(ctx.get());
        _factory.setErrorPool(poolError);
        _factory.run();
    }

    public void shutDown() throws InterruptedException, IOException {
    }
}
