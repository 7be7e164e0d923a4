/*
 * Inbound handler that keeps the shared connection status up to date and drives reconnection.
 * channelActive marks CONNECTED and exceptionCaught marks CONNECTION_BREAK. Unless a manual
 * disconnect is in progress, channelInactive schedules a new non-blocking connect one second
 * later. Incoming data is copied out of its buffer, and the buffer is released.
 */
package kz.welrelio.packages.socket.netty.client_old;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

class DMCSocketNettyClientHandler extends ChannelInboundHandlerAdapter {
    private DMCSocketNettyClient client = null;


    public DMCSocketNettyClientHandler(DMCSocketNettyClient _client) {
        client = _client;
    }


    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }


    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteArrayOutputStream msgBuf = new ByteArrayOutputStream();
        // Handling msg without calling super makes this handler its last owner, so addBytes must
        // release it.
        addBytes((ByteBuf) msg, msgBuf);
    }


    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        if (DMCSocketNettyClientStatus.getCurrentStatus() != DMCSocketNettyClientStatuses.MANUAL_DISCONNECTION) {
            // The loss is logged only on a change from CONNECTED; if exceptionCaught has already
            // set CONNECTION_BREAK, the log is skipped but the reconnect below is still scheduled.
            if (DMCSocketNettyClientStatus.getCurrentStatus() == DMCSocketNettyClientStatuses.CONNECTED) {
                DMCSocketNettyClientStatus.setCurrentStatus(DMCSocketNettyClientStatuses.CONNECTION_BREAK);
                System.out.println("ChannelInactive: Потеря соединения с Socket-Server'ом...");
            }
            final EventLoop eventLoop = ctx.channel().eventLoop();
            eventLoop.schedule(new Runnable() {
                @Override
                public void run() {
                    System.out.println("ChannelInactive: Попытка переподключени к Socket-Server'у после потери соединения...");
                    // sync is false because this task runs on the event loop thread itself.
                    client.connectToServer(eventLoop, false);
                }
            }, 1L, TimeUnit.SECONDS);
            System.out.println("Клиент отключен от сервера..." + ctx.channel().remoteAddress().toString());
        }
        super.channelInactive(ctx);
    }


    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Each successful reconnect sets CONNECTED again here, so the next inactive event logs the
        // loss again.
        DMCSocketNettyClientStatus.setCurrentStatus(DMCSocketNettyClientStatuses.CONNECTED);
        super.channelActive(ctx);
    }


    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The exception is not passed on and the channel is not closed here; only the status and a
        // log line change.
        DMCSocketNettyClientStatus.setCurrentStatus(DMCSocketNettyClientStatuses.CONNECTION_BREAK);
        System.out.println("DMCNettyClientHandler: " + cause.getLocalizedMessage());
    }


    // ********************** local methods *********************** //
    private void addBytes(ByteBuf from, ByteArrayOutputStream to) throws IOException {
        byte[] bytes = new byte[from.readableBytes()];
        from.readBytes(bytes);
        to.write(bytes);
        // The buffer is released after copying, because dropping its reference count falls to this
        // handler.
        from.release();
    }
}
