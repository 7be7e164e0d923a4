package kz.welrelio.packages.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import kz.welrelio.packages.datetime.DMCDateTimeUtils;

/**
 * Класс DMCJSON предназначен для создания нового JSON-объекта или управления уже имеющимся
 */
public class DMCJson implements Cloneable {

    private static DMCJson ourInstance = null;
    private Gson gson = null;
    private JsonObject jsonObject = null;
    private JsonArray jsonArray = null;

    public static DMCJson get() {
        if (ourInstance == null) {
            ourInstance = new DMCJson();
        }
        return ourInstance;
    }

    public DMCJson() {
        this.gson = new Gson();
        this.jsonObject = new JsonObject();
        this.jsonArray = new JsonArray();
    }

    @Override
    public DMCJson clone() throws CloneNotSupportedException {
        return new DMCJson().setJsonObject(this.getJsonString());
    }

    public JsonObject getJsonObject() {
        return this.jsonObject;
    }

    public DMCJson setJsonObject(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    public DMCJson setJsonObject(String jsonString) {
        JsonParser parser = new JsonParser();
        this.jsonObject = jsonString != null ? parser.parse(jsonString).getAsJsonObject() : null;
        return this;
    }

    public Set<Map.Entry<String, JsonElement>> getJsonEntrys() {
        return this.jsonObject.entrySet();
    }

    public DMCJson createJsonObject() {
        this.jsonObject = new JsonObject();
        return this;
    }

    public void createJsonArray() {
        this.jsonArray = new JsonArray();
    }

    public DMCJson addJsonParam(String paramName, String[] paramValue) {
        for (String _value : paramValue)
            this.jsonArray.add(new JsonPrimitive(_value));
        this.jsonObject.add(paramName, this.jsonArray);
        return this;
    }

    public DMCJson addJsonParam(String paramName, JsonObject paramValue) {
        this.jsonObject.add(paramName, paramValue);
        return this;
    }

    public DMCJson addJsonParam(String paramName, JsonArray paramValue) {
        this.jsonObject.add(paramName, paramValue);
        return this;
    }

    public boolean containInArray(String paramName, String value) {
        JsonArray _jsonArray = this.getElement(paramName).getAsJsonArray();
        JsonElement _jsonElement =  new JsonPrimitive(value);
        return _jsonArray.contains(_jsonElement);
    }

    public DMCJson addJsonParam(String paramName, Object paramValue) {
        if (paramValue == null) {
            this.jsonObject.add(paramName, JsonNull.INSTANCE);
        } else {
            switch (paramValue.getClass().getSimpleName()) {
                case "Integer":
                case "String":
                    this.jsonObject.add(paramName, new JsonPrimitive(paramValue.toString()));
                    break;
                case "LocalDateTime":
                    this.jsonObject.add(paramName, new JsonPrimitive(((LocalDateTime) paramValue).format(DMCDateTimeUtils.format_5)));
                    break;
                case "LocalDate":
                    this.jsonObject.add(paramName, new JsonPrimitive(((LocalDate) paramValue).format(DMCDateTimeUtils.format_1)));
                    break;
                default:
                    break;
            }
        }
        return this;
    }

    //Перегрузка для передачи массивов, в случае если раскрывает массив именно в момент на наполнении поля
    public DMCJson addJsonParam(String paramName, Object paramValue, boolean toArray) {
        if (toArray && paramValue != null) {
            switch (paramValue.getClass().getSimpleName()) {
                case "Integer":
                case "String":
                    this.jsonArray.add(new JsonPrimitive(paramValue.toString()));
                    break;
                case "LocalDateTime":
                    this.jsonArray.add(new JsonPrimitive(((LocalDateTime) paramValue).format(DMCDateTimeUtils.format_5)));
                    break;
                case "LocalDate":
                    this.jsonArray.add(new JsonPrimitive(((LocalDate) paramValue).format(DMCDateTimeUtils.format_1)));
                    break;
                default:
                    break;
            }
            this.jsonObject.add(paramName, this.jsonArray);
        }
        return this;
    }

    public DMCJson deleteJsonParam(String paramName) {
        this.jsonObject.remove(paramName);
        return this;
    }

    public String getJsonString() {
        return this.gson.toJson(this.jsonObject);
    }

    public JsonElement getElement(String paramName) {
        return this.jsonObject.get(paramName);
    }

    public String getStringValue(String paramName) {
        JsonElement _jsonElement = this.getElement(paramName);
        if (_jsonElement != null) {
            return !_jsonElement.isJsonNull() ? _jsonElement.getAsString() : null;
        } else
            return null;
    }

    public Integer getIntValue(String paramName) {
        JsonElement _jsonElement = this.getElement(paramName);
        if (_jsonElement != null) {
            return !_jsonElement.isJsonNull() ? Integer.parseInt(_jsonElement.getAsString()) : null;
        } else
            return null;
    }

    public LocalDate getLocalDateValue(String paramName) {
        JsonElement _jsonElement = this.getElement(paramName);
        if (_jsonElement != null) {
            return !_jsonElement.isJsonNull() ? LocalDate.parse(_jsonElement.getAsString(), DMCDateTimeUtils.format_1) : null;
        } else
            return null;
    }

    public LocalDateTime getLocalDateTimeValue(String paramName) {
        JsonElement _jsonElement = this.getElement(paramName);
        if (_jsonElement != null) {
            return !_jsonElement.isJsonNull() ? LocalDateTime.parse(_jsonElement.getAsString(), DMCDateTimeUtils.format_5) : null;
        } else
            return null;
    }

    public boolean getBooleanValue(String paramName) {
        JsonElement _jsonElement = this.getElement(paramName);
        if (_jsonElement != null) {
            return !_jsonElement.isJsonNull() ? Integer.parseInt(_jsonElement.getAsString()) > 0 : false;
        } else
            return false;
    }

    public String[] getStringArray(String paramName) {
        JsonElement _jsonElement = this.getElement(paramName);
        if (_jsonElement != null) {
            if (!_jsonElement.isJsonNull()) {
                JsonArray _jsonArray = _jsonElement.getAsJsonArray();
                String[] _arr = new String[_jsonArray.size()];
                for (int i = 0; i < _jsonArray.size(); i++) {
                    _arr[i] = _jsonArray.get(i).getAsString();
                }
                return _arr;
            } else
                return null;
        } else
            return null;
    }

    public JsonArray getJsonArray(String paramName) {
        JsonArray _jsonArray = this.getElement(paramName).getAsJsonArray();
        return _jsonArray;
    }

    public JsonObject getArrayObject(String paramName, int index) {
        JsonArray _jsonArray = this.getElement(paramName).getAsJsonArray();
        return _jsonArray.get(index).getAsJsonObject();
    }

}
