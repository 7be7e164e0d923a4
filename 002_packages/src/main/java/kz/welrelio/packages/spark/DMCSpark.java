package kz.welrelio.packages.spark;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.mail.MessagingException;

import kz.welrelio.packages.configuration.DMCConfigFile;
import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.email.DMCEmail;
import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.error.DMCErrorAppendFileToParquet;
import kz.welrelio.packages.error.DMCErrorDeleteFile;
import kz.welrelio.packages.error.DMCErrorRenameFile;
import kz.welrelio.packages.fileformats.parquet.merge.DMCMergeParquet;
import kz.welrelio.packages.filesystems.DMCHadoopFileSystem;
import kz.welrelio.packages.filesystems.DMCPath;
import kz.welrelio.packages.filesystems.IDMCFileSystems;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.spi.DMCSystemParametersInfo;
import kz.welrelio.packages.utils.DMCUtils;

import org.apache.commons.codec.DecoderException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

public class DMCSpark {

    private static DMCSpark ourInstance = null;
    private static boolean wasLaunched = false;

    private Connection connection = null;
    private IDMCFileSystems fileSystems = null;
    private SparkSession sparkSession = null;
    private SparkConf sparkConf = null;
    private Configuration hadoopConf = null;

    private HashMap<String, String> appParams = null;
    private DMCEmail dmcEmail = null;
    private DMCJson dmcJson = null;
    private DMCJson tempDmcJson = null;
    private DMCJson dmcAppJson = null;
    private DMCJson dmcPathsJson = null;
    private DMCJson dmcSystemJson = null;
    private JsonObject systemObject = null;
    private JsonObject configObject = null;
    private JsonObject sparkObject = null;
    private JsonObject dataSourcesPath = null;
    private JsonObject appObject = null;
    private JsonObject tempAppObject = null;
    private JsonArray dataSourcesArray = null;
    private JsonArray resetDataSourcesArray = null;
    private String workTime = null;
    private String lastParam = null;
    private String saveDate = null;
    private String workName = null;
    private String computingID = null;
    private int workID = 0;
    private int offSet = 0;
    private boolean isExecuteFromException = false;
    private LocalDate lastDayOfMonth = null;

    public DMCSpark() throws IOException, SQLException, ClassNotFoundException {
        this.appParams = new HashMap<>();

        this.tempDmcJson = new DMCJson();
        this.dmcJson = new DMCJson();
        this.dmcAppJson = new DMCJson();
        this.dmcPathsJson = new DMCJson();
        this.dmcSystemJson = new DMCJson();

        this.dmcEmail = new DMCEmail();
        this.connection = DMCConnection.get()
                .setConfig(DMCConfigFile.get().
                        readConfigFile(System.getProperty("user.dir") + "../configuration/database.conf")
                        .getConfig())
                .connectToConfiguration()
                .getConnection();

        DMCDBUtil.get().setConnection(connection);
        DMCSql.get().setDmcJson(dmcSystemJson);
    }

    public static DMCSpark get(Class mainClass) throws Exception {
        if (ourInstance == null) {
            synchronized (DMCSpark.class) {
                DMCUtils.get().setAppWorkDir(mainClass);
                ourInstance = new DMCSpark();
            }
        }
        return ourInstance;
    }

    public static DMCSpark get() throws SQLException, IOException, ClassNotFoundException {
        if (ourInstance == null) {
            synchronized (DMCSpark.class) {
                ourInstance = new DMCSpark();
            }
        }
        return ourInstance;
    }

    public int getOffSet() {
        return offSet;
    }

    public DMCSpark setSaveDate(String dateParam) {
        this.saveDate = this.dmcAppJson.getStringValue(dateParam);
        return this;
    }

