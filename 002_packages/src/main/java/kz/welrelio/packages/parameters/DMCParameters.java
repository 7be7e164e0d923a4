package kz.welrelio.packages.parameters;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kz.welrelio.packages.json.DMCJson;

public class DMCParameters implements Cloneable {

    private static DMCParameters ourInstance = null;

    public static DMCParameters get() {
        if (ourInstance == null) {
            synchronized (DMCParameters.class) {
                ourInstance = new DMCParameters();
            }
        }
        return ourInstance;
    }

    private DMCJson dmcJson = null;

    public DMCParameters() {
        this.dmcJson = new DMCJson();
    }

    public DMCJson getDmcJson() {
        return this.dmcJson;
    }

    @Override
    public DMCParameters clone() throws CloneNotSupportedException {
        DMCParameters cloned = (DMCParameters) super.clone();
        cloned.dmcJson = this.dmcJson.clone();
        return cloned;
    }

    public DMCParameters createJsonObject() {
        this.dmcJson.createJsonObject();
        return this;
    }

    public DMCParameters addJsonParam(String paramName, Object paramValue, boolean toArray) {
        this.dmcJson.addJsonParam(paramName, paramValue, toArray);
        return this;
    }

    public DMCParameters addJsonParam(String paramName, Object paramValue) {
        this.dmcJson.addJsonParam(paramName, paramValue);
        return this;
    }

    public DMCParameters addJsonParam(String paramName, String[] paramValue) {
        this.dmcJson.addJsonParam(paramName, paramValue);
        return this;
    }

    public DMCParameters addJsonParam(String paramName, JsonArray paramValue) {
        this.dmcJson.addJsonParam(paramName, paramValue);
        return this;
    }

    public DMCParameters addJsonParam(String paramName, JsonObject paramValue) {
        this.dmcJson.addJsonParam(paramName, paramValue);
        return this;
    }

    public DMCParameters deleteJsonParam(String paramName) {
        this.dmcJson.deleteJsonParam(paramName);
        return this;
    }

    public boolean containInArray(String paramName, String value) {
        return this.dmcJson.containInArray(paramName, value);
    }

    public String getJsonString() {
        return this.dmcJson.getJsonString();
    }

    public String getStringValue(String paramName) {
        return this.dmcJson.getStringValue(paramName);
    }

    public Integer getIntValue(String paramName) {
        return this.dmcJson.getIntValue(paramName);
    }

    public LocalDate getLocalDateValue(String paramName) {
        return this.dmcJson.getLocalDateValue(paramName);
    }

    public LocalDateTime getLocalDateTimeValue(String paramName) {
        return this.dmcJson.getLocalDateTimeValue(paramName);
    }

    public boolean getBooleanValue(String paramName) {
        return this.dmcJson.getBooleanValue(paramName);
    }

    public String[] getStringArray(String paramName) {
        return this.dmcJson.getStringArray(paramName);
    }

    public JsonObject getJsonObject() {
        return this.dmcJson.getJsonObject();
    }

    public DMCParameters setJsonObject(String jsonString) {
        this.dmcJson.setJsonObject(jsonString);
        return this;
    }

    public JsonArray getJsonArray(String paramName) {
        return this.dmcJson.getJsonArray(paramName);
    }

    public JsonObject getArrayObject(String paramName, int index) {
        return this.dmcJson.getArrayObject(paramName, index);
    }

    public String getParamStart() {
        if (DMCParameters.get().getLocalDateTimeValue("manualParamStart") != null) {
            return "manualParamStart";
        } else {
            return "paramStart";
        }
    }

    public String getParamEnd() {
        if (DMCParameters.get().getLocalDateTimeValue("manualParamEnd") != null) {
            return "manualParamEnd";
        } else {
            return "paramEnd";
        }
    }

}
