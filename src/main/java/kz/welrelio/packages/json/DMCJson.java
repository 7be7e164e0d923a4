/*
 * Wraps a Gson JsonObject tree and a separate JsonArray behind fluent setters and typed getters.
 * Keys may be paths joined by "->", e.g. "a->b" for member b inside object a: addJsonParam(String,
 * Object) creates missing intermediate objects, while lookups walk the path and yield null when a
 * segment is missing or not an object. LocalDateTime and LocalDate values are written as text with
 * DMCDateTimeUtils format_5 and format_1 and parsed back with the same patterns. Serialization
 * goes through a swappable Gson, and get() offers a shared instance alongside ordinary
 * construction.
 */
package kz.welrelio.packages.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kz.welrelio.packages.datetime.DMCDateTimeUtils;

public class DMCJson implements Cloneable {
    /**
     * Created lazily by get(); instances made with new are separate from it.
     */
    private static DMCJson ourInstance = null;
    /**
     * Used only by getJsonString and getJsonArrayString; setPrettyJson swaps it for a
     * pretty-printing one.
     */
    private Gson gson = null;
    /**
     * Root that every key and "->" path is resolved against; setJsonObject(String) can set it to
     * null.
     */
    private JsonObject jsonObject = null;
    /**
     * Target of addJsonParam(..., true); the same array instance is stored under the key on each
     * call, so later appends also show up in JSON that already holds it.
     */
    private JsonArray jsonArray = null;

    /**
     * Starts with an empty root object, an empty array and a compact Gson.
     */
    public DMCJson() {
        this.gson = new GsonBuilder().create();
        this.jsonObject = new JsonObject();
        this.jsonArray = new JsonArray();
    }

    /**
     * Returns the shared instance, creating it on the first call, so data added through it is
     * visible to every later get() caller.
     */
    public static DMCJson get() {
        if(ourInstance==null) {
            ourInstance = new DMCJson();
        }
        return ourInstance;
    }

    /* for cloned json */
    @Override
    public DMCJson clone() throws CloneNotSupportedException {
        // Copies by serializing the root with the current gson and parsing the text back, so the
        // copy shares no nodes with this tree; the copy gets a compact Gson and an empty array,
        // and members holding JsonNull are lost because gson omits them.
        return new DMCJson().setJsonObject(getJsonString());
    }

    /* set mode pretty json */
    public DMCJson setPrettyJson() {
        // Changes only getJsonString and getJsonArrayString; the WithNulls variants build their
        // own compact Gson.
        this.gson = new GsonBuilder().setPrettyPrinting().create();

        return this;
    }

    /* getJsonObject */
    public JsonObject getJsonObject() {
        return jsonObject;
    }

    /* setJsonObject by string */
    public DMCJson setJsonObject(String strValue) {
        JsonParser parser = new JsonParser();
        // Text that parses to anything but an object, such as "[1]", makes getAsJsonObject throw
        // IllegalStateException; null sets the root to null.
        this.jsonObject = strValue != null ? parser.parse(strValue).getAsJsonObject() : null;

        return this;
    }

    /* addJsonObject by JsonObject */
    public DMCJson setJsonObject(JsonObject object) {
        // Stored by reference, so later writes through this instance also change the caller's
        // object.
        this.jsonObject = object;

        return this;
    }

    /* addJsonArray by string */
    public DMCJson setJsonArray(String strValue) {
        JsonParser parser = new JsonParser();
        // Text that is not an array, such as "{}", throws IllegalStateException.
        this.jsonArray = strValue != null ? parser.parse(strValue).getAsJsonArray() : null;

        return this;
    }

    /* returned jsonObject from string */
    private JsonObject getJsonObjectFromString(String strJson) {
        // Used by getJsonObject(String) when a key holds JSON text as a string.
        return strJson != null ? new JsonParser().parse(strJson).getAsJsonObject() : null;
    }

