package app.analytics.events;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * EventBatch acts as a container or utility class for collections of events.
 *
 * In addition to serving as a container, this class also contains the logic for creating the
 * various payload styles used for dispatching events, including coalescing events into
 * a single JSON payload.
 */
class EventBatch {

    /**
     * Internal collection of the data for all events in this batch. The Long index
     * reflects an event id, as stored in the Data Store.
     */
    private final SortedMap<Long, QueryParams> events;


    /**
     * Creates a new empty instance.
     */
    protected EventBatch() {
        // The TreeMap keeps events in ascending id order. takeEvents relies on this to read the
        // lowest id and take a contiguous id range.
        this.events = new TreeMap<Long, QueryParams>();
    }


    /**
     * Converts a map of Key-Value pairs (as Strings) to JSON
     * as Key : JsonString object pairs.
     * @param pairs Key-Value pairs representing event data.
     * @return the JSONObject representation of the Key-Value pairs
     */
    private static JSONObject toJsonObject(Map<String, String> pairs) {
        JSONObject jsonObj = new JSONObject();
        try {
            // Keys are cast to String. If a cast or put throws, the loop ends early, the error is
            // logged, and only the pairs put so far are returned.
            Iterator pairsIt = pairs.entrySet().iterator();
            while (pairsIt.hasNext()) {
                Map.Entry pair = (Map.Entry)pairsIt.next();
                jsonObj.put((String)pair.getKey(), pair.getValue());
            }
        } catch (Exception ex) {
            DebugLog.error("Unable to convert events to JSON", ex);
        }

        return jsonObj;
    }


    /**
     * Inserts all provided parameters into each event within this batch.
     * Use of this method is to add common parameters to an EventBatch.
     *
     * @param params The parameters to add to every event.
     */
    protected void putAllParams(Map<String, String> params) {
        // This changes the event objects held by this batch, so any payload built from them
        // afterwards includes these params.
        for ( Map.Entry<Long, QueryParams> event : this.events.entrySet() ) {
            event.getValue().putAll(params);
        }
    }


    /**
     * Adds the provided event data to the events collection for this batch. The
     * provided event data and event id must be a pair.
     *
     * @param eventId The event id which uniquely identifies the event in the Data
     *                Store which the provided data represents.
     * @param event The event data for the provided event id.
     */
    protected void addEvent(long eventId, QueryParams event) {
        // Adding an id that is already present replaces the earlier event under that id.
        this.events.put(eventId, event);
    }

    /**
     * Removes the leading events whose ids are below the first id plus the provided amount.
     * Use of this method is used for event batch partitioning.
     *
     * @param maxSize The maximum number of events to remove.
     * @return A new EventBatch object containing the removed events.
     */
    protected EventBatch takeEvents(int maxSize) {
        // A maxSize of zero or less, or an empty batch, returns an empty batch and leaves this one
        // unchanged.
        int takeSize = Math.min(maxSize, this.events.size());
        EventBatch taken = new EventBatch();

        if (takeSize > 0) {
            // The loop walks this copy of the ids, so removing from the map inside the loop is
            // allowed.
            SortedSet<Long> tIds = this.getEventIds();
            // The range is by id value, not by count: only ids below first + maxSize are taken.
            // With ids 5, 6, 9 and maxSize 3, only 5 and 6 move, because 9 is not below 8. Gaps in
            // the ids therefore yield fewer than maxSize events.
            long first = tIds.first();

            // Take consecutive events by event ids
            for (long eventId : tIds.headSet(first + maxSize)) {
                // Copy the event to the new batch
                taken.addEvent(eventId, this.events.get(eventId));
                // Remove the event from this batch.
                this.events.remove(eventId);
            }
        }

        return taken;
    }



    /**
     * Returns a list of all event ids in this EventBatch.
     * @return Sorted set of Long containing the event ids in this batch.
     */
    protected SortedSet<Long> getEventIds() {
        // Returns a copy, so callers may change it without touching the batch.
        return new TreeSet<Long>(this.events.keySet());
    }


    /**
     * Returns the single event of this EventBatch as its query string, in the
     * DC API v1 payload format.
     * @return A byte array of URI encoded event data.
     */
    protected byte[] toSingleEventBytes() {
        // More than one event throws. No events gives an empty array, and a null stored event
        // gives null.
        if (this.events.size() > 1) {
            throw new RuntimeException("Only a single event can be represented in the DC API v1 payload");
        } else if (this.events.size() == 0) {
            return new byte[]{};
        }

        // Should only be one event...
        QueryParams p = this.events.get(this.events.firstKey());
        if (p != null) {
            return p.toQueryString().getBytes(Charset.forName("UTF-8"));
        } else {
            return null;
        }
    }


