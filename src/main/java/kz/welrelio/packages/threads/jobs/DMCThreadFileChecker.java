/*
 * Runnable check that hashes the file at fileName with MD5 and compares the uppercase hex digest
 * with "last-checksumm" in the "system" object of the JSON string it was given. With no stored sum
 * it only saves the current one. When the sums differ, it saves the new sum with an SQL update on
 * the given connection and then sends an HTML warning mail. Every exception inside run is caught
 * and ignored, so a failed read, query or mail ends the job with no trace.
 */
package kz.welrelio.packages.threads.jobs;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.time.LocalDateTime;

import javax.xml.bind.DatatypeConverter;

import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.email.DMCEmail;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.json.DMCJson;

public class DMCThreadFileChecker implements Runnable {

    private String fileName = null;
    private Connection connection = null;
    private String json = null;
    private JsonObject sourceJson = null;

    public DMCThreadFileChecker(String fileName, Connection connection, String json) {
        this.fileName = fileName;
        this.connection = connection;
        this.json = json;
    }

    @Override
    public void run() {

        // Проверяет состояние файла. Изменилась ли контрольная сумма данного файла
        try {
            JsonObject sourceJson = new DMCJson().setJsonObject(json).getJsonObject();
            DMCJson dmcJson = new DMCJson().setJsonObject(sourceJson.get("system").getAsJsonObject());
            String lastCheckSumm = dmcJson.getStringValue("last-checksumm");

            byte[] b = new byte[0];
            b = Files.readAllBytes(Paths.get(fileName));
            byte[] hash = MessageDigest.getInstance("MD5").digest(b);
            String actual = DatatypeConverter.printHexBinary(hash);

            // A null stored sum marks the first check, so the digest becomes the baseline and no
            // mail is sent.
            if (lastCheckSumm != null) {
                if (!lastCheckSumm.equals(actual)) {

                    // The new sum is stored before mailing, so if sending fails the next run
                    // compares against the new value and does not warn again.
                    updateCheckSumm(dmcJson, actual);
                    sendWarningMail(sourceJson);
                }
            } else {

                updateCheckSumm(dmcJson, actual);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs the checksum update built from the system JSON. Parameter 1 is the hex digest and
     * parameter 2 is that object's "id-work" value, sent over the connection passed to the
     * constructor.
     */
    private void updateCheckSumm(DMCJson dmcJson, String actual) throws Exception {

        DMCSql dmcSql = new DMCSql().setDmcJson(dmcJson);
        DMCDBUtil dmcdbUtil = new DMCDBUtil().setConnection(connection, DMCEnumConfiguration.CDB_CONFIGURATION);

        dmcdbUtil
                .setPreparedStatement(dmcSql.getSqlUpdateLastCheckSumm())
                .setStringParam(1, actual)
                .setIntParam(2, dmcJson.getIntValue("id-work"))
                .executePreparedStatement();
    }

    /**
     * Works on the full source JSON rather than its system part. So description and id-work are
     * read through "system->" paths, and the whole object is handed to the mailer along with the
     * subject and the HTML body stamped with the current time.
     */
    private void sendWarningMail(JsonObject sourceJson) throws Exception {

        DMCJson _dmcJson = new DMCJson().setJsonObject(sourceJson);
        DMCEmail _email = new DMCEmail();
        StringBuilder _warningText = new StringBuilder();

        _warningText.append("Уважаемый коллега!<br>")
                .append("Cистема по управлению данными <strong>\"DMC\"</strong> уведомляем вас о том,<br>")
                .append("что контрольная сумма исполняемого(запускаемого) файла изменилась.<br>")
                .append("Название расчета: <strong>" + _dmcJson.getStringValue("system->description") + "</strong><br>")
                .append("Системное название: <strong>" + _dmcJson.getStringValue("system->id-work") + "</strong><br><br>")
                .append("Время уведомления: <strong>" + LocalDateTime.now().format(DMCDateTimeUtils.get().format_5) + "</strong><br>");

        _email.setJson(_dmcJson).sendMail("DMC - CheckSumm - Warning", _warningText.toString());
    }
}