    /* return jsonEntrys from json object */
    public Set<Map.Entry<String, JsonElement>> getJsonEntrys() {
        return this.jsonObject.entrySet();
    }

    /* add new json object */
    public DMCJson createJsonObject() {
        // Discards the whole root; jsonArray is kept as it is.
        this.jsonObject = new JsonObject();
        return this;
    }

    /* add new json array */
    public void createJsonArray() {
        // Call before a new run of addJsonParam(..., true) so values are not appended to the array
        // already stored under an earlier key.
        this.jsonArray = new JsonArray();
    }

    /* add new parram to array in jsonObject */
    public DMCJson addJsonParam(String strParam, String[] strValue) {
        // The key is used literally, without "->" splitting; any value already under it is
        // replaced by this new array of string primitives.
        JsonArray _jsonArray = new JsonArray();
        for (String _value : strValue)
            _jsonArray.add(new JsonPrimitive(_value));
        this.jsonObject.add(strParam, _jsonArray);

        return this;
    }

    /* add new parram to object in jsonObject */
    public DMCJson addJsonParam(String strParam, JsonObject objectValue) {
        // Literal key, no path splitting; this overload is chosen over the Object one whenever the
        // argument's static type is JsonObject, so a path key only works when the value is passed
        // as Object.
        this.jsonObject.add(strParam, objectValue);

        return this;
    }

    /* add new parram to array in jsonObject */
    public DMCJson addJsonParam(String strParam, JsonArray arrayValue) {
        // Literal key, no path splitting; the array is stored by reference.
        this.jsonObject.add(strParam, arrayValue);

        return this;
    }

    /* search string value in jsonArray */
    public boolean containInArray(String strParam, String strValue) {
        // The key, which may be a "->" path, must exist and hold an array. Matching uses
        // JsonPrimitive equality, so a stored number 5 does not match the string "5".
        JsonArray _jsonArray = getJsonElement(strParam).getAsJsonArray();
        JsonElement _jsonElement = new JsonPrimitive(strValue);
        return _jsonArray.contains(_jsonElement);
    }

    /* add new parram to class object(Long, Integer, String, Boolean, LocalDateTime, LocalDate, JsonObject) in jsonObject */
    public DMCJson addJsonParam(String strParam, Object objectValue) {
        // "a->b" becomes ["a","b"]; a key without "->" becomes a one-element path.
        String[] _paramArray = strParam.split("->");

        if(objectValue == null) {
            // A null value bypasses the path: JsonNull is stored under strParam taken literally,
            // so "a->b" with null creates a top-level key named "a->b".
            jsonObject.add(strParam, JsonNull.INSTANCE);
        } else {
            // Dispatch is by simple class name; any other type, such as Double or JsonArray,
            // matches no case and nothing is stored.
            switch (objectValue.getClass().getSimpleName()) {
                case "Long":
                    this.setJsonElementFromArrayParram(_paramArray, new JsonPrimitive((Long) objectValue));
                    break;
                case "Integer":
                    this.setJsonElementFromArrayParram(_paramArray, new JsonPrimitive((Integer) objectValue));
                    break;
                case "String":
                    this.setJsonElementFromArrayParram(_paramArray, new JsonPrimitive((String) objectValue));
                    break;
                case "Boolean":
                    this.setJsonElementFromArrayParram(_paramArray, new JsonPrimitive((Boolean) objectValue));
                    break;
                case "LocalDateTime":
                    LocalDateTime time = (LocalDateTime) objectValue;
                    // Written as text in format_5 so getLocalDateTimeValue can parse it back with
                    // the same pattern.
                    this.setJsonElementFromArrayParram(_paramArray, new JsonPrimitive(time.format(DMCDateTimeUtils.get().format_5)));
                    break;
                case "LocalDate":
                    LocalDate date = (LocalDate) objectValue;
                    // format_1 matches the pattern getLocalDateValue parses with.
                    this.setJsonElementFromArrayParram(_paramArray, new JsonPrimitive(date.format(DMCDateTimeUtils.get().format_1)));
                    break;
                case "JsonObject":
                    this.setJsonElementFromArrayParram(_paramArray, (JsonObject) objectValue);
                    break;
            }
        }

        return this;
    }

