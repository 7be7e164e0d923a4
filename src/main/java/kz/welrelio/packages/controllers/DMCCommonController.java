/*
 * Runs one execution of a scheduled job. It decodes a hex-encoded JSON launch parameter into
 * system, config, paths and app sections and offers typed lookups over them. Through an
 * IDMCMessage prepared-statement channel it records the run's start, log lines, validation data
 * and its finish or error outcome, and it sends status mails. The expected order is
 * get(mainClass), setParams(hex), startWork(), then the job's own work using log, addEvent and
 * createValidationInfo, and finally finishWork() or errorWork(...), both of which end the JVM
 * through System.exit. The system flag is-manual-start chooses most branches. Automatic runs try a
 * Netty socket before a database connection, run a PID heartbeat thread, advance date parameters
 * and dependencies, and send finish or error mail, while manual runs connect straight to the
 * database and skip those steps.
 */
package kz.welrelio.packages.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.mail.NoSuchProviderException;

import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSocketMessageUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.email.DMCEmailTemplate;
import kz.welrelio.packages.email.DMCSocketEmail;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.filesystems.DMCPath;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.interfaces.IDMCController;
import kz.welrelio.packages.interfaces.IDMCMessage;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.socket.netty.address.DMCSocketNettyServerAddress;
import kz.welrelio.packages.socket.netty.client.DMCSocketNettyClient;
import kz.welrelio.packages.spi.DMCSystemParametersInfo;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolCommon;
import kz.welrelio.packages.utils.DMCSleep;
import kz.welrelio.packages.utils.DMCUtils;

import org.apache.commons.codec.DecoderException;

/**
 * Holds all state of the current run in one shared instance. The parsed launch sections, the
 * message channel, the computing id and the flags are read and written by the lifecycle methods,
 * the parameter getters and the heartbeat inner class alike.
 */
public class DMCCommonController implements IDMCController {

    /**
     * Set once by get(Class) and returned unchanged by get(); it is null until get(Class) has run.
     */
    private static DMCCommonController ourInstance = null;
    /**
     * Only the ThreadPIDLife heartbeat is submitted to this pool, and only in automatic mode.
     * isThreadsExit and shutDownThread stop it.
     */
    protected DMCThreadsPoolCommon threadPool = null;
    /**
     * Wraps the whole decoded launch document. Global lookups resolve keys against it, so a
     * section name must be part of the key, as in the "system->socket->host" path used by
     * startWork.
     */
    protected DMCJson dmcJson = null;
    /**
     * Wraps only the "system" section. The constructor hands this same wrapper instance to DMCSql
     * before any parameters exist, and setParams later fills it.
     */
    protected DMCJson dmcSystemJson = null;

    /**
     * Stays null in manual mode. In automatic mode it is assigned in startWork whether or not the
     * connection succeeds, and both the heartbeat thread and disconnect read it.
     */
    private DMCSocketNettyClient clientSocket = null;
    /**
     * The channel every status, log, validation and dependency statement goes through. startWork
     * picks a socket-backed or database-backed implementation, and nothing that writes a row can
     * run before that.
     */
    private IDMCMessage messageController = null;
    private String workName = null;
    private String workTime = null;

    /**
     * Holds a second decoding of the same hex string. tempAppObject comes from it, and
     * getRunObjectText, getTempAppParam and manual-mode finishWork read that object instead of
     * appObject. getTempAppParam later points this wrapper at the app section alone.
     */
    private DMCJson tempDmcJson = null;
    private DMCJson dmcConfigurationJson = null;
    private DMCJson dmcAppJson = null;
    private DMCJson dmcPathsJson = null;
    private DMCJson dmcValidationJson = null;
    /**
     * Raw sections taken from the decoded document. Gson's getAsJsonObject returns null for an
     * absent member, so any of them can be null when the launch JSON lacks that key.
     */
    private JsonObject systemObject = null;
    private JsonObject configObject = null;
    private JsonObject dataSourcesPath = null;
    private JsonObject appObject = null;
    private JsonObject tempAppObject = null;
    /**
     * Names of sources whose wait-for status is set to SUCCESS_WORK at finish. It is null unless
     * system->reset-sources->reset-waitfor-sources was supplied, and then resetWaitForStatus does
     * nothing.
     */
    private JsonArray resetDataSourcesArray = null;
    /**
     * Result register shared by getAppParam, getConfigurationParam, getGlobalParam,
     * getTempAppParam and getDateLastDayOfMonth. The getAs* converters read it, so a lookup and
     * its conversion must be called back to back.
     */
    private JsonElement lastParam = null;

    /**
     * The text of the app parameter named in setSaveDate. The save-path methods parse it with the
     * pattern dd.MM.yyyy.
     */
    private String saveDate = null;
    /**
     * Upper-case identifier of this run, set in startWork. It is the first column of every
     * computing log row and of the status rows.
     */
    private String computingID = null;
    /**
     * Stays -1 until startWork asks DMCSystemParametersInfo for the process id.
     */
    private int linuxPID = -1;
    /**
     * Moment startWork was entered. It is written into the start, restart and error status rows.
     */
    private LocalDateTime worStartTime = null;
    private int workID = 0;
    private int offSet = 0;
    /**
     * Set by errorWork(Exception) after it has mailed the full stack trace. errorWork(String)
     * checks it so the shorter error mail is not sent as a second mail.
     */
    private boolean isExecuteFromException = false;
    /**
     * Computed in createValidationInfo just before sendEventMail runs. It decides whether the
     * event mail carries the critical-events warning.
     */
    private boolean isExistCriticalEvent = false;
    /**
     * Loop condition of the heartbeat thread; only shutDownThread sets it.
     */
    private boolean isThreadsExit = false;
    /**
     * Becomes true only when createValidationInfo has filled dmcValidationJson in automatic mode.
     * finishWork writes the validation row only in that case.
     */
    private boolean isValidation = false;
    /**
     * Filled by addEvent in call order, with duplicates kept. Only createValidationInfo reads it.
     */
    private ArrayList<JsonObject> eventList = null;
    private LocalDate lastDayOfMonth = null;

    /**
     * Builds empty wrappers and the pool without reading any parameters. setParams must run before
     * anything that reads configuration.
     */
    public DMCCommonController() throws IOException, SQLException, ClassNotFoundException, NoSuchProviderException
    {
        this.tempDmcJson = new DMCJson();
        this.dmcJson = new DMCJson();
        this.dmcConfigurationJson = new DMCJson();
        this.dmcAppJson = new DMCJson();
        this.dmcPathsJson = new DMCJson();
        this.dmcSystemJson = new DMCJson();
        this.dmcValidationJson = new DMCJson();
        DMCSql.get().setDmcJson(this.dmcSystemJson);
        this.eventList = new ArrayList<>();

        // Two pool threads, although only the single heartbeat task is ever submitted.
        this.threadPool = new DMCThreadsPoolCommon().setPoolSize(2);
    }

    /**
     * Runs the no-argument constructor first, then records the application working directory from
     * the main class given.
     */
    public DMCCommonController(Class mainClass) throws Exception {
        this();
        DMCUtils.get().setAppWorkDir(mainClass);
    }

    /**
     * Метод инициализации контроллера с указанием пути поиска файла конфигурации
     * @param mainClass Класс Main приложения
     * @return DMCCommonController
     * @throws Exception Событие работы с контроллером
     */
    public static DMCCommonController get(Class mainClass) throws Exception {
        // An instance is created only when none exists yet. Later calls return the first instance
        // and ignore the mainClass they pass.
        if (ourInstance == null) {
            synchronized (DMCCommonController.class) {
                ourInstance = new DMCCommonController(mainClass);
            }
        }
        return ourInstance;
    }

    /**
     * Returns null if get(Class) has not been called yet.
     */
    public static DMCCommonController get() throws SQLException, IOException, ClassNotFoundException, NoSuchProviderException
    {
        return ourInstance;
    }

    /**
     * Returns whatever the last lookup or getDateLastDayOfMonth left in lastParam, which may be
     * null.
     */
    public JsonElement getParamElement()
    {
        return lastParam;
    }

    protected boolean isThreadsExit()
    {
        return isThreadsExit;
    }

    public String getComputingID()
    {
        return computingID;
    }

