package kz.welrelio.packages.email;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class DMCEmail {
    ArrayList<String> attachFiles = null;
    private Properties properties = null;
    private Session session = null;
    private MimeMessage message = null;

    public DMCEmail() {
        this.properties = new Properties();
        properties.setProperty("mail.smtp.host", "mail-relay.example");
        properties.setProperty("mail.smtp.port","25");
        properties.setProperty( "mail.smtp.auth", "false");
        session = Session.getDefaultInstance(properties);
        message = new MimeMessage(this.session);
    }

    public void sendMail(String toEmail, String subject, String body) throws MessagingException, IOException {
        String _cid = "";
        String _logoImage = System.getProperty("user.dir") + File.separator + "../configuration/data/logo.png";
        
        message.addHeader("Content-type", "text/HTML; charset=UTF-8");
        message.addHeader("format", "flowed");
        message.setFrom(new InternetAddress("noreply@mail-relay.example", "DMC-Mail"));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail, false));
        message.setSubject(subject, "UTF-8");

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart messageBodyPart = null;
        if (attachFiles != null && attachFiles.size() > 0) {
            for (String _fileName: attachFiles) {
                messageBodyPart = new MimeBodyPart();
                FileDataSource source = new FileDataSource(_fileName);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(new File(_fileName).getName());
                multipart.addBodyPart(messageBodyPart);
            }
        }

        File f = new File(_logoImage);
        if (f.exists()) {
            messageBodyPart = new MimeBodyPart();
            _cid = getContentId();
            String htmlText = "<html>" + body + "<br><br><br><img src=\"cid:" + _cid + "\"></html>";
            messageBodyPart.setContent(htmlText, "text/html; charset=UTF-8");
            multipart.addBodyPart(messageBodyPart);
            messageBodyPart = new MimeBodyPart();
            messageBodyPart.setDataHandler(new DataHandler(new FileDataSource(_logoImage)));
            messageBodyPart.setContentID("<" + _cid + ">");
            messageBodyPart.setDisposition("inline");
            multipart.addBodyPart(messageBodyPart);
        }

        message.setContent(multipart);
        message.setSentDate(new Date());

        Transport.send(message);
    }

    public void setAttachedFileToEmail(ArrayList<String> attachFiles) {
        this.attachFiles = attachFiles;
    }

    private String getContentId() {
        return System.currentTimeMillis() + "-" + (long) System.currentTimeMillis() * 2;
    }
}