    public DMCSpark setNextIncrementParam(String paramName) throws DecoderException, SQLException {
        if (!this.dmcSystemJson.getBooleanValue("is-manual-start")) {
            computingLog(DMCStatuses.COMPUTING_INFO, "increment-step:" + this.dmcSystemJson.getStringValue("increment-step"));
            computingLog(DMCStatuses.COMPUTING_INFO, "increment-type:" + this.dmcSystemJson.getStringValue("increment-type"));

            String _updateStep = this.dmcSystemJson.getStringValue("increment-step");

            switch (DMCEnums.getEnumConfiguration(this.dmcSystemJson.getStringValue("increment-type"))) {
                case EVERY_TIME:
                    LocalTime localTime = LocalTime.parse(_updateStep, DMCDateTimeUtils.format_18);
                    long _sec = localTime.getHour() * 60 * 60 +
                                localTime.getMinute() * 60 +
                                localTime.getSecond();

                    this.dmcAppJson.addJsonParam(paramName,getAppParam(paramName).getAsLocalDateTime().plusSeconds(_sec).format(DMCDateTimeUtils.format_5));
                    break;
                case EVERY_DAY:
                    this.dmcAppJson.addJsonParam(paramName,getAppParam(paramName).getAsLocalDate().plusDays(Integer.parseInt(_updateStep)).format(DMCDateTimeUtils.format_1));
                    break;
                case EVERY_MONTH:
                    this.dmcAppJson.addJsonParam(paramName,getAppParam(paramName).getAsLocalDate().plusMonths(Integer.parseInt(_updateStep)).format(DMCDateTimeUtils.format_1));
                    break;
            }
        }

        return this;
    }

    public String getWorkName() {
        return workName;
    }

    public int getWorkID() {
        return  workID;
    }

    private SparkConf getSparkConfig() {
        this.sparkConf = new SparkConf();

        if (this.sparkObject != null) {
            Set<Map.Entry<String,JsonElement>> _entries = this.sparkObject.entrySet();

            for (Map.Entry<String, JsonElement> _entry : _entries) {
                this.sparkConf.set(_entry.getKey(), _entry.getValue().getAsString());
            }
        }

        return this.sparkConf;
    }

    public DMCSpark setParams(String jsonHexParams) throws DecoderException, SQLException {

        this.dmcJson.setJsonObject(DMCHex.get().decodeString(jsonHexParams.toCharArray()));

        System.out.println("------------------------------------------------------------------------------------------");
        System.out.println(dmcJson.getJsonString());
        System.out.println("------------------------------------------------------------------------------------------");


        this.tempDmcJson.setJsonObject(DMCHex.get().decodeString(jsonHexParams.toCharArray()));

        this.systemObject = this.dmcJson.getJsonObject().getAsJsonObject("system");
        this.configObject = this.dmcJson.getJsonObject().getAsJsonObject("config");
        this.sparkObject = this.dmcJson.getJsonObject().getAsJsonObject("spark");
        this.dataSourcesPath = this.dmcJson.getJsonObject().getAsJsonObject("paths");
        this.appObject = this.dmcJson.getJsonObject().getAsJsonObject("app");
        this.tempAppObject = this.tempDmcJson.getJsonObject().getAsJsonObject("app");

        this.dmcSystemJson.setJsonObject(systemObject);
        this.dmcAppJson.setJsonObject(appObject);
        this.dmcPathsJson.setJsonObject(dataSourcesPath);

        if (this.configObject != null && this.configObject.has("data-sources")) {
            System.out.println("data-sources: Параметр существует");
            this.dataSourcesArray = this.configObject.getAsJsonArray("data-sources");
        }
        else {
            System.out.println("data-sources: Параметр ОТСУТСТВУЕТ");
        }

        if (this.systemObject.has("reset-sources")) {
            System.out.println(this.systemObject.getAsJsonObject("reset-sources"));
            this.resetDataSourcesArray = this.systemObject.getAsJsonObject("reset-sources").getAsJsonArray("reset-waitfor-sources");
        }

        this.workID = this.dmcSystemJson.getIntValue("id-work");
        this.offSet = this.dmcSystemJson.getIntValue("off-set");
        this.workName = this.dmcSystemJson.getStringValue("name-work");

        System.out.println("dmcSystemJson.getStringValue(\"id-computing\") = " + this.dmcSystemJson.getStringValue("id-computing"));

        if (this.dmcSystemJson.getStringValue("id-computing") != null) {
            this.computingID = this.dmcSystemJson.getStringValue("id-computing").toUpperCase();

            System.out.println("id-computing = " + this.computingID);

            DMCDBUtil.get().setPreparedStatement(DMCSql.get().getSqlDeleteComputingLog())
                    .setStringParam(1, this.computingID)
                    .executePreparedStatement();

        } else {
            this.computingID = UUID.randomUUID().toString().toUpperCase();

            System.out.println("id-computing-generated = " + this.computingID);
        }

        getSparkConfig();

        return this;
    }