    /**
     * Each call stores one JSON object with the description, the value and a boolean critical
     * flag. Events take effect only when createValidationInfo runs: a non-empty list triggers the
     * critical check and the event mail.
     */
    public void addEvent(String eventDescription, String eventValue, boolean eventCritical)
    {
        JsonObject _jsonObject = new DMCJson()
                .addJsonParam("event-description",eventDescription)
                .addJsonParam("event-value",eventValue)
                .addJsonParam("event-critical",eventCritical).getJsonObject();
        // Events are never removed, so every createValidationInfo call reports all events added so
        // far.
        eventList.add(_jsonObject);
    }

    public int getOffSet() {
        return offSet;
    }

    /**
     * The argument is the name of an app parameter, not a date. Its current value is copied into
     * saveDate, and the save-path getters read it afterwards.
     */
    public DMCCommonController setSaveDate(String dateParam)
    {
        this.saveDate = dmcAppJson.getStringValue(dateParam);
        return this;
    }

    /**
     * Advances a date app parameter by the configured increment so the value stored at finish is
     * the next run's parameter. Manual runs leave it untouched.
     */
    public DMCCommonController setNextIncrementParam(String paramName) throws Exception {
        if (!dmcSystemJson.getBooleanValue("is-manual-start")) {
            controllerLog(DMCStatuses.LOG_INFO,"increment-step:" + dmcSystemJson.getStringValue("increment-step"));
            controllerLog(DMCStatuses.LOG_INFO,"increment-type:" + dmcSystemJson.getStringValue("increment-type"));
            // getAppParam overwrites lastParam here, so a value a caller fetched earlier into
            // lastParam is lost after this call.
            LocalDateTime _val = getNewIncrementDateTimeParameter(getAppParam(paramName).getAsLocalDateTime(),
                    dmcSystemJson.getStringValue("increment-type"),
                    dmcSystemJson.getStringValue("increment-step"));
            // The enum is looked up by exact name here, and an unknown name throws
            // IllegalArgumentException. Enum constants other than the three cases leave the stored
            // parameter unchanged even though _val was computed.
            switch (DMCEnumConfiguration.valueOf(dmcSystemJson.getStringValue("increment-type"))) {
                case EVERY_TIME:
                    // Time increments keep the value in format_5, while day and month increments
                    // write it with format_1, the default layout of the LocalDate getters.
                    dmcAppJson.addJsonParam(paramName, _val.format(DMCDateTimeUtils.get().format_5));
                    break;
                case EVERY_DAY:
                    dmcAppJson.addJsonParam(paramName, _val.format(DMCDateTimeUtils.get().format_1));
                    break;
                case EVERY_MONTH:
                    dmcAppJson.addJsonParam(paramName, _val.format(DMCDateTimeUtils.get().format_1));
                    break;
            }
        }
        return this;
    }

    /**
     * Writes into the app section that finishWork persists in automatic mode, so the value becomes
     * a parameter of the next launch. tempAppObject is not affected.
     */
    public void setAppParams(String key, String value)
    {
        this.dmcAppJson.addJsonParam(key, value);
    }

    //Увеличение даты остановки периода времени
    private LocalDateTime getNewIncrementDateTimeParameter(LocalDateTime localDateTime, String incrimentType, String incrimentStep) throws DecoderException {
        // Shifts a date-time by one increment. For EVERY_TIME the step is parsed with format_18 as
        // a time of day and its fields are summed into seconds. EVERY_DAY and EVERY_MONTH parse
        // the step as an integer. Any other type returns the input unchanged.
        LocalDateTime _val = localDateTime;
        switch (DMCEnums.getEnumConfiguration(incrimentType)){
            case EVERY_TIME:
                // The step is parsed as a LocalTime, so it cannot exceed one day. For example, a
                // step that parses to 1 hour 30 minutes 0 seconds gives 3600 + 1800 = 5400
                // seconds.
                LocalTime localTime = LocalTime.parse(incrimentStep, DMCDateTimeUtils.get().format_18);
                // The largest possible sum, 86399 seconds, fits easily in int arithmetic before it
                // is widened to long.
                long _sec = localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond();
                _val = _val.plusSeconds(_sec);
                break;
            case EVERY_DAY:
                // Integer.parseInt throws NumberFormatException for a step such as "1.5" or an
                // empty string.
                _val = _val.plusDays(Integer.parseInt(incrimentStep));
                break;
            case EVERY_MONTH:
                _val = _val.plusMonths(Integer.parseInt(incrimentStep));
                break;
        }
        return _val;
    }

    //Проверяем наличие следующей даты переодичности запуска
    private LocalDateTime getNewIncrementWorkStartTime() throws DecoderException {
        // Returns null when work-start-time is absent, and finishWork then writes that null as the
        // next start time.
        LocalDateTime _val = null;

        // Uses the same increment type and step as setNextIncrementParam, so the next start time
        // and the date parameter move together.
        if (dmcSystemJson.isExistParam("work-start-time"))
            _val = getNewIncrementDateTimeParameter(dmcSystemJson.getLocalDateTimeValue("work-start-time"),
                    dmcSystemJson.getStringValue("increment-type"),
                    dmcSystemJson.getStringValue("increment-step"));

        return _val;
    }

    protected String getWorkName()
    {
        return workName;
    }

    protected int getWorkID()
    {
        return workID;
    }

    /**
     * Must run before startWork, since every lifecycle method reads dmcSystemJson and the app
     * section it fills.
     */
    public DMCCommonController setParams(String jsonHexParams) throws Exception {
        // The decoded JSON, including every section, is printed to standard output on the next
        // lines.
        this.dmcJson.setJsonObject(DMCHex.get().decodeString(jsonHexParams.toCharArray()));

        System.out.println("------------------------------------------------------------------------------------------");
        System.out.println(this.dmcJson.getJsonString());
        System.out.println("------------------------------------------------------------------------------------------");

        // The same hex text is decoded again into a separate wrapper, and tempAppObject is taken
        // from it.
        this.tempDmcJson.setJsonObject(DMCHex.get().decodeString(jsonHexParams.toCharArray()));
        // Each section is pulled from the full document; a missing section leaves the matching
        // field null.
        this.systemObject = dmcJson.getJsonObject().getAsJsonObject("system");
        this.configObject = dmcJson.getJsonObject().getAsJsonObject("config");
        this.dataSourcesPath = dmcJson.getJsonObject().getAsJsonObject("paths");
        this.appObject = dmcJson.getJsonObject().getAsJsonObject("app");
        this.tempAppObject = tempDmcJson.getJsonObject().getAsJsonObject("app");

        // The sub-wrappers are pointed at the sections taken from dmcJson.
        dmcSystemJson.setJsonObject(systemObject);
        dmcConfigurationJson.setJsonObject(configObject);
        dmcAppJson.setJsonObject(appObject);
        dmcPathsJson.setJsonObject(dataSourcesPath);

        // Without a system section, workID, workName and offSet keep their defaults, so workID
        // stays 0.
        if (systemObject != null)
        {
            //Получаем список sources, для которых надо сбросить статус waitfor
            if (systemObject.has("reset-sources")) {
            System.out.println(systemObject.getAsJsonObject("reset-sources"));
            // Requires reset-sources to be an object whose reset-waitfor-sources member is an
            // array; any other shape makes Gson throw.
            this.resetDataSourcesArray = systemObject.getAsJsonObject("reset-sources").getAsJsonArray("reset-waitfor-sources");
            }
            // workID selects the status row in the work-table statements and is a column of the
            // log rows.
            this.workID = dmcSystemJson.getIntValue("id-work");
            this.workName = dmcSystemJson.getStringValue("name-work");
            this.offSet = dmcSystemJson.getIntValue("off-set");
        }

        return this;

    }

    /**
     * Метод получения пармаметра из параметров запуска
     * @param paramName Наименование параметра
     * @return Возвращает DMCCommonController
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     * @deprecated Данный метод устарел. Лучше пользоваться методом getAppParamElement
     */
    @Deprecated
    public synchronized DMCCommonController getAppParam(String paramName) throws DecoderException {
        // Stores the element, or null when absent, in lastParam instead of returning it. The
        // caller follows with a getAs* converter.
        this.lastParam = this.dmcAppJson.getJsonElement(paramName);
        return this;
    }

    /**
     * Looks the key up in the whole document rather than one section.
     */
    public JsonElement getGlobalParamElement(String paramName) throws DecoderException {
        return dmcJson.getJsonElement(paramName);
    }

