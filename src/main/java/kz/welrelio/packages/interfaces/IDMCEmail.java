/*
 * Declares one mail-sending method taking five strings: recipient, subject, text, body type and
 * attachment.
 */
package kz.welrelio.packages.interfaces;

public interface IDMCEmail {
    public void sendMail(String emailTo,
                         String subject,
                         String text,
                         String bodyType,
                         String attachment);
}
