/*
 * Prepares the app's SQLite database from a bundled asset and opens greenDAO sessions on it. At
 * start-up initializeDatabase asks shouldCopyDb whether the file on the device is missing,
 * unreadable, at another version or lacking a radio table. If so, copyDatabase reads out the rows
 * of four user tables, overwrites the file with the asset bytes and writes those rows back. The
 * version stored in the settings table is then parsed by getDbVersion and must equal
 * DaoMaster.SCHEMA_VERSION, or start-up fails with an Error. createSession opens the same file by
 * name and tunes it before handing it to greenDAO.
 */
package com.garlano.mytuner.dataprovider.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garlano.mytuner.dataprovider.db.greendao.DaoMaster;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * All members are static and there is no instance state, so the methods are called on the class
 * itself.
 */
public class DatabaseManager {

    /**
     * Sentinel returned by getDbVersion whenever reading or parsing the stored version throws.
     */
    private static final int DATABASE_VERSION_INVALID = -1;

    /**
     * The four tables whose rows are read before and written back after an asset copy, so their
     * data outlives a database replacement; they double as the keys of the migration map.
     */
    private static final String TABLE_USER_SELECTED_ENTITIES = "user_selected_entities";
    private static final String TABLE_TOPS = "tops";
    private static final String TABLE_PODCASTS = "podcasts";
    private static final String TABLE_RECORDINGS = "records";

    /**
     * Used both as the asset file name and as the file name in the app's database directory, and
     * again by createSession.
     */
    private static final String DATABASE_NAME = "ituner.sqlite";
    private static final String TAG = "DatabaseManager";

    /**
     * Returns true if database in assets file should be copied over database in path specified
     * @param databasePath path where database is/will be on device
     * @return true if newer database should be copied, false otherwise
     */
    private static boolean shouldCopyDb(String databasePath) {

        final boolean retVal;

        final File databaseFile = new File(databasePath);
        final boolean isLocalDbAlreadyAvatar = databaseFile.exists();

        // an existing database is kept only if it has the current version and a "radio" table
        if (isLocalDbAlreadyAvatar) {
            // Starts as true so that a version mismatch, a null cursor or any exception while
            // probing all lead to a fresh copy.
            boolean areTablesNotAvatar = true;
            try {
                final SQLiteDatabase ctx = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                final int databaseVersion = getDbVersion(ctx);
                if (databaseVersion == DaoMaster.SCHEMA_VERSION) {
                    // LIKE without wildcards matches the name 'radio' ignoring ASCII case, so a
                    // count above zero means the table exists and the file is kept.
                    String oldradiosQuery = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name LIKE 'radio'";
                    final Cursor radioCheck = ctx.rawQuery(oldradiosQuery, null);
                    if (radioCheck != null) {
                        // The count is read before the cursor is closed, since a closed cursor can
                        // no longer be queried.
                        final int radioCheckCount = radioCheck.getCount();
                        radioCheck.close();
                        areTablesNotAvatar = radioCheckCount == 0;
                    }
                }
                ctx.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            retVal = areTablesNotAvatar;
        } else {
            retVal = true;
        }

        return retVal;
    }

    // this method will do the whole process of copying the db from assets if needed
    public static void initializeDatabase(final Context context) throws IOException {
        // A null context makes the call do nothing, with neither copy nor version check.
        if(context != null) {
            final File databaseFile = context.getDatabasePath(DATABASE_NAME);
            final String databasePath = databaseFile.getAbsolutePath();
            if (shouldCopyDb(databasePath)) {
                // Opening the asset can throw IOException, which reaches the caller; copyDatabase
                // closes this stream.
                final InputStream inputStream = context.getAssets().open(DATABASE_NAME);
                copyDatabase(inputStream, databasePath);
                Log.d(TAG, "Adding new version...");
            }

            // Opened without the create flag, so this throws if the file is still missing after
            // the copy step.
            final SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            final int dbVersion = getDbVersion(db);
            // Example: a settings value of "1.20.0" encodes to 1020000 and passes, while "1.21"
            // encodes to 1021000 and fails; Error is not an Exception, so catch (Exception) blocks
            // in callers don't stop it.
            if ((dbVersion == DATABASE_VERSION_INVALID) || (dbVersion != DaoMaster.SCHEMA_VERSION)) {
                Log.e(TAG, "dbVersion(" + dbVersion + ") == DATABASE_VERSION(" + DaoMaster.SCHEMA_VERSION + ") ? ");
                throw new Error("Wrong database in use. Did you forget to update DATABASE_VERSION?");
            }
            db.close();
        }
    }

    private static void copyDatabase(final InputStream databaseInputStream, final String databasePath) throws IOException {
        // Rows must be read before the delete below wipes the file; when there is no old file,
        // opening fails inside loadMigrationCursors and an empty map comes back.
        final HashMap<String, ArrayList<ContentValues>> cvMap = loadMigrationCursors(databasePath);

        final File databaseFile = new File(databasePath);
        databaseFile.delete();
        // mkdirs covers a first install where the databases directory doesn't exist yet.
        databaseFile.getParentFile().mkdirs();
        databaseFile.createNewFile();

        final OutputStream databaseOutputStream = new FileOutputStream(databasePath);

        try {
            // Transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            while ((length = databaseInputStream.read(buffer)) > 0) {
                databaseOutputStream.write(buffer, 0, length);
            }
        } finally {
            // Close the streams
            try {
                // The nested finally still closes the input stream when closing the output stream
                // throws.
                databaseOutputStream.close();
            } finally {
                databaseInputStream.close();
            }
        }

        // Runs only after both streams are closed, so the new file is complete on disk before it
        // is reopened for the inserts.
        saveMigrationCursors(databasePath, cvMap);
    }