    /* add new parram to jsonArray(String, Integer, LocalDateTime, LocalDate) in jsonObject */
    public DMCJson addJsonParam(String strParam, Object objectValue, boolean toJsonArray) {
        // Does nothing unless the flag is true and the value is non-null. Integer and String are
        // both stored as text, so ("ids", 1, true) then ("ids", "x", true) leave "ids" as
        // ["1","x"]; other types such as Long append nothing, but the array is still stored under
        // the literal key.
        if(toJsonArray && (objectValue!=null)) {
            switch (objectValue.getClass().getSimpleName()) {
                case "Integer":
                case "String":
                    this.jsonArray.add(new JsonPrimitive(objectValue.toString()));
                    break;
                case "LocalDateTime":
                    LocalDateTime time = (LocalDateTime) objectValue;
                    this.jsonArray.add(new JsonPrimitive(time.format(DMCDateTimeUtils.get().format_5)));
                    break;
                case "LocalDate":
                    LocalDate date = (LocalDate) objectValue;
                    this.jsonArray.add(new JsonPrimitive(date.format(DMCDateTimeUtils.get().format_1)));
                    break;
            }
            jsonObject.add(strParam, this.jsonArray);
        }

        return this;
    }

    /* delete jsonparam
    * USAGE: id->type*/
    public DMCJson deleteJsonParam(String strParam) {
        // Example: "id->type" descends into "id" and removes its "type" member; if "id" is missing
        // or not an object, nothing is removed. A single key is removed from the root, and a
        // missing key leaves the root unchanged.
        String[] _paramArray = strParam.split("->");
        if(_paramArray.length > 1) {
            // AtomicReference serves as a mutable holder because the lambda can only capture
            // effectively final locals; once it holds null, every remaining step keeps it null.
            AtomicReference<JsonObject> _jsonObject = new AtomicReference<>(this.jsonObject);
            //спуск по всем ключам, кроме последнего; последний удаляется из найденного объекта
            Arrays.stream(_paramArray, 0, _paramArray.length - 1).forEach((i) -> {
                if(_jsonObject.get() != null && _jsonObject.get().has(i) && _jsonObject.get().get(i).isJsonObject()) {
                    _jsonObject.set(_jsonObject.get().get(i).getAsJsonObject());
                } else {
                    _jsonObject.set(null);
                }
            });
            if(_jsonObject.get() != null) {
                _jsonObject.get().remove(_paramArray[_paramArray.length - 1]);
            }
        } else {
            this.jsonObject.remove(strParam);
        }

        return this;
    }

    /* get jsonObject
   * @return json string */
    public String getJsonString() {
        // Gson's default leaves out members whose value is JsonNull, e.g. {"a":null,"b":1} prints
        // as {"b":1}; the WithNulls variants keep them.
        return gson.toJson(this.jsonObject);
    }

    /* get jsonArray
   * @return json string */
    public String getJsonArrayString() {
        return gson.toJson(this.jsonArray);
    }

    /* with nulls */
    public String getJsonStringWithNulls() {
        // Always compact, even after setPrettyJson, because a fresh Gson is built here.
        return new GsonBuilder()
                .serializeNulls()
                .create().toJson(jsonObject);
    }

    /* with nulls */
    public String getJsonArrayStringWithNulls() {
        return new GsonBuilder()
                .serializeNulls()
                .create().toJson(jsonArray);
    }

