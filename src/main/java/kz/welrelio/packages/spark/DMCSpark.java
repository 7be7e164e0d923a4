package kz.welrelio.packages.spark;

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
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.mail.NoSuchProviderException;

import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSocketMessageUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.controllers.DMCMessage;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.email.DMCEmailTemplate;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.error.DMCErrorAppendFileToParquet;
import kz.welrelio.packages.error.DMCErrorDeleteFile;
import kz.welrelio.packages.error.DMCErrorRenameFile;
import kz.welrelio.packages.fileformats.parquet.merge.DMCMergeParquet;
import kz.welrelio.packages.filesystems.DMCHadoopFileSystem;
import kz.welrelio.packages.filesystems.DMCPath;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.interfaces.IDMCController;
import kz.welrelio.packages.interfaces.IDMCFileSystems;
import kz.welrelio.packages.interfaces.IDMCMessage;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.socket.netty.address.DMCSocketNettyServerAddress;
import kz.welrelio.packages.socket.netty.client.DMCSocketNettyClient;
import kz.welrelio.packages.spi.DMCSystemParametersInfo;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolCommon;
import kz.welrelio.packages.utils.DMCSleep;
import kz.welrelio.packages.utils.DMCUtils;

import org.apache.commons.codec.DecoderException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkStatusTracker;
import org.apache.spark.sql.SparkSession;

/**
 * Controller for one computing run. It decodes the hex JSON parameters and writes status and logs
 * through a message controller, either the socket client or a direct database connection. It
 * manages the Spark session, and finishWork or errorWork end the JVM.
 */
public class DMCSpark implements IDMCController {
    private static DMCSpark ourInstance = null;
    private DMCSocketNettyClient clientSocket = null;
    private IDMCMessage  messageController = null;
    private DMCThreadsPoolCommon threadPool = null;
    private IDMCFileSystems fileSystems = null;
    private SparkSession sparkSession = null;
    private SparkConf sparkConf = null;
    private org.apache.hadoop.conf.Configuration hadoopConf = null;
    private HashMap<String, String> appParams = null;
    private DMCJson dmcJson = null;
    /**
     * Parsed separately from the same input as dmcJson. Its "app" object keeps the starting values
     * while appObject changes during the run.
     */
    private DMCJson tempDmcJson = null;
    private DMCJson dmcConfigurationJson = null;
    private DMCJson dmcAppJson = null;
    private DMCJson dmcPathsJson = null;
    private DMCJson dmcSystemJson = null;
    private DMCJson dmcValidationJson = null;
    private JsonObject systemObject = null;
    private JsonObject configObject = null;
    private JsonObject hdfsObject = null;
    private JsonObject sparkObject = null;
    private JsonObject dataSourcesPath = null;
    private JsonObject appObject = null;
    private JsonObject tempAppObject = null;
    private JsonArray dataSourcesArray = null;
    private JsonArray resetDataSourcesArray = null;
    private String workTime = null;
    /**
     * Filled by getAppParam, getConfigurationParam, getGlobalParam and getTempAppParam. The getAs*
     * converters read it, so each getter must come right before its converter.
     */
    private JsonElement lastParam = null;
    private String  saveDate = null;
    private String workName = null;
    private String computingID = null;
    private int linuxPID = -1;
    /**
     * Start time of this run. It is written as the work start in startWork, waitAndRestartWork and
     * the error update.
     */
    private LocalDateTime worStartTime = null;
    private int workID = 0;
    private int offSet = 0;
    private int sparkSessionCount = 0;
    private boolean isExecuteFromException = false;
    private boolean isExistCriticalEvent = false;
    /**
     * volatile because the monitoring threads poll it in their loops, while the main thread sets
     * it in shutDownThread.
     */
    private volatile boolean isThreadsExit = false;
    private boolean isValidation = false;
    private ArrayList<JsonObject> eventList = null;
    private LocalDate lastDayOfMonth = null;

    public DMCSpark(Class mainClass) throws Exception {
        this();
        DMCUtils.get().setAppWorkDir(mainClass);
    }

    public DMCSpark() throws IOException, SQLException, ClassNotFoundException, NoSuchProviderException {
        appParams = new HashMap<>();
        tempDmcJson = new DMCJson();
        dmcJson = new DMCJson();
        dmcConfigurationJson = new DMCJson();
        dmcAppJson = new DMCJson();
        dmcPathsJson = new DMCJson();
        dmcSystemJson = new DMCJson();
        dmcValidationJson = new DMCJson();
        DMCSql.get().setDmcJson(dmcSystemJson);
        eventList = new ArrayList<>();
        // Two threads: the PID heartbeat and the Spark memory statistics, each a long-running
        // loop.
        threadPool = new DMCThreadsPoolCommon().setPoolSize(2);
    }


    //-- singleton
    public static DMCSpark get(Class mainClass) throws Exception {
        // The instance is built only while it is null. After that the mainClass argument of later
        // calls is ignored.
        if (ourInstance == null){
            synchronized (DMCSpark.class){
                ourInstance = new DMCSpark(mainClass);
            }
        }
        return ourInstance;
    }

    public static DMCSpark get() throws SQLException, IOException, ClassNotFoundException, NoSuchProviderException {
        if (ourInstance == null){
            synchronized (DMCSpark.class){
                ourInstance = new DMCSpark();
            }
        }
        return ourInstance;
    }
    //-- singleton


    //TODO InBusiness: Получить элемент для дальнейшей обработки.
    public JsonElement getParamElement(){
        return lastParam;
    }

    //TODO InBusiness: Получить имя задачи MESOS.
    public String getMesosWorkName(){
        // Manual runs get the "(manual runnung)" suffix, matching the Spark application name built
        // in getSparkSession.
        String _additionInfo = !(dmcSystemJson.getBooleanValue("is-manual-start")) ? "" : "(manual runnung)";
        return "DMC - " + workName + _additionInfo;
    }

    //TODO InBusiness: Получить ID текущего расчета.
    public String getComputingID(){
        return computingID;
    }

    public void addEvent(String eventDescription, String eventValue, boolean eventCritical){
        JsonObject _jsonObject = new DMCJson()
                .addJsonParam("event-description", eventDescription)
                .addJsonParam("event-value", eventValue)
                .addJsonParam("event-critical", eventCritical)
                .getJsonObject();
        eventList.add(_jsonObject);
    }

    //TODO InBusiness: Получить смещение для watcher'a.
    public int getOffSet(){
        return offSet;
    }

    //TODO InBusiness: Установить параметр, на основе которого в будущем можно будет вычислять путент для сохранения.
    public DMCSpark setSaveDate(String dateParam){
        // Stores the value of the named app parameter, not its name. getYMDSavePath and
        // getYMSavePath later parse that value as dd.MM.yyyy.
        saveDate = dmcAppJson.getStringValue(dateParam);
        return this;
    }

