/*
 * Parses a remote configuration response holding a version and a config object of key/value pairs
 * into a version string and a string map. Parse errors are logged, never thrown, and leave version
 * null, which RcsPollTask.applyConfig treats as nothing to apply.
 */
package app.analytics.events;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

class RcsConfig {
    private String version = null;
    private final Map<String, String> config = new HashMap();
    
    protected RcsConfig(String response) {
        try {
            JSONObject responseJson = new JSONObject(response);
            String version = responseJson.getString("version");
            JSONObject keyValues = responseJson.getJSONObject("config");
            Iterator<String> it = keyValues.keys();
            
            while (it.hasNext()) {
                String key = it.next();
                String value = keyValues.getString(key);
                this.config.put(key, value);
            }
            // Set only once the whole config has been read, so a partial one is not applied.
            this.version = version;
            
        } catch (Exception error) {
            DebugLog.error("Error parsing RCS response", error);
        }
        
    }

    /**
     * Returns the live map itself, never null, which may hold entries read before a parse error.
     */
    protected Map<String, String> getConfig() {
        return this.config;
    }
    
    protected String getVersion () {
        return this.version;
    }
    
}