    /**
     * Numbers are truncated to int and compared with zero, so 0.5 is false and 2 is true. Strings
     * are "true" or "false" in any case, otherwise parsed as an int, so "1" is true and "yes"
     * throws NumberFormatException. A non-primitive element, JsonNull included, throws
     * IllegalStateException.
     */
    private boolean getBoolean(JsonElement element) {
        if(element.getAsJsonPrimitive().isNumber()) {
            return element.getAsInt() > 0;
        } else if(element.getAsJsonPrimitive().isString()) {
            return element.getAsString().equalsIgnoreCase("true") || (!element.getAsString().equalsIgnoreCase("false") && element.getAsInt() > 0);
        } else if(element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }

        return false;
    }

    /**
     * Returns the element at the end of the path, or null when a segment is missing or an earlier
     * segment is not an object. With {"a":{"b":5}}: "a->b" gives 5, "a->b->c" gives null because 5
     * is not an object, and "a->x" gives null. A stored JsonNull comes back as JsonNull, not null.
     */
    private JsonElement getJsonElementFromArrayParram(String[] strParam) {
        String[] _paramArray = strParam;
        AtomicReference<JsonElement> _jsonElement = new AtomicReference<>(jsonObject);
        AtomicReference<JsonObject> _jsonObject = new AtomicReference<>(jsonObject);
        // A null root yields null before any lookup.
        if (this.jsonObject == null) return null;

        Arrays.stream(_paramArray).forEach((i) -> {
            try{
                //ключ ищется только в объекте, найденном предыдущим ключом
                if(_jsonElement.get() == _jsonObject.get() && _jsonObject.get().has(i)) {
                    if (_jsonObject.get().get(i).isJsonObject()) {
                        _jsonObject.set(_jsonObject.get().get(i).getAsJsonObject());
                        _jsonElement.set(_jsonObject.get());
                    } else {
                        _jsonElement.set(_jsonObject.get().get(i));
                    }
                } else {
                    _jsonElement.set(null);
                }
            } catch (Exception e){
                // Any exception is printed to standard output and rethrown wrapped in
                // RuntimeException.
                System.out.println(e.getLocalizedMessage());
                throw new RuntimeException(e);
            }

        });
        return _jsonElement.get();
    }

    /**
     * Walks all but the last segment, creating an empty object for each missing key, then stores
     * the element under the last segment, replacing any value there. Example: on {} the path
     * a->b->c with 1 yields {"a":{"b":{"c":1}}}. An existing intermediate that is not an object
     * makes getAsJsonObject throw IllegalStateException.
     */
    private void setJsonElementFromArrayParram(String[] strParam, JsonElement element) {
        String[] _paramArray = strParam;
        LinkedList<String> _paramList = new LinkedList<>();
        AtomicReference<JsonObject> _jsonObject = new AtomicReference<>(jsonObject);

        Arrays.stream(_paramArray).forEach((i) -> _paramList.addLast(i));

        JsonObject _currentObject = this.jsonObject;
        Iterator<String> iterator = _paramList.iterator();
        String name;
        while (iterator.hasNext()) {
            name = iterator.next();
            // The last segment receives the element; continue then ends the loop because no
            // segments remain.
            if(!iterator.hasNext()) {
                _currentObject.add(name, element);
                continue;
            }
            if (!_currentObject.has(name)) {
                // A missing intermediate key gets a new empty object, which becomes the next level
                // down.
                _currentObject.add(name, new JsonObject());
                _currentObject = _currentObject.get(name).getAsJsonObject();
                continue;
            }
            _currentObject = _currentObject.get(name).getAsJsonObject();
        }
    }

    /**
     * Single key only: "a->b" is looked up as one literal key, unlike getJsonElement.
     */
    public JsonElement getElement(String paramName) {
        return this.jsonObject.get(paramName);
    }

    /* getJsonElement
    * USAGE: element1->element2 etc. */
    public JsonElement getJsonElement(String strParam) {
        // A path goes through the walker, which returns null on a null root; a single key reads
        // the root directly.
        String[] _paramArray = strParam.split("->");
        if(_paramArray.length > 1) {
            return getJsonElementFromArrayParram(_paramArray);
        } else {
            return this.jsonObject.get(strParam);
        }
    }

