/*
 * Moves the stored run schedule forward (or backward) to the next run, working entirely on the
 * shared DMCParameters values. The runType value selects the unit: a HH:mm:ss offset converted to
 * seconds, a number of days, or a number of months, each read from runStep. The sign of the step
 * is negated when direction is BACKWARD. The step is applied to workStartTime. Unless the
 * no-increment flag is true, it is also applied to paramStart and paramEnd when those are present.
 * The instance comes from a lazily created static reached through get().
 */
package kz.welrelio.packages.configuration;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.log.DMCLog;
import kz.welrelio.packages.parameters.DMCParameters;

public class DMCUpdateConfiguration {
    /**
     * Created on the first call to get() and reused afterwards.
     */
    private static DMCUpdateConfiguration ourInstance = null;

    public static DMCUpdateConfiguration get() {
        if(ourInstance == null) {
            ourInstance = new DMCUpdateConfiguration();
        }
        return ourInstance;
    }

    /**
     * Expects runType, runStep, direction and workStartTime to be present in DMCParameters. A
     * runType that matches none of the three cases leaves every value unchanged, and only the log
     * lines are written.
     */
    public void setNewNextDateTime() throws IOException {
        // LocalTime.parse throws DateTimeParseException when runStep does not match this pattern
        // exactly, e.g. "1:30" instead of "01:30:00".
        DateTimeFormatter _datetimeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");
        int _days;
        int _months;
        DMCLog.get().addLog("Тип запуска: " + DMCParameters.get().getStringValue("runType"));
        // Если ячейка в workConfiguration не заполнена или false чтобы добавить параметры скрипту
        boolean _isNoIncrementScriptParams = DMCParameters.get().
                getBooleanValue("workConfiguration->increment-script-params->no-increment");
        switch(DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("runType"))) {
            case EVERY_TIME:
                // Прасим из строки время смещения
                LocalTime _localTime = LocalTime.parse(DMCParameters.get().getStringValue("runStep"), _datetimeFormat);
                // Вычисляем "чистое" время в секундах
                long _sec = (_localTime.getHour() * 60 * 60 + _localTime.getMinute() * 60 + _localTime.getSecond());
                // Only BACKWARD changes the sign; any other direction value shifts forward.
                switch(DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("direction"))) {
                    // Если назад то делаем время секунд отрицательным
                    case BACKWARD : _sec *= -1; break;
                }
                // The shifted time is written back under the same key, so each call steps from the
                // result of the previous one.
                DMCParameters.get().addJsonParam("workStartTime",
                        DMCParameters.get().getLocalDateTimeValue("workStartTime").plusSeconds(_sec));
                // Если ячейка не заполнена или false чтобы добавить парметры запуска
                if(!_isNoIncrementScriptParams) {
                    // The null checks leave an absent paramStart or paramEnd absent instead of
                    // failing on plusSeconds.
                    if(DMCParameters.get().getLocalDateTimeValue("paramStart") != null)
                        DMCParameters.get().addJsonParam("paramStart",
                                DMCParameters.get().getLocalDateTimeValue("paramStart").
                                        plusSeconds(_sec));
                    if(DMCParameters.get().getLocalDateTimeValue("paramEnd") != null)
                        DMCParameters.get().addJsonParam("paramEnd",
                                DMCParameters.get().getLocalDateTimeValue("paramEnd").
                                        plusSeconds(_sec));
                }
                break;
            case EVERY_DAY:
                // Here runStep must be a plain integer; a time string such as "01:00:00" makes
                // Integer.parseInt throw NumberFormatException.
                _days = Integer.parseInt(DMCParameters.get().getStringValue("runStep"));
                switch(DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("direction"))) {
                    case BACKWARD : _days *= -1; break;
                }
                // Увеличиваем здесь дату запуска
                DMCParameters.get().addJsonParam("workStartTime",
                                DMCParameters.get().getLocalDateTimeValue("workStartTime").plusDays(_days));
                if(!_isNoIncrementScriptParams) {
                    if (DMCParameters.get().getLocalDateTimeValue("paramStart") != null)
                        DMCParameters.get().addJsonParam("paramStart",
                                DMCParameters.get().getLocalDateTimeValue("paramStart").
                                        plusDays(_days));
                    if (DMCParameters.get().getLocalDateTimeValue("paramEnd") != null)
                        DMCParameters.get().addJsonParam("paramEnd",
                                DMCParameters.get().getLocalDateTimeValue("paramEnd").
                                        plusDays(_days));
                }
                break;
            case EVERY_MONTH:
                // plusMonths clamps to the last valid day, so 31 January plus 1 becomes 28 or 29
                // February, and later steps continue from that earlier day.
                _months = Integer.parseInt(DMCParameters.get().getStringValue("runStep"));
                switch(DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("direction"))) {
                    case BACKWARD : _months *= -1; break;
                }
                // Увеличиваем здесь дату запуска
                DMCParameters.get().addJsonParam("workStartTime",
                        DMCParameters.get().getLocalDateTimeValue("workStartTime").plusMonths(_months));
                if(!_isNoIncrementScriptParams) {
                    if (DMCParameters.get().getLocalDateTimeValue("paramStart") != null)
                        DMCParameters.get().addJsonParam("paramStart",
                                DMCParameters.get().getLocalDateTimeValue("paramStart").
                                        plusMonths(_months));
                    if (DMCParameters.get().getLocalDateTimeValue("paramEnd") != null)
                        DMCParameters.get().addJsonParam("paramEnd",
                                DMCParameters.get().getLocalDateTimeValue("paramEnd").
                                        plusMonths(_months));
                }
                break;
        }
        DMCLog.get().addLog("Параметры запуска переконфигурированы на следующий запуск...");
    }

    public void setLogRDBCountSource(Long countSource){

    }
}
