/*
 * A lazily created single instance owns the worker pools and the log files for incoming socket
 * messages. newMessage wraps each raw message in a factory task that is given the SQL, e-mail and
 * error pools and the three logs, and queues it on the factory pool, which routes it on to one of
 * those pools. setCtx should be called before newMessage, because each factory task takes whatever
 * context is held at the moment it is created. shutDown drains the factory pool before the SQL and
 * e-mail pools.
 */
package kz.welrelio.packages.socket.netty.server_old;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.socket.netty.DMCSocketNettyMessagePool;
import kz.welrelio.packages.threads.DMCThreadsPoolsContainer;
import kz.welrelio.packages.threads.pools.DMCThreadsPool;
import kz.welrelio.packages.utils.DMCUtils;

public class DMCSocketNettyServerNewMessage {
    private static DMCSocketNettyServerNewMessage ourInstance = null;
    /**
     * The weak reference does not keep the channel context alive, so it can be cleared after the
     * channel goes away.
     */
    private WeakReference<ChannelHandlerContext> ctx = null;
    
    private DMCThreadsPool poolFactory = null;
    private DMCSocketNettyMessagePool poolSQL = null;
    private DMCSocketNettyMessagePool poolEmail = null;
    private DMCSocketNettyMessagePool poolError = null;
    
    private DMCLog logMessageFactory = null;
    private DMCLog logEmail = null;
    private DMCLog logSQL = null;
    
    public DMCSocketNettyServerNewMessage() throws IOException {
        // The factory pool is a shared, named pool taken from the container and given a size of 4
        // here. Other users of the "PoolFactory" name see the same pool.
        poolFactory = DMCThreadsPoolsContainer.get().getContainer("PoolFactory").setPoolSize(4);
        poolSQL = new DMCSocketNettyMessagePool().setPoolType(DMCEnumConfiguration.SOCKET_MESSAGE_SQL).setPoolSize(4);
        poolEmail = new DMCSocketNettyMessagePool().setPoolType(DMCEnumConfiguration.SOCKET_MESSAGE_EMAIL).setPoolSize(4);
        // No pool type is set on the retry pool, and it is given 16 workers.
        poolError = new DMCSocketNettyMessagePool().setPoolSize(16);
        
        // If creating a log fails, the error is only printed. That log field and any logs after it
        // in this block stay null.
        try {
            // Log paths are resolved from the parent of the working directory, into
            // log/controllers, and console printing is turned off.
            logMessageFactory = new DMCLog().createLogFile(DMCUtils.get().toAbsolutePath(System.getProperty("user.dir") + "/../log/controllers/message-factory.log")).setPrintToConsole(false);
            logEmail = new DMCLog().createLogFile(DMCUtils.get().toAbsolutePath(System.getProperty("user.dir") + "/../log/controllers/send-email.log")).setPrintToConsole(false);
            logSQL = new DMCLog().createLogFile(DMCUtils.get().toAbsolutePath(System.getProperty("user.dir") + "/../log/controllers/execute-sql.log")).setPrintToConsole(false);
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        } catch (Throwable e) {
            System.out.println(e.getLocalizedMessage());
        }
    }
    
    
    /**
     * The first call creates the instance inside a block synchronized on the class, and the second
     * null check stops a second instance from being made when callers race.
     */
    public static DMCSocketNettyServerNewMessage get() throws SQLException, IOException {
        if (ourInstance == null) {
            synchronized (DMCSocketNettyServerNewMessage.class) {
                if (ourInstance == null) {
                    ourInstance = new DMCSocketNettyServerNewMessage();
                }
            }
        }
        
        return ourInstance;
    }
    
    public int getSQLQueue() {
        return poolSQL.getQueueTaskCount();
    }
    
    public int getEmailQueue() {
        return poolEmail.getQueueTaskCount();
    }
    
    public int getErrorQueue() {
        return poolError.getQueueTaskCount();
    }
    
    public DMCSocketNettyServerNewMessage setCtx(ChannelHandlerContext argChannelHandlerContext) {
        ctx = new WeakReference<>(argChannelHandlerContext);
        return this;
    }
    
    /**
     * The message is passed on unparsed. A new factory task is made and queued for every call, so
     * this method returns before the message is routed.
     */
    public void newMessage(final String hexMessage) throws SQLException {
        //распределение сообщений по пулам SQL / E-mail
        DMCSocketNettyServerMessageFactoryThread _factory = new DMCSocketNettyServerMessageFactoryThread(logMessageFactory, logEmail, logSQL, hexMessage, poolSQL, poolEmail).setCtx(ctx);
        _factory.setErrorPool(poolError);
        poolFactory.addToPool(_factory);
    }
    
    /**
     * The factory pool is stopped first so that it cannot hand new tasks to the SQL and e-mail
     * pools after they shut down.
     */
    public void shutDown() throws InterruptedException, IOException {
        poolFactory.shutDownAndWait();
        poolSQL.shutDownAndWait();
        poolEmail.shutDownAndWait();
        logEmail.closeLogFile();
        logSQL.closeLogFile();
    }
}
