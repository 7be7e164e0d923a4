/*
 * Builds the launch command for a scheduled work, plus the hex-encoded JSON payload passed to that
 * command as its last argument. Callers use setResultSet, optionally setManualStart, then
 * setParameters, which loads the row into dataBaseParameters and attaches the server configuration
 * from the database. After that, generateHash or generateRun can be called. generateHash gathers
 * row values, data-source paths, dependency rows and configuration into the second holder,
 * parameters, and encodes it. generateRun calls generateHash and then prefixes a submit command
 * chosen by programType. For PYSPARK, PYTHON and Java extension works, a helper command is also
 * built and stored in the shared DMCParameters.get() under a system-> key.
 */
package kz.welrelio.packages.hash;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicReference;

import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCCustomConfiguration;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSetParameters;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.databases.DMCGetDataTypes;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.filesystems.DMCPath;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.interfaces.IDMCHash;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.utils.DMCUtils;

public class DMCSchedulerHash implements IDMCHash {
    /**
     * Raw row values plus the attached server-configuration object; getParameters exposes this
     * holder, not the payload.
     */
    private DMCParameters dataBaseParameters = null;
    /**
     * Payload holder, rebuilt by each generateHash and read back by getMemoryParameter and
     * checkWorkType.
     */
    private DMCParameters parameters = null;
    private DMCSetParameters setParameters = null;
    private DMCGetDataTypes getDataTypes = null;
    private ResultSet resultSet = null;
    /**
     * Decides where the extensions path comes from and whether the payload carries master socket
     * details.
     */
    private boolean isManualStart = false;
    /**
     * Filled in the JAVA branch of generateRun before setRunningCommand runs, because
     * setRunningCommand reads this field for its JAVA/CP and JAVA/JAR forms.
     */
    private String memoryParameter = null;

    public DMCSchedulerHash() {
        dataBaseParameters = new DMCParameters();
        parameters = new DMCParameters();
        setParameters = new DMCSetParameters();
        getDataTypes = new DMCGetDataTypes();
    }

