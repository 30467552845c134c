package app.analytics.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton helper over three tables (projects, tests and factors), each keyed by an autoincrement
 * identifier.
 */
class OptimizeDatabase extends SQLiteOpenHelper {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * ensures that happens once. setAppContext must run before that call. The context is read only
     * at that moment, so later calls do not affect the existing instance.
     */
    private static class InstanceHolder {
        private static final OptimizeDatabase instance =
                new OptimizeDatabase(OptimizeDatabase.appContext);
    }


    /** Package context used to create the database. */
    private static Context appContext;

    /** Database connection. */
    private SQLiteDatabase database;


    /**
     * Creates a new database helper object.
     * @param context the Context within which to work, used to create the DB
     */
    private OptimizeDatabase(Context context) {
        // Opening a writable database here runs onCreate on first use.
        super(context, "opdb.sqlite", null, 1);
        this.database = this.getWritableDatabase();
    }

    /**
     * Sets the context used to create the singleton instance.
     * @param context Package's context object
     */
    protected static void setAppContext(Context context) {
        OptimizeDatabase.appContext = context;
    }


    /** Getter for the singleton instance of this class */
    protected static OptimizeDatabase getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Queries the project table and returns the matching ProjectData or null if none found.
     * @param tableName table to query
     * @param projection columns to return
     * @param selection where clause
     * @param paramz where clause arguments
     * @return optional ProjectData
     */
    private ProjectData queryProject(String tableName, String[] projection, String selection,
                                     String[] paramz) {
        ProjectData result = null;

        Cursor cursor = this.database.query(
                tableName,
                projection,
                selection,
                paramz,
                null,
                null,
                null
        );

        // No ordering is requested, so when several rows match, SQLite decides which comes first.
        while (cursor.moveToNext()) {
            // Only the first match is used.
            result = new ProjectData(
                    cursor.getLong(cursor.getColumnIndex("domainIdentifier")),
                    cursor.getLong(cursor.getColumnIndex("identifier"))
            );
            break;
        }

        cursor.close();

        return result;
    }


    /**
     * Grabs the greatest local project ID.
     * @return The greatest project ID, or -1 if no row is returned.
     */
    protected long getMaxProjectId() {
        // MAX_ID is a column alias written without AS. An aggregate always returns one row, so -1
        // remains only if no row comes back. On an empty table MAX_ID is NULL and is read through
        // getLong.
        String raw = "SELECT MAX(identifier)MAX_ID FROM projects";
        Cursor cursor = this.database.rawQuery(raw, null);
        long result = -1;

        while (cursor.moveToNext()) {
            result = cursor.getLong(cursor.getColumnIndex("MAX_ID"));
            break;
        }

        cursor.close();

        return result;
    }


    /**
     * Gets the local test that matches the provided guid.
     * @param guid the test guid
     * @return Optional OptimizeTest
     */
    protected OptimizeTest getTestByGuid(String guid) {
        OptimizeTest result = null;
        // Guids are not unique in the schema, so only the first match is returned, in no fixed
        // order.
        String queryString = "guid= ?";
        String[] queryParams = {guid};

        Cursor cursor = this.database.query(
                "tests",
                null,
                queryString,
                queryParams,
                null,
                null,
                null
        );

        while (cursor.moveToNext()) {
            // we only care about one
            result = new OptimizeTest(
                    cursor.getLong(cursor.getColumnIndex("projectIdentifier")),
                    cursor.getLong(cursor.getColumnIndex("identifier")),
                    cursor.getString(cursor.getColumnIndex("guid")),
                    cursor.getString(cursor.getColumnIndex("projectLocation")),
                    cursor.getInt(cursor.getColumnIndex("experimentId")),
                    cursor.getInt(cursor.getColumnIndex("testId")),
                    cursor.getString(cursor.getColumnIndex("testAlias")),
                    cursor.getString(cursor.getColumnIndex("projectTypeId")),
                    cursor.getDouble(cursor.getColumnIndex("expiration"))
            );
            break;
        }

        cursor.close();

        return result;
    }

