/*
 * Ties cookie storage and the database together for one Context. saveCookies turns a JSON map of
 * cookies into stored cookies for OTS_URI, and getVariables reads them back as maps from name to
 * value and type. loadProjects and parseProject move test and project data in and out of
 * OptimizeDatabase. Cookies whose names start with "_wt.control" are held only in an in-memory map
 * keyed by project path, which clear empties along with the database.
 */
package app.analytics.events;

import android.content.Context;

import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SessionManager {

    private OptimizeDatabase database = null;
    private Context context = null;

    private CookieStore cookieStore = null;
    private static final URI OTS_URI = URI.create("http://ots.optimize.com");
    private HashMap<String, CookieStore.SerializableCookie> controlCookies;

    protected SessionManager(Context context) {
        this.context = context;
        cookieStore = new CookieStore(context);
        // The context is handed to OptimizeDatabase before the shared instance is fetched on the
        // next line.
        OptimizeDatabase.setAppContext(context);
        database = OptimizeDatabase.getInstance();
        controlCookies = new HashMap<>();
    }

    protected Map<String, Object> getVariables() {
        Map<String, Object> properties = new HashMap<>();
        List<CookieStore.SerializableCookie> cookies = cookieStore.getCookies(OTS_URI);
        if (cookies != null && cookies.size() > 0) {
            for (CookieStore.SerializableCookie cookie : cookies) {
                // Discard cookies are reported as "session" and the rest as "persisted", matching
                // the type read in saveCookies.
                String type = cookie.isDiscard() ? "session" : "persisted";
                Map<String, Object> values = new HashMap<>();
                values.put("value", cookie.getValue());
                values.put("type", type);
                properties.put(cookie.getName(), values);
            }
        }
        return properties;
    }

    protected List loadProjects(String trackUrl) {
        List<OptimizeTest> ls = database.getTestsForLocation(trackUrl);
        for (OptimizeTest t : ls) {
            // Each test's createdAt serves as the project id for the lookup, and the found
            // project's experiment list is replaced by the full list for this location.
            t.result = getProject(t.createdAt);
            if(t.result != null){
                t.result.experiments = ls;
            }
            t.loadFactors(database);
        }
        return ls;
    }

    protected void clear() {
        database.clearAll();
        controlCookies.clear();
    }

    protected ProjectData getProject(long projectId) {
        return database.getProjectById(projectId);
    }

    protected void saveCookies(JSONObject cookies, String projectPath) {

        if(cookies != null){
            try {
                for (Iterator<String> iterator = cookies.keys(); iterator.hasNext(); ) {
                    String cookieName  = iterator.next();
                    JSONObject cookie = cookies.getJSONObject(cookieName);
                    long expire = cookie.getLong("timeout");
                    // Any type other than "persisted", such as "session", makes the cookie
                    // discardable.
                    boolean discard = cookie.getString("type").equals("persisted")? false: true;
                    String cookieVal = (String) cookie.get("value");
                    HttpCookie c = new HttpCookie(cookieName, cookieVal);
                    CookieStore.SerializableCookie sc = cookieStore.new SerializableCookie(c);
                    sc.setDomain("ots.optimize.com");
                    sc.setDiscard(discard);
                    // The path is "/" plus the project path, so projectPath "abc" gives "/abc".
                    sc.setPath("/"+projectPath);
                    sc.setExpire(expire);
                    // Control cookies bypass cookieStore, so getVariables never reports them, and
                    // only the last one seen for each project path is kept.
                    if(cookieName.startsWith("_wt.control",0)){
                        controlCookies.put(projectPath, sc);
                    } else {
                        cookieStore.addCookie(OTS_URI, sc);
                    }
                }
            } catch (JSONException e) {
                // A malformed entry ends the loop, so cookies after it are not saved, while the
                // earlier ones stay stored.
                DebugLog.error("saveCookies JSONException: " + e.getMessage());
            }
        }

    }

    /**
     * Parses the data, assigns the caller's project id and then persists, in that order, because
     * persist looks the project up by that id.
     */
    protected ProjectData parseProject(byte[] data, long projectId, String trackResponse) {
        ProjectData  project = ProjectData.parse(data, trackResponse);
        project.setProjectId(projectId);
        project.persist(database);
        return project;
    }

}