    /**
     * The global typed getters return null for a missing key. Gson's conversions throw for an
     * incompatible value, for example getAsJsonArray on a primitive or getAsInt on non-numeric
     * text.
     */
    public JsonArray getGlobalParamAsJsonArray(String paramName) throws DecoderException {
        JsonElement _jsonElement = dmcJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsJsonArray() : null;
    }

    public Boolean getGlobalParamAsBoolean(String paramName) throws DecoderException {
        JsonElement _jsonElement  = dmcJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsBoolean() : null;
    }

    /**
     * With isEmpty true a missing key yields "", and with false it yields null.
     */
    public String getGlobalParamAsString(String paramName, boolean isEmpty) throws DecoderException {
        String _result = getGlobalParamAsString(paramName);
        return isEmpty ? ( _result != null ? _result : "") : _result;
    }

    public String getGlobalParamAsString(String paramName) throws DecoderException {
        JsonElement _jsonElement  = dmcJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsString() : null;
    }

    public Integer getGlobalParamAsInteger(String paramName) throws DecoderException {
        JsonElement _jsonElement  = dmcJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsInt() : null;
    }

    public Long getGlobalParamAsLong(String paramName) throws DecoderException {
        JsonElement _jsonElement  = dmcJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsLong() : null;
    }

    public Double getGlobalParamAsDouble(String paramName) throws DecoderException {
        JsonElement _jsonElement  = dmcJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsDouble() : null;
    }

    public Float getGlobalParamAsFloat(String paramName) throws DecoderException {
        JsonElement _jsonElement  = dmcJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsFloat() : null;
    }

    /**
     * Uses format_5 as the default layout; the two-argument form accepts any formatter.
     */
    public LocalDateTime getGlobalParamAsLocalDateTime(String paramName) throws DecoderException {
        return getGlobalParamAsLocalDateTime(paramName, DMCDateTimeUtils.get().format_5);
    }

    /**
     * A missing key gives null. Text that does not match the formatter is handled by
     * DMCDateTimeUtils.getLocalDateTimeFromString.
     */
    public LocalDateTime getGlobalParamAsLocalDateTime(String paramName, DateTimeFormatter formatDateTime) throws DecoderException {
        LocalDateTime _result = null;
        JsonElement _jsonElement  = dmcJson.getJsonElement(paramName);

        if ( _jsonElement != null ) {
            String _val = _jsonElement.getAsString();
            _result = DMCDateTimeUtils.get().getLocalDateTimeFromString(_val, formatDateTime);
        }

        return _result;
    }

    /**
     * Uses format_1 as the default, the same layout setNextIncrementParam writes for day and month
     * increments.
     */
    public LocalDate getGlobalParamAsLocalDate(String paramName) throws DecoderException {
        return getGlobalParamAsLocalDate(paramName, DMCDateTimeUtils.get().format_1);
    }

    public LocalDate getGlobalParamAsLocalDate(String paramName, DateTimeFormatter formatDateTime) throws DecoderException {
        LocalDate _result = null;
        JsonElement _jsonElement  = dmcJson.getJsonElement(paramName);

        if ( _jsonElement != null ) {
            String _val = _jsonElement.getAsString();
            _result = DMCDateTimeUtils.get().getLocalDateFromString(_val, formatDateTime);
        }

        return _result;
    }


    /**
     * Checks the key against the whole document, not just the app section.
     */
    public boolean isExistGlobalParam(String paramName) throws DecoderException {
        return dmcJson.isExistParam(paramName);
    }

    /**
     * Метод получения пармаметра из параметров запуска
     * @param paramName Наименование параметра
     * @return Возвращает JsonElement параметра
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public JsonElement getAppParamElement(String paramName) throws DecoderException {
        // Reads the live app section, so it reflects values changed by setAppParams or
        // setNextIncrementParam. It does not touch lastParam.
        return dmcAppJson.getJsonElement(paramName);
    }

    /**
     * Throws IllegalStateException from Gson when the element exists but is not an array.
     */
    public JsonArray getAppParamAsJsonArray(String paramName) throws DecoderException {
        JsonElement _jsonElement = dmcAppJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsJsonArray() : null;
    }

    /**
     * Метод получения логического значения параметра из параметров запуска
     * @param paramName Наименование параметра
     * @return Возвращает значение между (true, false) или null, если параметр отсутствует
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public Boolean getAppParamAsBoolean(String paramName) throws DecoderException {
        // Gson converts only the element's own value; missing keys give null rather than false.
        JsonElement _jsonElement  = dmcAppJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsBoolean() : null;
    }

    /**
     * Метод получения строкового параметра из параметров запуска
     * @param paramName Наименование параметра
     * @param isEmpty параметр позволяющий проигнорировать unll параметры (Если при получении параметра он не найдет его в списке, просто возвращает пустой символ). По умолчанию параметр isEmpty = false.
     * @return Возвращает значение в String типе
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public String getAppParamAsString(String paramName, boolean isEmpty) throws DecoderException {
        // Built on the one-argument form, so only the null case is replaced by an empty string.
        String _result = getAppParamAsString(paramName);
        return isEmpty ? ( _result != null ? _result : "") : _result;
    }

    /**
     * Метод получения строкового параметра из параметров запуска
     * @param paramName Наименование параметра
     * @return Возвращает значение в String типе
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public String getAppParamAsString(String paramName) throws DecoderException {
        // Gson's getAsString throws for a nested object or array, so this getter suits primitive
        // values only.
        JsonElement _jsonElement  = dmcAppJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsString() : null;
    }

    /**
     * Метод получения целочисленного параметра из параметров запуска
     * @param paramName Наименование параметра
     * @return Возвращает значение в Integer типе или null, если параметр отсутствует
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public Integer getAppParamAsInteger(String paramName) throws DecoderException {
        // Gson's getAsInt on text such as "12.5" throws NumberFormatException.
        JsonElement _jsonElement  = dmcAppJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsInt() : null;
    }

    /**
     * Метод получения long параметра
     * @param paramName наименование параметра
     * @return Возвращает значение типа Long или null, если параметр отсутствует
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public Long getAppParamAsLong(String paramName) throws DecoderException {
        JsonElement _jsonElement  = dmcAppJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsLong() : null;
    }

    /**
     * Метод получения double параметра
     * @param paramName наименование параметра
     * @return Возвращает значение типа Double или null, если параметр отсутствует
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public Double getAppParamAsDouble(String paramName) throws DecoderException {
        JsonElement _jsonElement  = dmcAppJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsDouble() : null;
    }

    /**
     * Метод получения float параметра
     * @param paramName наименование параметра
     * @return Возвращает значение типа Float или null, если параметр отсутствует
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public Float getAppParamAsFloat(String paramName) throws DecoderException {
        JsonElement _jsonElement  = dmcAppJson.getJsonElement(paramName);
        return _jsonElement != null ? _jsonElement.getAsFloat() : null;
    }

    /**
     * Метод получения даты в формате LocalDateTime.
     * @param paramName наименование параметра.
     * @return Возвращает значение в формате LocalDateTime.
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public LocalDateTime getAppParamAsLocalDateTime(String paramName) throws DecoderException {
        // format_5 is the default here, matching the layout setNextIncrementParam writes for
        // EVERY_TIME increments.
        return getAppParamAsLocalDateTime(paramName, DMCDateTimeUtils.get().format_5);
    }

    /**
     * Метод получения даты в формате LocalDateTime
     * @param paramName наименование параметра
     * @param formatDateTime формат даты
     * @return Возвращает значение в формате LocalDateTime
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public LocalDateTime getAppParamAsLocalDateTime(String paramName, DateTimeFormatter formatDateTime) throws DecoderException {
        // These app date getters read the current app section, which may already hold the advanced
        // value after setNextIncrementParam.
        LocalDateTime _result = null;
        JsonElement _jsonElement  = dmcAppJson.getJsonElement(paramName);

        if ( _jsonElement != null ) {
            String _val = _jsonElement.getAsString();
            _result = DMCDateTimeUtils.get().getLocalDateTimeFromString(_val, formatDateTime);
        }

        return _result;
    }

    /**
     * Метод получения даты в формате LocalDate.
     * @param paramName наименование параметра.
     * @return Возвращает значение в формате LocalDate.
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public LocalDate getAppParamAsLocalDate(String paramName) throws DecoderException {
        // Like the date-time variant, but the default layout is format_1.
        return getAppParamAsLocalDate(paramName, DMCDateTimeUtils.get().format_1);
    }

    /**
     * Метод получения даты в формате LocalDate
     * @param paramName наименование параметра
     * @param formatDateTime формат даты
     * @return Возвращает значение в формате LocalDate
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public LocalDate getAppParamAsLocalDate(String paramName, DateTimeFormatter formatDateTime) throws DecoderException {
        LocalDate _result = null;
        JsonElement _jsonElement  = dmcAppJson.getJsonElement(paramName);

        if ( _jsonElement != null ) {
            String _val = _jsonElement.getAsString();
            _result = DMCDateTimeUtils.get().getLocalDateFromString(_val, formatDateTime);
        }

        return _result;
    }

    /**
     * Проверка наличия параметра в параметрах запуска
     * @param paramName Наименование параметра
     * @return Если параметр существует в параметрах запуска, возвращает true, иначе false
     * @throws DecoderException Ошибка декодирования из HEX-параметра
     */
    public boolean isExistAppParam(String paramName) throws DecoderException {
        // Checks the live app section, so it sees keys added later by setAppParams.
        return this.dmcAppJson.isExistParam(paramName);
    }

