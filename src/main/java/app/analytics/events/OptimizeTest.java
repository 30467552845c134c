/*
 * Represents one test entry: parsed from a server response by fromJson, stored to and reloaded
 * from OptimizeDatabase, and judged fresh or stale by its expiry. fromJson builds the factor list,
 * copies identifiers from params and derives expiry from the body's preScript cacheLifetime. As
 * side effects it sets the handler's visitor id and saves cookies in the data store. saveTest
 * writes the row and then its factors keyed by the row's dbId, and loadFactors reads them back by
 * that id, dropping them once the test has expired.
 */
package app.analytics.events;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptimizeTest {
    
    protected String guid;
    protected long dbId;
    protected long createdAt;
    protected String alias;
    protected String rType;
    protected int experimentId;
    protected int testId;

    protected String sessionId;
    /**
     * Seconds since the epoch; isExpired compares it with the current whole-second time.
     */
    protected double expiry;
    protected ProjectData result;

    /**
     * Null after loadFactors on an expired test; saveTest iterates it and so needs a non-null
     * list.
     */
    protected List<Factor> factors;

    protected OptimizeTest() {
        return;
    }
    
    protected OptimizeTest(long createdAt, long dbId, String guid, String sessionId, int experimentId, int testId, String alias, String rType, double expiry) {
        this.createdAt = createdAt;
        this.dbId = dbId;
        this.guid = guid;
        this.sessionId = sessionId;
        this.experimentId = experimentId;
        this.testId = testId;
        this.alias = alias;
        this.rType = rType;
        this.expiry = expiry;
    }
    
    /**
     * Returns null when body is missing, a factor entry is malformed, a systemUID arrives while
     * the collector has no handler, or saving cookies fails. Problems inside preScript only leave
     * expiry at its default. globalSessionIdForGDRequest overrides sessionId only when non-null.
     */
    protected static OptimizeTest fromJson(JSONObject testJSON, String globalSessionIdForGDRequest) {
        OptimizeTest optTest = new OptimizeTest();
        List<Factor> testFactors = new ArrayList<Factor>();
        JSONObject body;
        JSONObject params = null;
        try {
            body = testJSON.getJSONObject("body");
            if(testJSON.has("params")) {
                params = testJSON.getJSONObject("params");
            }
            //Create factors
            JSONArray jFactorArray = null;
            if (body.has("factors")) {
                jFactorArray = body.getJSONArray("factors");
                // An array whose text is [] is treated like an absent one, so no factors are
                // created.
                if(body.getString("factors").equals("[]")) {
                   jFactorArray = null;
                   DebugLog.debug("testWithDictionary, factor is []");
                }
            }
            
            if(jFactorArray != null) {
                for(int i = 0; i < jFactorArray.length(); i++) {
                    JSONObject jFactorObject = jFactorArray.getJSONObject(i);
                    String valueJsonString = jFactorObject.getString("value");
                    String factorName = jFactorObject.getString("name");
                    // A factor with an empty value is skipped with a debug log instead of failing
                    // the whole test.
                    if(valueJsonString == null || valueJsonString.length() == 0) {
                        DebugLog.debug("testWithDictionary, "+ factorName +" factor value is null");
                        continue;
                    }
                    
                    int operation = jFactorObject.getInt("operation");
                    
                    Factor factor = null;
                    // Operation picks the factor type: 0 parses value as a JSON object for
                    // ImageFactor, 3 parses it as an integer for ReadyFactor, and 4 passes the raw
                    // string to UrlFactor. A value like abc for operation 3 throws and discards
                    // the whole test, and any other code yields no factor.
                    switch (operation) {
                        case 0:
                            JSONObject newJSON = new JSONObject(valueJsonString);
                            factor = new ImageFactor(newJSON, factorName);
                            break;
                        case 3:
                            Integer testValue = Integer.valueOf(valueJsonString);
                            factor = new ReadyFactor(testValue, factorName);
                            break;
                        case 4:
                            factor = new UrlFactor(valueJsonString, factorName);
                            break;
                        default:
                            break;
                    }
                    
                    if (factor != null) {
                        testFactors.add(factor);
                    }
                }
            }
            
        } catch (Exception ex) {
            DebugLog.error("testWithDictionary, Failed to parse test JSONObject:", ex);
            return null;
        }
        
        
        optTest.factors = testFactors;
        
        try {
            // Identifier fields are read only when params carries a guid; without one they keep
            // their defaults (null strings, zero ids), and saveTest later writes nothing for a
            // test with no guid.
            if(params != null && params.has("guid")) {
                if(params.has("guid")) {
                    optTest.guid = params.getString("guid");
                }
                if(params.has("r_type")) {
                    optTest.rType = params.getString("r_type");
                }
                if(params.has("r_testID")) {
                    optTest.testId = params.getInt("r_testID");
                }
                if(params.has("r_experimentID")) {
                    optTest.experimentId = params.getInt("r_experimentID");
                }
                if(params.has("testAlias")) {
                    optTest.alias = params.getString("testAlias");
                }
                // A missing handler discards the whole test even though its factors were already
                // parsed.
                if(params.has("systemUID")) {
                    WebtrendsCollector collector = WebtrendsCollector.getInstance();
                    if(collector.getHandler() == null) {
                        DebugLog.debug("Session is null");
                        return null;
                    }
                    collector.getHandler().setVisitorId(params.getString("systemUID"));
                }
            }
            
            // Default expiry of Float.MAX_VALUE seconds means a test without a positive
            // cacheLifetime never expires in practice.
            optTest.expiry = Float.MAX_VALUE; 
            
            Object preScript = null;
            if(body.has("preScript")) {
                preScript = body.get("preScript");
            }
            
            // preScript may be a JSONObject or a string holding one; a string not starting with {
            // or any other type leaves the default expiry.
            if(preScript != null) {
                
                if(!(preScript instanceof JSONObject)) {
                    String prescriptString = null;
                    if(preScript instanceof String) {
                      prescriptString = (String) preScript;
                    }
                    
                    if((prescriptString != null) && (prescriptString.startsWith("{"))) {
                        try {
                            JSONObject jPrePostScriptObject = new JSONObject(prescriptString);
                            if(jPrePostScriptObject.has("cacheLifetime")) {
                                double cacheLifetime = jPrePostScriptObject.getDouble("cacheLifetime");
                                if(cacheLifetime > 0) {
                                    // Whole seconds since the epoch
                                    double currentTime = new Date().getTime() / 1000L;
                                    // cacheLifetime is in milliseconds and converted to seconds
                                    // before adding: at time 1000000 s with cacheLifetime 60000,
                                    // expiry becomes 1000060. Zero or negative lifetimes keep the
                                    // default.
                                    optTest.expiry = (currentTime + (cacheLifetime/1000));
                                }
                            }
                        } catch (Exception ex) {
                            DebugLog.error("Error building JSONObject prescript", ex);
                        }
                    }
                    
                } else {
                    try {
                        JSONObject jPrePostScriptObject = (JSONObject) preScript;
                        if(jPrePostScriptObject.has("cacheLifetime")) {
                            double cacheLifetime = jPrePostScriptObject.getDouble("cacheLifetime");
                            if(cacheLifetime > 0) {
                                // Whole seconds since the epoch
                                double currentTime = new Date().getTime() / 1000L;
                                optTest.expiry = (currentTime + (cacheLifetime/1000));
                            }
                        }
                    } catch (Exception ex) {
                        DebugLog.error("Error building JSONObject prescript", ex);
                    }
                }
                
            }
        } catch (Exception ex) {
            DebugLog.error("testWithDictionary, Failed to parse test(instanceof) JSONObject:", ex);
            return null;
        }
            
        if(globalSessionIdForGDRequest != null) {
            optTest.sessionId = globalSessionIdForGDRequest;
        }
        
        try {
            //Save cookies
            if(body.has("cookies")) {
                JSONObject cookies = body.getJSONObject("cookies");
                SdkCore.getInstance().getDataStore().saveCookies(cookies, optTest.alias);
            }
            return optTest;
        } catch (Exception ex) {
            DebugLog.error("testWithDictionary, Failed to parse test(dictionary) JSONObject:"+ex.getMessage());
            return null;
        }
    }

    /**
     * Returns null instead of stale factors once the test has expired.
     */
    protected List<Factor> getFactors(){
        if(isExpired()){
            return null;
        }
        return factors;
    }

    protected boolean isExpired() {
        // Whole seconds since the epoch
        double currentTime = new Date().getTime() / 1000L;
        // An expiry equal to the current second still counts as fresh; only a strictly earlier one
        // is expired.
        return this.expiry < currentTime;
    }

    /**
     * Owners are set before the expiry check, so the loaded factors point at this test even when
     * the list is then dropped. The database result must be non-null for the loop.
     */
    protected void loadFactors(OptimizeDatabase database) {
        //Get Factors from database
        this.factors = database.getFactorsForTest(dbId);
        for(Factor factor : this.factors) {
            factor.owner = this;
        }
        
        factors = getFactors();//null if expired
    }
        
    protected void saveTest(OptimizeDatabase database) {
        //guid is not optional
        if (!Strings.isNullOrEmpty(this.guid)) {
            
            // Matches an existing row by guid first and by testId second, so a test whose guid
            // changed but whose testId did not updates the old row.
            OptimizeTest existingTest = database.getTestByGuid(this.guid);
            if (existingTest == null) {
                existingTest = database.getTestById(testId);
            }
            
            //Insert
            if (existingTest == null) {
                database.insertTest(guid, createdAt, testId, experimentId, rType, alias, expiry, sessionId);
                // The new row's id is taken as the largest test id in the database, which relies
                // on this insert having produced it.
                dbId = database.getMaxTestId();
            }

            //Update
            else {
                dbId = existingTest.dbId;
                database.updateTest(guid, createdAt, testId, experimentId, rType, alias, expiry, sessionId, dbId);
            }

            //Save factors
            for (Factor factor : factors) {
                factor.timestamp = dbId;
                factor.saveToDatabase(database);
            }
            
        }
        
    }
}