    /**
     * Returns a JSON payload of this batch. This payload will contain the
     * parameters common to each event under the <i>static</i> block, then each event
     * following, using only the parameters that are specific to that event.
     * @return A byte array of JSON-encoded data.
     */
    protected byte[] toJsonBytes() {
        // Common params are written once under "static" and stripped from each event. Two events
        // sharing wt.dl=0 and differing in wt.ti give
        // {"static":{"wt.dl":"0"},"events":[{"wt.ti":"a"},{"wt.ti":"b"}]}. A single event has all
        // its params common, so its entry is empty. An empty batch gives an empty static block and
        // an empty events array.
        QueryParams uniques = this.getCommonParams();
        List<QueryParams> events = this.stripCommonParams(uniques);

        JSONObject obj = new JSONObject();

        try {

            // Parse the static (common across all events) params first
            JSONObject statiSet = new JSONObject();
            for ( Map.Entry<String, String> statix : uniques.entrySet() ) {
                statiSet.put(statix.getKey(), statix.getValue());
            }

            obj.put("static", statiSet);

            // Parse each event ...
            JSONArray dynamics = new JSONArray();
            for (QueryParams stripped : events) {
                dynamics.put(toJsonObject(stripped));
            }

            obj.put("events", dynamics);


        } catch (Exception ex) {
            // If building fails, the error is logged and whatever was put into obj so far is still
            // serialized.
            DebugLog.error("Unable to convert events to JSON", ex);
        }

        return obj.toString().getBytes(Charset.forName("UTF-8"));
    }


    /**
     * Returns a Map containing the parameters, along with their values, common across
     * all events contained in this batch.
     *
     * @return a Map (K,V pairs) of parameters common to all events.
     */
    protected QueryParams getCommonParams() {
        // A param is common only if it has one distinct value and its count equals the number of
        // events. Each event holds a key at most once, so a full count means the key is present in
        // every event. Example: with three events, a=1 in all three and b=1 in two, only a is
        // common.
        Map<String, Set<String>> paramVals = new HashMap<String, Set<String>>();
        Map<String, Integer> paramValCounts = new HashMap<String, Integer>();
        QueryParams unique = new QueryParams();

        for ( Map.Entry<Long, QueryParams> event : this.events.entrySet() ) {
            QueryParams params = event.getValue();

            for ( Map.Entry<String, String> param : params.entrySet() ) {
                String key = param.getKey();
                final String value = param.getValue();

                Integer i;

                if ( paramVals.containsKey(key) ) {
                    Set<String> values = paramVals.get(key);
                    values.add(value);
                    i = paramValCounts.get(key) + 1;
                } else {
                    // Anonymous HashSet subclass seeded with the first value seen for this key.
                    final Set<String> values = new HashSet<String>() {{
                        this.add(value);
                    }};
                    paramVals.put(key, values);
                    i = 1;
                }

                paramValCounts.put(key, i);
            }
        }

        // Now look for parameters with a single value that occur in every event
        for ( Map.Entry<String, Set<String>> pVal : paramVals.entrySet() ) {
            Set<String> vals = paramVals.get(pVal.getKey());
            String key = pVal.getKey();

            // The Integer count is compared with an int, so it unboxes and the comparison is by
            // value.
            if ( vals.size() == 1 &&
                 paramValCounts.get(key) == this.events.size() ) {
                unique.put(key, (String)vals.toArray()[0]);
            }
        }

        return unique;
    }


    /**
     * Returns a list of QueryParams, one per event in this batch, from which the
     * provided common parameters have been removed.
     * @param commonParams The universally found parameters.
     *
     * @return a list of QueryParams representing the contents of each event in this batch.
     */
    protected List<QueryParams> stripCommonParams(QueryParams commonParams) {
        List<QueryParams> stripped = new ArrayList<QueryParams>();

        for ( Map.Entry<Long, QueryParams> event : this.events.entrySet() ) {
            // Params are stripped from a clone, so the batch's stored events keep their common
            // params.
            QueryParams originals = (QueryParams) event.getValue().clone();
            for ( Map.Entry<String, String> param : commonParams.entrySet() ) {
                originals.remove(param.getKey());
            }
            stripped.add(originals);
        }

        return stripped;
    }


    /**
     * Returns the number of events in this batch of events.
     * @return The numeric size of this EventBatch.
     */
    protected int size() {
        return this.events.size();
    }
}