    /* getStringValue */
    public String getStringValue(String strParam) {
        // Missing keys and JsonNull both give null; numbers and booleans come back as their text,
        // e.g. 42 as "42", while an object value throws UnsupportedOperationException.
        String[] _paramArray = strParam.split("->");

        if(_paramArray.length > 1) {
            JsonElement _jsonElement = getJsonElementFromArrayParram(_paramArray);
            if(_jsonElement != null) {
                return !_jsonElement.isJsonNull() ?
                        getJsonElementFromArrayParram(_paramArray).getAsString() : null;
            } else return null;
        } else {
            JsonElement _jsonElement = getJsonElement(strParam);
            if(_jsonElement != null) {
                return !_jsonElement.isJsonNull() ? _jsonElement.getAsString() : null;
            } else return null;
        }
    }

    /* getIntValue */
    public Integer getIntValue(String strParam) {
        // Parses the element's text, so both 42 and "42" give 42, while 4.2 or a value beyond int
        // range throws NumberFormatException; missing or JsonNull gives null.
        String[] _paramArray = strParam.split("->");

        if(_paramArray.length > 1) {
            JsonElement _jsonElement = getJsonElementFromArrayParram(_paramArray);
            return _jsonElement != null && !_jsonElement.isJsonNull() ? Integer.parseInt(_jsonElement.getAsString()) : null;
        } else {
            JsonElement _jsonElement = getJsonElement(strParam);
            if(_jsonElement != null) {
                return !_jsonElement.isJsonNull() ? Integer.parseInt(_jsonElement.getAsString()) : null;
            } else {
                return null;
            }
        }
    }

    /* getLongValue */
    public Long getLongValue(String strParam) {
        // Same rules as getIntValue within long range, e.g. 3000000000 parses here but not there.
        String[] _paramArray = strParam.split("->");

        if(_paramArray.length > 1) {
            JsonElement _jsonElement = getJsonElementFromArrayParram(_paramArray);
            return _jsonElement != null && !_jsonElement.isJsonNull() ? Long.parseLong(_jsonElement.getAsString()) : null;
        } else {
            JsonElement _jsonElement = getJsonElement(strParam);
            if (_jsonElement != null) {
                return !_jsonElement.isJsonNull() ? Long.parseLong(_jsonElement.getAsString()) : null;
            } else {
                return null;
            }
        }
    }

