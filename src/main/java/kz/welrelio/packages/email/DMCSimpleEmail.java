package kz.welrelio.packages.email;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.ImageHtmlEmail;

/**
 * Sends HTML mail through Apache Commons Email. The SMTP host and port come from the
 * mail.smtp.host and mail.smtp.port system properties, and the fallback defaults are used when
 * those are unset.
 */
public class DMCSimpleEmail {
	private HtmlEmail email = null;
	
	public DMCSimpleEmail() throws EmailException {
		email = new HtmlEmail();
		email.setHostName(System.getProperty("mail.smtp.host", "relay.mail.example"));
		email.setSmtpPort(Integer.getInteger("mail.smtp.port", 25));
		email.setCharset("utf-8");
		email.setFrom("noreply@mail.example", "DMP Platform");
	}
	
	
	
	/**
	 * Sends one HTML message to toEmail. The logo is embedded inline only if it names an existing
	 * file; if logo is null or the file is missing, the body is sent with only the trailing line
	 * breaks.
	 */
	public void sendMail(String toEmail, String subject, String body, String backgroung, String logo) throws EmailException {

		String _cidBackground = "";
		String _cidLogo = "";
		String _backgroungImage = backgroung;
		String _logoImage = logo;
		String htmlText = null;
		
		// новое письмо на каждую отправку: отправленное письмо повторно не собирается
		email = new DMCSimpleEmail().email;
		email.addTo(toEmail);
		email.setSubject(subject);

		// embed the image and get the content id
		File f = _logoImage != null ? new File(_logoImage) : null;
		if (f != null && f.exists()) {
			// embed returns the content id that the img tag must reference as "cid:" plus that id.
			_cidLogo = email.embed(f, ":dmc-logo:");
			// set the html message
			htmlText = "<html>" + body + "<br><br><br>" + "<img src=\"cid:"+ _cidLogo +"\"></html>";
		} else {
			htmlText = "<html>" + body + "<br><br><br></html>";
		}
		
		email.setHtmlMsg(htmlText);
		
		email.setSentDate(new Date());
		
		// send the email
		email.send();
	}
	
	/**
	 * Sends a fixed message with configuration/data/logo.png embedded, plus a plain-text
	 * alternative for clients that cannot show HTML.
	 */
	public void test() throws EmailException, MalformedURLException {
		String htmlEmailTemplate = ".... <img src=\"http://www.apache.org/images/feather.gif\"> ....";

		// create the email message
		HtmlEmail email = new HtmlEmail();
		email.setHostName(System.getProperty("mail.smtp.host", "relay.mail.example"));
		email.setSmtpPort(Integer.getInteger("mail.smtp.port", 25));
		email.addTo("user@mail.example");
		email.setFrom("noreply@mail.example", "DMP Platform");
		email.setSubject("Test email with inline image");

		// embed the image and get the content id
		String cid = email.embed(new File("configuration/data/logo.png"), "Apache logo");

		// set the html message
		email.setHtmlMsg("<html>The apache logo - <img src=\"cid:" + cid + "\"></html>");

		// set the alternative message
		email.setTextMsg("Your email client does not support HTML messages");

		// send the email
		email.send();
	}
	
	/**
	 * Sends the template text as it stands, with a plain-text alternative.
	 */
	public void test2() throws MalformedURLException, EmailException {
		String htmlEmailTemplate = ".... <img src=\"http://www.apache.org/images/feather.gif\"> ....";

		URL url = new URL("http://www.apache.org");

		// create the email message
		ImageHtmlEmail email = new ImageHtmlEmail();
		email.setHostName(System.getProperty("mail.smtp.host", "relay.mail.example"));
		email.setSmtpPort(Integer.getInteger("mail.smtp.port", 25));
		email.addTo("user@mail.example", "John Doe");
		email.setFrom("noreply@mail.example", "Me");
		email.setSubject("Test email with inline image");

		// set the html message
		email.setHtmlMsg(htmlEmailTemplate);

		// set the alternative message
		email.setTextMsg("Your email client does not support HTML messages");

		// send the email
		email.send();
	}
}
