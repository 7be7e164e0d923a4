/*
 * General checked exception that carries only a message string.
 */
package kz.welrelio.packages.error;

public class DMCException extends Exception {
    public DMCException(String message) { super(message); }
}
