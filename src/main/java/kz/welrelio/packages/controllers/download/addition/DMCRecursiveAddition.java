/*
 * Walks the dependency tree of a computing work in the configuration database, depth first.
 * recursiveDependensysAddition submits each dependency at once with its stored run params and does
 * not mark visited works. recursiveDependensysAddition2 instead records each dependency as a JSON
 * string of workID and run params with the first date replaced, adds it to the caller's set, and
 * skips works whose string is already there. newDateParam and isDateAndTimeParam serve that date
 * replacement.
 */
package kz.welrelio.packages.controllers.download.addition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kz.welrelio.packages.configuration.DMCConfiguration;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.json.DMCJson;

public class DMCRecursiveAddition {

    private static DMCRecursiveAddition ourInstance = null;

    public static DMCRecursiveAddition get() {
        if (ourInstance == null) {
            synchronized (DMCRecursiveAddition.class) {
                ourInstance = new DMCRecursiveAddition();
            }
        }
        return ourInstance;
    }

    /**
     * Every dependency row is submitted and then walked, so a work reachable by two paths is
     * submitted once per path.
     */
    public void recursiveDependensysAddition(int idWork, String _dateComputing) throws Exception {

        ResultSet _rs = DMCDBUtil.get()
                .setConnection(DMCConfiguration.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                .setPreparedStatement(DMCSql.get().getSqlComputingSelectAccDependencyIdWork())
                .setIntParam(1, idWork)
                .executeQueryPreparedStatement()
                .getResultSet();
        System.out.println(DMCDBUtil.get().getPreparedStatement().toString());
        while (_rs.next()) {
            int _idWork = _rs.getInt("ID_WORK");

            // nextRecord moves onto the dependency's run-params row before RUN_PARAMS is read.
            ResultSet _rs1 = DMCDBUtil.get()
                    .setConnection(DMCConfiguration.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setPreparedStatement(DMCSql.get().getSqlComputingSelectRunParams())
                    .setIntParam(1, _idWork)
                    .executeQueryPreparedStatement()
                    .nextRecord()
                    .getResultSet();
            String _runParams = _rs1.getString("RUN_PARAMS");

            System.out.println(_idWork);
            // Run params go in as stored, without date replacement; only the date argument carries
            // _dateComputing.
            DMCDBUtil.get()
                    .setConnection(DMCConfiguration.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setPreparedStatement(DMCSql.get().getSqlComputingCallAccAddComputing())
                    .setIntParam(1, _idWork)
                    .setStringParam(2, _runParams)
                    .setDateParam(3, LocalDate.parse(_dateComputing, DMCDateTimeUtils.get().format_1))
            ;
            System.out.println(DMCDBUtil.get().getPreparedStatement().toString());
            DMCDBUtil.get().executePreparedStatement();
            recursiveDependensysAddition(_idWork, _dateComputing);
        }
    }

    /**
     * jsonObject is the caller's DMCJson, rewritten in place for each dependency, and its string
     * form is the key in hashSet. Example: root 10 depends on 20 and 20 depends on 10. The string
     * for 20 is added and walked; then the string for 10 is already present if its run params
     * match the root's, so add returns false and the walk stops.
     */
    public void recursiveDependensysAddition2(int idWork, String dateComputing, DMCJson jsonObject, HashSet hashSet) throws Exception {
        ResultSet _rs = DMCDBUtil.get()
                .setConnection(DMCConfiguration.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                .setPreparedStatement(DMCSql.get().getSqlComputingSelectAccDependencyIdWork())
                .setIntParam(1, idWork)
                .executeQueryPreparedStatement()
                .getResultSet();

        while (_rs.next()) {
            int _idWork = _rs.getInt("ID_WORK");

            ResultSet _rs1 = DMCDBUtil.get()
                    .setConnection(DMCConfiguration.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION)
                    .setPreparedStatement(DMCSql.get().getSqlComputingSelectRunParams())
                    .setIntParam(1, _idWork)
                    .executeQueryPreparedStatement()
                    .nextRecord()
                    .getResultSet();
            // workID comes from the run-params row, while the recursion uses _idWork from the
            // dependency row.
            JsonObject _runParams = newDateParam(_rs1.getString("RUN_PARAMS"), dateComputing);
            jsonObject
                    .addJsonParam("workID", Integer.valueOf(_rs1.getInt("ID_WORK")))
                    .addJsonParam("runParams", _runParams);

            // уже добавленная зависимость (цикл или общий потомок) повторно не обходится
            if (hashSet.add(jsonObject.getJsonString())) {
                recursiveDependensysAddition2(_idWork, dateComputing, jsonObject, hashSet);
            }
        }
    }

    /**
     * Its body is empty, so calling it has no effect.
     */
    public void recursiveDependensysAdditionTest(int idWork, String _dateComputing) throws SQLException {

    }

    // Replaces the first date-like value in the JSON with newDate
    public JsonObject newDateParam(String jsonText, String newDate) {
        DMCJson dmcJson = new DMCJson();
        dmcJson.setJsonObject(jsonText);

        Set<Map.Entry<String, JsonElement>> _entries = dmcJson.getJsonObject().entrySet();
        // addJsonParam overwrites the first date-like key with newDate, and break stops there so
        // only one value changes; with no match the JSON is unchanged.
        for (Map.Entry<String, JsonElement> _entry: _entries) {
            if (isDateAndTimeParam(String.valueOf(_entry.getValue().getAsString()))) {
                dmcJson.addJsonParam(_entry.getKey(), newDate);
                break;
            }
        }
        return dmcJson.getJsonObject();
    }

    /**
     * Same test as the controller's copy, but a value that fails both parses is silent, and the
     * atStartOfDay result is discarded.
     */
    public boolean isDateAndTimeParam(String param) {
        boolean _result = false;
        try {
            LocalDateTime.parse(param, DMCDateTimeUtils.get().standard_Date_DateTime);
            _result = true;
        } catch (DateTimeParseException e1) {
            try {
                LocalDate.parse(param, DMCDateTimeUtils.get().standard_Date_DateTime)
                        .atStartOfDay();
                _result = true;
            } catch (DateTimeParseException ignored) {}
        }
        return _result;
    }
}