    /**
     * Gets the test matching the provided ID from the local database.
     * @param testId the test identifier
     * @return Optional OptimizeTest that matches the provided ID
     */
    protected OptimizeTest getTestById(long testId) {
        OptimizeTest result = null;
        String queryString = "testId= ?";



        // Matches the testId column, not the row identifier. The id is bound as text, and the
        // INTEGER column's affinity converts it for the comparison, so 42 matches a stored 42.
        String[] queryParams = {String.valueOf(testId)};

        Cursor cursor = this.database.query(
                "tests",
                null,
                queryString,
                queryParams,
                null,
                null,
                null
        );

        while (cursor.moveToNext()) {
            // we only care about one
            result = new OptimizeTest(
                    cursor.getLong(cursor.getColumnIndex("projectIdentifier")),
                    cursor.getLong(cursor.getColumnIndex("identifier")),
                    cursor.getString(cursor.getColumnIndex("guid")),
                    cursor.getString(cursor.getColumnIndex("projectLocation")),
                    cursor.getInt(cursor.getColumnIndex("experimentId")),
                    cursor.getInt(cursor.getColumnIndex("testId")),
                    cursor.getString(cursor.getColumnIndex("testAlias")),
                    cursor.getString(cursor.getColumnIndex("projectTypeId")),
                    cursor.getDouble(cursor.getColumnIndex("expiration"))
            );
            break;
        }

        cursor.close();

        return result;
    }


    /**
     * Gets all tests in the database which match the provided URI.
     * @param uri the project location
     * @return List of matching OptimizeTest objects
     */
    protected List getTestsForLocation(String uri) {
        // Exact string match on projectLocation. Returns an empty list, never null, when nothing
        // matches.
        String queryString = "projectLocation = ?";
        String[] queryParams = {uri};

        Cursor cursor = this.database.query(
                "tests",
                null,
                queryString,
                queryParams,
                null,
                null,
                null
        );

        List resultList = new ArrayList();

        while (cursor.moveToNext()) {
            OptimizeTest result = new OptimizeTest(
                    cursor.getLong(cursor.getColumnIndex("projectIdentifier")),
                    cursor.getLong(cursor.getColumnIndex("identifier")),
                    cursor.getString(cursor.getColumnIndex("guid")),
                    cursor.getString(cursor.getColumnIndex("projectLocation")),
                    cursor.getInt(cursor.getColumnIndex("experimentId")),
                    cursor.getInt(cursor.getColumnIndex("testId")),
                    cursor.getString(cursor.getColumnIndex("testAlias")),
                    cursor.getString(cursor.getColumnIndex("projectTypeId")),
                    cursor.getDouble(cursor.getColumnIndex("expiration"))
            );

            resultList.add(result);
        }

        cursor.close();

        return resultList;
    }


    /**
     * Grabs the greatest local test identifier.
     * @return The greatest test identifier, or -1 if no row is returned.
     */
    protected long getMaxTestId() {
        String raw = "SELECT MAX(identifier)MAX_ID FROM tests";
        Cursor cursor = this.database.rawQuery(raw, null);
        long result = -1;

        while (cursor.moveToNext()) {
            result = cursor.getLong(cursor.getColumnIndex("MAX_ID"));
            break;
        }

        cursor.close();

        return result;
    }


    /**
     * Queries the project index for the provided project identifier and returns
     * the matched project.
     * @param projectId the project identifier
     * @return optional ProjectData
     */
    protected ProjectData getProjectById(long projectId) {
        // Looks up by the autoincrement row identifier.
        return this.queryProject(
                "projects",
                null,
                "identifier = ?",
                new String[]{String.valueOf(projectId)}
        );
    }


    /**
     * Queries the project index for the provided domain identifier and returns
     * the matched project.
     * @param domainId the domain identifier
     * @return Optional ProjectData
     */
    protected ProjectData getProjectByDomain(long domainId) {
        // Matches domainIdentifier, and only the first matching row is returned.
        return this.queryProject(
                "projects",
                null,
                "domainIdentifier = ?",
                new String[]{String.valueOf(domainId)}
        );
    }


