/*
 * Concrete data handler for the Netty socket server. The superclass receives the channel context
 * and the raw text, and dataHandler passes that text to the shared DMCServerMessageFactory, which
 * sorts the messages into the SQL and e-mail pools.
 */
package kz.welrelio.packages.socket.netty.server.data;

import io.netty.channel.ChannelHandlerContext;

import kz.welrelio.packages.socket.netty.server.DMCServerMessageFactory;
import kz.welrelio.packages.socket.netty.server.abstracts.DMCAbstractServerDataHandler;

public class DMCServerDataHandler extends DMCAbstractServerDataHandler {

    public DMCServerDataHandler(ChannelHandlerContext ctx, String serverData) {
        super(ctx, serverData);
    }

    @Override
    protected void dataHandler(ChannelHandlerContext ctx, String serverData) throws Exception {
        //разбор сообщений и распределение по пулам SQL / E-mail
        DMCServerMessageFactory.get().setCtx(ctx).newMessage(serverData);
    }
}