    //Показать все параметры запуска
    public DMCCommonController listAppParams()
    {
        // Prints the live app section, including changes made since launch.
        System.out.println(this.dmcAppJson.getJsonString());
        return this;
    }

    //Метод получения параметра в Json формате
    public DMCCommonController getConfigurationParam(String key)
    {
        // Reads from the config section into lastParam for a following getAs* call.
        this.lastParam = this.dmcConfigurationJson.getJsonElement(key);
        return this;
    }

    //Метод получения параметра в Json формате
    public DMCCommonController getGlobalParam(String key)
    {
        // Reads from the whole document into lastParam for a following getAs* call.
        this.lastParam = this.dmcJson.getJsonElement(key);
        return this;
    }

    //Метод получения параметров из tempAppObject
    private DMCCommonController getTempAppParam(String paramName) throws DecoderException {
        // Re-points tempDmcJson at the launch-time app object before each lookup, so values
        // changed by setAppParams or setNextIncrementParam are not seen here. Only the
        // createValidationInfo overloads with a parameter name use it.
        this.tempDmcJson.setJsonObject(tempAppObject);
        this.lastParam = this.tempDmcJson.getJsonElement(paramName);
        return this;
    }

    /**
     * Resolves the key against the whole document and returns its string value.
     */
    public String getParamValue(String paramName)
    {
        return this.dmcJson.getStringValue(paramName);
    }

    /**
     * Changes the global document in memory: DMCJson.createJsonArray is called first, then the
     * string array is stored under paramName.
     */
    public DMCCommonController addJsonArray(String paramName, String[] paramValue){
        dmcJson.createJsonArray();
        dmcJson.addJsonParam(paramName, paramValue);
        return this;
    }

    /**
     * Removes the key from the global document in memory.
     */
    public DMCCommonController deleteJsonParam(String paramName)
    {
        dmcJson.deleteJsonParam(paramName);
        return this;
    }

    /**
     * Returns param unless it is null; for example, isNullInt(null, 1) gives 1 and isNullInt(3, 1)
     * gives 3.
     */
    private Integer isNullInt(Integer param, Integer val)
    {
        if (param != null)
            return param;
        else
            return val;
    }

    //Количество рестартов в случае ошибки
    private Integer getRestartCount()
    {
        // Returns the stored restart count plus one, or null when restart-count is absent. For
        // example, a stored 2 gives 3. The stored value is never changed here.
        Integer _restartCount = dmcSystemJson.getIntValue("restart-count");
        if (_restartCount != null)
            return ++_restartCount;
        else
            return null;
    }

    //Получаем новое время рестарта в случае ошики
    private LocalDateTime newRestartDateTime()
    {
        // Restart time is now plus wait-seconds; a missing value fails when the Integer is unboxed
        // for plusSeconds.
        return LocalDateTime.now().plusSeconds(dmcSystemJson.getIntValue("wait-seconds"));
    }

