/*
 * Sends HTML e-mail over SMTP with JavaMail, connecting the transport for each message and closing
 * it afterwards. The constructor prepares the session, the transport and a single MimeMessage that
 * every send fills again. The five-argument sendMail assembles attachments, the HTML body and an
 * optional inline logo into a multipart message. The two-argument form sends to each
 * comma-separated address read from the DMCJson given to setJson, and it stops at the first
 * failure.
 */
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
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import kz.welrelio.packages.json.DMCJson;

public class DMCEmail_old {

	ArrayList<String> attachFiles = null;
	private Properties properties = null;
	private Session session = null;
	private Transport transport = null;
	
	private MimeMessage message = null;

	// Настройки конфигурационного файла (email)
	private DMCJson json = null;

	/**
	 * No connection is opened here; only the transport object is obtained, so construction fails
	 * only when no smtp provider is available.
	 */
	public DMCEmail_old() throws NoSuchProviderException {
		properties = new Properties();
		properties.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "relay.mail.example"));
		properties.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
		properties.setProperty("mail.smtp.auth", "false");
		properties.setProperty("mail.smtp.timeout", "5000");
		properties.setProperty("mail.smtp.connectiontimeout", "5000");

		// getDefaultInstance returns the JVM-wide default session; properties given after it first
		// exists are not applied.
		session = Session.getDefaultInstance(properties);
		transport = session.getTransport("smtp");
		// This one message object serves every sendMail call: setters replace earlier values,
		// while addHeader appends another copy of each header on each call.
		message = new MimeMessage(session);
	}

	public DMCEmail_old setJson(DMCJson json) {
		this.json = json;
		return this;
	}

	/**
	 * 
	 * @param toEmail
	 *            - email developers
	 * @param subject
	 *            - name mail
	 * @param body
	 *            - content of mail
	 * @throws MessagingException
	 * @throws IOException
	 */
	public void sendMail(String toEmail, String subject, String body, String backgroung, String logo)
			throws MessagingException, IOException {
		
		// Конвертируем e-mail
		InternetAddress[] address = InternetAddress.parse(toEmail, false);
		
		String _cidBackground = "";
		String _cidLogo = "";
		String _backgroungImage = backgroung;
		String _logoImage = logo;
		String htmlText = null;
		
		 try
		 {
			 message.addHeader("Content-type", "text/HTML; charset=UTF-8");
			 message.addHeader("format", "flowed"); 
			
			message.setFrom(new InternetAddress("noreply@mail.example", "DMC-Mail"));// отправитель
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail, false));// получатель
			message.setSubject(subject, "UTF-8");// заголовок сообщения
			
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart messageBodyPart = null;

			// attachFiles is read on every call, so a list set once is attached to each later
			// message.
			if ((attachFiles != null) && (attachFiles.size() > 0)) {
				for (String _fileName : attachFiles) {
					// Прикрепляем файлы из коллекции attachFiles
					messageBodyPart = new MimeBodyPart();
					FileDataSource source = new FileDataSource(_fileName);
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(new File(_fileName).getName());
					multipart.addBodyPart(messageBodyPart);
				}
			}

			File f;
			// f stays null when no logo path is given; the null check in the condition
			// short-circuits before f.exists() is reached.
			f = _logoImage != null ? new File(_logoImage) : null;
			if (_logoImage != null && f.exists()) {
				
				// Прикрепляем логотип
				
				_cidBackground = getContentId();
				_cidLogo = getContentId();
				// The same id links the img source, written as cid:id, to the image part's
				// Content-ID, which is wrapped in angle brackets.
				htmlText = "<html>" + body + "<br><br><br>" + "<img src=\"cid:"+ _cidLogo +"\"></html>";
				setContent(multipart, htmlText);
				
				messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContentID("<" + _cidLogo + ">");
				messageBodyPart.setDataHandler(new DataHandler(new FileDataSource(_logoImage)));
				messageBodyPart.setDisposition("inline");
				multipart.addBodyPart(messageBodyPart);
			} else {
				htmlText = "<html>" + body + "<br><br><br></html>";
				setContent(multipart, htmlText);
			}

			message.setContent(multipart);
			message.setSentDate(new Date());
			
			// Connects on every send, and the finally block always closes, so each message uses
			// its own connection. Recipients come from the array parsed before the try, so a
			// malformed address throws before any connection or close happens.
			this.transport.connect();
			this.transport.sendMessage(message, address);
		} finally {
			this.transport.close();
		}
	}

	/**
	 * Отправить сообщение на все адреса из конфигурационного файла
	 * 
	 * @param subject
	 * @param body
	 * @throws Exception
	 */
	public void sendMail(String subject, String body) throws Exception {
		// Addresses are sent in order, and the first exception ends the loop, so later addresses
		// receive nothing. The catch only prints the message, so callers never see an exception
		// despite the throws clause, and OK is printed regardless. setJson must be called first.
		try {
			System.out.println("Конфигурация почты: " + json.toString());
			String[] mails = json.getStringValue("system->e-mail").split(",");
			for (String mail : mails) {
				sendMail(mail, subject, body, 
						json.getStringValue("file-configuration->email-background"),
						json.getStringValue("file-configuration->email-logo"));
			}
		} catch (Exception ex) {
			System.out.println(ex.getLocalizedMessage());
		} finally {
			System.out.println("OK");
		}
	}
	
	/**
	 * Adds the body as a UTF-8 text/html part, placed after any attachment parts and before the
	 * logo part.
	 */
	private void setContent(MimeMultipart multipart, String htmlText) throws MessagingException {
		 MimeBodyPart messageBodyPart = new MimeBodyPart();
         messageBodyPart.setContent(htmlText, "text/html; charset=UTF-8");
         multipart.addBodyPart(messageBodyPart);
	}

	/**
	 * input addres file attached email
	 * 
	 * @param attachFiles
	 */
	public void setAttachedFileToEmail(ArrayList<String> attachFiles) {
		// Stores the caller's list itself rather than a copy.
		this.attachFiles = attachFiles;
	}

	/**
	 * generate id
	 * 
	 * @return
	 */
	private String getContentId() {
		// Joins one clock reading with twice another; at 1000 ms, for example, the result is
		// 1000-2000, and the two readings can differ if the clock ticks between them.
		return System.currentTimeMillis() + "-" + System.currentTimeMillis() * 2;
	}
}
