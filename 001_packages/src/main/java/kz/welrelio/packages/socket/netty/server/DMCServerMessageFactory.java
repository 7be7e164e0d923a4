package kz.welrelio.packages.socket.netty.server;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

public class DMCServerMessageFactory {

    private static DMCServerMessageFactory ourInstance = null;
    private WeakReference<ChannelHandlerContext> ctx = null;

    public DMCServerMessageFactory() throws IOException {
    }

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

    public DMCServerMessageFactory setCtx(ChannelHandlerContext ctx) {
        this.ctx = new WeakReference<>(ctx);
        return this;
    }

    public void newMessage(String message) throws SQLException {

    }

    public void shutDown() throws InterruptedException, IOException {
    }
}
