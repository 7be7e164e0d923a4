/*
 * Sends mail through each of the package's mail classes to a GreenMail SMTP server and inspects
 * what arrives: subjects, recipient counts and MIME parts. The server listens on the port given by
 * the mail.smtp.port system property and is started once for all tests. Each test starts with
 * empty mailboxes. received waits for a total count and returns every message so far in arrival
 * order. parts lists only the top-level parts of a multipart message.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import kz.welrelio.packages.datadownload.DMCDataDownloadMail;
import kz.welrelio.packages.email.DMCEmail;
import kz.welrelio.packages.email.DMCEmailTemplate;
import kz.welrelio.packages.email.DMCEmail_old;
import kz.welrelio.packages.email.DMCSimpleEmail;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.parameters.DMCParameters;

/** Почта через GreenMail на 127.0.0.1 (mail.smtp.host / mail.smtp.port) */
class EmailTest {

    static GreenMail mail;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        // The mail.smtp.port property must be set, since unboxing a null from Integer.getInteger
        // would fail here.
        mail = new GreenMail(new ServerSetup(Integer.getInteger("mail.smtp.port"), "127.0.0.1", "smtp"));
        mail.start();
    }

    @BeforeEach
    void purge() throws Exception {
        // Emptying the boxes keeps counts and indexes in received() relative to the current test.
        mail.purgeEmailFromAllMailboxes();
    }

    @Test
    void htmlMailWithInlineLogoAndAttachmentGoesToAnAddressList() throws Exception {
        Path logo = Files.write(dir.resolve("logo.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Path report = Files.writeString(dir.resolve("report.csv"), "a;b\n1;2\n");
        DMCEmail email = new DMCEmail();
        email.setAttachedFileToEmail(new ArrayList<>(List.of(report.toString())));
        email.sendMail("a@dmc.test, b@dmc.test", "Отчет", "Тело <b>письма</b>", null, logo.toString());

        MimeMessage[] got = received(2);
        assertEquals("Отчет", got[0].getSubject());
        assertEquals(2, got[0].getAllRecipients().length);
        List<BodyPart> parts = parts(got[0]);
        assertEquals(3, parts.size());
        assertEquals("report.csv", parts.get(0).getFileName());
        // Carriage returns are removed because the attachment may arrive with CRLF line ends.
        assertEquals("a;b\n1;2\n", new String(parts.get(0).getInputStream().readAllBytes()).replace("\r", ""));
        String html = (String) parts.get(1).getContent();
        assertTrue(html.contains("Тело <b>письма</b>"));
        String cid = ((MimeMultipart) got[0].getContent()).getBodyPart(2).getHeader("Content-ID")[0];
        // The Content-ID value is wrapped in angle brackets, which the HTML's cid: reference
        // leaves out.
        assertTrue(html.contains("cid:" + cid.substring(1, cid.length() - 1)));
        assertEquals(Part.INLINE, parts.get(2).getDisposition());
    }

    @Test
    void jsonAddressesGetOneMailEachWithoutLogoWhenItIsMissing() throws Exception {
        DMCJson json = new DMCJson().setJsonObject("{\"system\":{\"e-mail\":\"c@dmc.test,d@dmc.test\"},"
                + "\"file-configuration\":{\"email-logo\":\"" + dir.resolve("none.png") + "\"}}");
        new DMCEmail().setJson(json).sendMail("Событие", "Текст события");

        for (MimeMessage m : received(2)) { // по письму на адрес, только HTML-часть
            assertEquals(1, m.getAllRecipients().length);
            assertEquals(1, parts(m).size());
            assertTrue(((String) parts(m).get(0).getContent()).contains("Текст события"));
        }
    }

    @Test
    void oldAndSimpleMailsArriveOnceWithTheirSubject() throws Exception {
        new DMCEmail_old().sendMail("e@dmc.test", "Старое", "Тело старого", null, null);
        MimeMessage old = received(1)[0];
        assertEquals("Старое", old.getSubject());
        assertTrue(((String) parts(old).get(0).getContent()).contains("Тело старого"));
        // The pause gives a duplicate send time to arrive before the count is checked again.
        Thread.sleep(500);
        assertEquals(1, mail.getReceivedMessages().length);

        mail.purgeEmailFromAllMailboxes();
        Path logo = Files.write(dir.resolve("simple-logo.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        new DMCSimpleEmail().sendMail("f@dmc.test", "Простое", "Тело простого", null, logo.toString());
        MimeMessage simple = received(1)[0];
        assertEquals("Простое", simple.getSubject());
        String raw = GreenMailUtil.getWholeMessage(simple);
        assertTrue(raw.contains("simple-logo.png"), raw);
        // Reusing one sender object shows that the second message goes only to its own address and
        // does not also go to earlier ones.
        DMCSimpleEmail again = new DMCSimpleEmail();
        again.sendMail("g@dmc.test", "Без логотипа", "Тело", null, null);
        assertEquals("Без логотипа", received(2)[1].getSubject());
        // тот же отправитель, второе письмо только своему адресату
        again.sendMail("k@dmc.test", "Второе", "Тело", null, null);
        MimeMessage second = received(3)[2];
        assertEquals("Второе", second.getSubject());
        assertEquals(1, second.getAllRecipients().length);
    }

    @Test
    void eventTemplateTakesTheSevenValuesItsCallersPass() {
        String text = String.format(DMCEmailTemplate.getEmailEventComputing(),
                "критично", "описание", 12, "work_name", "<li>событие</li>", "00:01", "01.01.2024 00:00:00");
        assertTrue(text.contains("критично") && text.contains("<li>событие</li>") && text.contains("01.01.2024 00:00:00"));
    }

    @Test
    void downloadErrorMailGoesToTheWorkAddress() throws Exception {
        // Values go into the shared DMCParameters singleton that sendErrorMail reads. The subject
        // joins source and section with a dot, and the body shows smallError in bold.
        DMCParameters.get().addJsonParam("email", "h@dmc.test")
                .addJsonParam("dataSourceName", "SRC").addJsonParam("dataSection", "SEC")
                .addJsonParam("smallError", "boom").addJsonParam("fullError", "boom at line 1")
                .addJsonParam("downloadStartTime", LocalDateTime.now().minusMinutes(1));
        DMCDataDownloadMail.get().sendErrorMail();

        MimeMessage m = received(1)[0];
        assertEquals("DMC-Error & Cancel-Download - SRC.SEC", m.getSubject());
        assertTrue(((String) parts(m).get(0).getContent()).contains("Ошибка: <strong>boom</strong>"));
    }

    private static MimeMessage[] received(int count) {
        // The wait lasts up to 10 seconds for the total count, including messages received earlier
        // in the test.
        assertTrue(mail.waitForIncomingEmail(10000, count));
        return mail.getReceivedMessages();
    }

    /**
     * Only the top-level parts are listed; a nested multipart would show up as one entry.
     */
    private static List<BodyPart> parts(MimeMessage m) throws Exception {
        MimeMultipart mp = (MimeMultipart) m.getContent();
        List<BodyPart> list = new ArrayList<>();
        for (int i = 0; i < mp.getCount(); i++) {
            list.add(mp.getBodyPart(i));
        }
        return list;
    }
}
