/*
 * Fetches a test project for pageUrl, preferring a cached copy and otherwise posting a JSON
 * payload to the server, and reports outcomes through ResponseListener. doInBackground checks
 * cancellation and the send gate, then sendRequest either serves unexpired cached tests or builds
 * the payload with buildPayload and JsonWrapper. On the network path it posts to the URL from
 * buildUrl and feeds each response object through parseResponse into the data store's
 * parseProject. Settings are read from SdkCore's ConfigStore on every run, and the listener can be
 * called several times for one run.
 */
package app.analytics.events;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OptimizeRequestTask extends SafeTask<Void> {
    private boolean requestCancelled = false;
    private SendGate sendGate = null;
    private HttpRequester httpClient = null;
    protected String pageUrl = null;
    protected QueryParams dataMap = null;
    protected ResponseListener listener = null;

    /**
     * The gate and HTTP client are captured here, so the dispatcher's event handler must already
     * exist or this throws. A client set on the session later is not seen by this task.
     */
    protected OptimizeRequestTask(SdkCore session) {
        super();
        this.sendGate = session.getDispatcher().getEventHandler().getNetwork();
        this.httpClient = session.getConfig();
    }
    
    protected interface ResponseListener {
        /**
         * Gets called once a project has been loaded or retrieved from the test's cache
         * @param task The task that executed
         * @param project The loaded project, or null
         * @param error The error that occurred, or null
         */
        void onResponse(OptimizeRequestTask task, ProjectData project, String error);
    }
    
    @Override
    protected boolean shouldSkip() {
        return true;
    }

    /**
     * The base setting is concatenated directly with control/<id>, so it must end with its own
     * path separator; with base B and id 42 the string is Bcontrol/42. A malformed result is
     * logged and null is returned.
     */
    private URL buildUrl(long projectId) {
        String baseUrl = (String) SdkCore.getInstance().getSettings().getDefaultValue("wt_opt_url_base");
        String finalUrl = baseUrl + String.format("control/%d", projectId);
        URL requestUrl = null;
        try {
            requestUrl = new URL(finalUrl);
        } catch (MalformedURLException ex) {
            DebugLog.error("baseURLWithDomainId id:" + projectId + ", exception:" + ex.getMessage());
        }
        return requestUrl;
    }
    
    /**
     * An error is signalled by body.message.errorCode greater than zero: the listener gets
     * code:message, for example 12:Bad token, or 12:null when errorMessage is absent, and null is
     * returned. A missing or zero errorCode lets the whole response object, not just its body, be
     * parsed by the data store.
     */
    private ProjectData parseResponse(JSONObject responseJSONObject , long domId) throws JSONException{
        //check if any error from response
        JSONObject jBody = responseJSONObject.getJSONObject("body");
        if(jBody != null) {
            if(jBody.has("message")) {
                JSONObject jTmpMsg = jBody.getJSONObject("message");
                if(jTmpMsg != null) {
                    int errorCode = 0;
                    String errorMsg = null;
                    if(jTmpMsg.has("errorCode")){
                        errorCode = jTmpMsg.getInt("errorCode");
                    }
                    if(jTmpMsg.has("errorMessage")){
                        errorMsg = jTmpMsg.getString("errorMessage");
                    }
                    
                    if(errorCode > 0) {
                        if(listener != null) {
                            listener.onResponse(this, null, errorCode+":"+errorMsg);
                        }
                        return null;
                    }
                }
            }
        }
        
        return SdkCore.getInstance().getDataStore().parseProject(
                responseJSONObject.toString().getBytes(),
                    domId,
                    pageUrl);
    }
    
    private void sendRequest() {
        boolean needForcedRefresh = false;
        SdkCore session = SdkCore.getInstance();
        ConfigStore settings = session.getSettings();
        List<OptimizeTest> localTestList = session.getDataStore().loadProjects(pageUrl);
        // One expired test forces a network request even if the others are fresh. When all are
        // fresh, the result of the first cached test stands for the whole list.
        if (localTestList.size() > 0) {
                        
            //Check whether any cached test has expired
            for(OptimizeTest tmpTest : localTestList) {
                if(tmpTest.isExpired()) {
                    needForcedRefresh = true;
                    break;
                }
            }
            
            if(!needForcedRefresh) {
                ProjectData cachedProject = localTestList.get(0).result;
                if (listener != null) {
                    listener.onResponse(this, cachedProject, null);
                }
                return;
                
            }
            
        }
        // Both values are stored as strings and parsed here, outside the try, so a missing or
        // non-numeric setting throws out of sendRequest instead of reaching the listener.
        long timeout = Long.valueOf((String)settings.getDefaultValue("wt_opt_request_timeout_millis"));
        long domainId = Long.valueOf((String)settings.getDefaultValue("wt_opt_domain_id"));
        JSONObject payLoad = JsonWrapper.mapToJson(buildPayload());
        DebugLog.debug("payload put data :"+payLoad.toString());
        URL requestUrl = buildUrl(domainId);
        try {
            // The timeout is narrowed to int milliseconds; any failure from the post or from JSON
            // parsing lands in the catch below and is reported as an error string.
            String response = httpClient.postWithTimeout(requestUrl, payLoad.toString().getBytes("UTF-8"), "application/json", false, (int) timeout);
            // A response not starting with [ is one JSON object; one starting with [ is an array
            // whose elements are parsed separately, giving one listener call per parsed project.
            // Objects without a body key are skipped silently.
            if(!(response.startsWith("["))) {
                JSONObject responseJSONObject = new JSONObject(response);
                if(responseJSONObject.has("body")) {
                    ProjectData project = parseResponse(responseJSONObject, domainId);
                    if(project != null && listener != null) {
                      listener.onResponse(this, project, null);
                    }
                }
                
            } else if (response.startsWith("[")) {
                //Array of responses
                JSONArray jResponseArray = new JSONArray(response);
                for(int i = 0; i <jResponseArray.length(); i++) {
                    JSONObject tmpResponseJSONObject = jResponseArray.getJSONObject(i);
                    if(tmpResponseJSONObject != null) {
                        if(tmpResponseJSONObject.has("body")) {
                            ProjectData project = parseResponse(tmpResponseJSONObject, domainId);
                            if(project != null && listener != null) {
                              listener.onResponse(this, project, null);
                            }
                        }
                    }
                }
            } else {
                //Malformed response
                listener.onResponse(this, null, "Error parsing response from the Optimize server. :Malformed JSON payload returned from the Optimize server.");
            }
            
        } catch (Exception ex) {
          DebugLog.error("getURLByPost exception:"+ex.getMessage());
          if (listener != null) {
            listener.onResponse(this, null, "getURLByPost exception:"+ex.getMessage());
          }
        }
        
        // Reached after every network attempt, whether it succeeded, failed or delivered nothing,
        // so each such run ends with a call whose project and error are both null. The cached path
        // returned earlier and skips it.
        if (listener != null) {
            listener.onResponse(this, null, null);
        }
    }

    /**
     * Staging mode is on only when the setting parses as true, ignoring case, giving s_mode
     * staging; anything else, including a missing setting, gives active. _wt.encrypted is sent as
     * the string true.
     */
    protected Map<String, Object> buildPayload(){
        SdkCore session = SdkCore.getInstance();
        ConfigStore settings = session.getSettings();
        String keyToken = (String) settings.getDefaultValue("wt_opt_key_token");
        boolean stagingMode = Boolean.valueOf((String) settings.getDefaultValue("wt_opt_staging_mode"));
        String mode = stagingMode ? "staging" : "active";
        Map<String, Object> payload = new HashMap<String,Object>();
        payload.put("keyToken", keyToken);
        payload.put("s_mode", mode);
        payload.put("url", pageUrl);
        payload.put("cookies", session.getDataStore().getVariables());
        payload.put("_wt.encrypted", "true");

        // Device information
        Map<String, String> dataMapOfDevice = ContextInfo.getDeviceInfo();
        
        // dataMap is created on first use and kept in the field. Device info is merged into it
        // with putAll, so device keys overwrite caller keys of the same name and the merged
        // entries stay in dataMap for later calls.
        if(dataMap == null) {
            dataMap = new QueryParams();
        }
        
        if (dataMap != null && dataMapOfDevice != null) {
            dataMap.putAll(dataMapOfDevice);
        }

        // Data
        payload.put("data", dataMap);
        return payload;
    }

    
    @Override
    protected Void doInBackground() {

        // A cancelled task returns without calling the listener at all.
        if (requestCancelled) {
            return null;
        }

        if (sendGate.canSend()) {
            sendRequest();
        } else { 
            DebugLog.info("Skipping send window due to no events, low battery, or no network connection");
            // The listener still gets one call with an error string, and the cache is not
            // consulted in this case.
            if(listener != null) {
                listener.onResponse(this, null, "666:Skipping send window due to no events, low battery, or no network connection");
            }
        }
        return null;
    }

}
