/*
 * Reassembles text messages from the TCP stream of every connection, using one shared handler
 * instance. channelActive registers an empty byte buffer keyed by the channel's hashCode, and
 * channelRead appends each received chunk to it. channelReadComplete decodes the whole buffer as
 * UTF-8; once it ends with the :msg-end: marker, it builds a data handler through the reflective
 * constructor and passes it to the subclass's handlerData. channelInactive drops the buffer.
 * Subclasses supply handlerData and the connect and disconnect hooks.
 */
package kz.welrelio.packages.socket.netty.server.abstracts;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.nio.charset.StandardCharsets;

import kz.welrelio.packages.console.DMCConsoleColors;

/**
 * -------------------------------------------------------
 * Важный нюанс! Инстанс хэндлера один - он реюзабельный!
 * -------------------------------------------------------
 */

@ChannelHandler.Sharable
public abstract class DMCAbstractServerHandler extends ChannelInboundHandlerAdapter {

    /**
     * One entry per open channel; the map is concurrent because this single instance serves
     * channels running on different event-loop threads.
     */
    private final ConcurrentHashMap<Integer, ByteArrayOutputStream> dataBuffer = new ConcurrentHashMap<>();
    private Constructor constructor = null;

    public DMCAbstractServerHandler() {
    }


    public DMCAbstractServerHandler(Class<? extends DMCAbstractServerDataHandler> dataHandler) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, IOException, SQLException {
        // The data-handler class must declare a constructor taking (ChannelHandlerContext,
        // String), or this throws NoSuchMethodException.
        this.constructor = dataHandler.getDeclaredConstructor(ChannelHandlerContext.class, String.class);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        ByteArrayOutputStream msgBuf = dataBuffer.get(ctx.channel().hashCode());
        String messageText = getMessage(msgBuf);
        // Until the marker arrives the bytes stay buffered: reads of "abc" and then "def:msg-end:"
        // give no handler after the first, then one handler with "abcdef:msg-end:", marker
        // included. Everything buffered at that moment is passed as one string.
        if (messageText != null && messageText.endsWith(":msg-end:")) {
            msgBuf.reset();
            // Для каждого полного сообщения создаётся новый инстанс обработчика данных
            DMCAbstractServerDataHandler dataHandler = (DMCAbstractServerDataHandler) constructor.newInstance(ctx, messageText);
            this.handlerData(dataHandler);
        }
        super.channelReadComplete(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteArrayOutputStream msgBuf = dataBuffer.get(ctx.channel().hashCode());
        addBytes((ByteBuf) msg, msgBuf);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        ByteArrayOutputStream message = dataBuffer.get(ctx.channel().hashCode());
        message.close();
        message.reset();
        dataBuffer.remove(ctx.channel().hashCode());
        this.handlerInActive(ctx);
        InetSocketAddress inetAddr = ((InetSocketAddress) ctx.channel().remoteAddress());
        System.out.println(DMCConsoleColors.colorYellowText("DMCServerHandler -> Клиент отключен -> " + inetAddr.getHostName() + " -> ID: " + ctx.channel().hashCode() + " -> Соединений: " + dataBuffer.size()));
        super.channelInactive(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        dataBuffer.put(ctx.channel().hashCode(), new ByteArrayOutputStream());
        this.handlerActive(ctx);
        InetSocketAddress inetAddr = ((InetSocketAddress) ctx.channel().remoteAddress());
        System.out.println(DMCConsoleColors.colorGreenText("DMCServerHandler -> Клиент подключен -> " + inetAddr.getHostName() + " -> ID: " + ctx.channel().hashCode() + " -> Соединений: " + dataBuffer.size()));
        super.channelActive(ctx);
    }

    /**
     * Returns null for an empty buffer, which channelReadComplete treats as nothing to process.
     */
    private String getMessage(ByteArrayOutputStream message) {
        byte[] bb = message.toByteArray();
        if (bb.length != 0) {
            return new String(bb, StandardCharsets.UTF_8);
        }
        return null;
    }

    private void addBytes(ByteBuf from, ByteArrayOutputStream to) throws IOException {
        byte[] bytes = new byte[from.readableBytes()];
        from.readBytes(bytes);
        to.write(bytes);
        // The ByteBuf is not passed on to a next handler, so it is released here once its bytes
        // are copied.
        from.release();
    }

    protected abstract void handlerData(DMCAbstractServerDataHandler dataHandler) throws IOException, SQLException, IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException;

    protected abstract void handlerActive(ChannelHandlerContext ctx);
    protected abstract void handlerInActive(ChannelHandlerContext ctx);
}
