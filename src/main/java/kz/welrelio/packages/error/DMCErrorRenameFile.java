/*
 * Checked exception holding just a message, so callers can catch this case on its own.
 */
package kz.welrelio.packages.error;

public class DMCErrorRenameFile extends Exception {
    public DMCErrorRenameFile(String message) {
        super(message);
    }
}