    /**
     * Reads the dotted version string from the settings table and packs it into one int; any
     * failure, such as a missing table or row, yields DATABASE_VERSION_INVALID.
     */
    private static int getDbVersion(SQLiteDatabase database) {
        int retVal = 0;
        try {
            //noinspection ConstantConditions
            final String queryString =
                    "SELECT value FROM settings WHERE key LIKE 'setting_key.database_version'";

            final Cursor databaseVersionCursor = database.rawQuery(queryString, new String[0]);
            final String dbVersion;
            try {
                // On an empty result moveToFirst returns false and getString throws, which the
                // outer catch turns into DATABASE_VERSION_INVALID.
                databaseVersionCursor.moveToFirst();

                dbVersion = databaseVersionCursor.getString(0);
            } finally {
                databaseVersionCursor.close();
            }
            final String[] dotValues = dbVersion.split("\\.");

            // each dotted part takes three decimal digits, the first part being the most significant
            final int cnt = dotValues.length;
            for (int i = 0; i < Math.max(3, cnt); i++) {
                String strValue = null;
                if (i < cnt) {
                    strValue = dotValues[i];
                }

                // A part that is not a number makes parseInt throw, which also ends in
                // DATABASE_VERSION_INVALID.
                final int intValue = (strValue != null) ? Integer.parseInt(strValue) : 0;
                retVal = retVal * 1000 + intValue;
            }
        } catch (Exception e) {
            retVal = DATABASE_VERSION_INVALID;
        }
        return retVal;
    }

