/*
 * Single shared parameter store built on DMCJson, adding date formatting, a choice between manual
 * and default period keys, and a saved copy of the JSON object. saveEtalonJsonObject records the
 * current object, and restoreFromEtalonJsonObject puts it back.
 */
package kz.welrelio.packages.parameters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;

import kz.welrelio.packages.datetime.DMCDateTimeUtils;
import kz.welrelio.packages.json.DMCJson;

public class DMCParameters extends DMCJson implements Cloneable {

    private static DMCParameters ourInstance = null;
    private JsonObject etalonJsonObject = null;

    public static DMCParameters get() {
        if(ourInstance == null) {
            synchronized (DMCParameters.class) {
                ourInstance = new DMCParameters();
            }
        }
        return ourInstance;
    }

    public DMCJson getDmcJson() {
        return this;
    }

    public String jsonObjectToString(JsonElement jsonElement) {
        return new Gson().toJson(jsonElement);
    }

    @Override
    public DMCParameters clone() throws CloneNotSupportedException {
        DMCParameters cloned = (DMCParameters) super.clone();
        return cloned;
    }

    @Override
    public String getLocalDateTimeToString(String paramName) {
        // A missing value gives null instead of a formatted string.
        LocalDateTime _val = getLocalDateTimeValue(paramName);
        if(_val != null) {
            return _val.format(DMCDateTimeUtils.get().format_5);
        } else {
            return null;
        }
    }

    /**
     * For example, dataSourceName "src" and dataSection "sales" give "src.sales".
     */
    public String getDownloadDataSourceName() {
        return getStringValue("dataSourceName") + "." + getStringValue("dataSection");
    }

    /**
     * Looks at the shared instance from get(), not this, so a clone still follows the singleton's
     * values. It returns the key name, not the value.
     */
    public String getParamStart() {
        if(get().getLocalDateTimeValue("manualParamStart") != null) {
            return "manualParamStart";
        } else {
            return "paramStart";
        }
    }

    public String getParamEnd() {
        if(get().getLocalDateTimeValue("manualParamEnd") != null) {
            return "manualParamEnd";
        } else {
            return "paramEnd";
        }
    }

    /**
     * The JSON object is taken from a copy made by DMCJson's clone.
     */
    public DMCParameters saveEtalonJsonObject() throws CloneNotSupportedException {
        this.etalonJsonObject = super.clone().getJsonObject();
        return this;
    }

    /**
     * If save was never called, the stored object is null and is passed on as null.
     */
    public DMCParameters restoreFromEtalonJsonObject() {
        super.setJsonObject(this.etalonJsonObject);
        return this;
    }

}
