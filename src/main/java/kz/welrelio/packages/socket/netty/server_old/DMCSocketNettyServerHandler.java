/*
 * Concrete handler for the older server. Each complete message text from the base class goes, with
 * its channel context, to the shared DMCSocketNettyServerNewMessage; connecting and disconnecting
 * need no extra work.
 */
package kz.welrelio.packages.socket.netty.server_old;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.sql.SQLException;

@ChannelHandler.Sharable
class DMCSocketNettyServerHandler extends DMCAbstractSocketNettyServerHandler {

    @Override
    protected void handlerNewMessage(ChannelHandlerContext ctx, String messageText) throws IOException, SQLException {
        DMCSocketNettyServerNewMessage.get().setCtx(ctx).newMessage(messageText);
    }

    @Override
    protected void handlerActive(ChannelHandlerContext ctx) {

    }

    @Override
    protected void handlerInActive(ChannelHandlerContext ctx) {

    }
}