    /**
     * Collects every row of the four preserved tables into a map keyed by table name, read from
     * the file that is about to be replaced.
     */
    private static HashMap<String, ArrayList<ContentValues>> loadMigrationCursors(final String databasePath) {
        final HashMap<String, ArrayList<ContentValues>> cvMap = new HashMap<String, ArrayList<ContentValues>>();
        try{
            // Opened without the create flag, so a missing file lands in the outer catch and the
            // empty map is returned.
            final SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

            // Each table has its own try, so a table absent from an older file is left out of the
            // map while the others are still read.
            try{
                final Cursor userSelectedEntitiesCursor = db.
                        query(TABLE_USER_SELECTED_ENTITIES, new String[]{"*"}, null, null, null, null, null);

                final ArrayList<ContentValues> cvs;
                try {
                    cvs = loadDataFromCursor(userSelectedEntitiesCursor);
                } finally {
                    userSelectedEntitiesCursor.close();
                }
                cvMap.put(TABLE_USER_SELECTED_ENTITIES, cvs);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            try{
                final Cursor topsCursor = db.
                        query(TABLE_TOPS, new String[]{"*"}, null, null, null, null, null);

                final ArrayList<ContentValues> cvs;
                try {
                    cvs = loadDataFromCursor(topsCursor);
                } finally {
                    topsCursor.close();
                }
                cvMap.put(TABLE_TOPS, cvs);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            try{
                final Cursor topsCursor = db.
                        query(TABLE_PODCASTS, new String[]{"*"}, null, null, null, null, null);

                final ArrayList<ContentValues> cvs;
                try {
                    cvs = loadDataFromCursor(topsCursor);
                } finally {
                    topsCursor.close();
                }
                cvMap.put(TABLE_PODCASTS, cvs);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            try{
                final Cursor topsCursor = db.
                        query(TABLE_RECORDINGS, new String[]{"*"}, null, null, null, null, null);

                final ArrayList<ContentValues> cvs;
                try {
                    cvs = loadDataFromCursor(topsCursor);
                } finally {
                    topsCursor.close();
                }
                cvMap.put(TABLE_RECORDINGS, cvs);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            db.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return cvMap;
    }

    /**
     * Copies each row into a ContentValues keyed by column name, reading every column with
     * getString, so all values, numbers included, are kept as text or null. A null or empty cursor
     * gives an empty list.
     */
    private static ArrayList<ContentValues> loadDataFromCursor(final Cursor migrationCursor) {
        ArrayList<ContentValues> retVal = new ArrayList<>();
        if (migrationCursor != null) {
            migrationCursor.moveToFirst();
            while (!migrationCursor.isAfterLast()) {
                final ContentValues cv = new ContentValues();
                for (int i = 0; i < migrationCursor.getColumnCount(); i++) {
                    final String key = migrationCursor.getColumnName(i);
                    final String value = migrationCursor.getString(i);

                    cv.put(key, value);
                }
                retVal.add(cv);
                migrationCursor.moveToNext();
            }
        }
        return retVal;
    }

    /**
     * Writes the saved rows into the freshly copied file; a failure to open it is printed and no
     * rows are restored.
     */
    private static void saveMigrationCursors(final String databasePath, final HashMap<String, ArrayList<ContentValues>> cvMap) {
        try {
            final SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

            if (cvMap != null) {
                final Set<String> keys = cvMap.keySet();
                for (String tableName : keys) {
                    final ArrayList<ContentValues> cvTable = cvMap.get(tableName);
                    for (ContentValues cv : cvTable) {
                        try {
                            // replace inserts the row or, when one with the same key is already in
                            // the asset data, overwrites it so the user's row wins; a row that
                            // throws is skipped and the loop goes on.
                            db.replace(tableName, null, cv);
                            Log.d(TAG, "saving table: " + tableName);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file through DatabaseOpenHelper, applies the connection settings below and returns
     * a session with the default Session identity scope.
     */
    public static DaoSession createSession(Context context) {
        DatabaseOpenHelper helper = new DatabaseOpenHelper(context, DATABASE_NAME);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.enableWriteAheadLogging();
        // With write-ahead logging, NORMAL syncs at checkpoints rather than on every commit.
        db.execSQL("PRAGMA synchronous=NORMAL;");
        // In SQLite, switching an existing file to incremental auto-vacuum takes effect only after
        // a VACUUM, and free pages are then reclaimed only when incremental_vacuum runs.
        db.execSQL("PRAGMA auto_vacuum=INCREMENTAL;");
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

}