    /**
     * Inserts a project row into the projects table using the provided value.
     * @param projectId value stored as the domain identifier
     */
    protected void insertProject(long projectId) {
        // Only domainIdentifier is set; identifier is assigned by SQLite. Nothing prevents two
        // rows with the same domainIdentifier.
        ContentValues row = new ContentValues();
        row.put("domainIdentifier", projectId);
        this.database.insert(
                "projects",
                null,
                row
        );
    }


    /**
     * Inserts a new test record into the database.
     * @param guid The test guid
     * @param projectId The project identifier
     * @param testId The test identifier
     * @param expId The experiment identifier
     * @param typeId The project type identifier
     * @param alias The test alias
     * @param expire The expiration
     * @param location The project location
     */
    protected void insertTest(String guid, long projectId, long testId, long expId,
                              String typeId, String alias, double expire, String location) {

        // identifier is assigned by SQLite. Tests with the same guid or testId may coexist, since
        // no column is unique.
        ContentValues row = new ContentValues();
        row.put("projectIdentifier", projectId);
        row.put("guid", guid);
        row.put("projectLocation", location);
        row.put("experimentId", expId);
        row.put("testId", testId);
        row.put("testAlias", alias);
        row.put("projectTypeId", typeId);
        row.put("expiration", expire);

        this.database.insert(
                "tests",
                null,
                row
        );
    }


    /**
     * Inserts the specified factor key/value record into the database, or updates
     * the existing record with the same factor key.
     * @param factorType The factor type classname
     * @param value The data value as a byte array
     * @param testId The associated test Id
     * @param identifier The factor key
     * @return true
     */
    protected boolean saveFactor(String factorType, byte[] value, long testId, String identifier) {
        // Upsert keyed by factorIdentifier: an existing row is updated, otherwise a new row is
        // inserted. The count query only decides which branch runs.
        Cursor cursor = null;

        // check if an existing record exists
        String queryString = "SELECT * FROM factors WHERE factorIdentifier = ? ";
        String[] queryParams = {identifier};
        cursor = database.rawQuery(queryString, queryParams);

        ContentValues row = new ContentValues();
        int cursorCount = cursor.getCount();

        // set values
        row.put("factorType", factorType);
        row.put("rawValue", value);
        row.put("testIdentifier", testId);

        // The update rewrites type, value and test id on every row with this factorIdentifier.
        // factorIdentifier itself is set only on insert, because the update keeps it.
        if(cursorCount > 0) {
            // update the record
            this.database.update(
                    "factors",
                    row,
                    "factorIdentifier = ?",
                    new String[]{identifier}
            );
        } else {
            // insert a new record
            // append factorIdentifier
            row.put("factorIdentifier", identifier);
            this.database.insert(
                    "factors",
                    null,
                    row
            );
        }

        cursor.close();

        return true;
    }


    /**
     * Updates the record in the tests table that matches the provided ID.
     * @param guid The test guid
     * @param projectId The project identifier
     * @param testId The test identifier
     * @param expId The experiment identifier
     * @param typeId The project type identifier
     * @param alias The test alias
     * @param expire The expiration
     * @param location The project location
     * @param identifier The row identifier of the test to update
     */
    protected void updateTest(String guid, long projectId, long testId, long expId,
                              String typeId, String alias, double expire, String location,
                              long identifier) {

        // Matches the row identifier, unlike getTestById, which matches the testId column. Every
        // column except identifier is overwritten.
        String queryString = "identifier = ?";
        String[] queryParams = {String.valueOf(identifier)};
        ContentValues row = new ContentValues();
        row.put("projectIdentifier", projectId);
        row.put("guid", guid);
        row.put("projectLocation", location);
        row.put("experimentId", expId);
        row.put("testId", testId);
        row.put("testAlias", alias);
        row.put("projectTypeId", typeId);
        row.put("expiration", expire);

        this.database.update(
                "tests",
                row,
                queryString,
                queryParams
        );
    }


