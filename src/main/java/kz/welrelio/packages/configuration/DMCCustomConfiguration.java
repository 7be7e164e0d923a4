/*
 * Wraps one DMCJson object as a string-parameter store with a lazily created shared instance;
 * addParam writes names and values into it and getParam reads them back as strings.
 */
package kz.welrelio.packages.configuration;

import kz.welrelio.packages.json.DMCJson;

public class DMCCustomConfiguration implements Cloneable {
    private static DMCCustomConfiguration ourInstance = null;

    private DMCJson dmcJson = null;

    public DMCCustomConfiguration() {
        dmcJson = new DMCJson();
        dmcJson.createJsonObject();
    }

    public static DMCCustomConfiguration get() {
        if (ourInstance == null){
            ourInstance = new DMCCustomConfiguration();
        }
        return ourInstance;
    }

    public DMCCustomConfiguration newJsonObject(){
        dmcJson.createJsonObject();
        return this;
    }

    public DMCCustomConfiguration addParam(String paramName, String paramValue){
        dmcJson.addJsonParam(paramName, paramValue);
        return this;
    }

    public String getParam(String paramName) {
        return dmcJson.getStringValue(paramName);
    }

    @Override
    public DMCCustomConfiguration clone() throws CloneNotSupportedException {
        // super.clone copies the dmcJson reference, so the clone is given its own DMCJson from
        // dmcJson.clone() and no longer points at the original's object.
        DMCCustomConfiguration _clone = (DMCCustomConfiguration) super.clone();
        _clone.dmcJson = dmcJson.clone();
        return _clone;
    }
}
