/*
 * Bind listener that prints on the console whether the socket server bound its port.
 */
package kz.welrelio.packages.socket.netty.server.listeners;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public class DMCServerBindListener implements ChannelFutureListener {

    @Override
    public void operationComplete(ChannelFuture channelFuture) throws Exception {
        // isSuccess is false when the bind failed, for example because the port is already taken.
        if (!channelFuture.isSuccess()) {
            System.out.println("Socket Server не запущен...");
            channelFuture.channel().eventLoop();
        } else {
            System.out.println("Socket Server запущен...");
        }
    }
}