    public DMCSpark getAppParam(String paramName) throws DecoderException {
        this.lastParam = this.dmcAppJson.getStringValue(paramName);
        return this;
    }

    public DMCSpark getTempAppParam(String paramName) throws DecoderException {
        this.tempDmcJson.setJsonObject(this.tempAppObject);
        this.lastParam = this.tempDmcJson.getStringValue(paramName);
        return this;
    }

    public String getParamValue(String paramName) {
        return this.dmcJson.getStringValue(paramName);
    }

    private void setHadoopParams() throws Exception {
        this.sparkConf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
        this.sparkConf.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem");
        this.sparkConf.set("hadoop.home.dir", "/");
        this.sparkConf.set("HADOOP_USER_NAME", "hdfs");

        this.hadoopConf = new Configuration();
        this.hadoopConf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
        this.hadoopConf.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem");
        this.hadoopConf.set("hadoop.home.dir", "/");
        this.hadoopConf.set("HADOOP_USER_NAME", "hdfs");
        this.hadoopConf.set("fs.defaultFS", this.sparkConf.get("fs.defaultFS"));

        this.fileSystems = new DMCHadoopFileSystem(this.hadoopConf);
    }

    public boolean fileOrDirExists(String fileOrDir) throws IOException {
        return this.fileSystems.isExists(fileOrDir);
    }

    public SparkConf getSparkConf() {
        return this.sparkConf;
    }

    public Configuration getHadoopConf() {
        return this.hadoopConf;
    }

    public SparkSession getSparkSession() throws Exception {
        if (this.sparkSession == null) {
            setHadoopParams();
            this.sparkSession = SparkSession
                    .builder()
                    .config(this.sparkConf)
                    .appName("DMC - Programm")
                    .getOrCreate();

            this.sparkSession.sparkContext().setLogLevel("ERROR");
        }

        return this.sparkSession;
    }

    public SparkSession getSparkSession(String nameSparkWork) throws Exception {
        String _additionInfo = (!this.dmcSystemJson.getBooleanValue("is-manual-start")) ? "" : "(manual runnung)" ;

        setHadoopParams();
        this.sparkSession = SparkSession
                .builder()
                .config(this.sparkConf)
                .appName("DMC - " + this.workName + _additionInfo +  " - " + nameSparkWork)
                .getOrCreate();

        this.sparkSession.sparkContext().setLogLevel("ERROR");
        return this.sparkSession;
    }

    public SparkSession getSparkSessionWithHive(String nameSparkWork) throws Exception {
        String _additionInfo = (!this.dmcSystemJson.getBooleanValue("is-manual-start")) ? "" : "(manual runnung)" ;

        setHadoopParams();
        this.sparkSession = SparkSession
                .builder()
                .config(this.sparkConf)
                .enableHiveSupport()
                .appName("DMC - " + this.workName + _additionInfo + " - " + nameSparkWork)
                .getOrCreate();

        this.sparkSession.sparkContext().setLogLevel("ERROR");
        return this.sparkSession;
    }

    public SparkSession getDefaultSparkSession(String nameSparkWork) throws Exception {
        String _additionInfo = (!this.dmcSystemJson.getBooleanValue("is-manual-start")) ? "" : "(manual runnung)" ;

        setHadoopParams();
        this.sparkSession = SparkSession
                .builder()
                .appName("DMC - " + this.workName + _additionInfo + " - " + nameSparkWork)
                .getOrCreate();

        this.sparkSession.sparkContext().setLogLevel("ERROR");
        return this.sparkSession;
    }

