/*
 * Sends an email request through a socket client. sendMail builds a JSON message with the
 * recipients, subject, body and the stored background and logo values, hex-encodes it and queues
 * it on the Netty client's pool. One shared instance is used. setClientSocket must be called
 * before sendMail, and the two setters only matter if they are called before it. Errors during a
 * send are printed to the console instead of being passed to the caller.
 */
package kz.welrelio.packages.email;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.error.DMCErrorSendMaill;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.socket.netty.client.DMCSocketNettyClient;

public class DMCSocketEmail {
    /**
     * volatile so that the double-checked lock in get publishes a fully constructed instance to
     * other threads.
     */
    private static volatile DMCSocketEmail ourInstance = null;

    private String emailBackground = null;
    private String emailLogo = null;

    public void setEmailBackground(String emailBackground) {
        this.emailBackground = emailBackground;
    }

    public void setEmailLogo(String emailLogo) {
        this.emailLogo = emailLogo;
    }

    public static DMCSocketEmail get() throws Exception {
        if (ourInstance == null)
            synchronized (DMCSocketEmail.class){
                if (ourInstance == null) ourInstance = new DMCSocketEmail();
            }
        return ourInstance;
    }

    public void setClientSocket(DMCSocketNettyClient clientSocket) {
        this.clientSocket = clientSocket;
    }

    private DMCSocketNettyClient clientSocket = null;

    public void sendMail(String mails, String subject, String body) throws Exception {
        // Any exception thrown while building or queueing the message, including the
        // missing-client case below, is caught and printed here rather than propagated.
        try {
            if (clientSocket == null)
                throw new DMCErrorSendMaill("Не инициализирован clientSocket");

            sendSocketMessage(new DMCJson()
                    .addJsonParam("message-type",DMCEnumConfiguration.SOCKET_MESSAGE_EMAIL.toString())
                    .addJsonParam("mail", mails)
                    .addJsonParam("subject",subject)
                    .addJsonParam("body",body)
                    .addJsonParam("email-background",this.emailBackground)
                    .addJsonParam("email-logo",this.emailLogo)
                    .getJsonString());
        }
        catch (Exception ex){
            System.out.println(DMCStatuses.CONSOLE_ERROR);
            System.out.println(DMCConsoleColors.colorRedText(DMCError.get().getShortErrorText(ex)));
        }
    }

    /**
     * The JSON text is hex-encoded before it joins the client's outgoing pool, and an interrupted
     * wait in addDataToPool surfaces as InterruptedException.
     */
    private void sendSocketMessage(String message) throws InterruptedException {
        clientSocket.addDataToPool(DMCHex.get().encodeString(message));
    }

}
