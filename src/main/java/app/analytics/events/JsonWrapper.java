/*
 * Converts arbitrary Java values into org.json structures for a request payload. mapToJson is the
 * entry point, and wrapValue decides per value and recurses back through mapToJson,
 * collectionToJson and arrayToJson. That recursion turns nested maps, collections and arrays of
 * any depth into nested JSONObjects and JSONArrays. Values that cannot be represented come back as
 * null and are logged rather than thrown.
 */
package app.analytics.events;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Utility class for building a JSONObject map of parameters for sending to the Optimize service.
class JsonWrapper {
    /**
     * Returns null for a non-array argument; wrapValue only calls it after isArray, so that check
     * never trips there. Array.get boxes primitive elements, so an int[] holding 1 and 2 becomes
     * [1,2].
     */
    private static JSONArray arrayToJson(Object param) {
        if (!param.getClass().isArray()) {
            return null;
        }
        int length = Array.getLength(param);
        JSONArray jsonParam = new JSONArray();
        
        for (int i = 0; i < length; i++) {
            jsonParam.put(wrapValue(Array.get(param, i)));
        }
        return jsonParam;
    }
    
    private static JSONArray collectionToJson(Collection collection) {
        JSONArray jsonParam = new JSONArray();
        if(collection != null) {
            Iterator iterator = collection.iterator();
            while(iterator.hasNext()) {
                Object value = iterator.next();
                jsonParam.put(wrapValue(value));
            }
        }
        return jsonParam;
    }
    
    /**
     * A null or empty map gives an empty object. Keys whose wrapped value is null are left out,
     * because JSONObject.put with a null value removes the key. A key whose value put rejects,
     * such as Double.NaN, is logged and skipped while the remaining keys are still added.
     */
    protected static JSONObject mapToJson(Map<String, Object> param) {
        JSONObject jsonParam = new JSONObject();
        if(param == null || param.size() == 0) {
            return jsonParam;
        }
        for (String key : param.keySet()) {
            Object value = param.get(key);
            value = wrapValue(value);
            try {
                jsonParam.put(key, value);
            } catch (JSONException ex) {
                DebugLog.error("Error putting KV to JSONObject key:"+key, ex);
            }
        }
        return jsonParam;
    }
    
    private static Object wrapValue(Object param) {
        
        if (param == null) {
            return null;
        }

        if (param instanceof JSONArray || param instanceof JSONObject) {
            return param;
        }
        
        try {
            if (param instanceof Collection) {
                return collectionToJson((Collection) param);
            } else if (param.getClass().isArray()) {
                return arrayToJson(param);
            } else if (param instanceof Map) {
                return mapToJson((Map<String, Object>) param);
            } else if(param instanceof Boolean || param instanceof Byte || param instanceof Character ||
              param instanceof Double || param instanceof Float || param instanceof Integer ||
              param instanceof Long || param instanceof Short || param instanceof String) {
                return param;
            } else if (param.getClass().getPackage().getName().startsWith("java.")) {
                return param.toString();
            }
        } catch (Exception exception) {
            DebugLog.error("Error when parseAndWrapValue", exception);
        }
        
        return null;
    }
    
}