    public DMCSpark createJsonObject() {
        this.dmcJson.createJsonObject();

        return this;
    }

    @Deprecated
    public DMCSpark createConfigObject() {
        return this;
    }

    public DMCSpark createAppObject() {
        this.appObject = new JsonObject();
        this.dmcJson.setJsonObject(this.appObject);

        return this;
    }

    public DMCSpark setAppObject() {
        this.dmcJson.setJsonObject(this.appObject);

        return this;
    }

    public DMCSpark addJsonArray(String paramName, String[] paramValue) {
        this.dmcJson.createJsonArray();
        this.dmcJson.addJsonParam(paramName, paramValue);

        return this;
    }

    public DMCSpark addJsonParam(String paramName, String paramValue) {
        this.dmcJson.addJsonParam(paramName, paramValue);

        return this;
    }

    public String getJsonString() {
        return this.dmcJson.getJsonString();
    }

    private void closeSpark() {
        this.sparkSession.stop();
        this.sparkSession.close();
    }

    private Integer isNullInt(Integer param, Integer val) {
        if (param != null) {
            return param;
        }
        return val;
    }

    private Integer getRestartCount() {
        Integer _restartCount = this.dmcSystemJson.getIntValue("restart-count");

        if (_restartCount != null) {
            return  _restartCount + 1;
        }

        return  null;
    }

    private LocalDateTime newRestartDateTime() {
        return LocalDateTime.now().plusSeconds(this.dmcSystemJson.getIntValue("wait-seconds"));
    }


    public DMCSpark startWork() throws SQLException, UnknownHostException {
        DMCDBUtil.get()
                .setPreparedStatement(DMCSql.get().getSqlUpdateParam())
                .setStringParam(1, this.computingID)
                .setIntParam(2, (int)DMCSystemParametersInfo.get().getPID())
                .setDateTimeParam(3,this.dmcSystemJson.getLocalDateTimeValue("restart-time"))
                .setIntParam(4, getRestartCount())
                .setStringParam(5, DMCStatuses.PROCESSING_WORK.toString())
                .setDateTimeParam(6, null)
                .setIntParam(7, this.workID)
                .executePreparedStatement();

        DMCDateTimeUtils.setStartWorkTime();

        computingLog(DMCStatuses.COMPUTING_INFO,"Запуск расчетов (Spark): " + this.workName);
        computingLog(DMCStatuses.COMPUTING_INFO, "Текущий параметр:" + this.appObject.toString());

        return this;
    }

    public DMCSpark finishWork() throws SQLException, IOException, MessagingException {
        this.workTime = DMCDateTimeUtils.getWorkTime();

        JsonObject _appObject = (!this.dmcSystemJson.getBooleanValue("is-manual-start")) ? this.appObject : this.tempAppObject;

        if (!this.dmcSystemJson.getBooleanValue("is-manual-start")) {
            computingLog(DMCStatuses.COMPUTING_INFO, "Новый параметр:" + this.appObject.toString());

            resetWaitForStatus();
            deleteValidDataSource();
            updateNextCheckDate();
        }

        DMCStatuses satus = (this.dmcSystemJson.getIntValue("wait-for") != 0) ? DMCStatuses.WAIT_FOR_WORK : DMCStatuses.SUCCESS_WORK;

        DMCDBUtil.get()
                .setPreparedStatement(DMCSql.get().getSqlFinishWork())
                .setStringParam( 1, satus.toString())
                .setDateTimeParam(2, LocalDateTime.now())
                .setStringParam(3, (!"{}".equals(this.appObject.toString())) ? _appObject.toString(): null)
                .setIntParam(4, this.workID)
                .executePreparedStatement();

        computingLog(DMCStatuses.COMPUTING_INFO,"Завершение программы (Spark): " + this.workName);
        computingLog(DMCStatuses.COMPUTING_DURATION, this.workTime);

        sendFinishMail();

        if (this.sparkSession != null) {
            closeSpark();
        }

        return this;
    }

