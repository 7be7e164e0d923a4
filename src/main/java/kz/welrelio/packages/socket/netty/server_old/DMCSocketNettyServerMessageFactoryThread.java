/*
 * Runnable that sorts one received batch of messages. It splits the text at the start and end
 * markers, decodes each piece into JSON and reads its message-type. It then puts a new SQL or
 * e-mail task into the pool with the matching type. A failure in one piece is printed and does not
 * stop the others. At the end, one summary line with the sender, the piece count and the elapsed
 * time goes to the factory log. The context and the error pool are set after construction, and the
 * context is held only through a weak reference.
 */
package kz.welrelio.packages.socket.netty.server_old;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.socket.netty.DMCSocketNettyMessagePool;

import org.apache.commons.codec.DecoderException;

/**
 * Поток перенаправляет сообщение по типу пула, в зависимости от типа сообщения
 *
 */

public class DMCSocketNettyServerMessageFactoryThread implements Runnable {
    //пулы для расределения сообщений по типу
    private DMCSocketNettyMessagePool[] messagePools = null;
    //текущий пул, куда будет добавлено сообщение
    private DMCSocketNettyMessagePool currentPool = null;
    //пул для хранения сообщений неудачных попыток
    private DMCSocketNettyMessagePool errorPool = null;
    //ссылка на контекст канала и адрес отправителя
    private WeakReference<ChannelHandlerContext> ctx = null;
    //лог
    private DMCLog logMessageFactory = null;
    /**
     * These logs are passed on to the tasks created in getMessageThread: SQL tasks get logSQL and
     * e-mail tasks get logEmail.
     */
    private DMCLog logEmail = null;
    private DMCLog logSQL = null;
    //пришедшее HEX сообщение
    private String hexMessage = null;

    /**
     * @param pools пулы, в которые будут распределяться полученные сообщения
     */

    public DMCSocketNettyServerMessageFactoryThread(DMCLog logMessageFactory, DMCLog logEmail, DMCLog logSQL, String hexMessage, DMCSocketNettyMessagePool... pools) {
        this.logMessageFactory = logMessageFactory;
        this.logEmail = logEmail;
        this.logSQL = logSQL;
        this.hexMessage = hexMessage;
        // getMessagePool searches these pools by their pool type.
        this.messagePools = pools;
    }

    /**
     * Every task created gets this as its error pool; it stays null if never set.
     */
    public void setErrorPool(DMCSocketNettyMessagePool errorPool) {
        this.errorPool = errorPool;
    }

    public DMCSocketNettyServerMessageFactoryThread setCtx(WeakReference<ChannelHandlerContext> ctx) {
        this.ctx = ctx;
        return this;
    }

    @Override
    public void run() {
        //подготавливаем переменные
        DMCDateTimeUtils _timeUtils = new DMCDateTimeUtils().setStartWorkTime();
        // These helpers are reused for every piece of the batch; the JSON object is overwritten
        // for each piece.
        DMCHex _hex = new DMCHex();
        DMCJson _json = new DMCJson();
        // AtomicReference serves as a mutable holder that the lambda below can write to.
        AtomicReference<DMCEnumConfiguration> _messageType = new AtomicReference<>();
        ArrayList<String> messageList = new ArrayList<>();
        //подготовка списка сообщений
        String[] messages = hexMessage.replace(":msg-end:", "").split(":msg-start:");
        for (String message : messages) {
            messageList.add(message);
        }
        // Example: ":msg-start:A:msg-end::msg-start:B:msg-end:" becomes ":msg-start:A:msg-start:B"
        // after the replace and splits into "", "A" and "B". This line drops the empty string,
        // which leaves two pieces.
        messageList.removeAll(Arrays.asList("", null));
        // The lambda parameter hides the field of the same name: inside the lambda, hexMessage is
        // the current piece and this.hexMessage is the whole batch.
        messageList.forEach(hexMessage -> {
            try {
                _json.setJsonObject(_hex.decodeString(hexMessage));
                // valueOf throws IllegalArgumentException for an unknown type name, and the
                // RuntimeException branch of the catch handles it.
                _messageType.set(DMCEnumConfiguration.valueOf(_json.getStringValue("message-type")));
                // Java evaluates the receiver before the argument, so getMessagePool sets
                // currentPool before getMessageThread passes it to the new task.
                getMessagePool(_messageType.get()).addToPool(getMessageThread(_messageType.get(), _json));
            } catch (DecoderException | SQLException | RuntimeException e1) {
                // A failing piece is only reported, and the loop goes on with the next piece.
                System.out.println(DMCStatuses.CONSOLE_ERROR);
                System.out.println("ERROR-START");
                System.out.println(DMCConsoleColors.colorRedText("JSON-HASH-MSG: " + this.hexMessage));
                System.out.println(DMCConsoleColors.colorRedText("JSON-HASH-CURRENT: " + hexMessage));
                System.out.println(DMCConsoleColors.colorRedText("DMCMessageFactory -> от: " + ctx.get().channel().remoteAddress().toString() + " -> messageList -> forEach: " + e1.getLocalizedMessage()));
                System.out.println(DMCError.get().getFullErrorText(e1));
                System.out.println("ERROR-FINISH");
                System.out.println(DMCStatuses.CONSOLE_ERROR);
            }
        });
        try {
            // The count also includes pieces that failed above, because messageList is not
            // filtered by outcome.
            logMessageFactory.addLog(DMCConsoleColors.colorCayanText("DMCMessageFactory -> ") + DMCConsoleColors.colorYellowText("от: " + ctx.get().channel().remoteAddress().toString()) + " " + DMCConsoleColors.colorCayanText("-> {Сообщений:" + messageList.size() + "} -> Время сортировки: " + _timeUtils.getWorkTime()));
        } catch (IOException e) {
            System.out.println(DMCError.get().getFullErrorText(e));
        }
        messageList.clear();
    }

    /**
     * метод поиска пула
     *
     * @param messageType тип сообщения
     */
    private DMCSocketNettyMessagePool getMessagePool(DMCEnumConfiguration messageType) {
        // Every pool is visited, so when several match, the last one wins. When none matches,
        // currentPool keeps its value from an earlier piece, or null on the first piece.
        Arrays.stream(messagePools).filter(pool -> messageType == pool.getPoolType()).forEach(pool -> currentPool = pool);
        return currentPool;
    }

    /**
     * метод создания потока в зависимости от типа сообщения
     *
     * @param messageType тип сообщения
     * @param json        объект
     * @throws SQLException
     */
    private Runnable getMessageThread(DMCEnumConfiguration messageType, DMCJson json) throws SQLException {
        // Any type other than SQL and e-mail leaves this null.
        Runnable _thread = null;
        switch (messageType) {
            case SOCKET_MESSAGE_SQL:
                // SQL tasks get a connection from DMCConnection plus the "sql" field, while e-mail
                // tasks get the whole JSON text.
                _thread = new DMCSocketNettyServerMessageThreadSQL(DMCConnection.get().getConnection(), json.getStringValue("sql")).setMessagePool(currentPool).setErrorMessagePool(errorPool).setLog(logSQL);
                break;
            case SOCKET_MESSAGE_EMAIL:
                _thread = new DMCSocketNettyServerMessageThreadEmail(json.getJsonString()).setMessagePool(currentPool).setErrorMessagePool(errorPool).setLog(logEmail);
                break;
        }
        return _thread;
    }
}
