/*
 * Parses server JSON into a list of OptimizeTest entries and stores them in the database under a
 * project record. parse accepts either one object or an array of objects. It skips entries for
 * which OptimizeTest.fromJson returns null, and it returns null for JSON it cannot read. persist
 * reuses an existing project record's timestamp or creates a new record, then stamps every
 * experiment with that timestamp before saving it.
 */
package app.analytics.events;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ProjectData {

    protected List<OptimizeTest> experiments;
    protected long projectId;
    protected long timestamp;

    protected ProjectData(){
        experiments = new ArrayList<>();
    }

    protected ProjectData(long projectIdParam, long timestampParam){
        projectId = projectIdParam;
        timestamp = timestampParam;
        experiments = new ArrayList<>();
    }

    /**
     * Looks only at the first character: 1 for an object '{', 2 for an array '[', and 0 for empty
     * input or anything else, including input that starts with whitespace.
     */
    private static int detectJsonType (String jsonString) {
        if(TextUtils.isEmpty(jsonString)){
            return 0;
        }
        char firstChar = jsonString.substring(0,1).toCharArray()[0];
        if (firstChar == '{') {
            return 1;
        } else if (firstChar == '[') {
            return 2;
        } else {
            return 0;
        }

    }

    protected static ProjectData parse(byte[] bytes, String trackResponse){
        int jsonType;
        // The bytes are decoded with the platform default charset.
        String str = new String(bytes);
        ProjectData project;

        jsonType = detectJsonType(str);
        if (jsonType == 0) {
            DebugLog.error("projectWithResponse, Failed to parse project json");
            return null;
        }
        List<OptimizeTest> ls = new ArrayList<>();
        project = new ProjectData();
        switch (jsonType){
            case 1: {
                JSONObject json;
                try {
                    json = new JSONObject(new String(bytes));
                } catch (Exception e) {
                    DebugLog.error("projectWithResponse, " + "Failed to parse project JSONObject:" + e.getMessage());
                    return null;
                }
                OptimizeTest t = OptimizeTest.fromJson(json, trackResponse);
                if(t != null){
                    ls.add(t);
                }
                break;
            }
            case 2:
                try {
                    JSONArray json = new JSONArray(new String(bytes));
                    for (int i = 0; i < json.length(); i++) {
                        OptimizeTest t = OptimizeTest.fromJson(json.getJSONObject(i), trackResponse);
                        if(t != null){
                            ls.add(t);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.error("projectWithResponse, " + "Failed to parse project JSONArray:" + e.getMessage());
                    return null;
                }
                break;
            default:
                break;
        }
        // An array with no usable entries still returns a project with an empty list, not null.
        project.experiments = ls;
        return project;
    }

    protected void persist(OptimizeDatabase database){
        ProjectData pd = database.getProjectByDomain(projectId);
        if (pd == null) {
            database.insertProject(projectId);
            // For a new record, the timestamp comes from getMaxProjectId read after the insert,
            // and it becomes every experiment's createdAt.
            timestamp = database.getMaxProjectId();
        } else {
            timestamp = pd.timestamp;
        }

        for (OptimizeTest e : experiments) {
            // createdAt links each saved test to this project; SessionManager.loadProjects later
            // passes it to getProject.
            e.createdAt = timestamp;
            e.saveTest(database);
        }
    }

    protected void setProjectId(long projectId) {
        this.projectId = projectId;
    }
}