    @Override
    public DMCSchedulerHash setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
        return this;
    }

    public DMCSchedulerHash setManualStart(boolean manualStart) {
        isManualStart = manualStart;
        return this;
    }

    @Override
    public DMCSchedulerHash setParameters() throws Exception {
        parameters.createJsonObject();
        setParameters.setParameters(dataBaseParameters).setParameters(resultSet);
        JsonObject _jo = new DMCParameters().setJsonObject(getComputingServerConfiguration(dataBaseParameters.getStringValue("sparkMasterHost"))).getJsonObject();
        dataBaseParameters.addJsonParam("server-configuration",_jo);
        return this;
    }

    @Override
    public String generateHash() throws Exception {
        // getDataTypes reads SAVE_PATH, WORK_START_TIME and RESTART_COUNT from this same result
        // set inside generateHash(int).
        getDataTypes.setResultSet(resultSet);
        String _result = generateHash(dataBaseParameters.getIntValue("idWork"));
        // This is added after the payload was encoded, so it is not part of the returned string;
        // it exists only for getMemoryParameter in generateRun.
        parameters.addJsonParam("system->memory-parameters", dataBaseParameters.getStringValue("memoryParameters"));
        return _result;
    }

    @Override
    public String generateRun() throws Exception {
        String hash = generateHash();

        String _customJars = null;
        String _programType = null;
        String _submitCommand = null;
        String _applicationRootPath = null;
        String _applicationFile = null;
        String _extensionsPath = null;
        String _mainClass = null;
        StringBuilder _runCommand = new StringBuilder();

        _programType = dataBaseParameters.getStringValue("programType");
        _applicationFile = dataBaseParameters.getStringValue("applicationFile");
        _mainClass =  dataBaseParameters.getStringValue("mainClass");
        _applicationRootPath  =  dataBaseParameters.getStringValue("applicationRootPath");

        // A manual start takes the extensions path from file-configuration; a scheduled run
        // resolves it as two directories above the working directory.
        if (isManualStart) {
            _extensionsPath = DMCPath.setPathDelimeter(dataBaseParameters.getStringValue("file-configuration->extensions-path"));
        } else {
            _extensionsPath = DMCUtils.get().toAbsolutePath(System.getProperty("user.dir") + "/../../extensions/");
        }

        // A null programType throws NullPointerException from the String switch. An unrecognised
        // type leaves the builder empty, and generateRun returns "".
        switch (_programType) {
            case "SPARK":

                _customJars = dataBaseParameters.getStringValue("server-configuration->SPARK->custom-jars");
                    // Each optional part has " " appended before isNullString runs, so a null
                    // value becomes "null " and collapses to "". For example, "spark-submit",
                    // "--jars a.jar", "--master yarn", class "Main", root "/apps/" and file
                    // "job.jar" give "spark-submit --jars a.jar --master yarn --class Main
                    // /apps/job.jar <hash>".
                    runCommandJoin(_runCommand,
                        isNullString(dataBaseParameters.getStringValue("server-configuration->SPARK->submit-command")+" ",""),
                            isNullString(_customJars+" ",""),
                        isNullString(dataBaseParameters.getStringValue("server-configuration->SPARK->master")+" ",""),
                                "--class ",
                        _mainClass,
                        " ",
                        isNullString(_applicationRootPath,""),
                        _applicationFile," ",
                        hash);
                break;
            case "PYSPARK":
                // applicationFile must look like "runner.jar->script.py"; without "->", index 1
                // throws ArrayIndexOutOfBoundsException.
                String _jarApplicationFilePS = _applicationFile.split("->")[0];
                String _pyApplicationFilePS = _applicationFile.split("->")[1];

                _customJars = dataBaseParameters.getStringValue("server-configuration->PYSPARK->custom-jars");

                // This stores the Python submit line under system->py-run-command, prints it and
                // clears the builder, so _runCommand afterwards holds only the java -jar line
                // built below.
                setRunningCommand(_runCommand,_customJars,_mainClass,_applicationRootPath,"PYSPARK",_pyApplicationFilePS,"py-run-command");

                runCommandJoin(_runCommand,
                        "java -jar ",
                        DMCPath.setPathDelimeter(DMCParameters.get().getStringValue("file-configuration->workers-path")),
                        _jarApplicationFilePS," ",
                        hash);
                break;
            case "JAVA":

                // This must be set before setRunningCommand, which reads the field for the Java
                // child command.
                memoryParameter = getMemoryParameter();

                // If the flag is absent or true, getJarsPath is used; only an explicit false
                // switches to dmc-jars.
                if (dataBaseParameters.isExistParam("runParams->load-dependencys-clases")) {
                    if (dataBaseParameters.getBooleanValue("runParams->load-dependencys-clases")) {
                        _customJars = getJarsPath();
                    } else {
                        _customJars = dataBaseParameters.getStringValue("server-configuration->JAVA->dmc-jars");
                    }
                } else {
                    _customJars = getJarsPath();
                }

                // Extension works run their main jar from the extensions directory
                if (checkWorkType(parameters.getJsonObject("system"), "extension") || checkWorkType(parameters.getJsonObject("system"), "submitter-database")) {

                    // Cleared so the child command and the extension command get no classpath text
                    // appended.
                    _customJars = null;
                    _extensionsPath = _extensionsPath != null ? _extensionsPath : DMCUtils.get().toAbsolutePath(System.getProperty("user.dir") + "/../../extensions/");

                    // For example, "main.jar->child.jar" runs main.jar from the extensions
                    // directory and builds child.jar as a separate java command; a value without
                    // "->" has no child.
                    String[] _applications = _applicationFile.split("->");
                    String _applicationFileMain = null;
                    String _applicationFileChild = null;

                    _applicationFileMain = _applications[0];

                    if (_applications.length > 1) {
                        _applicationFileChild = _applications[1];
                    }

                    String _execApplicationFileMain = _extensionsPath + _applicationFileMain;

                    System.out.println(DMCConsoleColors.colorGreenText("Используется расширение(extension): " + _execApplicationFileMain));

                    if (_applicationFileChild != null ) {
                        // The child command is stored under system->jar-run-command and printed,
                        // and the builder is emptied before the main command is appended.
                        setRunningCommand(_runCommand,_customJars,_mainClass,_applicationRootPath,"JAVA/CP",_applicationFileChild,"jar-run-command");
                    }
                    _submitCommand = getJavaExtensionSubmitCommand(memoryParameter);

                    runCommandJoin(_runCommand,_submitCommand,
                            " ",
                            isNullString(_execApplicationFileMain, ""),
                            " ",
                            hash);

                } else {
                    _submitCommand = getJavaSubmitCommand(memoryParameter);

                    runCommandJoin(_runCommand,_submitCommand,
                            " ",
                            isNullString(_applicationRootPath,""),
                            _applicationFile,
                            isNullString(_customJars,""),
                            !isNullString(_mainClass,"").equals("") ? " "+_mainClass : "",
                            " ",
                            hash);
                }
                break;
            // _customJars is still null here, so the Python command gets no jars part.
            case "PYTHON":

                String _jarApplicationFileP = _applicationFile.split("->")[0];
                String _pyApplicationFileP = _applicationFile.split("->")[1];

                setRunningCommand(_runCommand,_customJars,_mainClass,_applicationRootPath,"PYTHON",_pyApplicationFileP,"py-run-command");

                runCommandJoin(_runCommand,
                        "java -jar ",
                        DMCPath.setPathDelimeter(DMCParameters.get().getStringValue("file-configuration->workers-path")),
                        _jarApplicationFileP," ",
                        hash);

                break;
        }

        return _runCommand.toString();
    }

    /**
     * An override-jars entry in the work's configuration takes precedence over the server's
     * custom-jars.
     */
    private String getJarsPath() {
        String _result = null;
        if (dataBaseParameters.isExistParam("configuration->override-jars")) {
            _result = dataBaseParameters.getStringValue("configuration->override-jars");
        } else {
            _result = dataBaseParameters.getStringValue("server-configuration->JAVA->custom-jars");
        }
        return _result;
    }

    @Override
    public DMCParameters getParameters() {
        return this.dataBaseParameters;
    }

    private String getMemoryParameter() {
        if (parameters.isExistParam("system->memory-parameters")) {
            // Line breaks become spaces and double spaces are halved, so "-Xms1g\r\n-Xmx2g"
            // becomes "-Xms1g -Xmx2g" and fits on one command line.
            return parameters.getStringValue("system->memory-parameters").replace("\r", " ").replace("\n", " ").replace("  ", " ");
        }
        return "";
    }

    private boolean checkWorkType(JsonObject obj, String taskNameExpression) {
        // The expression is used as a regex substring match on name-work, so "my-extension-job"
        // matches "extension". A null obj or a missing name-work throws NullPointerException.
        return obj.get("name-work").getAsString().matches(".*" + taskNameExpression + ".*");
    }

    private void runCommandJoin(StringBuilder stringBuilder, String ... args) {
        if (args != null) {
            for (String arg : args) {
                stringBuilder.append(arg);
            }
        }
    }

    private String isNullString(String param, String val) {
        // "null " is treated as empty because callers concatenate a possibly-null value with " "
        // before checking it.
        if (param == null || param != null && (param.equals("") || param.equals(" ") || param.equals("null "))) {
            return val;
        }
        return param;
    }

    private String getJavaExtensionSubmitCommand(String memoryParameter) throws SQLException {
        // The first space of the submit command becomes " %s " to inject the memory flags, and -cp
        // is swapped for -jar. For example, "java -cp" with "-Xmx2g" gives "java -Xmx2g -jar";
        // with "" the doubled space is collapsed, giving "java -jar". A command with no space
        // drops the memory flags.
        return String.format(isNullString(dataBaseParameters.getStringValue("server-configuration->JAVA->submit-command"), "").replaceFirst(" ", " %s "), memoryParameter).replace("-cp","-jar").replace("  "," ");
    }

    private String getJavaSubmitCommand(String memoryParameter) throws SQLException {
        return String.format(isNullString(dataBaseParameters.getStringValue("server-configuration->JAVA->submit-command"), "").replaceFirst(" ", " %s "), memoryParameter).replace("  "," ");
    }

    /**
     * PYSPARK and PYTHON write their line in the first switch; the Java forms only pick a submit
     * command there and are laid out in the second switch. The result is published under
     * system-><runCommand> in DMCParameters.get(), and then the builder is emptied.
     */
    private void setRunningCommand(StringBuilder stringBuilder, String customJars, String mainClass, String applicationRootPath, String appType, String app, String runCommand) throws SQLException {

        String _submitCommand = "";
        switch (appType) {
            case "PYSPARK":
                _submitCommand = isNullString(dataBaseParameters.getStringValue("server-configuration->"+appType+"->submit-command"), "");
                runCommandJoin(stringBuilder, _submitCommand," ",
                        isNullString(customJars,""),
                        " ",
                        isNullString(applicationRootPath,""),
                        app);
            break;
            case "PYTHON":
                    _submitCommand = isNullString(dataBaseParameters.getStringValue("server-configuration->"+appType+"->submit-command"), "");
                runCommandJoin(stringBuilder, _submitCommand," ",
                        isNullString(applicationRootPath,""),
                        app);
                break;
            case "JAVA/CP":
            _submitCommand = getJavaSubmitCommand(memoryParameter);
            break;
            case "JAVA/JAR":
                _submitCommand = getJavaExtensionSubmitCommand(memoryParameter);
                break;
        }

        switch (appType) {
            case "JAVA/CP":
            case "JAVA/JAR":
                runCommandJoin(stringBuilder,_submitCommand,
                        " ",
                        isNullString(applicationRootPath,""),
                        app,
                        isNullString(customJars,""),
                        !isNullString(mainClass,"").equals("") ? " "+ mainClass : "");
                break;
        }

        // This goes to the shared DMCParameters.get(), not to the payload, which generateHash has
        // already encoded.
        DMCParameters.get().addJsonParam("system->"+runCommand,stringBuilder.toString());

        System.out.println(stringBuilder.toString());
        // Emptied so the caller can reuse the same builder for the final command.
        stringBuilder.setLength(0);
    }

    private String getComputingServerConfiguration(String serverNAme) throws Exception {
        // Only the CONFIGURATION column of the row reached by a single nextRecord is returned.
        return new DMCDBUtil().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION).
                setPreparedStatement(DMCSql.get().getSqlSparkServerConfiguration()).
                setStringParam(1,serverNAme).
                executeQueryPreparedStatement().
                nextRecord().
                getResultSet().
                getString("CONFIGURATION");
    }

    /**
     * Assembles the payload from row values, per-source paths and dependencies, and configuration
     * sections, stores it in parameters, and returns its hex-encoded JSON text.
     */
    private String generateHash(int idWork) throws Exception {
        JsonObject _hdfsObject = null;
        JsonObject _sparkObject = null;
        JsonObject _configObject = null;
        JsonObject _fileConfigObject = null;
        AtomicReference<JsonObject> _dependencysObject = new AtomicReference<>();
        LocalDateTime _restartTime = dataBaseParameters.getLocalDateTimeValue("restartTime");
        String _ldRestartTime = null;

        if (_restartTime != null) {
            // A null restartTime leaves restart-time null instead of a formatted string.
            _ldRestartTime = _restartTime.format(DMCDateTimeUtils.get().format_5);
        }

        _configObject = dataBaseParameters.getJsonObject("configuration");

        JsonObject _resetSources = null;

        if(dataBaseParameters.isExistParam("resetWaitForSources")) {
            _resetSources = dataBaseParameters.getJsonObject("resetWaitForSources");
        }

        JsonObject _dataSourcesPaths = new JsonObject();

        if (_configObject != null && _configObject.has("data-sources")) {

            // computingType is handed to the shared DMCSql before the data-source queries are
            // requested from it.
            DMCSql.get().setDmcJson(new DMCJson().addJsonParam("type-computing",dataBaseParameters.getStringValue("computingType")));
            // This is only filled when data sources exist; otherwise dependencys receives null.
            _dependencysObject.set(new JsonObject());
            JsonArray _dataSourcesArray = _configObject.get("data-sources").getAsJsonArray();
            DMCDBUtil _dataBase = new DMCDBUtil().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION);
            _dataSourcesArray.forEach( i -> {
                try {
                    // An entry "sales:ora" queries name "sales" with system "ora"; a plain "sales"
                    // passes null as the second parameter.
                    String[] _sourceParams = i.getAsString().split(":");
                    String _dataSourceName = _sourceParams[0];
                    String _systemSourceName = null;
                    if (_sourceParams.length > 1) {
                        _systemSourceName = _sourceParams[1];
                    }

                    ResultSet _rsPath = _dataBase.
                            setPreparedStatement(DMCSql.get().getSqlDataSourcesPaths()).
                            setStringParam(1,_dataSourceName).
                            setStringParam(2,_systemSourceName).
                            executeQueryPreparedStatement().
                            nextRecord().
                            getResultSet();

                    // The PATH of the row reached by nextRecord is stored under the source name.
                    _dataSourcesPaths.addProperty(_dataSourceName,_rsPath.getString("PATH"));


                    try {
                        ResultSet _rs;
                        do {
                            // The query is reissued on a new connection for as long as isError
                            // reports true.
                            _rs = _dataBase.setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                                    .setPreparedStatement(DMCSql.get().getSqlComputingSelectDependensys())
                                    .setIntParam(1, idWork)
                                    .setStringParam(2, _dataSourceName)
                                    .executeQueryPreparedStatement().getResultSet();
                        }while (_dataBase.isError());

                        JsonObject _object = new JsonObject();
                        // Each row adds update-type, update-step and next-check-date under its
                        // DATA_SOURCE_NAME. Any exception here is printed, and this source then
                        // gets no dependencies entry.
                        while(_rs.next()) {
                            LocalDateTime _nextCheckDate = _rs.getTimestamp("NEXT_CHECK_DATE").toLocalDateTime();
                            String _dsName = _rs.getString("DATA_SOURCE_NAME");
                            String _updateType = _rs.getString("UPDATE_TYPE");
                            String _updateStep = _rs.getString("UPDATE_STEP");

                            _object.add(_dsName,new DMCJson()
                                    .addJsonParam("update-type", _updateType)
                                    .addJsonParam("update-step",_updateStep)
                                    .addJsonParam("next-check-date", _nextCheckDate).getJsonObject());

                        }
                        _dependencysObject.get().add(_dataSourceName,_object);

                    }catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (Exception e) {
                    // Failures in the path lookup are wrapped so they can leave the lambda, which
                    // aborts the whole payload build.
                    throw new RuntimeException(e);
                }
            });
        }
        _dataSourcesPaths.addProperty("current-save-path",getDataTypes.getStringParam("SAVE_PATH"));

        boolean _runParams = dataBaseParameters.isExistParam("runParams");
        JsonObject _appObject = null;

        // Without runParams the app section is an empty object, not null.
        if (_runParams) {
            _appObject = dataBaseParameters.getJsonObject("runParams");
        } else {
            _appObject = new JsonObject();
        }

        LocalDateTime _workStartTime = getDataTypes.getLocalDateTimeParam("WORK_START_TIME");

        if (dataBaseParameters.isExistParam("server-configuration->HDFS")) {
            _hdfsObject = dataBaseParameters.getJsonObject("server-configuration->HDFS");
        }

        if (dataBaseParameters.isExistParam("sparkConfig")) {
            _sparkObject = dataBaseParameters.getJsonObject("sparkConfig");
        }

        _fileConfigObject = dataBaseParameters.getJsonObject("file-configuration");

        JsonObject _socketObject = new JsonObject();
        // Integer.valueOf throws NumberFormatException if dmc-master-port is not numeric; manual
        // starts send a null socket instead.
        if (!isManualStart) {
            _socketObject.addProperty("host", DMCCustomConfiguration.get().getParam("dmc-master-server"));
            _socketObject.addProperty("port", Integer.valueOf(DMCCustomConfiguration.get().getParam("dmc-master-port")));
        } else {
            _socketObject = null;
        }

        // String.valueOf turns a missing idWork into the text "null". name-work is what
        // checkWorkType matches against later.
        JsonObject _systemObject = new DMCJson()
                .addJsonParam("id-work",String.valueOf(dataBaseParameters.getStringValue("idWork")))
                .addJsonParam("id-computing", dataBaseParameters.getStringValue("idComputing"))
                .addJsonParam("name-work", dataBaseParameters.getStringValue("workName"))
                .addJsonParam("description", dataBaseParameters.getStringValue("description"))
                .addJsonParam("wait-for", dataBaseParameters.getStringValue("isWaitFor"))
                .addJsonParam("reset-sources", _resetSources)
                .addJsonParam("restart-time",_ldRestartTime)
                .addJsonParam("restart-count",String.valueOf(getDataTypes.getIntParam("RESTART_COUNT")))
                .addJsonParam("max-restart", dataBaseParameters.getStringValue("maxRestart"))
                .addJsonParam("wait-seconds",dataBaseParameters.getStringValue("waitSeconds"))
                .addJsonParam("e-mail", dataBaseParameters.getStringValue("email"))
                .addJsonParam("increment-type",dataBaseParameters.getStringValue("incrementType"))
                .addJsonParam("increment-step",dataBaseParameters.getStringValue("incrementStep"))
                .addJsonParam("off-set", dataBaseParameters.getStringValue("offset"))
                .addJsonParam("work-start-time", _workStartTime)
                .addJsonParam("type-computing",dataBaseParameters.getStringValue("computingType"))
                .addJsonParam("type-programm", dataBaseParameters.getStringValue("programType"))
                .addJsonParam("is-manual-start", isManualStart)
                .addJsonParam("socket", _socketObject)
                .addJsonParam("dependencys",_dependencysObject.get()).getJsonObject();

        // createJsonObject discards whatever parameters held before, including the
        // memory-parameters entry added by an earlier generateHash call.
        parameters.createJsonObject()
                .addJsonParam("system", _systemObject)
                .addJsonParam("config", _configObject)
                .addJsonParam("hdfs",_hdfsObject)
                .addJsonParam("spark", _sparkObject)
                .addJsonParam("paths", _dataSourcesPaths)
                .addJsonParam("app", _appObject)
                .addJsonParam("file-configuration", _fileConfigObject);

        return DMCHex.get().encodeString(parameters.getJsonString());
    }
}
