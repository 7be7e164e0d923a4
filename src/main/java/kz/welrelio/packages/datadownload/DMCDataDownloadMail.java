/*
 * Builds and sends HTML notification emails about a data download run, one per outcome: an error
 * with restart, an error with cancellation, an unexpected error, and a warning that the source had
 * no data. Every message reads the recipient, source name, error texts and the email background
 * and logo from the shared DMCParameters store, so those values need to be set before a send
 * method is called. Each body embeds the download's input parameters from getParams and the
 * elapsed run time from getWorkTime, which measures from the stored "downloadStartTime" to the
 * moment of sending. Callers obtain the object through get.
 */
package kz.welrelio.packages.datadownload;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.mail.MessagingException;

import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.email.DMCEmail;
import kz.welrelio.packages.parameters.DMCParameters;

public class DMCDataDownloadMail {

    /**
     * Holds the single instance handed out by get; it stays null until the first call.
     */
    private static DMCDataDownloadMail ourInstance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static DMCDataDownloadMail get() throws IOException {
        if (ourInstance == null) {
            synchronized (DMCDataDownloadMail.class) {
                ourInstance = new DMCDataDownloadMail();
            }
        }
        return ourInstance;
    }

    /**
     * Sends the notice that the download failed and will be restarted, with the short error from
     * "smallError" and the full text from "fullError". Any exception from sendMail propagates to
     * the caller, so the console line after it is printed only when the send returned normally.
     */
    public void sendWaitAndRestartMail() throws IOException, MessagingException, GeneralSecurityException {
        DMCEmail _email = new DMCEmail();
        // The subject is a fixed prefix plus the source name. The end time in the body comes from
        // a separate now() call from the one inside getWorkTime, so the two can differ by a few
        // milliseconds.
        _email.sendMail(DMCParameters.get().getStringValue("email"),
                "DMC-Wait & Restart-Download - " + DMCParameters.get().getDownloadDataSourceName(),
                "Уважаемый коллега!<br>" +
                        "Cистема по управлению данными <strong>\"DMC\"</strong> уведомляем вас о том,<br>" +
                        "что при загрузке данных с источника возникла ошибка<strong style=\"color: red;\"> (загрузка будет перезапущена)</strong>.<br><br>" +
                        "Источник данных: <strong>" + DMCParameters.get().getDownloadDataSourceName() + "</strong><br><br>" +
                        "Входные параметры загрузки: <strong>" + getParams() + "</strong><br><br>" +
                        "Ошибка: <strong>" + DMCParameters.get().getStringValue("smallError") + "</strong><br><br>" +
                        "Полный текст ошибки: <strong>" + DMCParameters.get().getStringValue("fullError") + "</strong><br><br>" +
                        "Время работы: <strong>" + getWorkTime() + "</strong><br>" +
                        "Завершение загрузки в: <strong>" + LocalDateTime.now().format(DMCDateTimeUtils.get().format_5) + "</strong>",
                DMCParameters.get().getStringValue("file-configuration->email-background"),
                DMCParameters.get().getStringValue("file-configuration->email-logo"));
        System.out.println("Почта отправлена...");
    }

    /**
     * Uses the same layout as sendWaitAndRestartMail, but the subject and the red marker state
     * that the download will be stopped instead of restarted.
     */
    public void sendErrorMail() throws IOException, MessagingException, GeneralSecurityException {
        DMCEmail _email = new DMCEmail();
        _email.sendMail(DMCParameters.get().getStringValue("email"),
                "DMC-Error & Cancel-Download - " + DMCParameters.get().getDownloadDataSourceName(),
                "Уважаемый коллега!<br>" +
                        "Cистема по управлению данными <strong>\"DMC\"</strong> уведомляем вас о том,<br>" +
                        "что при загрузке данных с источника возникла ошибка<strong style=\"color: red;\"> (загрузка будет прекращена)</strong>.<br><br>" +
                        "Источник данных: <strong>" + DMCParameters.get().getDownloadDataSourceName() + "</strong><br><br>" +
                        "Входные параметры загрузки: <strong>" + getParams() + "</strong><br><br>" +
                        "Ошибка: <strong>" + DMCParameters.get().getStringValue("smallError") + "</strong><br><br>" +
                        "Полный текст ошибки: <strong>" + DMCParameters.get().getStringValue("fullError") + "</strong><br><br>" +
                        "Время работы: <strong>" + getWorkTime() + "</strong><br>" +
                        "Завершение загрузки в: <strong>" + LocalDateTime.now().format(DMCDateTimeUtils.get().format_5) + "</strong>",
                DMCParameters.get().getStringValue("file-configuration->email-background"),
                DMCParameters.get().getStringValue("file-configuration->email-logo"));
        System.out.println("Почта отправлена...");
    }

