/*
 * Checked exception that only carries a message, so callers can catch it separately.
 */
package kz.welrelio.packages.error;

public class DMCErrorAppendFileToParquet extends Exception {
    public DMCErrorAppendFileToParquet(String message){
        super(message);
    }
}
