/*
 * Message-only checked exception, kept as its own type for targeted catch blocks.
 */
package kz.welrelio.packages.error;

public class DMCErrorDeleteFile extends Exception {
    public DMCErrorDeleteFile(String message) {
        super(message);
    }
}
