/*
 * Message-only checked exception, distinct so callers can catch it on its own.
 */
package kz.welrelio.packages.error;

public class DMCErrorZeroDownload extends Exception {

    public DMCErrorZeroDownload(String message){
        super(message);
    }

}