    /* getLocalDateValue */
    public LocalDate getLocalDateValue(String strParam) {
        // Text must match format_1, the pattern addJsonParam uses for LocalDate, or
        // DateTimeParseException is thrown; missing or JsonNull gives null.
        String[] _paramArray = strParam.split("->");

        if(_paramArray.length > 1) {
            JsonElement _jsonElement = getJsonElementFromArrayParram(_paramArray);
            return _jsonElement != null && !_jsonElement.isJsonNull() ? LocalDate.parse(_jsonElement.getAsString(), DMCDateTimeUtils.get().format_1) : null;
        } else {
            JsonElement _jsonElement = getJsonElement(strParam);
            if (_jsonElement != null) {
                if (!_jsonElement.isJsonNull()){
                    return LocalDate.parse(_jsonElement.getAsString(), DMCDateTimeUtils.get().format_1);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /* getLocalDateTimeValue */
    public LocalDateTime getLocalDateTimeValue(String strParam) {
        // Handles paths too through getJsonElement; text must match format_5 or
        // DateTimeParseException is thrown.
        JsonElement _jsonElement = getJsonElement(strParam);
        if(_jsonElement != null) {
            if (!_jsonElement.isJsonNull()){
                return LocalDateTime.parse(_jsonElement.getAsString(), DMCDateTimeUtils.get().format_5);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /* getLocalDateTimeToString */
    public String getLocalDateTimeToString(String strParam) {
        // Parses and re-formats, so the result is the stored text checked against format_5; text
        // that does not parse throws.
        LocalDateTime _val = getLocalDateTimeValue(strParam);

        return _val != null ? _val.format(DMCDateTimeUtils.get().format_5) : null;
    }

    /* getBooleanValue */
    public boolean getBooleanValue(String strParam) {
        // Missing keys give false. For a single key JsonNull also gives false, and when getBoolean
        // throws, the text is retried as "true" or "false" in any case and then as an int, so
        // "yes" ends in NumberFormatException. On a path the fallback goes straight to parsing an
        // int.
        String[] _paramArray = strParam.split("->");

        if(_paramArray.length > 1) {
            try{
                JsonElement _element = getJsonElementFromArrayParram(_paramArray);
                return _element == null ? false : getBoolean(_element);
            } catch (Exception e) {
                return Integer.parseInt(getJsonElementFromArrayParram(_paramArray).getAsString()) > 0;
            }
        } else {
            JsonElement _jsonElement = getJsonElement(strParam);
            if(_jsonElement != null) {
                if (!_jsonElement.isJsonNull()) {
                    try{
                        return getBoolean(_jsonElement);
                    } catch (Exception e) {
                        switch (_jsonElement.getAsString().toLowerCase()) {
                            case "true":
                                return true;
                            case "false":
                                return false;
                            default:
                                return Integer.parseInt(_jsonElement.getAsString()) > 0;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /* get get String Array
    * USAGE: ArrayParam */
    public String[] getStringArray(String strParam) {
        // The value must be an array; each item goes through getAsString, so [1,"a",true] gives
        // {"1","a","true"}. Missing or JsonNull gives null.
        JsonElement _jsonElement = getJsonElement(strParam);
        if(_jsonElement != null) {
            if (!_jsonElement.isJsonNull()) {
                JsonArray _jsonArray = _jsonElement.getAsJsonArray();
                String[] _arr = new String[_jsonArray.size()];
                for (int i = 0; i < _jsonArray.size(); i++) {
                    _arr[i] = _jsonArray.get(i).getAsString();
                }
                return _arr;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /* get jsonObject for jsonElement
    * USAGE: param */
    public JsonObject getJsonObject(String strParam) {
        // A real object is returned as the node inside the tree, so changes to it change this
        // instance. A string value is parsed as JSON, e.g. "{\"x\":1}" gives {"x":1}; text that is
        // not an object throws IllegalStateException.
        JsonElement _elem = getJsonElement(strParam);
        if (_elem != null && !_elem.isJsonNull()) {
            return !_elem.isJsonObject() ?
                    getJsonObjectFromString(_elem.getAsString()) :
                    _elem.getAsJsonObject();
        } else {
            return null;
        }
    }

    /* get jsonArray for jsonElement
    * USAGE: param */
    public JsonArray getJsonArray(String strParam) {
        // The key must exist and hold an array; the stored array itself is returned.
        return getJsonElement(strParam).getAsJsonArray();
    }

    /* get jsonObject from array by jsonIndex
    * USAGE: element1->element2 etc. */
    public JsonObject getArrayObject(String strParam, int jsonIndex) {
        // Zero-based index into the array at the key; the item must be an object, and an index
        // past the end throws IndexOutOfBoundsException.
        return getJsonElement(strParam).getAsJsonArray().get(jsonIndex).getAsJsonObject();
    }

    /* isExistsParram
    * USAGE param -> param2 */
    public boolean isExistParam(String strParam) {
        // True for a key holding JsonNull on both branches; a path through a non-object segment
        // gives false.
        String[] _paramArray = strParam.split("->");

        if(_paramArray.length > 1) {
            return getJsonElementFromArrayParram(_paramArray) != null;
        } else {
            return this.jsonObject.has(strParam);
        }
    }
}
