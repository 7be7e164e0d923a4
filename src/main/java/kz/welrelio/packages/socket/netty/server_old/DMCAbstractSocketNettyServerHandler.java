/*
 * Base Netty inbound handler for the older server. It keeps one byte buffer per connection and
 * appends every received chunk to it. When a read burst leaves text ending in ":msg-end:", it
 * passes the whole UTF-8 text to handlerNewMessage and empties the buffer. channelActive must
 * create the buffer before any read arrives, and channelInactive drops it. Subclasses supply
 * handlerNewMessage, handlerActive and handlerInActive.
 */
package kz.welrelio.packages.socket.netty.server_old;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.nio.charset.StandardCharsets;

import kz.welrelio.packages.console.DMCConsoleColors;

/**
 * Абстрактный класс для работы с данными клиентов Socket сервера
 *
 */

@ChannelHandler.Sharable
abstract class DMCAbstractSocketNettyServerHandler extends ChannelInboundHandlerAdapter {
    /**
     * Per-connection buffers keyed by the channel's hashCode. The map is concurrent because one
     * Sharable instance serves channels whose event loops run on different threads.
     */
    private final ConcurrentHashMap<Integer, ByteArrayOutputStream> messageBuffer = new ConcurrentHashMap<>();

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // A message may span several reads, so completeness is checked once per read burst here
        // rather than in channelRead.
        ByteArrayOutputStream msgBuf = messageBuffer.get(ctx.channel().hashCode());
        String messageText = getMessage(msgBuf);
        // Example: a burst holding ":msg-start:AB" ends without dispatch; a later burst adds
        // "CD:msg-end:", and the full ":msg-start:ABCD:msg-end:" goes out. Several complete
        // messages in one buffer go out together as one string.
        if (messageText != null && messageText.endsWith(":msg-end:")) {
            // The buffer is reset before dispatch so bytes arriving after this point start a new
            // message.
            msgBuf.reset();
            handlerNewMessage(ctx, messageText);
        }
        super.channelReadComplete(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteArrayOutputStream msgBuf = messageBuffer.get(ctx.channel().hashCode());
        // This method only buffers the bytes; message boundaries are detected in
        // channelReadComplete.
        addBytes((ByteBuf) msg, msgBuf);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        //закрываем поток сообщений клиента, в виде массива байтов
        ByteArrayOutputStream message = messageBuffer.get(ctx.channel().hashCode());
        message.close();
        // reset empties the buffer before it is removed from the map; the connection count printed
        // below is taken after the removal.
        message.reset();
        //удаляем сообщение и ID клиента
        messageBuffer.remove(ctx.channel().hashCode());
        //заустка дополнительного метода, если нужно обработать закрытие соединения
        handlerInActive(ctx);
        //выыод сообщения
        System.out.println(DMCConsoleColors.colorYellowText("DMCServerHandler -> Клиент отключен -> " + ctx.channel().remoteAddress().toString() + " -> ID: " + ctx.channel().hashCode() + " -> Соединений: " + messageBuffer.size()));
        super.channelInactive(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        //Создаем поток для сообщений клиента, в виде массива байтов
        messageBuffer.put(ctx.channel().hashCode(), new ByteArrayOutputStream());
        //запуск дополнительного метода, если нужно обработать подключение клиента
        handlerActive(ctx);
        //выыод сообщения
        System.out.println(DMCConsoleColors.colorGreenText("DMCServerHandler -> Клиент подключен -> " + ctx.channel().remoteAddress().toString() + " -> ID: " + ctx.channel().hashCode() + " -> Соединений: " + messageBuffer.size()));
        // The buffer is in the map before the event moves on, so the connection count printed
        // above already includes this channel.
        super.channelActive(ctx);
    }

    //метод возвращает массив байтов в виде строки
    private String getMessage(ByteArrayOutputStream message) {
        byte[] bb = message.toByteArray();
        // Returns null rather than an empty string when nothing has been received, so
        // channelReadComplete skips the end-marker check.
        if (bb.length != 0) {
            return new String(bb, StandardCharsets.UTF_8);
        } else
            return null;
    }

    //метод добавляет принятые данные в буфер сообщений
    private void addBytes(ByteBuf from, ByteArrayOutputStream to) throws IOException {
        byte[] bytes = new byte[from.readableBytes()];
        from.readBytes(bytes);
        to.write(bytes);
        // The release is needed because the buffer is consumed here and not passed down the
        // pipeline; without it the pooled Netty buffer would never be freed.
        from.release();
    }

    /**
     * Receives the whole accumulated text, with its start and end markers still in place.
     */
    protected abstract void handlerNewMessage(ChannelHandlerContext ctx, String messageText) throws IOException, SQLException;

    protected abstract void handlerActive(ChannelHandlerContext ctx);

    protected abstract void handlerInActive(ChannelHandlerContext ctx);

}
