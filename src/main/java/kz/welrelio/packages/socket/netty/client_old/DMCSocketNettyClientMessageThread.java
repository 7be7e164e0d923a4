/*
 * Sends one text message through sendMessage and retries on failure, stopping at the first call
 * that returns without throwing. It makes up to 50 attempts and pauses 5 seconds after each failed
 * one. Each failure is printed in red with its full error text, and if every attempt fails a final
 * line reports the count.
 */
package kz.welrelio.packages.socket.netty.client_old;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.error.DMCError;

public class DMCSocketNettyClientMessageThread implements Runnable {
    private final DMCSocketNettyClient client;
    private final String msgText;


    public DMCSocketNettyClientMessageThread(String _msgText, DMCSocketNettyClient _client) {
        msgText = _msgText;
        client = _client;
    }


    public void run() {
        // пытаемся отправить сообщение, если удалось - не
        // производим повторных попыток отправки
        boolean _messageSended = false;
        // The counter starts at 1 and is bumped before each pause, so there are 50 sends: the one
        // at count 50 fails, the count becomes 51, and the loop ends.
        int countAllTry = 50;
        int countCurrentTry = 1;
        do {
            try {
                client.sendMessage(msgText);
                _messageSended = true;
            } catch (Exception e) {
                System.out.println("----------------------------------------------------------------------");
                System.out.println("----------------------------------------------------------------------");
                System.out.println("----------------------------------------------------------------------");
                System.out.println(DMCConsoleColors.colorRedText(
                        DMCError.get().getFullErrorText(e)
                ));
                try {
                    countCurrentTry++;
                    System.out.println("Ожидание 5 сек. перед повторной ("+countCurrentTry+") попыткой отправки сообщения...");
                    System.out.println("----------------------------------------------------------------------");
                    System.out.println("----------------------------------------------------------------------");
                    System.out.println("----------------------------------------------------------------------");
                    // An interrupted sleep is only logged, and the next attempt follows at once.
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    System.out.println("DMCSocketNettyClientMessageThread - Thread.sleep(5000) ERROR");
                }
            }
        } while (_messageSended == false && countCurrentTry <= countAllTry);
        if (_messageSended == false) {
            // After 50 failures this prints 51, and the pause after the last failure has already
            // run.
            System.out.println("Закончились попытки повторной отправки сообщения... было совершено попыток: "+countCurrentTry);
        }
    }
}
