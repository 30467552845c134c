/*
 * A HashMap of query parameters whose keys are lower-cased on put and on lookup, so "Page" and
 * "page" name the same entry. parseQueryString fills it from a full URL or a bare query, and
 * toQueryString writes it back URL-encoded. The first value stored for a key wins: put and putAll
 * keep an existing value and return it.
 */
package app.analytics.events;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class QueryParams extends HashMap<String, String> {

    protected void parseQueryString(String queryString) {
        try {
            String decoded = URLDecoder.decode(queryString == null ? "" : queryString, "UTF-8");
            // Only a '?' after position 0 strips a prefix; a string that starts with '?' is used
            // whole, so "?a=1" stores the key "?a".
            String _page = decoded.indexOf("?") > 0 ? decoded.substring(decoded.indexOf("?") + 1) : decoded;
            for (String s : _page.split("&")) {
                if (s == null || Strings.isNullOrEmpty(s)) {
                    continue;
                }
                String[] parts = s.split("=");
                if (parts.length == 2 && parts[0].length() > 0 && parts[1].length() > 0) {
                    this.put(parts[0], parts[1]);
                }
            }
        } catch (Exception e) {
            DebugLog.error("Unable to parse query string: " + queryString, e);
        }
    }

    protected String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : this.entrySet()) {
            if (Strings.isNullOrEmpty(param.getKey()) || Strings.isNullOrEmpty(param.getValue())) {
                continue;
            }
            try {
                sb.append("&")
                        .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (Exception e) {
                DebugLog.error("Error when URLEncoder.encode in asQueryString param:" + param.toString(), e);
            }
        }
        // Each kept pair is prefixed with '&' and the first '&' is then removed, giving for
        // example "a=1&b=2". Pairs with an empty key or value are left out, and the order follows
        // the HashMap.
        return sb.length() > 0 ? sb.deleteCharAt(0).toString() : "";
    }
    
    @Override
    public String get(Object key) {
        if(key == null) return null;
        return super.get(key.toString().toLowerCase());
    }

    @Override
    public boolean containsKey(Object key) {
        return null != key && super.containsKey(key.toString().toLowerCase());
    }

    @Override
    public String put(String key, String value) {
        if(null == key){
            return null;
        }
        if(this.containsKey(key)){
            return this.get(key);
        }
        return super.put(key.toLowerCase(), value);
    }

    @Override
    public String remove(Object key) {
        return super.remove(key.toString().toLowerCase());
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> paramMap) {
        if(paramMap == null){
            return;
        }
        for(Map.Entry<? extends String, ? extends String> entry : paramMap.entrySet()){
            put(entry.getKey(), entry.getValue());
        }
    }
}