    private void resetWaitForStatus() throws SQLException {
        DMCDBUtil.get()
            .setPreparedStatement(DMCSql.get().getSqlUpdateWaitForStatus());

        if (this.resetDataSourcesArray != null) {
            for (JsonElement _value: this.resetDataSourcesArray) {
                DMCDBUtil.get()
                        .setStringParam(1, DMCStatuses.SUCCESS_WORK.toString())
                        .setStringParam(2, _value.getAsString())
                        .executePreparedStatement();
            }
        }
    }

    private DMCSpark waitAndRestartWork(String errorText) throws SQLException, UnknownHostException {
        DMCDBUtil.get()
                .setPreparedStatement(DMCSql.get().getSqlUpdateParam())
                .setStringParam(1, this.computingID)
                .setIntParam(2, null)
                .setDateTimeParam(3,newRestartDateTime())
                .setIntParam(4, isNullInt(getRestartCount(),1))
                .setStringParam(5, DMCStatuses.WAIT_AND_RESTART.toString())
                .setDateTimeParam(6, LocalDateTime.now())
                .setIntParam(7, this.workID)
                .executePreparedStatement();

        this.workTime = DMCDateTimeUtils.getWorkTime();

        computingLog(DMCStatuses.WAIT_AND_RESTART,"Ошибка (Spark): " + errorText);
        computingLog(DMCStatuses.COMPUTING_DURATION,this.workTime);

        return this;
    }

    public DMCSpark errorWork(Throwable e) throws SQLException, IOException, MessagingException {
        errorWork(new Exception(e));

        return this;
    }

    public DMCSpark errorWork(Exception e) throws SQLException, IOException, MessagingException {
        this.workTime = DMCDateTimeUtils.getWorkTime();

        System.out.println("Отправка почты на " + this.dmcSystemJson.getStringValue("e-mail"));
        sendErrorMail(e);

        System.out.println("-------------------------------------------------------------------------------------------");
        System.out.println(DMCError.get().getFullErrorText(e));
        System.out.println("-------------------------------------------------------------------------------------------");

        this.isExecuteFromException = true;
        errorWork(e.getLocalizedMessage());
        return this;
    }

    public DMCSpark errorWork(String errorText) throws SQLException, IOException, MessagingException {

        System.out.println(errorText);

        if (isNullInt(getRestartCount(),0) < this.dmcSystemJson.getIntValue("max-restart")) {
            waitAndRestartWork(errorText);

        }
        else {
            DMCDBUtil.get()
                    .setPreparedStatement(DMCSql.get().getSqlUpdateErroParam())
                    .setStringParam(1, this.computingID)
                    .setDateTimeParam(2,this.dmcSystemJson.getLocalDateTimeValue("restart-time"))
                    .setIntParam(3, isNullInt(getRestartCount(),1))
                    .setStringParam(4, DMCStatuses.ERROR_WORK.toString())
                    .setDateTimeParam(5, LocalDateTime.now())
                    .setIntParam(6, 1)
                    .setIntParam(7, this.workID)
                    .executePreparedStatement();

            this.workTime = DMCDateTimeUtils.getWorkTime();

            computingLog(DMCStatuses.COMPUTING_ERROR,"Ошибка (Spark): " + errorText);
            computingLog(DMCStatuses.COMPUTING_DURATION,this.workTime);
        }

        if (!this.isExecuteFromException) {
            sendErrorMail(errorText);
        }

        if (this.sparkSession != null) {
            closeSpark();
        }

        System.exit(1000);
        return this;
    }
    private String getCType(String s) {
        String cType = s;
        if (this.dmcSystemJson.getBooleanValue("is-manual-start")) {
            cType = s + "-Manual";
        }
        return cType;
    }

    private String getRunObjectText() {
        Set<Map.Entry<String,JsonElement>> _entries = this.tempAppObject.entrySet();
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, JsonElement> _entry : _entries) {
            sb.append(_entry.getKey() + ": " + _entry.getValue().getAsString() + "<br>");
        }