    //TODO InBusiness: Установить следующий параметр для инкремента.
    public DMCSpark setNextIncrementParam(String paramName) throws Exception {
        // Only automatic runs advance the parameter. Manual runs leave it at its starting value.
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))){
            computingLog(DMCStatuses.LOG_INFO, "increment-step:" + dmcSystemJson.getStringValue("increment-step"));
            computingLog(DMCStatuses.LOG_INFO, "increment-type:" + dmcSystemJson.getStringValue("increment-type"));

            // The parameter is read as a date-time, moved by increment-type and increment-step,
            // and written back into the app object.
            LocalDateTime _val = getNewIncrementDateTimeParameter(
                    getAppParam(paramName).getAsLocalDateTime(),
                    dmcSystemJson.getStringValue("increment-type"),
                    dmcSystemJson.getStringValue("increment-step"));

            // EVERY_TIME stores the result with format_5, and day and month steps use format_1.
            // Any other type leaves the parameter unchanged.
            switch (DMCEnums.getEnumConfiguration(dmcSystemJson.getStringValue("increment-type"))){
                case EVERY_TIME: {
                    dmcAppJson.addJsonParam(paramName, _val.format(DMCDateTimeUtils.get().format_5));
                    break;
                }case EVERY_DAY: {
                    dmcAppJson.addJsonParam(paramName, _val.format(DMCDateTimeUtils.get().format_1));
                    break;
                }case EVERY_MONTH: {
                    dmcAppJson.addJsonParam(paramName, _val.format(DMCDateTimeUtils.get().format_1));
                    break;
                }
            }
        }
        return this;
    }

    //TODO InBusiness: Установить/добавить новое значение параметра приложения, который будет добавлен в payLoad.
    public void setAppParams(String k, String v){
        this.dmcAppJson.addJsonParam(k, v);
    }
    //TODO InBusiness: Установить/добавить новое значение параметра приложения, который будет добавлен в payLoad.


    //TODO InBusiness: Функция получения нового значения для инкремента.
    private LocalDateTime getNewIncrementDateTimeParameter(LocalDateTime localDateTime, String incrimentType, String incrimentStep) throws DecoderException {
        LocalDateTime _val = localDateTime;
        long _sec;

        // For example, step "2" with EVERY_DAY adds two days, and "1" with EVERY_MONTH adds one
        // month. plusMonths clamps day 31 to the last day of a shorter month. Other types return
        // the input unchanged.
        switch (DMCEnums.getEnumConfiguration(incrimentType)){
            case EVERY_TIME: {
                LocalTime localTime = LocalTime.parse(incrimentStep, DMCDateTimeUtils.get().format_18);
                // For example, a step of 1 h 30 min 0 s gives 3600 + 1800 = 5400 seconds. The
                // largest time of day, 86399 seconds, fits easily in int arithmetic.
                _sec = localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond();
                _val = _val.plusSeconds(_sec);
                break;
            }
            case EVERY_DAY: {
                _val = _val.plusDays(Integer.parseInt(incrimentStep));
                break;
            }
            case EVERY_MONTH: {
                _val = _val.plusMonths(Integer.parseInt(incrimentStep));
                break;
            }
        }

        return _val;
    }

    //TODO InBusiness: Получение нового значения stratWorkTime для следующего расчета на основе знчения инкремнета.
    private LocalDateTime getNewIncrementWorkStartTime() throws DecoderException {
        // Stays null when work-start-time is absent, and that null is then written as the next
        // start time.
        LocalDateTime _val = null;
        if (dmcSystemJson.isExistParam("work-start-time")){
            _val = getNewIncrementDateTimeParameter(
                    dmcSystemJson.getLocalDateTimeValue("work-start-time"),
                    dmcSystemJson.getStringValue("increment-type"),
                    dmcSystemJson.getStringValue("increment-step")
            );

        }
        return _val;
    }

    //TODO InBusiness: Получить наименоваине текущего расчета.
    public String getWorkName(){
        return workName;
    }

    //TODO InBusiness: Получить идентификатор текущего расчета.
    public int getWorkID(){
        return workID;
    }

    //TODO InBusiness: Получить конфигурацию текущей сессии.
    private void getSparkConfig(){
        sparkConf = new SparkConf();
        // Defaults are set first, so keys from the "hdfs" and "spark" objects can override them.
        // The two parquet settings come last and always win over the JSON.
        sparkConf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem")
                .set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem")
                .set("hadoop.home.dir", "/")
                .set("HADOOP_USER_NAME", "hdfs");

        if (hdfsObject != null) {
            // getAsString works only on primitive values. A nested object or array in these
            // sections throws.
            hdfsObject.entrySet().forEach(param -> sparkConf.set(param.getKey(), param.getValue().getAsString()));
        }
        if (sparkObject != null) {
            sparkObject.entrySet().forEach(param -> sparkConf.set(param.getKey(), param.getValue().getAsString()));
        }

        sparkConf.set("spark.sql.parquet.writeLegacyFormat", "true")
                .set("spark.sql.sources.partitionOverwriteMode", "dynamic");
    }
    //TODO InBusiness: Получить конфигурацию текущей сессии.

    //TODO InBusiness: Стартовый метод, инициируещий работу всей логики контроллера платформы DMC.
    public DMCSpark setParams(String jsonHexParams) throws Exception {
        // Decoded twice on purpose. dmcJson and tempDmcJson hold separate trees, so edits to the
        // app object during the run do not change the original copy.
        dmcJson.setJsonObject(DMCHex.get().decodeString(jsonHexParams.toCharArray()));
        System.out.println("------------------------------------------------------------------------------------------");
        System.out.println(dmcJson.getJsonString());
        System.out.println("------------------------------------------------------------------------------------------");

        tempDmcJson.setJsonObject(DMCHex.get().decodeString(jsonHexParams.toCharArray()));

        // Gson returns null for a missing section. "system" must be present, because it is used
        // unchecked below.
        systemObject = dmcJson.getJsonObject().getAsJsonObject("system");
        configObject = dmcJson.getJsonObject().getAsJsonObject("config");
        hdfsObject = dmcJson.getJsonObject().getAsJsonObject("hdfs");
        sparkObject = dmcJson.getJsonObject().getAsJsonObject("spark");
        dataSourcesPath = dmcJson.getJsonObject().getAsJsonObject("paths");
        appObject = dmcJson.getJsonObject().getAsJsonObject("app");
        tempAppObject = tempDmcJson.getJsonObject().getAsJsonObject("app");

        dmcSystemJson.setJsonObject(systemObject);
        dmcConfigurationJson.setJsonObject(configObject);
        dmcAppJson.setJsonObject(appObject);
        dmcPathsJson.setJsonObject(dataSourcesPath);

        //TODO InProduction: Тип старта системы
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))){
            DMCSocketNettyServerAddress.setAddress(dmcJson.getStringValue("system->socket->host"), dmcJson.getIntValue("system->socket->port"));
            clientSocket = new DMCSocketNettyClient().connectToServer();
            if (!(clientSocket.isWasConnected())){
                DMCConnection.get().setConfig(dmcJson.getJsonObject("file-configuration")).connectToConfiguration();
                messageController = DMCMessage.get(
                        DMCDBUtil.get().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                );
            }else{
                messageController = DMCMessage.get(
                        DMCSocketMessageUtil.get().setClientSocket(clientSocket)
                );
            }
        }else{
            DMCConnection.get().setConfig(dmcJson.getJsonObject("file-configuration")).connectToConfiguration();
            messageController = DMCMessage.get(
                    DMCDBUtil.get().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
            );
        }
        //TODO InProduction: Тип старта системы

        if (configObject != null && configObject.has("data-sources")){
            System.out.println("data-sources: Параметр существует");
            dataSourcesArray = configObject.getAsJsonArray("data-sources");
        }else{
            System.out.println("data-sources: Параметр ОТСУТСТВУЕТ");
        }

        if (systemObject.has("reset-sources")) {
            System.out.println(systemObject.getAsJsonObject("reset-sources"));
            // Sources listed here are set back to success by resetWaitForStatus when the run
            // finishes.
            resetDataSourcesArray = systemObject.getAsJsonObject("reset-sources").getAsJsonArray("reset-waitfor-sources");
        }

        workID = dmcSystemJson.getIntValue("id-work");
        offSet = dmcSystemJson.getIntValue("off-set");
        workName = dmcSystemJson.getStringValue("name-work");
        System.out.println("dmcSystemJson.getStringValue(\"id-computing\") = " + dmcSystemJson.getStringValue("id-computing"));

        // The program type is only logged. Types other than SPARK and PYSPARK print nothing.
        switch (DMCEnums.getEnumConfiguration(dmcSystemJson.getStringValue("type-programm"))){

            case SPARK : {
                System.out.println("Программа: " + dmcSystemJson.getStringValue("type-programm"));
                break;
            }

            case PYSPARK : {
                System.out.println("Программа: " + dmcSystemJson.getStringValue("type-programm"));
                break;
            }
        }
        // Must run after hdfsObject is read, because its entries override the Hadoop defaults.
        setHadoopParams(); // hadoop params share for all
        return this;
    }
    //TODO InBusiness: Стартовый метод, инициируещий работу всей логики контроллера платформы DMC.

    //TODO InBusiness: Получить переменную приложения.
    public DMCSpark getAppParam(String paramName) throws DecoderException {
        // Returns this so a converter can follow, e.g. getAppParam("x").getAsString().
        lastParam = dmcAppJson.getJsonElement(paramName);
        return this;
    }

    public boolean isExistAppParam(String paramName) throws DecoderException {
        return dmcAppJson.isExistParam(paramName);
    }

    public DMCSpark listAppParams()  {
        System.out.println(dmcAppJson.getJsonString());
        return this;
    }

    //TODO InBusiness: Получить конфигурационную переменную загруженную из JSON файла конфигурации.
    public DMCSpark getConfigurationParam(String key)  {
        lastParam = dmcConfigurationJson.getJsonElement(key);
        return this;
    }
    //TODO InBusiness: Получить конфигурационную переменную загруженную из JSON файла конфигурации.

    //TODO InBusiness: Получить глобальную таблицу параметров.
    public DMCSpark getGlobalParam(String key)  {
        lastParam = dmcJson.getJsonElement(key);
        return this;
    }
    //TODO InBusiness: Получить параметр из не объекта App, но тот который является исходным, если не был присвоен новый стартовый параметр.
    public DMCSpark getTempAppParam(String paramName) throws DecoderException {
        // Rebinds tempDmcJson to the original app object on every call, so the lookup ignores
        // changes made to appObject.
        tempDmcJson.setJsonObject(tempAppObject);
        lastParam = tempDmcJson.getJsonElement(paramName);
        return this;
    }
    //TODO InBusiness: Получить параметр из не объекта App, но тот который является исходным, если не был присвоен новый стартовый параметр.
    //TODO InBusiness: Получить значение параметра из глобальной таблицы параметров.
    public String getParamValue(String paramName){
        return dmcJson.getStringValue(paramName);
    }
    //TODO InBusiness: Получить значение параметра из глобальной таблицы параметров.
    //TODO InBusiness: Получить переменную приложения.

    //TODO InBusiness: Установить конфигурацию HDFS.
    private void setHadoopParams() throws Exception {
        // Same defaults as the Spark configuration. Entries from "hdfs" override them.
        hadoopConf = new Configuration();
        hadoopConf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
        hadoopConf.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem");
        hadoopConf.set("hadoop.home.dir", "/");
        hadoopConf.set("HADOOP_USER_NAME", "hdfs");

        if (hdfsObject != null){
            hdfsObject.entrySet().forEach(param -> hadoopConf.set(param.getKey(), param.getValue().getAsString()));
        }
        fileSystems = new DMCHadoopFileSystem(hadoopConf);
    }
    //TODO InBusiness: Установить конфигурацию HDFS.

    //TODO InFileSystem: Проверить, существует ли файл или папка.
    public boolean fileOrDirExists(String fileOrDir) throws IOException {
        return fileSystems.isExists(fileOrDir);
    }
    //TODO InFileSystem: Проверить, существует ли файл или папка.

    //TODO InFileSystem: Переместить папку в другую папку.
    public DMCSpark moveFolder(String source, String destination) throws IOException {
        System.out.println("Перемещаем с: " + DMCPath.setPathDelimeter(source));
        System.out.println("Перемещаем в: " + DMCPath.setPathDelimeter(destination));

        // Only .parq and .parquet files move, but every file in the destination is deleted first.
        String [] _filesSource = fileSystems.findFiles(DMCPath.setPathDelimeter(source), ".parq,.parquet");
        String [] _filesDestination = fileSystems.findFiles(DMCPath.setPathDelimeter(destination), "*");

        // The first IO error is rethrown as a RuntimeException and stops the stream. Files already
        // deleted or moved stay that way.
        Arrays.stream(_filesDestination).forEach(i -> {
            try {
                fileSystems.deleteFile(i);
            } catch (IOException e) {
                System.out.println(DMCError.get().getFullErrorText(e));
                throw new RuntimeException(e);
            }
        });

        Arrays.stream(_filesSource).forEach(i -> {
            try {
                // Keeps only the part after the last "/". For example "/a/b/part-0.parquet" lands
                // as destination + "part-0.parquet".
                fileSystems.renameFile(i, DMCPath.setPathDelimeter(destination) + i.substring(i.lastIndexOf("/") + 1));
            } catch (IOException e) {
                System.out.println(DMCError.get().getFullErrorText(e));
                throw new RuntimeException(e);
            }
        });

        return this;
    }
    //TODO InFileSystem: Переместить папку в другую папку.

    //TODO InBusiness: Получить объект конфигурации, требуемой для установки сессии Spark.
    public SparkConf getSparkConf(){
        return this.sparkConf;
    }

    public org.apache.hadoop.conf.Configuration getHadoopConf(){
        return hadoopConf;
    }
    //TODO InBusiness: Получить объект конфигурации, требуемой для установки сессии Spark.

    //TODO InBusiness: Установить сессию Spark.
    public SparkSession getSparkSession() throws Exception {
        // Created once. All getSparkSession variants share this field, so the first call decides
        // the name, configuration and Hive support, and later calls get that same session.
        if (sparkSession == null){
            getSparkConfig();
            String _additionInfo = !(dmcSystemJson.getBooleanValue("is-manual-start")) ? "" : "(manual runnung)";
            sparkSession = SparkSession
                    .builder()
                    .config(sparkConf)
                    .appName("DMC - " + workName + _additionInfo)
                    .getOrCreate();

            sparkSession.sparkContext().setLogLevel("ERROR");

            // The statistics thread and the session count start only when a new session is built.
            runGetSparkStatistics();
            sparkSessionCount++;
        }
        return sparkSession;
    }
    //TODO InBusiness: Установить сессию Spark.

    //TODO InBusiness: Установить сессию Spark с именем задачи.
    public SparkSession getSparkSession(String nameSparkWork) throws Exception {
        String _additionInfo = !(dmcSystemJson.getBooleanValue("is-manual-start")) ? "" : "(manual runnung)";
        if (sparkSession == null){
            getSparkConfig();
            sparkSession = SparkSession
                    .builder()
                    .config(sparkConf)
                    .appName("DMC - " + workName + _additionInfo + " - " + nameSparkWork)
                    .getOrCreate();

            sparkSession.sparkContext().setLogLevel("ERROR");

            runGetSparkStatistics();
            sparkSessionCount++;
        }
        return sparkSession;
    }
    //TODO InBusiness: Установить сессию Spark с именем задачи.

    //TODO InBusiness: Установить сессию Spark с Hive.
    public SparkSession getSparkSessionWithHive(String nameSparkWork) throws Exception {
        String _additionInfo = !(dmcSystemJson.getBooleanValue("is-manual-start")) ? "" : "(manual runnung)";
        if (sparkSession == null){
            getSparkConfig();
            sparkSession = SparkSession
                    .builder()
                    .config(sparkConf)
                    .enableHiveSupport()
                    .appName("DMC - " + workName + _additionInfo + " - " + nameSparkWork)
                    .getOrCreate();

            sparkSession.sparkContext().setLogLevel("ERROR");

            runGetSparkStatistics();
            sparkSessionCount++;
        }
        return sparkSession;
    }
    //TODO InBusiness: Установить сессию Spark с Hive.

    //TODO InBusiness: Установить сессию Spark по умолчанию.
    public SparkSession getDefaultSparkSession(String nameSparkWork) throws Exception {
        String _additionInfo = !(dmcSystemJson.getBooleanValue("is-manual-start")) ? "" : "(manual runnung)";
        if (sparkSession == null){
            // Unlike the other variants, no sparkConf is applied here, so the hdfs and spark JSON
            // sections do not reach this session.
            sparkSession = SparkSession
                    .builder()
                    .appName("DMC - " + workName + _additionInfo + " - " + nameSparkWork)
                    .getOrCreate();

            sparkSession.sparkContext().setLogLevel("ERROR");

            runGetSparkStatistics();
            sparkSessionCount++;
        }
        return sparkSession;
    }
    //TODO InBusiness: Установить сессию Spark по умолчанию.

    //TODO InBusiness: Функции для формирования нового JSON обхекта для дальнейшего его использования в основном объекте параметров работы контроллера.
    //TODO InTransfer: Функции для создания нового объекта JSON.
    public DMCSpark createJsonObject(){
        dmcJson.createJsonObject();
        return this;
    }
    //TODO InTransfer: Функции для создания нового объекта JSON.

    //TODO InTransfer: Метод для создания нового объекта конфигурации.
    @Deprecated
    public DMCSpark createConfigObject(){
        return this;
    }
    //TODO InTransfer: Метод для создания нового объекта конфигурации.

    //TODO InInteligence: Метод для создания нового объекта желаемых параметров, которые будут возвращены в Orchestrator'a в случае успешного выполнения расчета.
    public DMCSpark createAppObject(){
        // Replaces appObject and points dmcJson at it, so later addJsonParam calls write into this
        // app object rather than into the full parameter tree.
        appObject = new JsonObject();
        dmcJson.setJsonObject(appObject);
        return this;
    }
    //TODO InInteligence: Метод для создания нового объекта желаемых параметров, которые будут возвращены в Orchestrator'a в случае успешного выполнения расчета.

    //TODO InInteligence: Установка объекта таблицы параметров, в случае если параметры ранее не были созданы.
    public DMCSpark setAppObject(){
        dmcJson.setJsonObject(appObject);
        return this;
    }
    //TODO InInteligence: Установка объекта таблицы параметров, в случае если параметры ранее не были созданы.

    //TODO InInteligence: Добавлениe JSON mмассива в желаемые параметры, которые будут возвращены в Orchestrator'a в случае успешного выполнения расчета.
    public DMCSpark addJsonArray(String paramName, String[] paramValue){
        dmcJson.createJsonArray();
        dmcJson.addJsonParam(paramName, paramValue);
        return this;
    }
    //TODO InInteligence: Добавлениe JSON mмассива в желаемые параметры, которые будут возвращены в Orchestrator'a в случае успешного выполнения расчета.

    //TODO InInteligence: Добавление нового параметра в желаемые параметры, которые будут возвращены в Orchestrator'a в случае успешного выполнения расчета.
    public DMCSpark addJsonParam(String paramName, String paramValue){
        dmcJson.addJsonParam(paramName, paramValue);
        return this;
    }
    //TODO InInteligence: Добавление нового параметра в желаемые параметры, которые будут возвращены в Orchestrator'a в случае успешного выполнения расчета.

    //TODO InInteligence: Получить сформированную строку из JSON обхекта желаемых параметров, которые будут возвращены в Orchestrator'a в случае успешного выполнения расчета.
    public String getJsonString(){
        return dmcJson.getJsonString();
    }
    //TODO InInteligence: Получить сформированную строку из JSON обхекта желаемых параметров, которые будут возвращены в Orchestrator'a в случае успешного выполнения расчета.

    //TODO InInteligence: Удалить параметр из объекта параметров, которые будут возвращены в Orchestrator'a в случае успешного выполнения расчета.
    public DMCSpark deleteJsonParam(String paramName){
        dmcJson.deleteJsonParam(paramName);
        return this;
    }
    //TODO InInteligence: Удалить параметр из объекта параметров, которые будут возвращены в Orchestrator'a в случае успешного выполнения расчета.

    //TODO InBusiness: Функции для формирования нового JSON обхекта для дальнейшего его использования в основном объекте параметров работы контроллера.

    //TODO InBusiness: Закрыть сессию Spark.
    private void closeSpark(){
        System.out.print("Остановка Spark-сессии...");
        sparkSession.stop();
        System.out.println("OK");
        System.out.print("Закрытие Spark-сессии...");
        sparkSession.close();
        System.out.println("OK");
    }
    //TODO InBusiness: Закрыть сессию Spark.

    //TODO InTransfer: Если param не NULL, то возвращается param, в противном случае возвращается val.
    private Integer isNullInt(Integer param, Integer val){
        // Returns val only when param is null. For example isNullInt(null, 1) gives 1 and
        // isNullInt(3, 1) gives 3.
        if (param != null){
            return param;
        }else{
            return val;
        }
    }
    //TODO InTransfer: Если param не NULL, то возвращается param, в противном случае возвращается val.

    //TODO InTransfer: Если число или NULL, то возвращается NULL, если в число, то возвращается значенние + 1.
    private Integer getRestartCount(){
        // For example restart-count 2 gives 3. An absent count gives null, which callers replace
        // through isNullInt.
        Integer _restartCount = dmcSystemJson.getIntValue("restart-count");
        if (_restartCount != null){
            return _restartCount + 1;
        }else{
            return null;
        }
    }
    //TODO InTransfer: Если число или NULL, то возвращается NULL, если в число, то возвращается значенние + 1.

    //TODO InTransfer: Получить новое время старта.
    private LocalDateTime newRestartDateTime(){
        // The restart time is now plus wait-seconds.
        return LocalDateTime.now().plusSeconds(
                dmcSystemJson.getIntValue("wait-seconds")
        );
    }
    //TODO InTransfer: Получить новое время старта.

    //TODO InProduction: Метод который неоходимо выполнить прежде чем выполнить основной код работы.
    public DMCSpark startWork() throws Exception {
        // Order matters. The message controller and computingID must exist before any computingLog
        // call, because every log row is written through them.
        worStartTime = LocalDateTime.now();
        linuxPID = DMCSystemParametersInfo.get().getPID();
        System.out.println("PID процесса: " + linuxPID);

        //TODO InProduction: Тип старта системы
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))){
            DMCSocketNettyServerAddress.setAddress(dmcJson.getStringValue("system->socket->host"), dmcJson.getIntValue("system->socket->port"));
            clientSocket = new DMCSocketNettyClient().connectToServer();
            if (!(clientSocket.isWasConnected())){
                DMCConnection.get().setConfig(dmcJson.getJsonObject("file-configuration")).connectToConfiguration();
                messageController = DMCMessage.get(
                        DMCDBUtil.get().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                );
            }else{
                messageController = DMCMessage.get(
                        DMCSocketMessageUtil.get().setClientSocket(clientSocket)
                );
            }
        }else{
            DMCConnection.get().setConfig(dmcJson.getJsonObject("file-configuration")).connectToConfiguration();
            messageController = DMCMessage.get(
                    DMCDBUtil.get().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
            );
        }
        //TODO InProduction: Тип старта системы


        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))){
            // Automatic runs need the socket controller. errorWork records the failure and ends
            // the process.
            if (!(clientSocket.isWasConnected())){
                errorWork("Отсутствует соединение с socket-message-controller'ом");
                System.exit(-20000);
            }
        }

        //TODO InBusiness: Установка computingID
        if (dmcSystemJson.getStringValue("id-computing") != null){
            // A reused computing id first deletes this work's earlier log rows under that id, so
            // the log restarts clean.
            computingID = dmcSystemJson.getStringValue("id-computing").toUpperCase();
            System.out.println("id-computing = " + computingID);
            messageController.setPreparedStatement(DMCSql.get().getSqlDeleteComputingLog())
                    .setIntParam(1, workID)
                    .setStringParam(2, computingID)
                    .executePreparedStatement();

        }else{
            // Without a given id, each run gets a new random uppercase UUID.
            computingID = UUID.randomUUID().toString().toUpperCase();
        }
        //TODO InBusiness: Установка computingID

        messageController.setPreparedStatement(DMCSql.get().getSqlUpdateParam())
                .setStringParam(1, computingID)
                .setIntParam(2, linuxPID)
                .setDateTimeParam(3, LocalDateTime.now())
                .setDateTimeParam(4, dmcSystemJson.getLocalDateTimeValue("restart-time"))
                .setIntParam(5, getRestartCount())
                .setStringParam(6, DMCStatuses.PROCESSING_WORK.toString())
                .setDateTimeParam(7, worStartTime)
                .setDateTimeParam(8, null)
                .setIntParam(9, workID)
                .executePreparedStatement();

        // Resets the clock read by finishWork and errorWork for the run duration.
        DMCDateTimeUtils.get().setStartWorkTime();

        computingLog(DMCStatuses.LOG_START_APPLICATION, "Запуск программы: " + workName);
        computingLog(DMCStatuses.LOG_RUNNING_PARAMETERS, DMCHex.get().encodeString(dmcJson.getJsonString()));
        computingLog(DMCStatuses.LOG_INFO, "Текущий параметр:" + appObject.toString());

        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))){
            // The PID heartbeat runs only in automatic mode, where the socket client exists.
            threadPool.addToPool(new ThreadPIDLife());
        }

        return this;
    }
    //TODO InProduction: Метод который неоходимо выполнить прежде чем выполнить основной код работы.

    //TODO InProduction: Метод, который разделяет обычное завершение приложения и завершение с ошибкой.
    public DMCSpark finishWork() throws Exception {
        // Order matters. Spark is closed and the final status written, then monitoring stops and
        // mail is sent. The last log rows must come before the disconnect, and the process then
        // exits with code 0.
        workTime = DMCDateTimeUtils.get().getWorkTime();

        if (sparkSession != null){
            closeSpark();
        }

        LocalDateTime _workStartTime = null;
        // Automatic runs save the advanced app object. Manual runs save the original, so a manual
        // rerun does not move the parameters forward.
        JsonObject _appObject = !(dmcSystemJson.getBooleanValue("is-manual-start")) ? appObject : tempAppObject;
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))) {
            computingLog(DMCStatuses.LOG_INFO, "Новый параметр:" + appObject.toString());
            resetWaitForStatus();
            updateNextCheckDate();
            _workStartTime = getNewIncrementWorkStartTime();
            if (isValidation) addValidation();
        }else{
            _workStartTime = dmcSystemJson.getLocalDateTimeValue("work-start-time");
        }

        // wait-for 0 finishes with SUCCESS_WORK, and any other value with WAIT_FOR_WORK.
        DMCStatuses satus = dmcSystemJson.getIntValue("wait-for") == 0 ? DMCStatuses.SUCCESS_WORK : DMCStatuses.WAIT_FOR_WORK;

        // An empty appObject ("{}") stores null instead of the JSON text.
        messageController.setPreparedStatement(DMCSql.get().getSqlFinishWork())
                .setStringParam(1, satus.toString())
                .setDateTimeParam(2, LocalDateTime.now())
                .setStringParam(3, !appObject.toString().equals("{}") ? _appObject.toString() : null)
                .setDateTimeParam(4, _workStartTime)
                .setIntParam(5, workID).executePreparedStatement();

        computingLog(DMCStatuses.LOG_FINISH_APPLICATION, "Завершение программы: " + workName);
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))) { stopMonitoringThreads();}
        sendFinishMail();
        computingLog(DMCStatuses.LOG_WORK_DURATION, workTime);

        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))){
            //только после записи в лог, только потом отсоединиться от базы данных
            if (DMCConnection.get().getConnection() != null){
                DMCConnection.get().disconnectFromConfiguration();
            }
            if (!(clientSocket.isWasConnected())){
                DMCConnection.get().disconnectFromConfiguration();
            }else{
                clientSocket.waitForHandlingAllMessages().disconnectFromServer();
            }
        }else{
            DMCConnection.get().disconnectFromConfiguration();
        }

        System.out.println(DMCConsoleColors.colorGreenText("Завершение приложения: статус(0 - успешно)..."));

        // System.exit does not return. The following return only satisfies the method signature.
        System.exit(0);

        return this;
    }
    //TODO InProduction: Метод, который разделяет обычное завершение приложения и завершение с ошибкой.

    //TODO InProduction: сбросить статус wait-for
    private void resetWaitForStatus() throws Exception {
        // One prepared statement is reused, with the parameters rebound for each source.
        if (resetDataSourcesArray != null){
            messageController.setPreparedStatement(DMCSql.get().getSqlUpdateWaitForStatus());
            for (JsonElement _value : resetDataSourcesArray){
                messageController
                        .setStringParam(1, DMCStatuses.SUCCESS_WORK.toString())
                        .setStringParam(2, _value.getAsString())
                        .executePreparedStatement();
            }
        }
    }

    //TODO InProduction: Перевести задачу в статус ожидания перезапуска.
    private DMCSpark waitAndRestartWork(String errorText) throws Exception {

        // Parameters 2 and 3 are null, which clears the PID and the start time. The restart time
        // is now plus wait-seconds, and the count is the incremented value or 1.
        messageController.setPreparedStatement(DMCSql.get().getSqlUpdateParam())
                .setStringParam(1, computingID)
                .setIntParam(2, null)
                .setDateTimeParam(3, null)
                .setDateTimeParam(4, newRestartDateTime())
                .setIntParam(5, isNullInt(getRestartCount(), 1))
                .setStringParam(6, DMCStatuses.WAIT_AND_RESTART.toString())
                .setDateTimeParam(7, worStartTime)
                .setDateTimeParam(8, LocalDateTime.now())
                .setIntParam(9, workID)
                .executePreparedStatement();
        return this;
    }
    //TODO InProduction: Перевести задачу в статус ожидания перезапуска.

    //TODO InProduction: Метод, который разделяет обычное завершение приложения и завершение с ошибкой, данный метод служит точкой входа
    public DMCSpark errorWork(Throwable e) throws Exception {
        // Wraps any Throwable, so the Exception overload handles errors too.
        errorWork(new Exception(e));
        return this;
    }
    //TODO InProduction: Метод, который разделяет обычное завершение приложения и завершение с ошибкой, данный метод служит точкой входа

    //TODO InProduction: Метод, который разделяет обычное завершение приложения и завершение с ошибкой, данный метод служит точкой входа
    public DMCSpark errorWork(Exception e) throws Exception {
        // Sends the full error mail and then sets isExecuteFromException, so the String overload
        // does not send a second mail.
        workTime = DMCDateTimeUtils.get().getWorkTime();
        System.out.println("Отправка почты на " + dmcSystemJson.getStringValue("e-mail"));
        sendErrorMail(e);

        System.out.println("-------------------------------------------------------------------------------------------");
        System.out.println(DMCError.get().getFullErrorText(e));
        System.out.println("-------------------------------------------------------------------------------------------");
        isExecuteFromException = true;
        errorWork(e.getLocalizedMessage());
        return this;
    }
    //TODO InProduction: Метод, который разделяет обычное завершение приложения и завершение с ошибкой, данный метод служит точкой входа

    //TODO InProduction: Метод, который разделяет обычное завершение приложения и завершение с ошибкой.
    public DMCSpark errorWork(String errorText) throws Exception {
        workTime = DMCDateTimeUtils.get().getWorkTime();

        System.out.println("-----------------------ERROR----------------------------------------------------------");

        System.out.println("isExecuteFromException = " + isExecuteFromException);
        if (!isExecuteFromException) sendErrorMail(errorText);

        if (sparkSession != null){
            System.out.println("---- Завершение Spark-сессии ----");
            closeSpark();
            System.out.println("---------------------------------");
        }

        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))) {stopMonitoringThreads();}

        // For example, max-restart 3 with restart-count 1 gives 2 < 3, a restart. restart-count 2
        // gives 3, not less than 3, so ERROR_WORK. An absent count compares as 0.
        if (isNullInt(getRestartCount(), 0) < dmcSystemJson.getIntValue("max-restart")){
            waitAndRestartWork(errorText);
        }else{
            messageController.setPreparedStatement(DMCSql.get().getSqlUpdateErroParam())
                    .setStringParam(1, computingID)
                    .setDateTimeParam(2, dmcSystemJson.getLocalDateTimeValue("restart-time"))
                    .setIntParam(3, isNullInt(getRestartCount(), 1))
                    .setStringParam(4, DMCStatuses.ERROR_WORK.toString())
                    .setDateTimeParam(5, worStartTime)
                    .setDateTimeParam(6, LocalDateTime.now())
                    .setIntParam(7, 1)
                    .setIntParam(8, workID)
                    .executePreparedStatement();
        }

        // Logged before the disconnect below, which ends the channel these log rows travel
        // through.
        computingLog(DMCStatuses.ERROR_LOG, "Ошибка: " + errorText);
        computingLog(DMCStatuses.LOG_WORK_DURATION, workTime);

        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))){
            if (!(clientSocket.isWasConnected())){
                DMCConnection.get().disconnectFromConfiguration();
            }else if(clientSocket.isWasConnected()){
                clientSocket.waitForHandlingAllMessages().disconnectFromServer();
            }
        }else{
            DMCConnection.get().disconnectFromConfiguration();
        }

        System.out.println(DMCConsoleColors.colorRedText("Завершение приложения: статус(1000 - ошибка)..."));
        // Ends the process with code 1000 in every error case, restart or final error.
        System.exit(1000);

        return this;
    }
    //TODO InProduction: Метод, который разделяет обычное завершение приложения и завершение с ошибкой.

    //TODO InProduction: Метод, который подготавливает заголовок письма в мнимой последовательности(Manual)
    //TODO InProduction: Если выполнение происходит в ручном режиме, то к значению c-type добавляется строка -Manual,
    //TODO InProduction: в противном случае возвращается стандартное значение
    private String getCType(String s){
        // For example "Error" becomes "Error-Manual" in manual mode.
        String cType = s;
        if (dmcSystemJson.getBooleanValue("is-manual-start")) cType = s + "-Manual";
        return cType;
    }
    //TODO InProduction: Метод, который подготавливает заголовок письма в мнимой последовательности(Manual)

    //TODO InProduction: Метод, который возвращает дополнительные параметры, для тела письма.
    private String getRunObjectText(){
        // Lists the original app parameters, one per line joined with <br>. Non-primitive values
        // appear as JSON text.
        Set<Map.Entry<String, JsonElement>> _entries = tempAppObject.entrySet();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, JsonElement> _entry: _entries){
            sb.append(_entry.getKey() + ": " + (_entry.getValue().isJsonPrimitive() ? _entry.getValue().getAsString() : _entry.getValue().toString()) + "<br>");
        }
        return sb.toString();
    }
    //TODO InProduction: Метод, который возвращает дополнительные параметры, для тела письма.

    //TODO InProduction: Метод, возвращает описание задачи
    private String getDescriptionText(){
        return dmcSystemJson.getStringValue("description");
    }
    //TODO InProduction: Метод, возвращает описание задачи

    //TODO InProduction: Метод отправки почты контроллеру сообщений.
    private void sendMail(String mails, String subject, String body) throws Exception {
        // Mail travels as a socket message. A failure is logged as a warning and not rethrown, so
        // mail problems never fail the run.
        try{
            computingLog(DMCStatuses.LOG_INFO, "Отправка почты...");

            sendSocketMessage(new DMCJson()
                            .addJsonParam("message-type", DMCEnumConfiguration.SOCKET_MESSAGE_EMAIL.toString())
                            .addJsonParam("mail", mails)
                            .addJsonParam("subject", subject)
                            .addJsonParam("body", body)
                            .addJsonParam("email-background", dmcJson.getStringValue("file-configuration->email-background"))
                            .addJsonParam("email-logo", dmcJson.getStringValue("file-configuration->email-logo"))
                            .getJsonString()
            );

            computingLog(DMCStatuses.LOG_INFO, "Отправка почты завершена...");

        }catch (Exception ex){
            System.out.println(DMCStatuses.CONSOLE_ERROR);
            computingLog(DMCStatuses.LOG_WARNING, "Ошибка при отправке почты: " + ex.getLocalizedMessage());
            computingLog(DMCStatuses.LOG_WARNING, "Детальное описание ошибки: " + DMCError.get().getFullErrorText(ex));
        }
    }
    //TODO InProduction: Метод отправки почты контроллеру сообщений.


    //TODO InProduction: Отправить почту о событиях расчета
    private void sendEventMail() throws Exception {

        // Sent only when an e-mail address is configured. Each event needs event-description,
        // event-value and event-critical keys.
        if (dmcSystemJson.getStringValue("e-mail") != null){
            StringBuilder _eventText = new StringBuilder();
            StringBuilder _eventCriticalText =  new StringBuilder();

            eventList.forEach(i ->{
                _eventText.append(i.get("event-description").getAsString() + ": ")
                        .append("<strong>" + i.get("event-value").getAsString() + "</strong>. ")
                        .append("Является ли значение критическим: <strong>" + i.get("event-critical").getAsString() + "</strong><br>")
                ;
            });

            // Set in createValidationInfo just before this method is called from there.
            if (isExistCriticalEvent){
                _eventCriticalText
                        .append("Обратите внимание, что одно или несколько событий являются <strong>критическими</strong>.<br>")
                        .append("<strong>Очень важно учитывать, что при наличии критических событий,<br>")
                        .append("все зависящие расчеты не будут запущены</strong>.<br>")
                        .append("Необходимо разобраться в чем причина, и запустить перерасчет данных.")
                ;
            }
            sendMail(
                    dmcSystemJson.getStringValue("e-mail"),
                    "DMC - Event - Information",
                    String.format(DMCEmailTemplate.getEmailEventComputing(),
                            _eventCriticalText,
                            getDescriptionText(),
                            workID,
                            workName,
                            _eventText.toString(),
                            workTime,
                            LocalDateTime.now().format(DMCDateTimeUtils.get().format_5))
            );
        }
    }
    //TODO InProduction: Отправить почту о событиях расчета

    //TODO InProduction: Отправить почту на завершение работы логики(-ки)
    private void sendFinishMail() throws Exception {
        // Finish mail goes out only for automatic runs that have an e-mail address.
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))){
            System.out.println("Проверка наличия E-mail...");
            if (dmcSystemJson.getStringValue("e-mail") != null){
                System.out.println(DMCConsoleColors.colorGreenText("E-mail cуществует..."));
                sendMail(
                        dmcSystemJson.getStringValue("e-mail"),
                        "DMC-" + getCType("Finish") + "-Computing - " + workName,
                        String.format(DMCEmailTemplate.getEmailFinishComputing(),
                                getDescriptionText(),
                                workID,
                                workName,
                                getRunObjectText(),
                                workTime,
                                LocalDateTime.now().format(DMCDateTimeUtils.get().format_5))
                );
            }else{
                System.out.println(DMCConsoleColors.colorYellowText("E-mail отсутствует..."));
            }

        }
    }
    //TODO InProduction: Отправить почту на завершение работы логики(-ки)

    //TODO InProduction: Отправить почту на ошибку работы логики(-ки). Exception.
    private void sendErrorMail(Exception e) throws Exception {
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))) {
            if (dmcSystemJson.getStringValue("e-mail") != null) {
                sendMail(
                        dmcSystemJson.getStringValue("e-mail"),
                        "DMC-" + getCType("Error") + "-Computing - " + workName,
                        String.format(DMCEmailTemplate.getEmailFullErrorComputing(),
                                getDescriptionText(),
                                workID,
                                workName,
                                getRunObjectText(),
                                e.getLocalizedMessage(),
                                DMCError.get().getFullErrorText(e).replace("\n", "<br>"),
                                workTime,
                                LocalDateTime.now().format(DMCDateTimeUtils.get().format_5))
                );
            }
        }
    }
    //TODO InProduction: Отправить почту на ошибку работы логики(-ки). Exception.

    //TODO InProduction: Отправить почту на ошибку работы логики(-ки) . String.
    private void sendErrorMail(String e) throws Exception {
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))) {
            if (dmcSystemJson.getStringValue("e-mail") != null) {
                sendMail(dmcSystemJson.getStringValue("e-mail"),
                        "DMC-" + getCType("Error") + "-Computing - " + workName,
                        String.format(DMCEmailTemplate.getEmailErrorComputing(),
                                getDescriptionText(),
                                workID,
                                workName,
                                getRunObjectText(),
                                e.replace("\n", "<br>"),
                                workTime,
                                LocalDateTime.now().format(DMCDateTimeUtils.get().format_5))
                );
            }
        }
    }
    //TODO InProduction: Отправить почту на ошибку работы логики(-ки) .String

     //TODO InProduction: Добавить информацию о валидации расчета 0
    public DMCSpark createValidationInfo() throws Exception {
        createValidationInfo(LocalDateTime.now(), 0,0, "Валидация пропущена конфигурацией");
        return this;
    }
    //TODO InProduction: Добавить информацию о валидации расчета 0

    //TODO InProduction: Добавить информацию о валидации расчета 1
    public DMCSpark createValidationInfo(LocalDateTime dateTime) throws Exception {
        createValidationInfo(dateTime, 0,0, "Валидация пропущена конфигурацией");
        return this;
    }
    //TODO InProduction: Добавить информацию о валидации расчета 1

    //TODO InProduction: Добавить информацию о валидации расчета 2
    public DMCSpark createValidationInfo(String paramName) throws Exception {
        createValidationInfo(getTempAppParam(paramName).getAsLocalDateTime(), 0, 0,"Валидация пропущена конфигурацией");
        return this;
    }
    //TODO InProduction: Добавить информацию о валидации расчета 2

    //TODO InProduction: Добавить информацию о валидации расчета 3
    public DMCSpark createValidationInfo(String paramName, long fileLines, long errorLines, String status) throws Exception {
        createValidationInfo(getTempAppParam(paramName).getAsLocalDateTime(), fileLines, errorLines, status);
        return this;
    }
    //TODO InProduction: Добавить информацию о валидации расчета 3


    //TODO InProduction: Добавить информацию о валидации расчета
    public DMCSpark createValidationInfo(LocalDateTime updateDate, long fileLines, long errorLines, String status) throws Exception {
        int _validEventCode = 0;
        DMCStatuses _validEventStatus = DMCStatuses.EVENT_NORMAL;
        // Any recorded event triggers the event mail. Code 2 with EVENT_CRITICAL is used only when
        // at least one event is critical, otherwise 0 with EVENT_NORMAL.
        if (eventList.size() > 0){
            isExistCriticalEvent = eventList.stream().anyMatch(o -> o.get("event-critical").getAsBoolean());

            if (isExistCriticalEvent){
                _validEventCode = 2;
                _validEventStatus = DMCStatuses.EVENT_CRITICAL;
            }

            sendEventMail();
        }

        // Validation data is only collected here. finishWork writes it through addValidation, and
        // only for automatic runs.
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))) {

            String _workTime = DMCDateTimeUtils.get().getWorkTime();
            dmcValidationJson
                    .addJsonParam("workID", workID)
                    .addJsonParam("workName", workName)
                    .addJsonParam("fileLines", fileLines)
                    .addJsonParam("errorLines", errorLines)
                    .addJsonParam("updateDate", updateDate.format(DMCDateTimeUtils.get().format_5))
                    .addJsonParam("now", (LocalDateTime.now()).format(DMCDateTimeUtils.get().format_5))
                    .addJsonParam("workTime", _workTime)
                    .addJsonParam("validEventCode", _validEventCode)
                    .addJsonParam("validEventStatus", _validEventStatus.toString())
                    .addJsonParam("status", status)
            ;

            isValidation = true;
        }

        return this;
    }
    //TODO InProduction: Добавить информацию о валидации расчета

     //TODO InProduction: Метод добавления записей в computing_log таблицу.
    public DMCSpark computingLog(DMCStatuses statuses, String logText) throws  Exception {
        // Statuses not listed print nothing, but every status is still stored below.
        switch (statuses){
            case LOG_START_APPLICATION:
            case LOG_FINISH_APPLICATION:
            case LOG_INFO:
            case LOG_RUNNING_PARAMETERS:
            case LOG_WORK_DURATION: {
                System.out.println(DMCConsoleColors.colorGreenText(logText));
                break;
            }

            case LOG_SPARK_MEMORY_USED: {
                System.out.println(DMCConsoleColors.colorGreenText("Фактически используемая память: " + logText));
                break;
            }

            case LOG_WARNING: {
                System.out.println(DMCConsoleColors.colorYellowText(logText));
                break;
            }

            case  WAIT_AND_RESTART:
            case  ERROR_LOG: {
                System.out.println(DMCConsoleColors.colorRedText(logText));
                break;
            }
        }

        // Single quotes are removed from the text before it is stored.
        messageController.setPreparedStatement(DMCSql.get().getSqlInsertComputingLog())
                .setStringParam(1, computingID)
                .setIntParam(2, workID)
                .setDateTimeParam(3, LocalDateTime.now())
                .setStringParam(4, statuses.toString())
                .setStringParam(5, logText.replace("'", ""))
                .executePreparedStatement();
        return this;
    }
    //TODO InProduction: Метод добавления записей в computing_log таблицу.

    //TODO InProduction: Добавить информацию о валидации расчета
    private void addValidation() throws Exception {
        messageController.setPreparedStatement(DMCSql.get().getSqlComputingInsertValidationInfo())
                .setIntParam(1, dmcValidationJson.getIntValue("workID"))
                .setStringParam(2, dmcValidationJson.getStringValue("workName"))
                .setLongParam(3, dmcValidationJson.getLongValue("fileLines"))
                .setLongParam(4, dmcValidationJson.getLongValue("errorLines"))
                .setDateTimeParam(5, dmcValidationJson.getLocalDateTimeValue("updateDate"))
                .setDateTimeParam(6, dmcValidationJson.getLocalDateTimeValue("now"))
                .setStringParam(7, dmcValidationJson.getStringValue("workTime"))
                .setIntParam(8, dmcValidationJson.getIntValue("validEventCode"))
                .setStringParam(9, dmcValidationJson.getStringValue("validEventStatus"))
                .setStringParam(10, dmcValidationJson.getStringValue("status"))
                .executePreparedStatement();
    }
    //TODO InProduction: Добавить информацию о валидации расчета

    private void deleteValidDataSource() throws Exception {
        // The value is a comma-separated list of sources, and each one is deleted through
        // DMCDBUtil directly rather than through the message controller.
        if (this.dmcSystemJson.getStringValue("delete-compleate") != null) {
            DMCDBUtil.get().setPreparedStatement(DMCSql.get().getSqlDeleteValidDataSource());

            String[] _arrSource = this.dmcSystemJson.getStringValue("delete-compleate").split(",");

            for (String _source : _arrSource) {
                DMCDBUtil.get()
                        .setStringParam(1, _source)
                        .executePreparedStatement();
            }
        }
    }

    //TODO InProduction: Проверить универсальное обновление зависимых конфигураций.
    private void updateNextCheckDate() throws Exception {
        // For each dependency group and parameter, next-check-date is parsed with format_5,
        // advanced by update-type and update-step, and stored. A failing entry is printed and the
        // others continue.
        computingLog(DMCStatuses.LOG_INFO, "-- Next Dependency --");
        System.out.println(DMCConsoleColors.colorGreenText("Проверка ниличия конфигурации: dependencys"));
        if (systemObject.has("dependencys")){
            System.out.println(DMCConsoleColors.colorGreenText("Конфигурация dependencys: существует"));
            systemObject.getAsJsonObject("dependencys").entrySet().forEach(dependency ->{
                dependency.getValue().getAsJsonObject().entrySet().forEach(param ->{
                    System.out.println(param.getKey());
                    System.out.println(param.getValue());

                    JsonObject _object = param.getValue().getAsJsonObject();
                    try {
                        LocalDateTime _nextCheckDate = getNewIncrementDateTimeParameter(
                                LocalDateTime.parse(_object.get("next-check-date").getAsString(), DMCDateTimeUtils.get().format_5),
                                _object.get("update-type").getAsString(),
                                _object.get("update-step").getAsString());

                        messageController.setPreparedStatement(DMCSql.get().getSqlUpdateDependensysCheckDate())
                                .setDateTimeParam(1, _nextCheckDate)
                                .setIntParam(2, workID)
                                .setStringParam(3, dependency.getKey())
                                .setStringParam(4, param.getKey())
                                .executePreparedStatement();

                        computingLog(DMCStatuses.LOG_INFO, param.getKey() +
                                " - next date:" + _nextCheckDate.format(DMCDateTimeUtils.get().format_5));
                    }catch (Exception e){
                        System.out.println(DMCStatuses.CONSOLE_ERROR);
                        System.out.println(DMCConsoleColors.colorRedText(DMCError.get().getFullErrorText(e)));
                    }

                });

            });
            // Removed after processing, so a repeated call finds no dependencies in dmcSystemJson.
            dmcSystemJson.deleteJsonParam("dependencys");

        }else{
            System.out.println(DMCConsoleColors.colorYellowText("Конфигурация dependencys: отсутствует"));

        }
        computingLog(DMCStatuses.LOG_INFO, "----");
    }
    //TODO InProduction: Проверить универсальное обновление зависимых конфигураций.

    //TODO InReturnType: Вернуть результат в boolean с lastParam.
    public boolean getAsBoolean(){
        boolean _result = false;
        if (lastParam != null){
            try{
                // True for a JSON true or the string "1". Gson reads the string "1" as false, so
                // the second check is needed.
                _result = lastParam.getAsBoolean() || lastParam.getAsString().equals("1");
            }catch (Exception s){
                _result = lastParam.getAsString().equals("1");
            }
        }

        return _result;
    }
    //TODO InReturnType: Вернуть результат в boolean с lastParam.

    //TODO InReturnType: Вернуть результат в String с lastParam.
    public String getAsString(){
        if (lastParam != null){
            return lastParam.getAsString();
        }else{
            // A missing parameter returns this fixed text, never null.
            return "Параметр отсутствует в AppParams";
        }
    }
    //TODO InReturnType: Вернуть результат в String с lastParam.

    //TODO InReturnType: Вернуть результат в к LocalDateTime с lastParam.
    public LocalDateTime getAsLocalDateTime(){
        try {
            return LocalDateTime.parse(lastParam.getAsString(), DMCDateTimeUtils.get().standard_Date_DateTime);
        } catch (DateTimeParseException e) {
            // Fallback for date-only strings, which are taken as midnight of that day.
            return LocalDate.parse(lastParam.getAsString(), DMCDateTimeUtils.get().standard_Date_DateTime).atStartOfDay();
        }
    }
    //TODO InReturnType: Вернуть результат в к LocalDateTime с lastParam.

    //TODO InReturnType: Вернуть результат в к LocalDate с lastParam.
    public LocalDate getAsLocalDate(){
        return LocalDate.parse(lastParam.getAsString(), DMCDateTimeUtils.get().standard_Date_DateTime);
    }
    //TODO InReturnType: Вернуть результат в к LocalDate с lastParam.

    //TODO InFileSystem: корневой путь текущего расчета. DataSource.
    public String getRootDataSourcePath(String dsName){
        try{
            // A missing source prints a hint about where to check, then rethrows.
            System.out.println(DMCConsoleColors.colorGreenText("getRootDataSourcePath = " + DMCPath.setPathDelimeter(dmcPathsJson.getStringValue(dsName))));
        }catch (Exception e){
            System.out.println(DMCStatuses.CONSOLE_ERROR);
            System.out.println(DMCConsoleColors.colorRedText("ERROR:getRootDataSourcePath = " + dsName + " (проверте наличие источника в поле CONFIGURATION и в таблице cat_data_source_paths)"));
            System.out.println(DMCError.get().getFullErrorText(e));
            throw e;
        }
        return DMCPath.setPathDelimeter(dmcPathsJson.getStringValue(dsName));
    }
    //TODO InFileSystem: корневой путь текущего расчета. DataSource.

    //TODO InFileSystem: список параметров paths съисключением параметра current-save-path
    public String[] getListDataSources(){
        ArrayList<String> _list = new ArrayList<>();
        // Returns every key under "paths" except current-save-path.
        dmcPathsJson.getJsonObject().entrySet().stream().filter(i -> !i.getKey().equals("current-save-path")).forEach(i -> _list.add(i.getKey())
        );
        return _list.stream().toArray(String[]::new);
    }
    //TODO InFileSystem: список параметров paths съисключением параметра current-save-path

    //TODO InFileSystem: корневой путь текущего расчета. Save.
    public String getRootSavePath(){
        try{
            System.out.println(DMCConsoleColors.colorYellowText("getRootSavePath = " + DMCPath.setPathDelimeter(dmcPathsJson.getStringValue("current-save-path"))));
        }catch (Exception e){
            DMCError.get().getFullErrorText(e);
        }
        return DMCPath.setPathDelimeter(dmcPathsJson.getStringValue("current-save-path"));
    }
    //TODO InFileSystem: корневой путь текущего расчета. Save.


    //TODO InFileSystem: путь для сохранения с формированием нового каталога по году, месяцу и дню
    private String getYMDSavePath(String dateParam) throws ParseException {
        // dateParam must be dd.MM.yyyy. It is converted through the system time zone to a date and
        // appended in format_16.
        String _path = getRootSavePath()+ new SimpleDateFormat("dd.MM.yyyy").parse(dateParam).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().format(DMCDateTimeUtils.get().format_16);
        return _path;
    }
    //TODO InFileSystem: путь для сохранения с формированием нового каталога по году, месяцу и дню

    //TODO InFileSystem: путь для сохранения с формированием нового каталога по году и месяцу
    private String getYMSavePath(String dateParam) throws ParseException {
        String _path = getRootSavePath()+ new SimpleDateFormat("dd.MM.yyyy").parse(dateParam).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().format(DMCDateTimeUtils.get().format_17);
        return _path;
    }
    //TODO InFileSystem: путь для сохранения с формированием нового каталога по году и месяцу

    //TODO InFileSystem: путь для сохранения с формированием нового каталога по году, месяцу и дню
    public String getYMDSavePath() throws ParseException {
        String _path = getYMDSavePath(saveDate);
        System.out.println("getYMDSavePath = " + _path);
        return _path;
    }
    //TODO InFileSystem: путь для сохранения с формированием нового каталога по году, месяцу и дню

    //TODO InFileSystem: путь для сохранения с формированием нового каталога по году и месяцу
    public String getYMSavePath() throws ParseException {
        String _path = getYMSavePath(saveDate);
        System.out.println("getYMSavePath = " + _path);
        return _path;
    }
    //TODO InFileSystem: путь для сохранения с формированием нового каталога по году и месяцу


    //TODO InModification: Получить последний день месяца от указанной даты
    public DMCSpark getDateLastDayOfMonth(){
        lastDayOfMonth = LocalDate.parse(lastParam.getAsString(), DMCDateTimeUtils.get().standard_Date_DateTime);
        // Replaces lastParam with the last day of that month in format_1. For example, a date in a
        // 30-day month becomes day 30.
        lastParam = new JsonPrimitive(lastDayOfMonth.withDayOfMonth(lastDayOfMonth.lengthOfMonth()).format(DMCDateTimeUtils.get().format_1));
        return this;
    }
    //TODO InModification: Получить последний день месяца от указанной даты

    //TODO InFileSystem: запуск мержа файлов из папки parquet, удаление исходных файлов, переименование merge файлов
    public DMCSpark mergeParquetFilesInFolder(String folderName) throws IOException {
        System.out.println(DMCConsoleColors.colorGreenText("Запуск процесса соединения parquet файлов(MergeParquet)..."));
        DMCMergeParquet dmcMergeParquet = new DMCMergeParquet(hadoopConf);
        try{
            // Merges the folder's files, then splits the merged file. On the three listed errors
            // the partial output files are deleted. Other IOExceptions propagate.
            dmcMergeParquet.mergeFiles(dmcMergeParquet.getInputFilesFromDirectory(folderName), new Path(folderName)).splitMergedFile();
            System.out.println(DMCConsoleColors.colorGreenText("Процесс соединения parquet файлов(MergeParquet) завершен..."));
        }catch (DMCErrorAppendFileToParquet | DMCErrorDeleteFile | DMCErrorRenameFile e){
            System.out.println(DMCConsoleColors.colorRedText("MergeParquet ОШИБКА: " + DMCError.get().getFullErrorText(e)));
            if (dmcMergeParquet.getHadoopFileSystem().exists(new Path(dmcMergeParquet.getOutFileName()))) dmcMergeParquet.getHadoopFileSystem().delete(new Path(dmcMergeParquet.getOutFileName()), false);
            if (dmcMergeParquet.getHadoopFileSystem().exists(new Path(dmcMergeParquet.getFinalFileName()))) dmcMergeParquet.getHadoopFileSystem().delete(new Path(dmcMergeParquet.getFinalFileName()), false);
            System.out.println(DMCConsoleColors.colorRedText("MergeParquet ОШИБКА: ") + DMCConsoleColors.colorGreenText("Процесс поиска и очистка мусора завершен..."));
        }

        return this;
    }
    //TODO InFileSystem: запуск мержа файлов из папки parquet, удаление исходных файлов, переименование merge файлов

    //TODO InFileSystem: удаление папки с файлами.
    public DMCSpark deleteDirectory(String directoryName) throws IOException{
        fileSystems.deleteDirectory(directoryName);
        return this;
    }
    //TODO InFileSystem: удаление папки с файлами.

    //TODO InProduction: кастом функция отправки email.
    public void customSendMail(String subject, String body) throws  Exception {
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))){
            sendMail(dmcSystemJson.getStringValue("e-mail"), subject, body);
        }
    }
    //TODO InProduction: кастом функция отправки email.

    //TODO InTransfer: Функция закрытия потока и пула потоков наблюдения за ресурсами и состоянием вычисления в памяти на сервере.
    private void shutDownThread() throws InterruptedException {
        // The sleep break is set before the flag and the wait, so sleeping monitor threads can end
        // their loops.
        DMCSleep.get().setBreakSleep(true);
        isThreadsExit = true;
        threadPool.shutDownAndWait();
    }
    //TODO InTransfer: Функция закрытия потока и пула потоков наблюдения за ресурсами и состоянием вычисления в памяти на сервере.

    //TODO InTransfer: Функция остановки контроля потребления ресурсов.
    private void stopMonitoringThreads() throws InterruptedException {
        DMCSleep.get().setBreakSleep(true);
        shutDownThread();

        System.out.println("Контроль PID остановлен...");
        System.out.println("Мониторинг используемых ресурсов остановлен...");
    }
    //TODO InTransfer: Функция остановки контроля потребления ресурсов.

    //TODO InBusiness: Запуск потока получения статистики Spark.
    private void runGetSparkStatistics(){
        if (!(dmcSystemJson.getBooleanValue("is-manual-start"))){
            threadPool.addToPool(new SparkStatistics(sparkSession));
        }
    }
    //TODO InBusiness: Запуск потока получения статистики Spark.

    //TODO InTransfer: Функция отправки socket сообщения.
    private void sendSocketMessage(String message) throws InterruptedException {
        // Messages are hex-encoded before they are queued on the socket client.
        clientSocket.addDataToPool(DMCHex.get().encodeString(message));
    }
    //TODO InTransfer: Функция отправки socket сообщения.

    //TODO InLog: Интерфейсная реализация ведения логов работы контроллера.
    @Override
    public <T> T controllerLog(DMCStatuses statuses, String logText) throws Exception {
        return (T) computingLog(statuses, logText);
    }
    //TODO InLog: Интерфейсная реализация ведения логов работы контроллера.

    //TODO InProduction: Поток обновление PID текущей задачи в системе мониторинга.
    private class ThreadPIDLife implements Runnable{

        /**
         * Initialized when the instance is created in startWork, after clientSocket is assigned.
         */
        DMCSocketMessageUtil _messageUtil = new DMCSocketMessageUtil();
        IDMCMessage _messageController = _messageUtil.setClientSocket(clientSocket);
        @Override
        public void run() {
            DMCSleep _sleep = new DMCSleep();

            // Loops until shutDownThread sets isThreadsExit, refreshing the PID timestamp on each
            // pass. Errors are printed and the loop continues.
            while (!(isThreadsExit)){
                try{
                    checkLifePid();
                    _sleep.breakSleep(10L);
                }catch (Exception e){
                    System.out.println(DMCError.get().getFullErrorText(e));
                }
            }
        }

        private void checkLifePid() throws Exception {
             _messageController.setPreparedStatement(DMCSql.get().getSqlUpdateLinuxPIDLife())
                            .setDateTimeParam(1, LocalDateTime.now())
                            .setIntParam(2, workID)
                            .executePreparedStatement();
        }
    }
    //TODO InProduction: Поток обновление PID текущей задачи в системе мониторинга.

    //TODO InBusiness: Поток получения потребляемой памяти задачи.
    private class SparkStatistics implements Runnable{
        private SparkStatusTracker statusTracker = null;
        public SparkStatistics(SparkSession sparkSession) {
             statusTracker = sparkSession.sparkContext().statusTracker();
        }

        @Override
        public void run() {
            DMCSleep _sleep = new DMCSleep();
            long _maxMemory = 0;
            try{
                // Tracks the peak of the summed executor cacheSize. It is logged once after the
                // loop ends.
                while (!(isThreadsExit)){
                    Long _valueMemory = Arrays
                            .stream(statusTracker.getExecutorInfos())
                            .map(x -> x.cacheSize())
                            .reduce(0L, Long::sum)
                    ;
                    _maxMemory = (_valueMemory > _maxMemory) ? _valueMemory : _maxMemory;
                    _sleep.breakSleep(1L);
                }
                computingLog(DMCStatuses.LOG_SPARK_MEMORY_USED, DMCUtils.get().longToSize(_maxMemory));
            }catch (Exception e){
                System.out.println(DMCStatuses.CONSOLE_ERROR);
                System.out.println(DMCError.get().getFullErrorText(e));
            }

        }
    }
    //TODO InBusiness: Поток получения потребляемой памяти задачи.
}