    /**
     * Sends the unexpected-error notice. Its body warns that data may have loaded while the status
     * stayed PROCESSING instead of STAND BY, and that the date parameters were not moved to the
     * next date.
     */
    public void sendErrorOtherMail() throws IOException, MessagingException, GeneralSecurityException {
        DMCEmail _email = new DMCEmail();
        _email.sendMail(DMCParameters.get().getStringValue("email"),
                "DMC-Error - Other-Download - " + DMCParameters.get().getDownloadDataSourceName(),
                "Уважаемый коллега!<br>" +
                        "Cистема по управлению данными <strong>\"DMC\"</strong> уведомляем вас о том,<br>" +
                        "что при загрузке данных с источника возникла ошибка<strong style=\"color: red;\"> (непредвиденная ошибка)</strong>.<br>" +
                        "Возможно, что данные загрузились, но статус не был измененс с <strong>PROCESSING</strong> на <strong>STAND BY</strong>,<br>" +
                        "а также параметры дат не были переконфигурированны на следующую дату.<br><br>" +
                        "Источник данных: <strong>" + DMCParameters.get().getDownloadDataSourceName() + "</strong><br><br>" +
                        "Входные параметры загрузки: <strong>" + getParams() + "</strong><br><br>" +
                        "Ошибка: <strong>" + DMCParameters.get().getStringValue("smallError") + "</strong><br><br>" +
                        "Полный текст ошибки: <strong>" + DMCParameters.get().getStringValue("fullError") + "</strong><br><br>" +
                        "Время работы: <strong>" + getWorkTime() + "</strong><br>" +
                        "Завершение загрузки в: <strong>" + LocalDateTime.now().format(DMCDateTimeUtils.get().format_5) + "</strong>",
                DMCParameters.get().getStringValue("file-configuration->email-background"),
                DMCParameters.get().getStringValue("file-configuration->email-logo"));
        System.out.println("Почта отправлена...");
    }

    /**
     * Sends the warning that the source had no data for this run. Unlike the error mails, it
     * carries no error text. Its body shows the "data-download" configuration block, where
     * "zero-warning": 0 turns off this email and "zero-validation": 1 controls the source
     * readiness information.
     */
    public void sendZeroCountWarning() throws IOException, MessagingException, GeneralSecurityException {
        DMCEmail _email = new DMCEmail();
        _email.sendMail(DMCParameters.get().getStringValue("email"),
                "DMC-Warning - ZeroCount-Download - " + DMCParameters.get().getDownloadDataSourceName(),
                "Уважаемый коллега!<br>" +
                        "Cистема по управлению данными <strong>\"DMC\"</strong> уведомляем вас о том,<br>" +
                        "что для очередной загрузки отсутствуют данные на источнике<strong style=\"color: red;\"> (отсутствие данных на источнике)</strong>.<br>" +
                        "Возможно, что это нормальная ситуация и вы <strong>не хотите</strong>, чтобы письмо с этим уведомлением приходило при загрузке данного источника.<br>" +
                        "Если это так, то вам необходимо изменить значения в некоторых параметрах конфигурации:<br>" +
                        "{<br> &nbsp;<span style=\"color: red;\"> <strong>\"data-download\"</strong></span>: {<br>" +
                        "&nbsp;&nbsp;&nbsp;&nbsp;<strong style=\"color: green;\">\"zero-warning\": 0</strong>, &lt;- Отвечает за уведомление по почте<br>" +
                        "&nbsp;&nbsp;&nbsp;&nbsp;<strong style=\"color: green;\">\"zero-validation\": 1</strong> &lt;- Отвечает за информацию о готовности источника<br>" +
                        "&nbsp;}<br>" +
                        "}<br><br>" +
                        "Источник данных: <strong>" + DMCParameters.get().getDownloadDataSourceName() + "</strong><br><br>" +
                        "Входные параметры загрузки: <strong>" + getParams() + "</strong><br><br>" +
                        "Время работы: <strong>" + getWorkTime() + "</strong><br>" +
                        "Завершение загрузки в: <strong>" + LocalDateTime.now().format(DMCDateTimeUtils.get().format_5) + "</strong>",
                DMCParameters.get().getStringValue("file-configuration->email-background"),
                DMCParameters.get().getStringValue("file-configuration->email-logo"));
        System.out.println("Почта отправлена...");
    }

    /**
     * Describes the run's input parameters. The start and end keys come from getParamStart and
     * getParamEnd and are then looked up as values, so the checks below test the configured
     * values. For example, start "100" and end "200" give "100 - 200", and start "100" with no end
     * gives "100". With no start, a "lastSequence" of "42" gives the sequence label followed by
     * 42.
     */
    private String getParams(){
        String _paramStart = DMCParameters.get().getStringValue(DMCParameters.get().getParamStart());
        String _paramEnd   = DMCParameters.get().getStringValue(DMCParameters.get().getParamEnd());
        String _getSequence = DMCParameters.get().getStringValue("lastSequence");

        // This default text is kept when neither a start value nor a sequence exists; it says the
        // parameters are absent because the source is overwritten.
        String _params = "отсутствуют (источник перезаписывается)";

        if(_paramStart != null && _paramEnd != null){
            _params = _paramStart + " - " + _paramEnd;
        }
        else if(_paramStart != null && _paramEnd == null){
            _params = _paramStart;
        }
        else if(_getSequence != null){
            _params = "Загрузка по сиквенсу: " + _getSequence;
        }
        return _params;
    }

    /**
     * Returns the time elapsed since "downloadStartTime", formatted by
     * DMCDateTimeUtils.getWorkTime.
     */
    private String getWorkTime(){
        // Both times are converted to epoch milliseconds in the system default zone so they can be
        // subtracted. A run started 90 seconds earlier passes 90000 to the formatter.
        long _startTime = DMCParameters.get().getLocalDateTimeValue("downloadStartTime").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long _endTime = LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return DMCDateTimeUtils.get().getWorkTime(_endTime - _startTime);
    }
}
