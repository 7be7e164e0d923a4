/*
 * Checks the file checker job against one file on disk. It stores the file's checksum in the
 * computing row of work 3 and mails a warning only when a stored sum differs from the new one.
 * Three runs cover the cases: no stored sum, the same sum, and changed content.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.threads.jobs.DMCThreadFileChecker;

/** Контроль контрольной суммы запускаемого файла */
class FileCheckerTest {

    private static String checksum() throws Exception {
        try (ResultSet r = TestDatabase.jdbc().createStatement().executeQuery("SELECT LAST_CHECKSUMM FROM DMC.cat_id10_computing WHERE ID_WORK = 3")) {
            r.next();
            return r.getString(1);
        }
    }

    /**
     * Builds the job's parameters, with each arrow path nested under "system"; a null lastChecksum
     * stands for a work with no sum stored yet.
     */
    private static String params(String lastChecksum) {
        return new DMCJson().addJsonParam("system->id-work", 3).addJsonParam("system->type-computing", "СT_PRODUCTION")
                .addJsonParam("system->e-mail", "owner@dmc.test").addJsonParam("system->description", "Расчет")
                .addJsonParam("system->last-checksumm", lastChecksum).getJsonString();
    }

    @Test
    void changedChecksumIsStoredAndReportedOnce(@TempDir Path dir) throws Exception {
        TestDatabase.loadSchema();
        TestDatabase.jdbc().createStatement().execute("INSERT INTO DMC.cat_id10_computing (ID_WORK, WORK_NAME) VALUES (3, 'app')");
        Path app = Files.writeString(dir.resolve("app.jar"), "version 1");
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
        mail.start();
        try {
            // первая проверка: суммы еще нет, сохраняется без письма
            new DMCThreadFileChecker(app.toString(), TestDatabase.jdbc(), params(null)).run();
            String first = checksum();
            // The stored sum is 32 characters long.
            assertEquals(32, first.length());

            // та же сумма: ничего не меняется
            new DMCThreadFileChecker(app.toString(), TestDatabase.jdbc(), params(first)).run();
            assertEquals(0, mail.getReceivedMessages().length);

            // Changing the content changes the sum. Exactly one warning then arrives, and the new
            // sum replaces the old one in the row.
            Files.writeString(app, "version 2");
            new DMCThreadFileChecker(app.toString(), TestDatabase.jdbc(), params(first)).run();
            assertNotEquals(first, checksum());
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("DMC - CheckSumm - Warning", mail.getReceivedMessages()[0].getSubject());
        } finally {
            // Stopping in finally frees the SMTP port even when an assertion fails.
            mail.stop();
        }
    }
}
