/*
 * Keeps HTTP cookies per URI in memory and mirrors them into the "WTOptimizeCookieStore"
 * preferences so they survive restarts. The preferences hold three kinds of entry:
 * "WTOptimizeCookieURIs" holds the Base64 list of URIs, each plain URI holds the Base64 list of
 * its cookie names, and "WTCookiePrefix" + URI + name holds one cookie as JSON. The constructor
 * rebuilds the maps from these entries and purges expired cookies. addCookie updates the maps and
 * the preferences together, and getCookies reads only the maps.
 */
package app.analytics.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class CookieStore {
    private SharedPreferences preferences = null;

    /**
     * URI string to its cookies; addCookie replaces a cookie of the same name, so each list holds
     * one cookie per name.
     */
    private ConcurrentHashMap<String, List<SerializableCookie>> cookies = null;
    /**
     * URI string to its cookie names, in the order persisted under that URI's preference key; kept
     * in step with cookies.
     */
    private ConcurrentHashMap<String, List<String>> cookieNames = null;
    /**
     * Every URI added so far, in insertion order; uriList is encoded from this list.
     */
    private List<String> cookieURIs = null;
    /**
     * Encoded form of cookieURIs, as last written under "WTOptimizeCookieURIs".
     */
    private String uriList = null;

    /**
     * Wraps an HttpCookie with an absolute expiry in epoch milliseconds, kept beside maxAge, and
     * converts both to and from the JSON stored in preferences.
     */
    protected class SerializableCookie implements Serializable {
        private HttpCookie cookie = null;
        /**
         * Stays -1 unless set by setExpire or read from JSON; purgeExpired drops any cookie whose
         * expire is below the current time, and -1 is always below it.
         */
        private long expire = -1;

        /**
         * "name" and "value" default to empty, and the text fields to null, as a null field is left
         * out when written. Any other missing field stops the copy there and is only logged, so the
         * cookie keeps the fields read so far and expire stays -1. Invalid JSON leaves cookie null.
         */
        protected SerializableCookie(String serialized) {
            try {
                JSONObject jsonCookie = new JSONObject(serialized);
                String name = jsonCookie.optString("name");
                String value = jsonCookie.optString("value");

                this.cookie = new HttpCookie(name, value);
                this.cookie.setComment(jsonCookie.optString("comment", null));
                this.cookie.setCommentURL(jsonCookie.optString("commentURL", null));
                this.cookie.setDiscard(jsonCookie.getBoolean("discard"));
                this.cookie.setDomain(jsonCookie.optString("domain", null));
                this.cookie.setMaxAge(jsonCookie.getLong("maxAge"));
                this.cookie.setPath(jsonCookie.optString("path", null));
                this.cookie.setPortlist(jsonCookie.optString("portList", null));
                this.cookie.setSecure(jsonCookie.getBoolean("secure"));
                this.cookie.setVersion(jsonCookie.getInt("version"));
                this.expire = jsonCookie.getLong("expire");
            }
            catch (JSONException ex) {
                DebugLog.error("SerializableCookie exception:" + ex.getMessage());
            }
        }

        /**
         * expire stays -1 unless setExpire is called afterwards.
         */
        protected SerializableCookie(HttpCookie cookie) {
            this.cookie = cookie;
        }

        protected HttpCookie getCookie() {
            return this.cookie;
        }

        protected boolean isDiscard() { return this.cookie.getDiscard(); }
        protected String getName() { return this.cookie.getName(); }
        protected String getValue() { return this.cookie.getValue(); }

        protected void setDiscard(boolean discard) { this.cookie.setDiscard(discard);}
        protected void setDomain(String domain)   { this.cookie.setDomain(domain); }
        /**
         * Stores the absolute expiry and derives maxAge in seconds from the current time. An
         * expire 90,500 ms ahead gives maxAge 90, because the division truncates, and a past
         * expire gives a negative value.
         */
        protected void setExpire(long expire)
        {
            this.expire = expire;
            Date d = new Date();
            long now = d.getTime();
            long diff = (expire - now) / 1000;
            this.cookie.setMaxAge(diff);
        }
        protected void setPath(String path) { this.cookie.setPath(path); }

        /**
         * Writes every HttpCookie field plus expire under the keys the JSON constructor reads
         * back. Returns null if a put fails.
         */
        @Override
        public String toString () {
            JSONObject jsonCookie = new JSONObject();

            try {
                jsonCookie.put("name", this.cookie.getName());
                jsonCookie.put("value", this.cookie.getValue());
                jsonCookie.put("comment", this.cookie.getComment());
                jsonCookie.put("commentURL", this.cookie.getCommentURL());
                jsonCookie.put("discard", this.cookie.getDiscard());
                jsonCookie.put("domain", this.cookie.getDomain());
                jsonCookie.put("maxAge", this.cookie.getMaxAge());
                jsonCookie.put("path", this.cookie.getPath());
                jsonCookie.put("portList", this.cookie.getPortlist());
                jsonCookie.put("secure", this.cookie.getSecure());
                jsonCookie.put("version", this.cookie.getVersion());
                jsonCookie.put("expire", this.expire);
            }
            catch (JSONException ex) {
                DebugLog.error("SerializableCookie.toString exception:" + ex.getMessage());
                return  null;
            }

            return jsonCookie.toString();
        }
    }

    /**
     * Decodes each stored URI, then that URI's names, then reads and parses each cookie's JSON.
     * Empty decoded pieces and duplicates are skipped. The piece after the trailing ':' that
     * encodeNames leaves is one such empty piece. A cookie whose JSON is missing or unparseable is
     * left out of the list, but its name stays in cookieNames. Purging runs only when a URI list
     * was stored.
     */
    protected CookieStore(Context context) {
        this.preferences = context.getSharedPreferences("WTOptimizeCookieStore", 0);
        this.cookies = new ConcurrentHashMap<String, List<SerializableCookie>>();
        this.cookieNames = new ConcurrentHashMap<String, List<String>>();
        this.cookieURIs = new ArrayList<String>();
        this.uriList = preferences.getString("WTOptimizeCookieURIs", null);

        if (!Strings.isNullOrEmpty(this.uriList)) {
            // Base64 output never contains ':', so splitting on it recovers each encoded entry.
            String[] uris = TextUtils.split(this.uriList, ":");

            for (String uri : uris) {
                String cookieURI = new String(Base64.decode(uri.getBytes(), Base64.DEFAULT));

                if (!Strings.isNullOrEmpty(cookieURI) && !this.cookieURIs.contains(cookieURI)) {
                    this.cookieURIs.add(cookieURI);

                    // Names are stored under the plain URI, as written by addCookie
                    String names = this.preferences.getString(cookieURI, null);

                    // When the URI has no stored names, neither map gets an entry for it, although
                    // the URI stays in cookieURIs.
                    if (!Strings.isNullOrEmpty(names)) {
                        String[] encodedCookies = TextUtils.split(names, ":");
                        List<String> nameList = new ArrayList<String>();

                        for (String n : encodedCookies) {
                            if (!Strings.isNullOrEmpty(n)) {
                                String t = new String(Base64.decode(n.getBytes(), Base64.DEFAULT));

                                if (!nameList.contains(t))
                                    nameList.add(t);
                            }
                        }

                        this.cookieNames.put(cookieURI, nameList);

                        List<SerializableCookie> cookies = new ArrayList<SerializableCookie>();

                        for (String ck : nameList) {
                            String key = "WTCookiePrefix" + cookieURI + ck;

                            if (!Strings.isNullOrEmpty(key)) {
                                String serialized = this.preferences .getString(key, null);

                                if (!Strings.isNullOrEmpty(serialized)) {
                                    SerializableCookie jsonCookie = parseCookie(serialized);

                                    if (jsonCookie != null)
                                        cookies.add(jsonCookie);
                                }
                            }
                        }

                        this.cookies.put(cookieURI, cookies);
                    }
                }
            }

            Date now = new Date();

            this.purgeExpired(now);
        }
    }

    /**
     * Returns null only when the JSON could not be parsed before the HttpCookie was built; a
     * cookie with some fields missing is still returned.
     */
    private SerializableCookie parseCookie(String serialized) {
        SerializableCookie cookie = new SerializableCookie(serialized);

        return cookie.getCookie() != null ? cookie : null;
    }

    private String serializeCookie(SerializableCookie cookie) {

        if (cookie == null)
            return null;

        return cookie.toString();
    }

    /**
     * Base64-encodes each name and puts ':' after every one, so two names give two encoded
     * entries, each followed by ':'. An empty list gives "", which callers treat as nothing to
     * store.
     */
    private String encodeNames(List<String> names) {
        String t = "";

        for (String name : names) {
            t += new String(Base64.encode(name.getBytes(), Base64.DEFAULT)) + ":";
        }

        return t;
    }

    /**
     * Removes each cookie that HttpCookie reports expired or whose stored expire is before date,
     * drops it from both maps and deletes its JSON entry. Once anything has been purged, the names
     * entry of that URI and of each URI visited after it is rewritten, or removed when no names
     * remain. All changes go out in one commit. Returns whether any cookie was removed.
     */
    private boolean purgeExpired(Date date) {
        SharedPreferences.Editor editor = this.preferences.edit();
        boolean purged = false;
        String cookiePrefix = "WTCookiePrefix";

        for (Map.Entry<String, List<SerializableCookie>> pair : this.cookies.entrySet()) {
            String uri = pair.getKey();
            List<SerializableCookie> cookieList = pair.getValue();
            List<String> namesList = this.cookieNames.get(uri);

            // Removing through the iterator keeps the list iteration from failing with
            // ConcurrentModificationException.
            Iterator<SerializableCookie> iterator = cookieList.iterator();
            while (iterator.hasNext()) {
                SerializableCookie ck = iterator.next();
                HttpCookie javaCookie = ck.getCookie();

                if (javaCookie.hasExpired()) {
                    iterator.remove();
                    namesList.remove(ck.getName());
                    editor.remove(cookiePrefix + uri + ck.getName());
                    purged = true;
                }
                else if (date.getTime() > ck.expire) {
                    iterator.remove();
                    namesList.remove(ck.getName());
                    editor.remove(cookiePrefix + uri + ck.getName());
                    purged = true;
                }
            }

            if (purged) {
                String names = encodeNames(namesList);

                if (Strings.isNullOrEmpty(names))
                    editor.remove(uri);
                else
                    editor.putString(uri, names);
            }
        }

        editor.commit();

        return purged;
    }

    /**
     * For a known URI, a cookie of the same name is swapped out and the new one moves to the end
     * of the list; the names entry is rewritten only for a new name. For a new URI, both lists are
     * created and the URI list is re-encoded and stored. The cookie's JSON is always written, and
     * everything goes out in one commit.
     */
    protected synchronized void addCookie(URI uri, SerializableCookie cookie) {
        String strUri = uri.toString();
        SharedPreferences.Editor editor = this.preferences.edit();

        if (this.cookies.containsKey(strUri)) {
            boolean updated = false;
            List<SerializableCookie> cookieList = this.cookies.get(strUri);

            for (SerializableCookie ck : cookieList) {
                if (ck.getName().equals(cookie.getName())) {
                    // The loop breaks right after changing the list, so the for-each never steps
                    // over the modified list.
                    cookieList.remove(ck);
                    cookieList.add(cookie);
                    updated = true;

                    break;
                }
            }

            if (!updated) {
                List<String> nameList = this.cookieNames.get(strUri);

                nameList.add(cookie.getName());
                editor.putString(strUri, encodeNames(nameList));
                cookieList.add(cookie);
            }
        }
        else {
            List<SerializableCookie> cookieList = new ArrayList<SerializableCookie>();

            cookieList.add(cookie);
            this.cookies.put(strUri, cookieList);

            List<String> nameList = new ArrayList<String>();
            nameList.add(cookie.getName());

            this.cookieURIs.add(strUri);
            this.cookieNames.put(strUri, nameList);

            this.uriList = encodeNames(this.cookieURIs);
            editor.putString("WTOptimizeCookieURIs", this.uriList);
            editor.putString(strUri, encodeNames(nameList));
        }

        editor.putString("WTCookiePrefix" + strUri + cookie.getName(), serializeCookie(cookie));
        editor.commit();
    }

    /**
     * Returns the list held in the map itself, or null for a null or unknown URI.
     */
    protected synchronized List<SerializableCookie> getCookies(URI uri) {
        if (uri == null)
            return null;

        String strUri = uri.toString();

        return this.cookies.get(strUri);
    }
}
