/*
 * Copies table-partition changes from each remote server into the configuration database and
 * submits computing work with its dependencies. controller() loads each server row's parameters,
 * connects to that server, inserts every partition change, then reruns the addition-work deletes
 * and insert. fillArrayListComputingWork() moves each work's run params to its start date, gathers
 * its dependency tree through DMCRecursiveAddition as JSON strings, and submits each one. All SQL
 * goes through the shared DMCDBUtil, and each chain replaces its current statement.
 */
package kz.welrelio.packages.controllers.download.addition;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;

import kz.welrelio.packages.configuration.DMCConfiguration;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.json.DMCJson;

public class DMCDownloadAdditionController extends DMCDownloadAddition {

    private static DMCDownloadAdditionController ourInstance = null;

    /**
     * Lazily builds one shared controller and later calls return it, so resultSet1 and resultSet2
     * are shared by all callers.
     */
    public static DMCDownloadAdditionController get() {
        if (ourInstance == null) {
            synchronized (DMCDownloadAdditionController.class) {
                ourInstance = new DMCDownloadAdditionController();
            }
        }
        return ourInstance;
    }

    private ResultSet refreshServersForAllTab() throws Exception {
        return DMCConfiguration
                .get()
                .refreshAllTabModificationInfo();
    }

    /**
     * The inner query runs on the server's own connection, while the partition inserts and the
     * addition-work statements use the configuration connection.
     */
    public DMCDownloadAdditionController controller() throws Exception {
        resultSet1 = refreshServersForAllTab();
        while (resultSet1.next()) {
            // Comes before getConnection below, which connects to the server of the row just set.
            setParameters(resultSet1);

            resultSet2 = DMCDBUtil.get()
                    .setConnection(getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setStatement()
                    .executeQueryStatement(DMCSql.get().getSqlAllTabModification())
                    .getResultSet();

            while (resultSet2.next()) {
                syncChangePartitions(resultSet2);
            }

            // Runs once per server row, after its partitions are copied: three deletes, then the
            // insert.
            DMCDBUtil.get()
                    .setConnection(DMCConfiguration.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setStatement()
                    .executeStatement(DMCSql.get().getSqlDeleteDownloadAdditionWork())
                    .executeStatement(DMCSql.get().getSqlDeleteComputingAdditionWork())
                    .executeStatement(DMCSql.get().getSqlDeleteValidationAdditionWork())
                    .executeStatement(DMCSql.get().getSqlInsertAdditionWork())
                    ;
        }
        return this;
    }

    /**
     * True if the text parses with standard_Date_DateTime as a date-time or else as a plain date;
     * a value that fails both prints its parse message.
     */
    public boolean isDateAndTimeParam(String param) {
        boolean _result = false;
        try {
            LocalDateTime.parse(param, DMCDateTimeUtils.get().standard_Date_DateTime);
            _result = true;
        } catch (DateTimeParseException e1) {
            try {
                LocalDate.parse(param, DMCDateTimeUtils.get().standard_Date_DateTime);
                _result = true;
            } catch (DateTimeParseException e2) {
                System.out.println(e2.getLocalizedMessage());
            }
        }
        return _result;
    }

    // Replaces the first date-like value in the JSON with newDate
    public JsonObject newDateParam(String jsonText, String newDate) {
        DMCJson dmcJson = new DMCJson();
        dmcJson.setJsonObject(jsonText);
        // Optional.map runs setValue at once on the first match, writing newDate into the parsed
        // object; with no match the JSON is unchanged. getAsString throws on a nested object
        // value.
        dmcJson.getJsonObject().entrySet().stream()
                .filter( obj -> isDateAndTimeParam(obj.getValue().getAsString())).findFirst()
                .map(obj -> obj.setValue(new JsonPrimitive(newDate)));

        return dmcJson.getJsonObject();
    }

    public DMCDownloadAdditionController fillArrayListComputingWork() throws Exception {
        ResultSet _resultSet1 = DMCDBUtil.get()
                .setConnection(DMCConfiguration.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                .setStatement()
                .executeQueryStatement(DMCSql.get().getSqlComputingSelectAccSourceIdWork())
                .getResultSet();

        // Cleared per work row, so duplicates are dropped only within one root's dependency tree.
        HashSet<String> _hashSet = new HashSet<String>();
        ArrayList<String> _arrayList = new ArrayList<String>();
        DMCJson _jsonObject = new DMCJson();
        while (_resultSet1.next()) {
            _hashSet.clear();
            _arrayList.clear();

            // This date applies to the root and all its dependencies; a NULL WORK_START_TIME
            // throws here.
            String _dateComputing = _resultSet1.getTimestamp("WORK_START_TIME").toLocalDateTime().format(DMCDateTimeUtils.get().format_1);
            JsonObject _runParams = newDateParam(_resultSet1.getString("RUN_PARAMS"), _dateComputing);
            _jsonObject
                    .addJsonParam("workID", Integer.valueOf(_resultSet1.getInt("ID_WORK")))
                    .addJsonParam("runParams", _runParams);

            // Adding the root first stops a dependency that leads back to it with the same run
            // params from being walked again.
            _hashSet.add(_jsonObject.getJsonString());
            DMCRecursiveAddition.get()
                    .recursiveDependensysAddition2(_resultSet1.getInt("ID_WORK"), _dateComputing, _jsonObject, _hashSet);

            // The list takes the set's hash order, so works are submitted in no dependency order.
            _arrayList.addAll(_hashSet);
            for (String _val: _arrayList) {
                System.out.println(_val);
                // Each stored string is parsed back into the reused _jsonObject to read workID and
                // runParams.
                _jsonObject.setJsonObject(_val);
                DMCDBUtil.get()
                        .setConnection(DMCConfiguration.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                        .setPreparedStatement(DMCSql.get().getSqlComputingCallAccAddComputing())
                        .setIntParam(1, _jsonObject.getIntValue("workID"))
                        .setStringParam(2, _jsonObject.getJsonObject("runParams").toString())
                        .setDateParam(3, LocalDate.parse(_dateComputing, DMCDateTimeUtils.get().format_1));
                DMCDBUtil.get().executePreparedStatement();
            }

            System.out.println(_resultSet1.getInt("ID_WORK"));
        }
        // Runs once, after every selected work is submitted.
        DMCDBUtil.get().executeStatement(DMCSql.get().deleteGarbageDependencysAddition());

        return this;
    }

    /**
     * The third parameter is always null, and NEW_UPDATE fills both the fourth and the fifth.
     */
    private void syncChangePartitions(ResultSet resultSet) throws Exception {
        DMCDBUtil.get()
                .setConnection(DMCConfiguration.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                .setPreparedStatement(DMCSql.get().getSqlInsertTabModification())
                .setStringParam(1, resultSet.getString("TABLE_NAME"))
                .setStringParam(2, resultSet.getString("PARTITION_NAME"))
                .setStringParam(3, null)
                .setStringParam(4, resultSet.getString("NEW_UPDATE"))
                .setStringParam(5, resultSet.getString("NEW_UPDATE"))
                .executePreparedStatement()
        ;
    }

    /**
     * Neither update has a WHERE clause, so every row of both tables is reset.
     */
    public void startControl() throws Exception {
        DMCDBUtil.get().
                setConnection(DMCConfiguration.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                .setStatement()
                .executeStatement("UPDATE DMC.data_download_addition SET SKIP_JOB = 0")
                .executeStatement("UPDATE DMC.cat_id12_computing_addition SET SKIP_WORK = 0")
        ;
    }
}
