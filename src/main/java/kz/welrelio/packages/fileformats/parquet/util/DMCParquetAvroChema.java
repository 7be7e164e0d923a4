/*
 * Builds an Avro record schema in which each given column becomes a nullable string field, prints
 * it, and stores its text in a download table row. The schema header comes from the avroChema
 * parameter with a placeholder fields value. The field array is assembled separately as text and
 * spliced in by string replacement. The downloadType parameter chooses the target table and the
 * idWork parameter chooses the row, so both must be set before the call.
 */
package kz.welrelio.packages.fileformats.parquet.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCDBUtil;
import kz.welrelio.packages.configuration.DMCSql;
import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.enums.DMCEnumConfiguration;
import kz.welrelio.packages.enums.DMCEnums;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.parameters.DMCParameters;

/**
 * Генератор Avro чемы
 */
public class DMCParquetAvroChema {
    /**
     * Генерация Avro чемы на входе массив полей для формирования записи
     * По умолчанию использует AVRO JSON параметр avroChema
     *    Подставляет поля
     *    и обновляет поле в таблице для записи Avro чемы
     * @param columns Массив имен полей
     * @throws Exception ошибка формирования или сохранения схемы
     */
    public void generateAvroChema(String[] columns) throws Exception {
        try {
            DMCJson jSonMain = new DMCJson();
            DMCJson jSon = jSonMain.get().setPrettyJson().setJsonObject(DMCParameters.get().getJsonObject("avroChema"));
            // The placeholder is stored as a JSON string, so the serialized header contains it in
            // quotes; the replacement steps below search for that quoted form to swap in the real
            // array text.
            jSon.addJsonParam("fields", "[@json-fields@]");

            StringBuilder bufferHeader = new StringBuilder();
            StringBuilder bufferFields = new StringBuilder();

            bufferHeader.append(jSon.getJsonString());

            bufferFields.append("[\n");
            // The lambda cannot reassign a local, so the separator sits in a holder: the first
            // field gets an empty prefix and each later field gets ",\n".
            AtomicReference<String> symbolDelimeter = new AtomicReference<String>("");
            Arrays.stream(columns).
                    forEach( (column)-> {
                        // For columns {"id","name"} the result is
                        // "[\n\t{"name":"id","type":["null","string"],"default":null},\n\t{"name":"name",...}]";
                        // an empty array gives "[\n]".
                        JsonObject jObj = new JsonObject();
                        JsonArray jArrayType = new JsonArray();
                        jObj.addProperty("name", column);
                        jArrayType.add("null");
                        jArrayType.add("string");
                        jObj.add("type", jArrayType);
                        // Gson stores a null value as JSON null; Avro requires a union default to
                        // match the first branch, which is "null" here.
                        jObj.add("default", null);
                        bufferFields.append(symbolDelimeter.get());
                        bufferFields.append("\t" + jObj.toString());
                        symbolDelimeter.set(",\n");
                    });
            bufferFields.append("]");
            System.out.println(DMCConsoleColors.colorYellowText(bufferHeader.toString().
                    replace("\"[@json-fields@]\"", bufferFields.toString())));
            String tableName = null;
            // Each of the three download types maps to its own table name.
            switch(DMCEnums.getEnumConfiguration(DMCParameters.get().getStringValue("downloadType"))) {
                case DT_PRODUCTION:
                    tableName = "cat_id02_data_download";
                    break;
                case DT_PRODUCTION_PARTS:
                    tableName = "cat_data_download_parts";
                    break;
                case DT_CUSTOM:
                    tableName = "data_download_custom";
                    break;
            }
            System.out.println(DMCConsoleColors.colorRedText(String.format(DMCSql.get().getSqlUpdateDownloadAvroSchema(), tableName)));
            // The table name is formatted into the update template. Parameter 1 receives the
            // schema text, built by the same replacement as the printed version, and parameter 2
            // receives the work id.
            DMCDBUtil.get().setConnection(DMCConnection.get().getConnection(), DMCEnumConfiguration.CDB_CONFIGURATION).
                    setPreparedStatement(String.format(DMCSql.get().getSqlUpdateDownloadAvroSchema(), tableName)).
                    setStringParam(1, bufferHeader.toString().
                            replace("\"[@json-fields@]\"", bufferFields.toString())).
                    setIntParam(2, DMCParameters.get().getIntValue("idWork")).
                    executePreparedStatement();
        }
        catch (Exception e) {
            // The error is printed between separator lines and then rethrown, so the caller still
            // sees the failure.
            System.out.println(DMCConsoleColors.colorRedText("-------------------------------------------------"));
            System.out.println(DMCConsoleColors.colorRedText(e.getLocalizedMessage()));
            System.out.println(DMCConsoleColors.colorRedText("-------------------------------------------------"));
            throw e;
        }
    }
}
