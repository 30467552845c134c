/*
 * Abstract base for a named value with a timestamp and an owning test; saveToDatabase stores the
 * value under the concrete subclass's simple name, so ImageFactor and UrlFactor rows are told
 * apart by that type tag.
 */
package app.analytics.events;

import java.util.Observable;

import org.json.JSONObject;

abstract class Factor extends Observable {

    protected String name;

    protected Object rawValue;

    protected long timestamp;

    protected OptimizeTest owner;

    protected Factor() {
        name = null;
        rawValue = null;
    }

    protected Factor(Object rawValue, String name) {
        this.name = name;
        this.rawValue = rawValue;
    }


    /**
     * Writes nothing when rawValue or name is null; JSONObject, Integer and String values are
     * stored as the bytes of their text form in the platform default charset, and any other type
     * is passed as null bytes.
     */
    protected void saveToDatabase(OptimizeDatabase db) {
        byte[] valueBytes = null;
        String valueString;

        if (rawValue == null) {
            DebugLog.error("Failed to save empty raw value to database");
            return;
        } else if (name == null) {
            DebugLog.error("Failed to save factor to database, factors must have an identifier");
            return;
        }

        if (rawValue instanceof JSONObject) {
            valueString = rawValue.toString();
            valueBytes = valueString.getBytes();
        } else if (rawValue instanceof Integer) {
            Integer value = (Integer) rawValue;
            valueString = String.valueOf(value);
            valueBytes = valueString.getBytes();
        } else if (rawValue instanceof String) {
            valueString = (String) rawValue;
            valueBytes = valueString.getBytes();
        }

        db.saveFactor(this.getClass().getSimpleName(), valueBytes, timestamp, name);
    }
}
