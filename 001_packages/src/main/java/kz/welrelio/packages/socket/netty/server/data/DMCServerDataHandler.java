package kz.welrelio.packages.socket.netty.server.data;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.socket.netty.server.abstracts.DMCAbstractServerDataHandler;

import org.apache.commons.codec.DecoderException;

public class DMCServerDataHandler extends DMCAbstractServerDataHandler {

    public DMCServerDataHandler(ChannelHandlerContext ctx, String serverData) {
        super(ctx, serverData);
    }

    @Override
    protected void dataHandler(ChannelHandlerContext ctx, String serverData) {
        //создание переменных
        AtomicReference<DMCEnumConfiguration> _messageType = new AtomicReference<>();
        ArrayList<String> messageList = new ArrayList<>();

        DMCDateTimeUtils _timeUtils = new DMCDateTimeUtils().setStartWorkTime();
        DMCHex _hex = new DMCHex();
        DMCJson _json = new DMCJson();

        //подготавливаем список сообщений без пустых элементов
        String[] messages = serverData.replace(":msg-end:", "").split(":msg-start:");
        for (String message : messages) {
            messageList.add(message);
        }
        messageList.removeAll(Arrays.asList("", null));

        //разбор подготовленных сообщений в JSON
        messageList.forEach(hexData -> {
            try {
                _json.setJsonObject(_hex.decodeString(hexData));
            } catch (DecoderException e1) {
            }
        });

        //очистка переменных
        messageList.clear();
    }
}