    //Запуске приложения
    public DMCCommonController startWork() throws Exception {

        // Captured before any connection attempt, so the recorded start includes connection time.
        this.worStartTime = LocalDateTime.now();

        // The process id is stored in the status row below and is separate from the heartbeat.
        this.linuxPID = DMCSystemParametersInfo.get().getPID();
        System.out.println("PID процесса: " + linuxPID);

        if (!dmcSystemJson.getBooleanValue("is-manual-start"))
        {
            //Проверка наличия и подключение через socket
            DMCSocketNettyServerAddress.setAddress(this.dmcJson.getStringValue("system->socket->host"), this.dmcJson.getIntValue("system->socket->port"));
            // The socket address comes from system->socket->host and system->socket->port, set on
            // the line just above this connection attempt.
            clientSocket = new DMCSocketNettyClient().connectToServer();
            if (!clientSocket.isWasConnected()){
                //Если отсутствует подключение, подключаемся через платформу
                DMCConnection.get()
                        .setConfig(dmcJson.getJsonObject("file-configuration"))
                        .connectToConfiguration();
                //Если отсутствует подключение, создаем через message
                messageController = DMCMessage.get(DMCDBUtil.get().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION));
            }
            else {
                // Socket-backed channel; the mail sender is bound to the same socket so mail also
                // travels through it.
                messageController = DMCMessage.get(DMCSocketMessageUtil.get().setClientSocket(clientSocket));
                DMCSocketEmail.get().setClientSocket(clientSocket);
            }
        }
        else
        {
            //Подключаемся через платформу
            DMCConnection.get()
                    .setConfig(dmcJson.getJsonObject("file-configuration"))
                    .connectToConfiguration();
            // Manual runs never create clientSocket and always log through the database
            // connection.
            messageController = DMCMessage.get(DMCDBUtil.get().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION));
        }

        //Проверяем наличие подключения
        if (!dmcSystemJson.getBooleanValue("is-manual-start") && !clientSocket.isWasConnected()) {
            // In automatic mode without a socket, the database channel opened above is used only
            // to record this error, because errorWork ends the process with System.exit.
            errorWork("Отсутствует соединение с socket-message-controller'ом");
        }

        // A supplied id-computing is reused after its earlier log rows for this work id are
        // deleted, so the log of a repeated run starts empty.
        if (dmcSystemJson.getStringValue("id-computing") != null) {
            /*Если в параметрах передан id-computing, используем его и очищаем его лог*/
            this.computingID = dmcSystemJson.getStringValue("id-computing").toUpperCase();
            messageController.setPreparedStatement(
                    DMCSql.get()
                            .getSqlDeleteComputingLog())
                    .setIntParam(1, this.workID)
                    .setStringParam(2, this.computingID)
                    .executePreparedStatement();
        }else {
            // Without an id-computing parameter each run gets a fresh random identifier.
            this.computingID = UUID.randomUUID().toString().toUpperCase();
        }

        String _workStatus = null;
        if (!dmcSystemJson.getBooleanValue("is-manual-start")) {
            _workStatus = DMCStatuses.PROCESSING_WORK.toString();
        }else {
            _workStatus = DMCStatuses.PROCESSING_WORK_MANUAL.toString();
        }

        // Marks the work as processing: parameter 5 is getRestartCount, which is the stored count
        // plus one or null. The restart and end times are cleared to null.
        messageController.setPreparedStatement(DMCSql.get().getSqlUpdateParam())
                .setStringParam(1, this.computingID)
                .setIntParam(2, this.linuxPID)
                .setDateTimeParam(3, LocalDateTime.now())
                .setDateTimeParam(4, null)
                .setIntParam(5, getRestartCount())
                .setStringParam(6, _workStatus)
                .setDateTimeParam(7, this.worStartTime)
                .setDateTimeParam(8, null)
                .setIntParam(9, this.workID).executePreparedStatement();

        // Sets the baseline that getWorkTime measures from in finishWork, errorWork and
        // createValidationInfo.
        DMCDateTimeUtils.get().setStartWorkTime();
        controllerLog(DMCStatuses.LOG_START_APPLICATION, "Запуск программы: " + this.workName);
        // The full launch document is logged hex-encoded, so quotes in it survive the quote
        // stripping in controllerLog.
        controllerLog(DMCStatuses.LOG_RUNNING_PARAMETERS, DMCHex.get().encodeString(dmcJson.getJsonString()));
        // Logs the app section as received, before the job changes it.
        controllerLog(DMCStatuses.LOG_INFO, "Текущий параметр:" + appObject.toString());

        // The heartbeat task is constructed here, so its message helper binds to the clientSocket
        // that is current at this point.
        if (!dmcSystemJson.getBooleanValue("is-manual-start"))
            threadPool.addToPool(new ThreadPIDLife());
        return this;
    }

    //Завершение приложения
    public void finishWork() throws Exception {
        // Work duration is fixed first, so it excludes the mail and disconnect steps that follow.
        this.workTime = DMCDateTimeUtils.get().getWorkTime();

        //Новая дата запуска workStartTime
        LocalDateTime _workStartTime = null;

        // Automatic runs persist the possibly advanced app section for the next launch, while
        // manual runs write back the launch-time values.
        JsonObject _appObject = !dmcSystemJson.getBooleanValue("is-manual-start") ? appObject : tempAppObject;

        if (!dmcSystemJson.getBooleanValue("is-manual-start"))
        {
            // Logs the app section after the job's changes, for comparison with the "Текущий
            // параметр" line at start.
            controllerLog(DMCStatuses.LOG_INFO, "Новый параметр:" + appObject.toString());

            //Маркируем источники из reset-sources как выполненные
            resetWaitForStatus();
            //Обновляем next-check-date dependencys
            updateNextCheckDate();

            // The next automatic start is work-start-time moved by one increment, or null without
            // work-start-time.
            _workStartTime = getNewIncrementWorkStartTime();

            // The validation row is written only if createValidationInfo ran in automatic mode;
            // its values come from dmcValidationJson.
            if (isValidation) {
                addValidation();
            }
        }
        else
        {
            // Manual runs keep the scheduled start time unchanged.
            _workStartTime = dmcSystemJson.getLocalDateTimeValue("work-start-time");
        }

        //Статус завершения: ожидание зависимостей или успешное выполнение
        DMCStatuses status = dmcSystemJson.getIntValue("wait-for") != 0 ? DMCStatuses.WAIT_FOR_WORK : DMCStatuses.SUCCESS_WORK;

        // A non-zero wait-for gives WAIT_FOR_WORK, otherwise SUCCESS_WORK. An empty app object
        // "{}" is stored as null.
        messageController.setPreparedStatement(DMCSql.get().getSqlFinishWork())
                .setStringParam(1, status.toString())
                .setDateTimeParam(2, LocalDateTime.now())
                .setStringParam(3, !_appObject.toString().equals("{}") ? _appObject.toString() : null)
                .setDateTimeParam(4, _workStartTime)
                .setIntParam(5, this.workID)
                .executePreparedStatement();

        controllerLog(DMCStatuses.LOG_FINISH_APPLICATION,"Завершение программы: " + this.workName);

        // The heartbeat is stopped before mail and disconnect so it no longer writes through the
        // socket.
        if (!dmcSystemJson.getBooleanValue("is-manual-start"))
            stopMonitoringThreads();

        //Проверяем параметр на отправку почты в случае успеха(send-email->only-error)
        if (this.dmcConfigurationJson.isExistParam("send-email->only-error")) {
            // send-email->only-error equal to 1 suppresses the success mail; any other value, or
            // no such key, leads to sendFinishMail. That method itself sends nothing in manual
            // mode.
            System.out.println(DMCConsoleColors.colorYellowText("Найден параметр с условием отправки почты: send-email->only-error"));
            if (this.dmcConfigurationJson.getIntValue("send-email->only-error") == 1) {
                System.out.println(DMCConsoleColors.colorYellowText("Конфигурация send-email->only-error настроена на отправку почты в случае ошибки"));
            } else {
                System.out.println(DMCConsoleColors.colorYellowText("Конфигурация send-email->only-error настроена на постоянную отправку почты"));
                sendFinishMail();
            }
        } else {
            sendFinishMail();
        }

        controllerLog(DMCStatuses.LOG_WORK_DURATION,this.workTime);
        // disconnect waits for queued socket messages, so the duration log above is sent before
        // exit.
        disconnect();

        System.out.println(DMCConsoleColors.colorGreenText("Завершение приложения: статус(0 - успешно)..."));
        // Exits with 0, so no caller code after finishWork runs.
        System.exit(0);
    }

    //Устанавливаем статус SUCCESS_WORK для источников из reset-waitfor-sources
    private void resetWaitForStatus() throws Exception {
        // Without reset sources no statement is prepared.
        if (resetDataSourcesArray != null) {
            // The statement is prepared once, then rebound and executed for each source name.
            messageController.setPreparedStatement(DMCSql.get().getSqlUpdateWaitForStatus());
            for (JsonElement _value : resetDataSourcesArray) {
                // Each array element must be a primitive; its string form is the source key.
                messageController.setStringParam(1, DMCStatuses.SUCCESS_WORK.toString()).setStringParam(2, _value.getAsString())
                        .executePreparedStatement();
            }
        }
    }

    /**
     * Records the run for a later restart: status WAIT_AND_RESTART, restart time now plus
     * wait-seconds, a restart count of the stored value plus one (or 1 when absent), a null PID
     * and the current time as end time.
     */
    private DMCCommonController waitAndRestartWork(String errorText) throws Exception
    {
        messageController.setPreparedStatement(DMCSql.get().getSqlUpdateParam())
                .setStringParam(1, this.computingID)
                .setIntParam(2, null)
                .setDateTimeParam(3, null)
                .setDateTimeParam(4, newRestartDateTime())
                .setIntParam(5, isNullInt(getRestartCount(), 1))
                .setStringParam(6, DMCStatuses.WAIT_AND_RESTART.toString())
                .setDateTimeParam(7, this.worStartTime)
                .setDateTimeParam(8, LocalDateTime.now())
                .setIntParam(9, this.workID).executePreparedStatement();

        return this;
    }

    /**
     * Wraps a Throwable so that errors also get the full-mail path of errorWork(Exception).
     */
    public void errorWork(Throwable e)throws Exception
    {
        errorWork(new Exception(e));
    }

    //Завершение приложения в статусе ERROR_WORK
    public void errorWork(Exception e) throws Exception
    {
        // Fixed before mailing so the duration in the mail and the log excludes the mail itself.
        this.workTime = DMCDateTimeUtils.get().getWorkTime();

        //Обработка текста ошибки с отправкой сообщения по почте
        System.out.println("Отправка почты на " + dmcSystemJson.getStringValue("e-mail"));
        // The full mail includes the stack trace, and sendErrorMail sends it only in automatic
        // mode with an e-mail set.
        sendErrorMail(e);

        System.out.println("-------------------------------------------------------------------------------------------");
        // The full error text is printed to the console whatever the mode.
        System.out.println(DMCError.get().getFullErrorText(e));
        System.out.println("-------------------------------------------------------------------------------------------");

        ///Если полный текст ошибки уже отправлен на почту, то небходимо перейти к нижеизложеному методу errorWork
        isExecuteFromException = true;
        // Passes only the localized message on, so the status and log rows receive the short text.
        errorWork(e.getLocalizedMessage());
    }

    /**
     * Final error path: it mails when not yet done, stops the heartbeat, writes either a restart
     * row or an error row, logs and exits with 1000.
     */
    public void errorWork(String errorText) throws Exception
    {
        // Recomputed here because this overload can be called directly, without
        // errorWork(Exception).
        this.workTime = DMCDateTimeUtils.get().getWorkTime();

        System.out.println(DMCStatuses.CONSOLE_ERROR);
        ///Если полный текст ошибки уже отправлен на почту, то небходимо проигнорировать нижеизложеный блок по отправке сообщения на почту
        if (!isExecuteFromException)
            sendErrorMail(errorText);

        // The heartbeat is stopped before the status row is written.
        if (!dmcSystemJson.getBooleanValue("is-manual-start"))
            stopMonitoringThreads();

        //Проверяем, не превысили ли количество рестартов
        if (isNullInt(getRestartCount(),0) < dmcSystemJson.getIntValue("max-restart")) {
            // Compares the next restart number with max-restart. With restart-count 1 and
            // max-restart 3, 2 < 3 schedules a restart. With restart-count 2, 3 < 3 fails and the
            // error row is written. Without restart-count the value is 0, so a restart follows
            // whenever max-restart is positive.
            waitAndRestartWork(errorText);
        } else {
            // Error row: the restart time comes from system->restart-time and the restart count is
            // the stored value plus one, or 1 when absent.
            messageController.setPreparedStatement(DMCSql.get().getSqlUpdateErroParam())
                    .setStringParam(1, this.computingID)
                    .setDateTimeParam(2, dmcSystemJson.getLocalDateTimeValue("restart-time"))
                    .setIntParam(3, isNullInt(getRestartCount(),1))
                    .setStringParam(4, DMCStatuses.ERROR_WORK.toString())
                    .setDateTimeParam(5, this.worStartTime)
                    .setDateTimeParam(6, LocalDateTime.now())
                    .setIntParam(7, 1)
                    .setIntParam(8, this.workID).executePreparedStatement();
        }

        // Logged after the status row, through the same message channel.
        controllerLog(DMCStatuses.LOG_ERROR, "Ошибка: " + errorText);
        controllerLog(DMCStatuses.LOG_WORK_DURATION,this.workTime);

        disconnect();

        System.out.println(DMCConsoleColors.colorRedText("Завершение приложения: статус(1000 - ошибка)..."));
        // Exits with 1000, the code named in the console line above.
        System.exit(1000);
    }

    private String getRunType(String runType)
    {
        // Adds "-Manual" for manual runs; for example, "Error" becomes "Error-Manual". The result
        // forms the middle of mail subjects such as "DMC-Finish-Running".
        String cType = runType;
        if (dmcSystemJson.getBooleanValue("is-manual-start"))
            cType = runType + "-Manual";
        return cType;
    }

    private String getRunObjectText()
    {
        // Lists the launch-time app values, not the changed ones, one HTML line each.
        Set<Map.Entry<String, JsonElement>> _entries = tempAppObject.entrySet();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, JsonElement> _entry : _entries) {
            // Primitives are written as their plain value and objects or arrays as JSON text; for
            // example, a numeric entry id with value 5 becomes "id: 5<br>".
            sb.append( _entry.getKey() + ": " + (_entry.getValue().isJsonPrimitive() ? _entry.getValue().getAsString() : _entry.getValue().toString()) + "<br>" );
        }
        return sb.toString();
    }

    /**
     * Feeds the description placeholder of every mail template.
     */
    private String getDescriptionText()
    {
        return dmcSystemJson.getStringValue("description");
    }

    //Отправлям лист событий на почту
    private void sendEventMail() throws Exception
    {
        // Unlike finish and error mail, this has no manual-mode check; only a missing e-mail
        // address stops it.
        if (dmcSystemJson.getStringValue("e-mail") != null)
        {
            StringBuilder _eventText = new StringBuilder();
            StringBuilder _eventCriticalText = new StringBuilder();
            // One HTML line per event with the value and its critical flag, in the order the
            // events were added.
            eventList.forEach(i -> {
                _eventText
                        .append(i.get("event-description").getAsString() + ": ")
                        .append("<strong>" + i.get("event-value").getAsString() + "</strong>. ")
                        .append("Является ли значение критическим: <strong>" + i.get("event-critical").getAsString() + "</strong><br>");
            });

            // The warning paragraph is added only when createValidationInfo has found a critical
            // event.
            if (isExistCriticalEvent) {
                _eventCriticalText
                        .append("Обратите внимание, что одно или несколько событий являются <strong>критическими</strong>.<br>")
                        .append("<strong>Очень важно учитывать, что при наличии критических событий,<br>")
                        .append("все зависящие расчеты не будут запущены</strong>.<br>")
                        .append("Необходимо разобраться в чем причина, и запустить перерасчет данных.");
            }

            // The argument order must match the placeholders of getEmailEventComputing: critical
            // text, description, work id, work name, events, work time, current time.
            DMCSocketEmail.get().sendMail(dmcSystemJson.getStringValue("e-mail"),"DMC - Event - Information",
                    String.format(DMCEmailTemplate.getEmailEventComputing(),
                            _eventCriticalText,
                            getDescriptionText(),
                            workID,
                            workName,
                            _eventText.toString(),
                            workTime,
                            LocalDateTime.now().format(DMCDateTimeUtils.get().format_5)));
        }
    }


    private void sendFinishMail() throws Exception
    {
        // Finish mail is sent only in automatic mode with an e-mail address.
        if (!dmcSystemJson.getBooleanValue("is-manual-start")) {
            System.out.println("Проверка наличия E-mail...");
            if (dmcSystemJson.getStringValue("e-mail") != null) {
                System.out.println(DMCConsoleColors.colorGreenText("E-mail cуществует..."));
                // The argument order must match the placeholders of getEmailFinishComputing.
                DMCSocketEmail.get().sendMail(dmcSystemJson.getStringValue("e-mail"), "DMC-" + getRunType("Finish") + "-Running",
                        String.format(DMCEmailTemplate.getEmailFinishComputing(),
                                getDescriptionText(),
                                workID,
                                workName,
                                getRunObjectText(),
                                workTime,
                                LocalDateTime.now().format(DMCDateTimeUtils.get().format_5)));
            } else {
                System.out.println(DMCConsoleColors.colorYellowText("E-mail отсутствует..."));
            }
        }
    }

    private void sendErrorMail(Exception e) throws Exception
    {
        // Newlines in the stack trace become <br> so the HTML template keeps the line breaks.
        if (!dmcSystemJson.getBooleanValue("is-manual-start") && dmcSystemJson.getStringValue("e-mail") != null)
            DMCSocketEmail.get().sendMail(dmcSystemJson.getStringValue("e-mail"),"DMC-" + getRunType("Error") + "-Running",
                    String.format(DMCEmailTemplate.getEmailFullErrorComputing(),
                            getDescriptionText(),
                            workID,
                            workName,
                            getRunObjectText(),
                            e.getLocalizedMessage(),
                            DMCError.get().getFullErrorText(e).replace("\n", "<br>"),
                            workTime,
                            LocalDateTime.now().format(DMCDateTimeUtils.get().format_5)));
    }

    private void sendErrorMail(String errorText) throws Exception
    {
        // Same mode and address checks as the exception overload; the text becomes HTML through
        // the same newline replacement.
        if (!dmcSystemJson.getBooleanValue("is-manual-start") && dmcSystemJson.getStringValue("e-mail") != null)
            DMCSocketEmail.get().sendMail(dmcSystemJson.getStringValue("e-mail"),"DMC-" + getRunType("Error") + "-Running",
                    String.format(DMCEmailTemplate.getEmailErrorComputing(),
                            getDescriptionText(),
                            workID,
                            workName,
                            getRunObjectText(),
                            errorText.replace("\n", "<br>"),
                            workTime,
                            LocalDateTime.now().format(DMCDateTimeUtils.get().format_5)));
    }

    /**
     * The overloads without counts record zero file and error lines, with the "skipped by
     * configuration" status text.
     */
    public DMCCommonController createValidationInfo() throws Exception {
        return createValidationInfo(LocalDateTime.now(),0,0,"Валидация пропущена конфигурацией");
    }

    /**
     * Uses the given date-time as the update date, with zero counts and the same skipped status.
     */
    protected DMCCommonController createValidationInfo(LocalDateTime dateTime) throws Exception {
        return createValidationInfo(dateTime,0,0,"Валидация пропущена конфигурацией");
    }

    /**
     * Reads the update date from the launch-time app values through getTempAppParam and
     * getAsLocalDateTime, which overwrites lastParam.
     */
    public DMCCommonController createValidationInfo(String paramName) throws Exception {
        return createValidationInfo(getTempAppParam(paramName).getAsLocalDateTime(),0,0,"Валидация пропущена конфигурацией");
    }

    /**
     * Like the previous overload, but with the caller's line counts and status text.
     */
    public DMCCommonController createValidationInfo(String paramName, long fileLines, long errorLines, String status) throws Exception {
        return createValidationInfo(getTempAppParam(paramName).getAsLocalDateTime(),fileLines,errorLines,status);
    }

    /**
     * Summarises the run's events and builds the validation values. In automatic mode finishWork
     * writes them to the database.
     */
    protected DMCCommonController createValidationInfo(LocalDateTime updateDate, long fileLines, long errorLines, String status) throws Exception {
        int _validEventCode = 0;
        DMCStatuses _validEventStatus = DMCStatuses.EVENT_NORMAL;
        // With no events the code stays 0 and the status stays EVENT_NORMAL, and no event mail is
        // sent.
        if (eventList.size() > 0)
        {
            // Any single event flagged critical marks the whole run critical and sets code 2.
            isExistCriticalEvent = eventList.stream().anyMatch(o -> o.get("event-critical").getAsBoolean());
            if (isExistCriticalEvent) {
                _validEventCode = 2;
                _validEventStatus = DMCStatuses.EVENT_CRITICAL;
            }
            // Sent on every call with a non-empty list, in both modes.
            sendEventMail();
        }
        // Manual runs only get the event mail; no validation row is prepared.
        if (!dmcSystemJson.getBooleanValue("is-manual-start")) {
            String _workTime = DMCDateTimeUtils.get().getWorkTime();
            dmcValidationJson
                    .addJsonParam("workID", this.workID)
                    .addJsonParam("workName", this.workName)
                    .addJsonParam("fileLines", fileLines)
                    .addJsonParam("errorLines", errorLines)
                    .addJsonParam("updateDate", updateDate.format(DMCDateTimeUtils.get().format_5))
                    .addJsonParam("now", LocalDateTime.now().format(DMCDateTimeUtils.get().format_5))
                    .addJsonParam("workTime", _workTime)
                    .addJsonParam("validEventCode", _validEventCode)
                    .addJsonParam("validEventStatus", _validEventStatus.toString())
                    .addJsonParam("status", status);
            // Enables addValidation in finishWork; a later call replaces the values set here.
            isValidation = true;
        }
        return this;
    }

    /**
     * Метод для вывода информации в консоль и запись в лог компьютинга
     * @param statuses enum-статус
     * @param logText  текст для вывода
     * @return Возвращает DMCCommonController
     * @throws Exception Событие работы с контроллером
     */
    public DMCCommonController log(DMCStatuses statuses, String logText) throws Exception {
        // Public alias of controllerLog.
        return controllerLog(statuses, logText);
    }

    /**
     * Метод для вывода информации в консоль и запись в лог компьютинга
     * @param statuses enum-статус
     * @param logText  текст для вывода
     * @return DMCCommonController
     * @throws Exception Событие работы с контроллером
     */
    @Override
    public DMCCommonController controllerLog(DMCStatuses statuses, String logText) throws Exception {
        // Chooses the console colour by status: green for start, finish, info, parameters and
        // duration, yellow for warnings, red for errors. Statuses not listed are still written to
        // the database but not printed.
        switch (statuses) {
            case LOG_START_APPLICATION:
            case LOG_FINISH_APPLICATION:
            case LOG_INFO:
            case LOG_RUNNING_PARAMETERS:
            case LOG_WORK_DURATION:
                System.out.println(DMCConsoleColors.colorGreenText(logText));
                break;
            case LOG_WARNING:
                System.out.println(DMCConsoleColors.colorYellowText(logText));
                break;
            case WAIT_AND_RESTART:
            case ERROR_LOG:
            case LOG_ERROR:
                System.out.println(DMCConsoleColors.colorRedText(logText));
                break;
        }

        // Requires messageController, so it can only be used after startWork has connected. Single
        // quotes are removed from the text before the insert.
        messageController.setPreparedStatement(DMCSql.get().getSqlInsertComputingLog())
                .setStringParam(1, this.computingID)
                .setIntParam(2, this.workID)
                .setDateTimeParam(3, LocalDateTime.now())
                .setStringParam(4, statuses.toString())
                .setStringParam(5, logText.replace("'", ""))
                .executePreparedStatement();

        return this;
    }

    //Записываем информацию валидации
    private void addValidation() throws Exception {
        //Отправляем на контроль валидации значений параметров
        messageController.setPreparedStatement(DMCSql.get().getSqlComputingInsertValidationInfo())
                .setIntParam(1,dmcValidationJson.getIntValue("workID"))
                .setStringParam(2,dmcValidationJson.getStringValue("workName"))
                .setLongParam(3,dmcValidationJson.getLongValue("fileLines"))
                .setLongParam(4,dmcValidationJson.getLongValue("errorLines"))
                .setDateTimeParam(5,dmcValidationJson.getLocalDateTimeValue("updateDate"))
                .setDateTimeParam(6,dmcValidationJson.getLocalDateTimeValue("now"))
                .setStringParam(7,dmcValidationJson.getStringValue("workTime"))
                .setIntParam(8,dmcValidationJson.getIntValue("validEventCode"))
                .setStringParam(9,dmcValidationJson.getStringValue("validEventStatus"))
                .setStringParam(10,dmcValidationJson.getStringValue("status"))
                .executePreparedStatement();
    }

    //Обновляем dependencys
    private void updateNextCheckDate() throws Exception {
        // Each entry under system->dependencys is moved to its next check date, and the markers
        // logged here frame those lines.
        controllerLog(DMCStatuses.LOG_INFO, "-- Next Dependency --");

        System.out.println(DMCConsoleColors.colorGreenText("Проверка ниличия конфигурации: dependencys"));
        // systemObject must be non-null here; finishWork calls this only in automatic mode.
        if (this.systemObject.has("dependencys"))
        {
            System.out.println(DMCConsoleColors.colorGreenText("Конфигурация dependencys: существует"));
            // Expected shape: dependency key, then parameter key, then an object with
            // next-check-date, update-type and update-step.
            this.systemObject.getAsJsonObject("dependencys")
                    .entrySet()
                    .forEach(dependency -> {
                        dependency.getValue().getAsJsonObject().entrySet().forEach(param -> {
                            System.out.println(param.getKey());
                            System.out.println(param.getValue());
                            JsonObject _object = param.getValue().getAsJsonObject();
                            // The try block is needed because the lambda cannot throw checked
                            // exceptions. A bad entry is printed and skipped, so the others are
                            // still updated and the run does not fail.
                            try {
                                // next-check-date is parsed with format_5 and moved by the same
                                // increment function used for work-start-time.
                                LocalDateTime _nextCheckDate = getNewIncrementDateTimeParameter(
                                        LocalDateTime.parse(_object.get("next-check-date").getAsString(), DMCDateTimeUtils.get().format_5),
                                        _object.get("update-type").getAsString(), _object.get("update-step").getAsString()
                                );
                                // The row is picked by work id, dependency key and parameter key.
                                messageController.setPreparedStatement(DMCSql.get().getSqlUpdateDependensysCheckDate())
                                        .setDateTimeParam(1, _nextCheckDate)
                                        .setIntParam(2, this.workID)
                                        .setStringParam(3, dependency.getKey())
                                        .setStringParam(4, param.getKey()).executePreparedStatement();
                                controllerLog(DMCStatuses.LOG_INFO, param.getKey() + " - next date:" + _nextCheckDate.format(DMCDateTimeUtils.get().format_5));
                            } catch (Exception e) {
                                System.out.println(DMCStatuses.CONSOLE_ERROR);
                                System.out.println(DMCConsoleColors.colorRedText(DMCError.get().getFullErrorText(e)));
                            }
                        });
                    });
            // Removes dependencys from the system wrapper in memory once all entries are
            // processed.
            this.dmcSystemJson.deleteJsonParam("dependencys");
        } else {
            System.out.println(DMCConsoleColors.colorYellowText("Конфигурация dependencys: отсутствует"));
        }
        controllerLog(DMCStatuses.LOG_INFO, "----");
    }

    //Методы расширения lastParam
    public boolean getAsBoolean()
    {
        // Null lastParam gives false. If Gson's conversion throws, the string form is compared
        // with "1" instead.
        boolean _result = false;
        if (lastParam != null) {
            try {
                _result = lastParam.getAsBoolean();
            } catch (Exception e) {
                _result = lastParam.getAsString().equals("1");
            }
        }
        return _result;
    }

    public int getAsInteger()
    {
        // A missing parameter gives -1, which is indistinguishable from a stored -1.
        if (lastParam != null)
            return lastParam.getAsInt();
        else
            return -1;
    }

    public String getAsString() {
        // A missing parameter gives a fixed message string instead of null.
        if (lastParam != null)
            return lastParam.getAsString();
        else
            return "Параметр отсутствует в AppParams";
    }


    public LocalDateTime getAsLocalDateTime() {
        try {
            // Full date-time text is tried first with standard_Date_DateTime.
            return LocalDateTime.parse(lastParam.getAsString(), DMCDateTimeUtils.get().standard_Date_DateTime);
        } catch (DateTimeParseException e) {
            // If that fails, the same formatter is used for a date-only value, which becomes
            // midnight of that day. lastParam must not be null here.
            return LocalDate.parse(lastParam.getAsString(), DMCDateTimeUtils.get().standard_Date_DateTime).atStartOfDay();
        }
    }

    public LocalDate getAsLocalDate() {
        // No null check: a missing parameter throws NullPointerException.
        return LocalDate.parse(lastParam.getAsString(), DMCDateTimeUtils.get().standard_Date_DateTime);
    }

    //Возвращаем путь чтения исходных данных
    public String getRootDataSourcePath(String dsName) {
        // The path is resolved twice, once for the console line and once for the result. A failure
        // prints a hint about the paths section and is rethrown.
        try {
            System.out.println(DMCConsoleColors.colorGreenText("getRootDataSourcePath = " + DMCPath.setPathDelimeter(dmcPathsJson.getStringValue(dsName))));
        } catch (Exception e) {
            System.out.println(DMCStatuses.CONSOLE_ERROR);
            System.out.println(DMCConsoleColors.colorRedText("ERROR:getRootDataSourcePath = " + dsName + " (проверте наличие источника в поле CONFIGURATION и в таблице cat_data_source_paths)"));
            System.out.println(DMCError.get().getFullErrorText(e));
            throw e;
        }
        // DMCPath.setPathDelimeter normalises the separators of the configured path.
        return DMCPath.setPathDelimeter(dmcPathsJson.getStringValue(dsName));
    }

    /**
     * Метод для получения листа путей источников
     * @return Массив путей источников
     */
    public String[] getListDataSources() {
        // Lists every key in the paths section except current-save-path, in Gson's insertion
        // order.
        ArrayList<String> _list = new ArrayList<>();
        dmcPathsJson.getJsonObject().entrySet().stream().filter(i -> !i.getKey().equals("current-save-path")).forEach( i -> {
            _list.add(i.getKey());
        });
        return _list.stream().toArray(String[]::new);
    }

    //Возвращаем основной путь записи данных
    public String getRootSavePath() {
        // Same pattern as getRootDataSourcePath, but for the fixed key current-save-path; on
        // failure the error text is built but not printed before rethrowing.
        try {
            System.out.println(DMCConsoleColors.colorYellowText("getRootSavePath = " + DMCPath.setPathDelimeter(dmcPathsJson.getStringValue("current-save-path"))));
        }catch (Exception e)
        {
            DMCError.get().getFullErrorText(e);
            throw e;
        }
        return DMCPath.setPathDelimeter(dmcPathsJson.getStringValue("current-save-path"));
    }

    //Возвращаем путь записи данных с /ГОД/МЕСЯЦ/ДЕНЬ
    private String getSavePathWithYearMonthDay(String dateParam) throws ParseException {
        // dateParam is parsed as dd.MM.yyyy into a Date, moved through the system default zone to
        // a LocalDate, and formatted with format_16 directly after the root path.
        String _path = getRootSavePath()+ new SimpleDateFormat("dd.MM.yyyy").parse(dateParam)
                .toInstant().atZone(ZoneId.systemDefault()).toLocalDate().format(DMCDateTimeUtils.get().format_16);
        return _path;
    }

    //Возвращаем путь записи данных с /ГОД/МЕСЯЦ
    private String getSavePathWithYearMonth(String dateParam) throws ParseException {
        // Same conversion as the day variant, but with format_17 as the suffix layout.
        String _path = getRootSavePath() + new SimpleDateFormat("dd.MM.yyyy").parse(dateParam)
                .toInstant().atZone(ZoneId.systemDefault()).toLocalDate().format(DMCDateTimeUtils.get().format_17);
        return _path;
    }

    //Возвращаем основной путь с установленной датой /ГОД/МЕСЯЦ/ДЕНЬ
    public String getSavePathWithYearMonthDay() throws ParseException {
        // Requires setSaveDate to have run, since SimpleDateFormat.parse throws
        // NullPointerException on a null saveDate.
        String _path = getSavePathWithYearMonthDay(this.saveDate);
        System.out.println("getYMDSavePath = " + _path);
        return _path;
    }

    //Возвращаем основной путь с установленной датой /ГОД/МЕСЯЦ
    public String getSavePathWithYearMonth() throws ParseException {
        // Also depends on saveDate from setSaveDate.
        String _path = getSavePathWithYearMonth(this.saveDate);
        System.out.println("getYMSavePath = " + _path);
        return _path;
    }

    //Возвращаем последний день месяца
    public DMCCommonController getDateLastDayOfMonth() {
        // Reads a date from lastParam, so a lookup must come first.
        lastDayOfMonth = LocalDate.parse(lastParam.getAsString(), DMCDateTimeUtils.get().standard_Date_DateTime);
        // Replaces lastParam with the last day of that month in format_1; lengthOfMonth gives 30
        // for a 30-day month and 29 for February in a leap year.
        lastParam = new JsonPrimitive( lastDayOfMonth.withDayOfMonth(lastDayOfMonth.lengthOfMonth()).format(DMCDateTimeUtils.get().format_1) );
        return this;
    }


    /**
     * Метод отправки сообщения на почту
     * @param subject Тема письма
     * @param body Тело письма
     * @throws Exception Ошибка при работе с отпрваокй emali
     */
    public void customSendMail(String subject, String body) throws Exception {
        // Unlike the finish and error mail, this has no mode or null-address check before sending.
        DMCSocketEmail.get().sendMail(dmcSystemJson.getStringValue("e-mail"), subject, body);
    }

    private void sendSocketMessage(String message) throws InterruptedException {
        // The message is hex-encoded and queued on the socket's send pool.
        clientSocket.addDataToPool(DMCHex.get().encodeString(message));
    }

    private void disconnect() throws SQLException, InterruptedException {
        // Automatic runs close the database connection if one is open. Then either the
        // configuration connection is closed once more, when the socket never connected, or the
        // socket waits for queued messages before it disconnects.
        if (!dmcSystemJson.getBooleanValue("is-manual-start"))
        {
            if (DMCConnection.get().getConnection() != null)
                DMCConnection.get().disconnectFromConfiguration();
            if (!clientSocket.isWasConnected())
                DMCConnection.get().disconnectFromConfiguration();
            else if (clientSocket.isWasConnected()) {
                // Waiting first lets queued log and status messages reach the server before the
                // process exits.
                clientSocket
                        .waitForHandlingAllMessages()
                        .disconnectFromServer();
            }
        }
        else
        {
            // Manual runs only ever opened the database connection.
            DMCConnection.get().disconnectFromConfiguration();
        }
    }

    private void shutDownThread() throws InterruptedException {
        // Wakes any DMCSleep that honours the break flag, so the heartbeat does not finish its
        // whole pause first.
        DMCSleep.get().setBreakSleep(true);
        // Ends the heartbeat loop at its next condition check.
        isThreadsExit = true;
        // Blocks until the pool's tasks have ended.
        threadPool.shutDownAndWait();
    }

    /**
     * Stops the heartbeat; shutDownThread sets the break flag a second time.
     */
    private void stopMonitoringThreads() throws InterruptedException {
        DMCSleep.get().setBreakSleep(true);
        shutDownThread();
        System.out.println("Контроль PID остановлен...");
    }

    //Запуск слушателя Pid процесса
    private class ThreadPIDLife implements Runnable {
        //Подготавливаем сообщение через socket
        DMCSocketMessageUtil _messageUtil = new DMCSocketMessageUtil();
        /**
         * Heartbeat task. It uses its own DMCSocketMessageUtil instance rather than
         * DMCSocketMessageUtil.get(), bound at construction to the clientSocket that startWork
         * set, and repeatedly stamps the PID-life time for this work id.
         */
        IDMCMessage _messageController = _messageUtil.setClientSocket(clientSocket);

        @Override
        public void run() {
            // Its own DMCSleep instance is paused between stamps.
            DMCSleep _sleep = new DMCSleep();
            // Exceptions are printed and the loop continues, so one failed update does not stop
            // the heartbeat.
            while (!isThreadsExit) {
                try {
                    checkLifePid();
                    // The pause length 10L is passed to breakSleep as given.
                    _sleep.breakSleep(10L);
                } catch (Exception e) {
                    System.out.println(DMCError.get().getFullErrorText(e));
                }
            }
        }

        /**
         * Writes the current time into the PID-life column of the row for workID.
         */
        private void checkLifePid() throws Exception {
            _messageController.setPreparedStatement(DMCSql.get().getSqlUpdateLinuxPIDLife())
                    .setDateTimeParam(1, LocalDateTime.now())
                    .setIntParam(2, workID).executePreparedStatement();
        }
    }
}
