/*
 * Checked exception that DMCSocketEmail.sendMail throws when no client socket is set.
 */
package kz.welrelio.packages.error;

public class DMCErrorSendMaill extends Exception {
    public DMCErrorSendMaill(String message){
        super(message);
    }
}
