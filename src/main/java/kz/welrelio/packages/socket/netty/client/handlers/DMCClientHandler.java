/*
 * Reacts to channel events for the client connection by updating the shared DMCClientStatus. On
 * activation it records CONNECTED. On an error it records CONNECTION_BREAK. When the channel goes
 * inactive without a manual disconnection, it schedules a non-blocking reconnect through
 * DMCSocketNettyClient one second later on the same event loop. Incoming bytes are copied out of
 * each buffer, and the buffer is then released.
 */
package kz.welrelio.packages.socket.netty.client.handlers;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kz.welrelio.packages.socket.netty.client.DMCSocketNettyClient;
import kz.welrelio.packages.socket.netty.client.statuses.DMCClientStatus;
import kz.welrelio.packages.socket.netty.client.statuses.DMCClientStatuses;

public class DMCClientHandler extends ChannelInboundHandlerAdapter {

    private DMCSocketNettyClient client = null;

    public DMCClientHandler(final DMCSocketNettyClient client) {
        this.client = client;
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

    // Incoming data is drained into a local buffer and the message released
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteArrayOutputStream msgBuf = new ByteArrayOutputStream();
        addBytes((ByteBuf) msg, msgBuf);
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        // Skipped for MANUAL_DISCONNECTION, which disconnectFromServer sets before closing.
        if(DMCClientStatus.getCurrentStatus() != DMCClientStatuses.MANUAL_DISCONNECTION) {
            // The loss is reported only on the move from CONNECTED; an inactive event while
            // already in CONNECTION_BREAK skips the message but still schedules a reconnect.
            if(DMCClientStatus.getCurrentStatus() == DMCClientStatuses.CONNECTED){
                DMCClientStatus.setCurrentStatus(DMCClientStatuses.CONNECTION_BREAK);
                System.out.println("ChannelInactive: Потеря соединения с Socket-Server'ом...");
            }
            // The channel's own event loop is passed as the group, so the new connection stays on
            // the same single thread; the false flag keeps that thread from blocking on the
            // connect.
            final EventLoop eventLoop = ctx.channel().eventLoop();
            eventLoop.schedule(new Runnable() {
                @Override
                public void run() {
                    System.out.println("ChannelInactive: Попытка переподключени к Socket-Server'у после потери соединения...");
                    client.connectToServer(eventLoop, false);
                }
            }, 1L, TimeUnit.SECONDS);

            System.out.println("Клиент отключен от сервера..." + ctx.channel().remoteAddress().toString());
        }
        super.channelInactive(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        DMCClientStatus.setCurrentStatus(DMCClientStatuses.CONNECTED);
        super.channelActive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // super is not called, so the exception is not passed further down the pipeline.
        DMCClientStatus.setCurrentStatus(DMCClientStatuses.CONNECTION_BREAK);
        System.out.println("DMCNettyClientHandler: " + cause.getLocalizedMessage());
    }

    private void addBytes(final ByteBuf from, final ByteArrayOutputStream to) throws IOException {
        byte[] bytes = new byte[from.readableBytes()];
        from.readBytes(bytes);
        to.write(bytes);
        // This handler consumes the buffer and does not pass it on, so it must release its
        // reference here or the buffer's memory would not be returned.
        from.release();
    }

}