    /**
     * Truncates all tables in the database.
     */
    protected void clearAll() {
        // "WHERE 1" matches every row. AUTOINCREMENT counters live in sqlite_sequence and are not
        // reset here, so new identifiers continue above the old maximum.
        this.database.execSQL("DELETE FROM factors WHERE 1");
        this.database.execSQL("DELETE FROM tests WHERE 1");
        this.database.execSQL("DELETE FROM projects WHERE 1");
    }


    /**
     * Returns all factors for the specified test Id.
     * @param testId filter param
     * @return List of type Factor.
     */
    protected List<Factor> getFactorsForTest(long testId) {
        Cursor cursor = null;

        // initialize values
        List<Factor> factors = new ArrayList<Factor>();

        // get factor values
        String queryString = "testIdentifier = ?";
        String[] queryParams = {String.valueOf(testId)};
        cursor = this.database.query(
                "factors",
                null,
                queryString,
                queryParams,
                null,
                null,
                null
        );

        Factor result = null;

        // loop over the results
        while(cursor.moveToNext()) {

            String factorIdentifier = cursor.getString(cursor.getColumnIndex("factorIdentifier"));
            String factorType = cursor.getString(cursor.getColumnIndex("factorType"));
            byte[] rawValueBytes = cursor.getBlob(cursor.getColumnIndex("rawValue"));

            long id = cursor.getLong(cursor.getColumnIndex("identifier"));
            // A type name that matches none below leaves no factor for this row.
            result = null;

            // Uses the platform default charset, which is UTF-8 on Android.
            String value = new String(rawValueBytes);

            // The stored type name selects the parse: UrlFactor takes the raw string, ImageFactor
            // a JSON object and ReadyFactor an integer. A row that fails to parse is logged and
            // skipped.
            try {
                // set the factor type
                if (UrlFactor.class.getSimpleName().equals(factorType)) {
                    result = new UrlFactor(
                           value,
                           factorIdentifier,
                           testId,
                           id
                    );
                }
                if (ImageFactor.class.getSimpleName().equals(factorType)) {
                    JSONObject values = new JSONObject(value);
                    result = new ImageFactor(
                            values,
                            factorIdentifier,
                            testId,
                            id
                    );
                }
                if (ReadyFactor.class.getSimpleName().equals(factorType)) {
                    Integer instanceValue = Integer.valueOf(value);
                    result = new ReadyFactor(
                    instanceValue,
                    factorIdentifier,
                    testId,
                    id);
                }
            } catch(Exception ex) {
                // log the exception
                DebugLog.error("getFactorForTestIdentifier failed: " + ex.getMessage());
                continue;
            }

            if (result != null) {
                factors.add(result);
            }
        }

        cursor.close();
        return factors;
    }



    @Override
    public void onCreate(SQLiteDatabase database) {
        // No column is unique apart from identifier. saveFactor's lookup is the only thing that
        // avoids a second row for the same factorIdentifier, and nothing does the same for
        // projects or tests.
        database.execSQL("CREATE TABLE IF NOT EXISTS factors(" +
                         "identifier INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                         "factorType TEXT DEFAULT (null) ," +
                         "rawValue BLOB," +
                         "testIdentifier INTEGER," +
                         "factorIdentifier TEXT " +
                         ")");

        database.execSQL("CREATE TABLE IF NOT EXISTS projects(" +
                         "identifier INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                         "domainIdentifier INTEGER )");

        database.execSQL("CREATE TABLE IF NOT EXISTS tests(" +
                         "identifier INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                         "guid TEXT, " +
                         "projectIdentifier INTEGER, " +
                         "projectTypeId TEXT, " +
                         "testId INTEGER, " +
                         "experimentId INTEGER, " +
                         "testAlias TEXT, " +
                         "expiration DOUBLE, " +
                         "projectLocation TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