        return sb.toString();
    }

    private String getDescriptionText() {
        return dmcSystemJson.getStringValue("description");
    }

    private void sendFinishMail() throws IOException, MessagingException {
        if (this.dmcSystemJson.getStringValue("e-mail") != null) {
            String[] mails = this.dmcSystemJson.getStringValue("e-mail").split(",");

            for(String mail : mails) {
                this.dmcEmail.sendMail(mail
                        , "DMC-" + getCType("Finish") + "-Computing"
                        , "Уважаемый коллега!<br>Cистема по управлению данными <strong>\"DMC\"</strong> уведомляем вас о том,<br>что очередной расчет завершен успешно.<br><br>"
                                + "Название расчета: <strong>" + getDescriptionText() +"</strong><br>"
                                + "Системное название: <strong>" + this.workName + "</strong><br><br>"
                                + "Входные параметры расчета: <strong>" + "<br>" + getRunObjectText() + "</strong><br><br>"
                                + "Время работы: <strong>" + this.workTime + "</strong><br>"
                                + "Завершение расчета в: <strong>" + LocalDateTime.now().format(DMCDateTimeUtils.format_5) + "</strong><br>");
            }
        }
    }

    private void sendErrorMail(Exception e) throws IOException, MessagingException {
        if (this.dmcSystemJson.getStringValue("e-mail") != null) {
            String[] mails = this.dmcSystemJson.getStringValue("e-mail").split(",");

            for (String mail: mails) {
                this.dmcEmail.sendMail(mail
                        , "DMC-" + getCType("Error") + "-Computing"
                        , "Уважаемый коллега!<br>Cистема по управлению данными <strong>\"DMC\"</strong> уведомляем вас о том,<br>что очередной расчет не завершен.<br><br>"
                                + "Название расчета: <strong>" + getDescriptionText() +"</strong><br>"
                                + "Системное название: <strong>" + this.workName + "</strong><br><br>"
                                + "Входные параметры расчета: <strong>" + "<br>" + getRunObjectText() + "</strong><br><br>"
                                + "<strong style=\"color: red;\">При расчете возникла следующая ошибка:</strong><br><hr style=\"border-style: solid;\"><br><strong>"
                                + e.getLocalizedMessage() + "</strong><br><hr style=\"border-style: solid;\"><br>"
                                + "Расширенный текс ошибки:<br><br><hr style=\"border-style: solid;\"><br><strong>"
                                + DMCError.get().getFullErrorText(e) + "</strong><br><hr style=\"border-style: solid;\"><br>"
                                + "Время работы до возникновения ошибки: <strong>" + this.workTime + "</strong><br>"
                                + "Завершение расчета в: <strong>" + LocalDateTime.now().format(DMCDateTimeUtils.format_5) + "</strong><br>");
            }
        }
    }

    private void sendErrorMail(String e) throws IOException, MessagingException {
        if (this.dmcSystemJson.getStringValue("e-mail") != null) {
            String[] mails = this.dmcSystemJson.getStringValue("e-mail").split(",");

            for(String mail : mails) {
                this.dmcEmail.sendMail(mail
                        , "DMC-" + getCType("Error") + "-Computing"
                        , "Уважаемый коллега!<br>Cистема по управлению данными <strong>\"DMC\"</strong> уведомляем вас о том,<br>что очередной расчет не завершен.<br><br>"
                                + "Название расчета: <strong>" + getDescriptionText() +"</strong><br>"
                                + "Системное название: <strong>" + this.workName + "</strong><br><br>"
                                + "Входные параметры расчета: <strong>" + "<br>" + getRunObjectText() + "</strong><br><br>"
                                + "<strong style=\"color: red;\">При расчете возникла следующая ошибка:</strong>"
                                + "<br><hr style=\"border-style: solid;\"><strong>" + e + "</strong><br><hr style=\"border-style: solid;\"><br><br>"
                                + "Для получения расширенной ошибки используйте метод <strong>errorWork(Exception e)</strong><br>"
                                + "Время работы до возникновения ошибки: <strong>" + this.workTime + "</strong><br>"
                                + "Завершение расчета в: <strong>" + LocalDateTime.now().format(DMCDateTimeUtils.format_5) + "</strong><br>");
            }
        }
    }

    public DMCSpark createValidationInfo() throws SQLException {
        createValidationInfo(LocalDateTime.now(), 0, 0, "Валидация пропущена конфигурацией");
        return this;
    }

    public DMCSpark createValidationInfo(LocalDateTime dateTime) throws SQLException {
        createValidationInfo(dateTime, 0, 0, "Валидация пропущена конфигурацией");
        return this;
    }

    public DMCSpark createValidationInfo(String paramName) throws SQLException, DecoderException {
        createValidationInfo(getTempAppParam(paramName).getAsLocalDateTime(), 0, 0, "Валидация пропущена конфигурацией");
        return this;
    }

    public DMCSpark createValidationInfo(LocalDateTime updateDate, long fileLines, long errorLines, String status) throws SQLException {
        if (!this.dmcSystemJson.getBooleanValue("is-manual-start")) {
            DMCDBUtil.get()
                    .setPreparedStatement(DMCSql.get().getSqlComputingInsertValidationInfo())
                    .setIntParam(1, this.workID)
                    .setStringParam(2, this.workName)
                    .setLongParam(3, fileLines)
                    .setLongParam(4, errorLines)
                    .setDateTimeParam(5, updateDate)
                    .setDateTimeParam(6, LocalDateTime.now())
                    .setStringParam(7, this.workTime)
                    .setStringParam(8, status)
                    .executePreparedStatement();
        }

        return this;
    }

    public DMCSpark computingLog(DMCStatuses statuses, String logText) throws SQLException {
        DMCDBUtil.get()
                .setPreparedStatement(DMCSql.get().getSqlInsertComputingLog())
                .setStringParam(1, this.computingID)
                .setIntParam(2, this.workID)
                .setDateTimeParam(3, LocalDateTime.now())
                .setStringParam(4, statuses.toString())
                .setStringParam(5, logText)
                .executePreparedStatement();

        return this;
    }

    private void deleteValidDataSource() throws SQLException {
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

    private void updateNextCheckDate() throws SQLException {
        computingLog(DMCStatuses.COMPUTING_INFO, "-- Next Dependency --");

        String _dependencyName = null;

        for (JsonElement _value : this.dataSourcesArray) {
            _dependencyName = _value.getAsString();

            ResultSet _rs = DMCDBUtil.get()
                    .setPreparedStatement(DMCSql.get().getSqlComputingSelectDependensys())
                    .setIntParam(1, this.workID)
                    .setStringParam(2, _dependencyName)
                    .executeQueryPreparedStatement()
                    .getResultSet();

            while (_rs.next()) {
                String _dsName = _rs.getString("DATA_SOURCE_NAME");
                String _updateType = _rs.getString("UPDATE_TYPE");
                String _updateStep = _rs.getString("UPDATE_STEP");
                LocalDateTime _nextCheckDate = _rs.getTimestamp("NEXT_CHECK_DATE").toLocalDateTime();

                switch (DMCEnums.getEnumConfiguration(_updateType)) {
                    case EVERY_TIME:
                        LocalTime localTime = LocalTime.parse(_updateStep, DMCDateTimeUtils.format_18);
                        long _sec = localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond();

                        _nextCheckDate = _nextCheckDate.plusSeconds(_sec);
                        break;
                    case EVERY_DAY:
                        _nextCheckDate = _nextCheckDate.plusDays(Integer.parseInt(_updateStep));
                        break;
                    case EVERY_MONTH:
                        _nextCheckDate = _nextCheckDate.plusMonths(Integer.parseInt(_updateStep));
                        break;
                }

                computingLog(DMCStatuses.COMPUTING_INFO, _dsName + " - next date: " + _nextCheckDate.format(DMCDateTimeUtils.format_1) + " - " + _nextCheckDate.format(DMCDateTimeUtils.format_18));

                DMCDBUtil.get()
                        .setPreparedStatement(DMCSql.get().getSqlUpdateDependensysCheckDate())
                        .setDateTimeParam(1, _nextCheckDate)
                        .setIntParam(2, this.workID)
                        .setStringParam(3, _dsName)
                        .executePreparedStatement();
            }
        }

        computingLog(DMCStatuses.COMPUTING_INFO, "----");
    }

    public String getAsString() {
        return this.lastParam;
    }

    public LocalDateTime getAsLocalDateTime() {
        try {
            return LocalDateTime.parse(this.lastParam, DMCDateTimeUtils.standard_Date_DateTime);
        } catch (DateTimeParseException e) {
            return LocalDate.parse(this.lastParam, DMCDateTimeUtils.standard_Date_DateTime).atStartOfDay();
        }
    }

    public LocalDate getAsLocalDate() {
        return  LocalDate.parse(this.lastParam, DMCDateTimeUtils.standard_Date_DateTime);
    }

    public String getRootDataSourcePath(String dsName) {
        System.out.println("getRootDataSourcePath = " + DMCPath.setPathDelimeter(this.dmcPathsJson.getStringValue(dsName)));
        return DMCPath.setPathDelimeter(this.dmcPathsJson.getStringValue(dsName));
    }

    public String getRootSavePath() {
        System.out.println("getRootSavePath = " + DMCPath.setPathDelimeter(this.dmcPathsJson.getStringValue("current-save-path")));
        return DMCPath.setPathDelimeter(this.dmcPathsJson.getStringValue("current-save-path"));
    }

    private String getYMDSavePath(String dateParam) throws ParseException {
        String _path = getRootSavePath() + new SimpleDateFormat("dd.MM.yyyy").parse(dateParam)
                .toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(DMCDateTimeUtils.format_16);

        return _path;
    }

    private String getYMSavePath(String dateParam) throws ParseException {
        String _path = getRootSavePath() + new SimpleDateFormat("dd.MM.yyyy").parse(dateParam)
                .toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(DMCDateTimeUtils.format_17);

        return _path;
    }

    public String getYMDSavePath() throws ParseException {
        String _path = getYMDSavePath(this.saveDate);

        System.out.println("getYMDSavePath = " + _path);

        return _path;
    }

    public String getYMSavePath() throws ParseException {
        String _path = getYMSavePath(this.saveDate);

        System.out.println("getYMSavePath = " + _path);

        return _path;
    }

    public DMCSpark getDateLastDayOfMonth () {
        this.lastDayOfMonth = LocalDate.parse(this.lastParam, DMCDateTimeUtils.standard_Date_DateTime);
        this.lastParam = this.lastDayOfMonth.withDayOfMonth(this.lastDayOfMonth.lengthOfMonth()).format(DMCDateTimeUtils.format_1);

        return this;
    }

    public DMCSpark mergeParquetFilesInFolder(String folderName) throws IOException {
        DMCMergeParquet dmcMergeParquet = new DMCMergeParquet(this.hadoopConf);
        try {
            dmcMergeParquet.mergeFiles(dmcMergeParquet.getInputFilesFromDirectory(folderName), new Path(folderName));
        } catch (DMCErrorAppendFileToParquet | DMCErrorDeleteFile | DMCErrorRenameFile e) {
            if (dmcMergeParquet.getHadoopFileSystem().exists(new Path(dmcMergeParquet.getOutFileName()))) {
                dmcMergeParquet.getHadoopFileSystem().delete(new Path(dmcMergeParquet.getOutFileName()),false);
            }

            if (dmcMergeParquet.getHadoopFileSystem().exists(new Path(dmcMergeParquet.getFinalFileName()))) {
                dmcMergeParquet.getHadoopFileSystem().delete(new Path(dmcMergeParquet.getFinalFileName()),false);
            }
        }
        return this;
    }

    public void deleteDirectory(String directoryName) throws IOException {
        this.fileSystems.deleteDirectory(directoryName);
    }

}
