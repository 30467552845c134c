/*
 * Stores each event as name/value rows in one SQLite table, with all rows of an event sharing its
 * EventId. The methods work on inclusive id ranges. getEventIdRange reports the stored bounds,
 * loadEvents rebuilds events within a range, deleteEvents removes a range, and saveEvent writes
 * one event under an id its caller supplies. Every call runs synchronously on the caller's thread
 * through the single handle opened in the constructor.
 */
package app.analytics.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** SQLite storage of event parameters. */
class EventDatabase extends SQLiteOpenHelper {

    /** Database connection. */
    private SQLiteDatabase database;

    /**
     * Opening a writable database here runs onCreate on first use, on the caller's thread.
     */
    protected EventDatabase(Context context) {
        // Schema version 1. SQLiteOpenHelper calls onCreate only when the database file is first
        // created.
        super(context, "Webtrends.db", null, 1);
        this.database = getWritableDatabase();
    }

    /**
     * Returns the range of event ids (a min & max) as a List of longs.
     * @return List of Longs (possibly null)
     */
    protected List<Long> getEventIdRange() {
        // MIN and MAX over an empty table still return one row of NULLs, so the null check, not
        // getCount, is what yields null for an empty store. Otherwise the list holds the minimum
        // id, then the maximum.
        List<Long> result = null;
        Cursor cursor = null;

        try {
            cursor = this.database.rawQuery(
                    "SELECT MIN(EventId) AS minValue, MAX(EventId) AS maxValue FROM Param;",
                    null
            );

            // Columns are found by the AS aliases in the query above.
            int minValueColumn = cursor.getColumnIndex("minValue");
            int maxValueColumn = cursor.getColumnIndex("maxValue");

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                // getString returns null for a SQL NULL, which is what an empty table yields.
                if(cursor.getString(minValueColumn) != null) {
                    result = new LinkedList<Long>();

                    // Ids may have gaps. For example, stored ids 5, 5, 6 and 9 give [5, 9], and
                    // loadEvents(5, 9) still returns only events 5, 6 and 9.
                    result.add(cursor.getLong(minValueColumn));
                    result.add(cursor.getLong(maxValueColumn));
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Loads, from SQLite, an EventBatch containing all events whose ids fall within
     * the provided range.
     * @param eventIdMin First event id in consecutive range
     * @param eventIdMax Last event id in consecutive range
     * @return EventBatch - never null.
     */
    protected EventBatch loadEvents(long eventIdMin, long eventIdMax) {
        Cursor cursor = null;
        // Created before the query, so an empty range returns an empty batch rather than null.
        EventBatch batch = new EventBatch();

        try {
            String[] params = new String[] {
                                        String.valueOf(eventIdMin),
                                        String.valueOf(eventIdMax)
            };

            // Rows are ordered by EventId so each event's rows are contiguous, and the loop starts
            // a new event whenever the id changes. BETWEEN includes both bounds.
            cursor = this.database.query(
                    "Param",
                    null,
                    "EventId BETWEEN ? AND ?",
                    params,
                    null,
                    null,
                    "EventId",
                    null
            );

            // Zero means no event has started yet; ev stays null until the first id change.
            long lastEventId = 0;
            int nameColumn = cursor.getColumnIndex("Name");
            int valueColumn = cursor.getColumnIndex("Value");
            int eventIdColumn = cursor.getColumnIndex("EventId");
            QueryParams ev = null;

            while (cursor.moveToNext()) {
                // Example: rows (7,a), (7,b), (8,c). On the first row the id moves from 0 to 7 and
                // a new event starts. The second row adds b to it. The third row adds event 7 with
                // a and b to the batch and starts event 8, which the step after the loop adds.
                if (lastEventId != cursor.getLong(eventIdColumn)) {
                    if (ev != null) {
                        batch.addEvent(lastEventId, ev);
                    }
                    lastEventId = cursor.getLong(eventIdColumn);
                    ev = new QueryParams();
                }
                if (ev != null) {
                    ev.put(cursor.getString(nameColumn), cursor.getString(valueColumn));
                }
            }
            // Add last event.
            if (ev != null) {
                batch.addEvent(lastEventId, ev);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return batch;
    }


    /**
     * Saves each provided parameter as a row in the Param table under the
     * provided eventId.
     * @param data Params map to store
     * @param eventId The event id these params belong with
     * @return true
     */
    protected boolean saveEvent(QueryParams data, long eventId) {
        // One ContentValues is reused. Every iteration sets all three columns, so no value carries
        // over between rows.
        ContentValues row = new ContentValues();
        // All params of one event are inserted in one transaction. An empty map commits nothing
        // and still returns true.
        this.database.beginTransaction();
        try {
            // Each map entry becomes one row, so an event with n params gives n rows under the
            // same EventId.
            for ( Map.Entry<String, String> param : data.entrySet() ) {
                row.put("EventId", eventId);
                row.put("Name", param.getKey());
                row.put("Value", param.getValue());

                // SQLiteDatabase.insert signals failure with -1 rather than throwing. The throw
                // skips setTransactionSuccessful, so none of this event's rows are kept.
                if (this.database.insert("Param", null, row) == -1) {
                    throw new IllegalStateException("Unable to insert parameter into database.");
                }
            }

            this.database.setTransactionSuccessful();
        } finally {
            // A failed insert ends (rolls back) the transaction too, so later writes are not locked
            // out.
            this.database.endTransaction();
        }

        // When this method returns at all it returns true; a failed insert shows up only as the
        // exception.
        return true;
    }


    /**
     * Deletes the range of event ids from Params.
     * @param eventIdMin First event id in consecutive range
     * @param eventIdMax Last event id in consecutive range
     * @return true if any rows were deleted
     */
    protected boolean deleteEvents(long eventIdMin, long eventIdMax) {
        // Deletes every row of every event in the inclusive id range.
        String[] params = new String[] {
                String.valueOf(eventIdMin),
                String.valueOf(eventIdMax)
        };

        // delete returns the number of rows removed. Every param row counts, so one event with
        // three params counts 3, and the result is true only when at least one row matched.
        return this.database.delete(
                "Param",
                "EventId BETWEEN ? AND ?",
                params
        ) > 0;
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        // The table has no key: each parameter is one row, and an event exists only as rows
        // sharing an EventId. The index serves the range queries and deletes.
        database.execSQL("CREATE TABLE IF NOT EXISTS Param (EventId BIGINT,Name VARCHAR,Value VARCHAR);");
        database.execSQL("CREATE INDEX IF NOT EXISTS EventIdIndex ON Param (EventId);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

}
