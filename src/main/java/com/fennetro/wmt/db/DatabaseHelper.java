package com.fennetro.wmt.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennetro.wmt.Cfg;
import com.fennetro.wmt.Log;
import com.fennetro.wmt.locationData.LocationWithDuration;
import com.fennetro.wmt.locationData.TagsData;
import com.fennetro.wmt.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A SQLiteOpenHelper subclass for the app's database, so that db updates
 * when upgrading the app.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /** Tag for logging. */
    private static final String LOG_TAG = "DBHelper";
    
    public static interface ProgressListener {
        /**
         * Import/export progress notification.
         * @param progress Progress from 0.0 to 1.0
         * @param elapsedMillis Time elapsed since DB operation has started
         * @param remainingMillis Estimated remaining time until DB operation completes
         */
        public void onProgressUpdate(double progress, long elapsedMillis, long remainingMillis);
    }
    private ProgressListener mProgressListener = null;
    
    private static final long PROGRESS_UPDATE_PERIOD_MILLIS = 250;
    private static final long PROGRESS_PREV_VALUE_WEIGHT_1K = 300;
    private long mProgressStartMillis;
    private long mProgressNextMillis;
    private long mProgressPrevTotMillis = 0;
    
    public static enum Type { SQL, CSV, UNKNOWN }
    public static enum LoadOrder { LATITUDE, TIME_IN }
    
    Context mContext;
    
    public static class CoordLimits {
        double latMin, latMax, lonMin, lonMax;
        public CoordLimits(double latMin, double latMax, double lonMin, double lonMax) {
            this.latMin = latMin;
            this.latMax = latMax;
            this.lonMin = lonMin;
            this.lonMax = lonMax;
        }
        public String toString() {
            String str = "["
                         + Double.valueOf(latMin).toString()
                         + ", " + Double.valueOf(latMax).toString()
                         + ", " + Double.valueOf(lonMin).toString()
                         + ", " + Double.valueOf(lonMax).toString() + "]";
            return(str);
        }
    };
    
    interface ExportableDb {
        public void exportDb(DatabaseHelper srcDb, File srcDbFile, File dstDbFile, long minTimeMillis, long maxTimeMillis) throws IOException, Exception;
        public CopyDbInfo importDb(DatabaseHelper dstDb, File dstDbFile, File srcDbFile) throws IOException, Exception;
        public File[] getExportedDbFiles();
    }
    
    static class CopyDbInfo {
        public File srcDbFile;
        public boolean deleteSrcDbFile;
        public CopyDbInfo(File srcDbFile, boolean deleteSrcDbFile) {
            this.srcDbFile = srcDbFile;
            this.deleteSrcDbFile = deleteSrcDbFile;
        }
    }
    
    public DatabaseHelper(Context context) {
        this(context, Cfg.Db.DB_NAME);
    }
    
    public DatabaseHelper(Context context, String name) {
        super(context, name, null, Cfg.Db.DB_VERSION);
        mContext = context;
    }
    
    /**
     * A fresh database runs the same steps as an upgrade from version 11, so both paths end with
     * the same schema. Any new upgradeToN step has to be added here as well as in onUpgrade.
     */
    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        upgradeTo12(db);
        upgradeTo13(db);
    }
    
    /**
     * Upgrades the database schema step by step from an older version.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step moves oldVersion forward, so one call upgrades through every later version: 11
        // runs to 12 and then to 13. A version below 11 matches no step and is left unchanged. The
        // version number passed to super in the constructor must equal the last step.
        Log.i(LOG_TAG, "Upgrading db from " + oldVersion + " to " + newVersion);
        if (oldVersion == 11) {
            upgradeTo12(db);
            oldVersion = 12;
        }
        if (oldVersion == 12) {
            upgradeTo13(db);
        }
    }

    /**
     * Creates the epdf_points table.
     */
    private synchronized static void upgradeTo12(SQLiteDatabase db) {
        db.execSQL(DatabaseFennetro.EPDFPoints.CREATE_STATEMENT);
    }
    
    /**
     * Creates the tags table.
     */
    private synchronized static void upgradeTo13(SQLiteDatabase db) {
        db.execSQL(DatabaseFennetro.TAGS.CREATE_STATEMENT);
    }
    
    public synchronized Cursor getTags() {
    	
    	SQLiteDatabase sqldb = getWritableDatabase();
    	
    	String[] columns = new String[] {DatabaseFennetro.TAGSColumns.LATITUDE,
    			DatabaseFennetro.TAGSColumns.LONGITUDE,
    			DatabaseFennetro.TAGSColumns.DURATION,
    			DatabaseFennetro.TAGSColumns.TIME_IN,
    			DatabaseFennetro.TAGSColumns.TIME_OUT,
    			DatabaseFennetro.TAGSColumns.CLUST_METER,
    			DatabaseFennetro.TAGSColumns.PERIOD_START,
    			DatabaseFennetro.TAGSColumns.PERIOD_END,
    			DatabaseFennetro.TAGSColumns.NAME,
    			DatabaseFennetro.TAGSColumns.TYPE};
    	
    	// The selection "1" matches every row. The newest tags come first because they are sorted
    	// by _ID descending. The caller owns the cursor.
    	Cursor cursor = sqldb.query(DatabaseFennetro.TAGS.TABLE, columns, "1", null, null, null, DatabaseFennetro.TAGS._ID + " DESC");
    	
    	return cursor; 
    }
    
    public synchronized void deleteTag(TagsData.Tag t) {
    	
    	SQLiteDatabase sqldb = getWritableDatabase();
        
		// A tag is identified by its name plus its exact latitude and longitude, written in Java's
		// double-to-string form. Every row that matches all three is deleted, not just one.
		String sql = "DELETE FROM " + DatabaseFennetro.TAGS.TABLE +
				" WHERE " + DatabaseFennetro.TAGSColumns.NAME + " = " + DatabaseUtils.sqlEscapeString(t.getName()) + 
				" AND " +
				DatabaseFennetro.TAGSColumns.LATITUDE + " = " + (t.getLocation().getLatitude()) + 
				" AND " +
				DatabaseFennetro.TAGSColumns.LONGITUDE + " = " + (t.getLocation().getLongitude()) +
				";";

		sqldb.execSQL(sql);
		
	}
    
    public synchronized void editTag(TagsData.Tag t, String new_name) {
    	
    	SQLiteDatabase sqldb = getWritableDatabase();
        
		// Uses the same name-and-coordinates match as deleteTag, so every duplicate row of the tag
		// gets the new name.
		String sql = "UPDATE " + DatabaseFennetro.TAGS.TABLE + " SET " + DatabaseFennetro.TAGSColumns.NAME + " = " +
				DatabaseUtils.sqlEscapeString(new_name) +
				" WHERE " + DatabaseFennetro.TAGSColumns.NAME + " = " + DatabaseUtils.sqlEscapeString(t.getName()) + 
				" AND " +
				DatabaseFennetro.TAGSColumns.LATITUDE + " = " + (t.getLocation().getLatitude()) + 
				" AND " +
				DatabaseFennetro.TAGSColumns.LONGITUDE + " = " + (t.getLocation().getLongitude()) +
				";"; 
		   
		sqldb.execSQL(sql);
		
	}
    
    /**
     * Queries the useful points in the DB whose time in lies between start
     * and end time, optionally restricted to the given coordinate limits.
     * @param startTime
     * @param endTime
     * @return Cursor over the points, or null if a time is negative
     */
    public synchronized Cursor getEPDFPoints(long startTime, long endTime, LoadOrder order, CoordLimits cLim) {
        Cursor cursor = null;
        // If either time is negative, no query runs and null is returned. Callers must check for
        // null.
        if ((startTime >= 0) && (endTime >= 0)) {
            SQLiteDatabase sqldb = getWritableDatabase();
            
            String orderStr = "";
            switch (order) {
            case TIME_IN:  
                // The ORDER BY text is added to the end of the selection string instead of being
                // passed as orderBy. This is why orderBy is null in the query call below.
                orderStr += "ORDER BY " + DatabaseFennetro.EPDFPoints.TIME_IN + " ASC";
                break;
            default:
            case LATITUDE: 
                orderStr += "ORDER BY " + DatabaseFennetro.EPDFPoints.LATITUDE + " ASC";
                break;
            }
        
            String whereClause;
            String[] whereArgs;
            if (cLim == null) {
                // Time window is [startTime, endTime): the start is included and the end is not.
                whereClause = DatabaseFennetro.EPDFPoints.TIME_IN + " >= ?"
                            + " AND "
                            + DatabaseFennetro.EPDFPoints.TIME_IN + "< ?"
                            + orderStr;
                whereArgs = new String[] {
                    String.valueOf(startTime),
                    String.valueOf(endTime)
                };
            } else {
                // The coordinate limits include both ends. For example, latMin 45.0 and latMax
                // 46.0 keep a point at exactly 46.0.
                whereClause = DatabaseFennetro.EPDFPoints.TIME_IN + " >= ?"
                            + " AND "
                            + DatabaseFennetro.EPDFPoints.TIME_IN + "< ?"
                            + " AND "
                            + DatabaseFennetro.EPDFPoints.LATITUDE + " >= ?"
                            + " AND "
                            + DatabaseFennetro.EPDFPoints.LATITUDE + " <= ?"
                            + " AND "
                            + DatabaseFennetro.EPDFPoints.LONGITUDE + " >= ?"
                            + " AND "
                            + DatabaseFennetro.EPDFPoints.LONGITUDE + " <= ?"
                            + orderStr;
                // The order of these arguments must match the order of the ? placeholders above.
                whereArgs = new String[] {
                    String.valueOf(startTime),
                    String.valueOf(endTime),
                    String.valueOf(cLim.latMin),
                    String.valueOf(cLim.latMax),
                    String.valueOf(cLim.lonMin),
                    String.valueOf(cLim.lonMax)
                };
            }
            String[] columns = new String[] {DatabaseFennetro.EPDFPoints.LATITUDE,
                                             DatabaseFennetro.EPDFPoints.LONGITUDE,
                                             DatabaseFennetro.EPDFPoints.DURATION,
                                             DatabaseFennetro.EPDFPoints.TIME_IN,
                                             DatabaseFennetro.EPDFPoints.TIME_OUT};
            cursor = sqldb.query(DatabaseFennetro.EPDFPoints.TABLE,
                                 columns,
                                 whereClause,
                                 whereArgs,
                                 null,      //groupBy
                                 null,      //having
                                 null);     //orderBy
        }
        return(cursor);
    }
    
    /**
     * Gets the accumulated duration in the DB
     * @return Accumulated duration
     */
    public synchronized long getTotalTime() {
        long durationMillis = 0;
        // SUM always returns exactly one row. On an empty table that row holds NULL, not 0.
        String sql = "SELECT SUM(" + DatabaseFennetro.EPDFPoints.DURATION + ") FROM " + DatabaseFennetro.EPDFPoints.TABLE;
        SQLiteDatabase sqldb = getWritableDatabase();
        Cursor cursor = sqldb.rawQuery(sql, null);
        Log.d(LOG_TAG, sql);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            durationMillis = cursor.getLong(0);
        }
        cursor.close();
        return durationMillis;
    }
    
    /**
     * Gets the oldest epoch time present in the database.
     * @return The time as a UNIX epoch time. 0 => database empty.
     */
    public synchronized long getMinTime() {
        long minTimeMillis = 0;
        // Returns the earliest time_in, or 0 when the table is empty. exportDB uses this as the
        // default lower bound.
        String sql = "SELECT " + DatabaseFennetro.EPDFPoints.TIME_IN + " FROM " + DatabaseFennetro.EPDFPoints.TABLE + " ORDER BY " + DatabaseFennetro.EPDFPoints.TIME_IN + " ASC LIMIT 1";
        SQLiteDatabase sqldb = getWritableDatabase();
        Cursor cursor = sqldb.rawQuery(sql, null);
        Log.d(LOG_TAG, sql);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            minTimeMillis = cursor.getLong(0);
        }
        cursor.close();
        return minTimeMillis;
    }
    
    /**
     * Wipes useful point from the database which start in the time interval
     * [startTime, endTime).
     * @param startTime Start time in milliseconds
     * @param endTime End time in milliseconds
     */
    public synchronized void clearTodaysEPDF(long startTime, long endTime) {
        SQLiteDatabase sqldb = getWritableDatabase();
        // Uses the same [startTime, endTime) window as getEPDFPoints, so a point that starts
        // exactly at endTime is kept.
        String sql = "DELETE"
                     + " FROM " + DatabaseFennetro.EPDFPoints.TABLE
                     + " WHERE " + DatabaseFennetro.EPDFPoints.TIME_IN + ">= " + String.valueOf(startTime)
                     + " AND " + DatabaseFennetro.EPDFPoints.TIME_IN + "< " + String.valueOf(endTime) + ";";
        sqldb.execSQL(sql);        
    }
    
    /**
     * Inserts the given interruption in the useful points table of the DB.
     * @param interruption
     */
    public synchronized void insertEPDFPoint(LocationWithDuration interruption) {
        // Uses a new inserter for each point and flushes it right away, so the row is written
        // before this returns.
        getEPDFPointSequenceInserter().insert(interruption).flush();
    }

    /**
     * Inserts a tag given its parameters into the DB.
     * @param name
     * @param type
     * @param interruption
     * @param clustMeter
     * @param periodStart
     * @param periodEnd
     */
    public synchronized void insertTag(String name, TagsData.TagType type, LocationWithDuration interruption,
    		float clustMeter, long periodStart, long periodEnd) {
    	
        SQLiteDatabase sqldb = getWritableDatabase();
        
        // The INSERT ... SELECT form with literal values adds exactly one row. The value order
        // below must match this column list.
        String sql = "INSERT INTO " + DatabaseFennetro.TAGS.TABLE + "("
                                + DatabaseFennetro.TAGSColumns.NAME + ","
                                + DatabaseFennetro.TAGSColumns.TYPE + ","
                                + DatabaseFennetro.TAGSColumns.LATITUDE + ","
                                + DatabaseFennetro.TAGSColumns.LONGITUDE + ","
                                + DatabaseFennetro.TAGSColumns.TIME_IN + ","
                                + DatabaseFennetro.TAGSColumns.TIME_OUT + ","
                                + DatabaseFennetro.TAGSColumns.DURATION + ","
                                + DatabaseFennetro.TAGSColumns.CLUST_METER + ","
                                + DatabaseFennetro.TAGSColumns.PERIOD_START + ","
                                + DatabaseFennetro.TAGSColumns.PERIOD_END + ")";
        sql += "\nSELECT "
        		                + DatabaseUtils.sqlEscapeString(name) + ","	
                                + "'" + type.toString() + "'" + ","
                                + interruption.getLatitude() + ","
                                + interruption.getLongitude() + ","
                                + interruption.getTimeIn() + ","
                                + interruption.getTimeOut() + ","
                                + interruption.getDuration() + ","
                                + clustMeter + ","
                                + periodStart + ","
                                + periodEnd;
        sql += ";";        
               
        sqldb.execSQL(sql);
        
    }  
    
    /**
     * Deletes all tags from the DB.
     */
    public synchronized void deleteTags() {
    	
    	SQLiteDatabase sqldb = getWritableDatabase();
    	sqldb.execSQL("DELETE FROM " + DatabaseFennetro.TAGS.TABLE + " WHERE 1;");
    	
    }
    
    public EPDFPointSequenceInserter getEPDFPointSequenceInserter() {
        return(new EPDFPointSequenceInserter());
    }
    
    /**
     * Collects points into one INSERT ... SELECT ... UNION ALL SELECT statement, so up to
     * MAX_ENTRIES rows go in with a single execSQL. Rows still pending are lost unless the caller
     * calls flush() at the end.
     */
    public class EPDFPointSequenceInserter {
        private SQLiteDatabase mSqldb;
        private String mSql;
        private static final int MAX_ENTRIES = 100;
        private int mNEntries;
        public EPDFPointSequenceInserter() {
            mSqldb = getWritableDatabase();
            startSequence();
        }
        public EPDFPointSequenceInserter insert(LocationWithDuration interruption) {
            // UNION ALL goes only between SELECTs, never before the first one.
            if (mNEntries > 0) {
                mSql += "\nUNION ALL";
            }
            // The order of these values must match the column list in startSequence: latitude,
            // longitude, duration, time_in (taken from getTime), time_out.
            mSql += "\nSELECT "
                    + interruption.getLatitude() + ","
                    + interruption.getLongitude() + ","
                    + interruption.getDuration() + ","
                    + interruption.getTime() + ","
                    + interruption.getTimeOut();
            mNEntries++;
            // Flushes automatically when the batch is full. For example, the 100th insert writes
            // rows 1 to 100 and the 101st insert starts a new batch.
            if (mNEntries >= MAX_ENTRIES) {
                flush();
            }
            return(this);
        }
        public int pendingEntries() {
            return(mNEntries);
        }
        public void flush() {
            // Does nothing when the batch is empty. The bare INSERT header alone is not valid SQL.
            if (mNEntries == 0) {
                return;
            }
            String sql = mSql + ";";
            // The buffer is reset before the statement runs. If execSQL throws, that batch is
            // dropped, not kept for a retry.
            startSequence();
            // Locks on the outer helper so a batch write cannot interleave with the helper's
            // synchronized methods.
            synchronized (DatabaseHelper.this) {
                mSqldb.execSQL(sql);
            }
            return;
        }
        private void startSequence() {
            mSql = "INSERT INTO " + DatabaseFennetro.EPDFPoints.TABLE + "("
                                     + DatabaseFennetro.EPDFPoints.LATITUDE + ","
                                     + DatabaseFennetro.EPDFPoints.LONGITUDE + ","
                                     + DatabaseFennetro.EPDFPoints.DURATION + ","
                                     + DatabaseFennetro.EPDFPoints.TIME_IN + ","
                                     + DatabaseFennetro.EPDFPoints.TIME_OUT + ")";
            mNEntries = 0;
        }
    };
    
    /**
     * Returns null for UNKNOWN.
     */
    private ExportableDb getExportableDb(Type type) {
        ExportableDb importableDb = null;
        switch (type) {
        case SQL:
            importableDb = new SqlDatabase();
            break;
        case CSV:
            importableDb = new CsvDatabase();
            break;
        default:
            Log.e(LOG_TAG, "Unhandled DB type " + type);
            break;
        }
        return(importableDb);
    }
    
    /**
     * Imports the given database by replacing the current content of the
     * database with the that of the import database file. Synchronous method,
     * does not return until DB import is complete.
     * @param type Type of database file to import: CSV, DB,...
     * @param progressListener Import progress listener (or null)
     * @throws IOException If failing to import the DB for some reason.
     * @return File path from where DB was imported
     * @throws Exception 
     */
    public String importDB(Type type, ProgressListener progressListener) throws IOException, Exception {
        // A null array means the format's own default file locations are used.
        return(importDB(type, (File[])null, progressListener));
    }
    
    /**
     * Imports the given database by replacing the current content of the
     * database with the that of the import database file. Synchronous method,
     * does not return until DB import is complete.
     * @param type Type of database file to import: CSV, DB,...
     * @param srcDbFile Source of imported data
     * @param progressListener Import progress listener (or null)
     * @throws IOException If failing to import the DB for some reason.
     * @return File path from where DB was imported
     * @throws Exception 
     */
    public String importDB(Type type, File srcDbFile, ProgressListener progressListener) throws IOException, Exception {
        // Wraps the single file in an array and tries it as the only candidate.
        File[] f = { srcDbFile };
        return(importDB(type, f, progressListener));
    }
        
    /**
     * Imports the given database by replacing the current content of the
     * database with the that of the import database file. Synchronous method,
     * does not return until DB import is complete.
     * @param type Type of database file to import: CSV, DB,...
     * @param srcDbFiles Source of imported data or null for default location
     * @param progressListener Import progress listener (or null)
     * @throws IOException If failing to import the DB for some reason.
     * @return File path from where DB was imported
     * @throws Exception 
     */
    public String importDB(Type type, File[] srcDbFiles, ProgressListener progressListener) throws IOException, Exception {
        // Tries the source files in order and returns the path of the first one that imports. An
        // IOException moves on to the next file. Any other exception stops the import at once. An
        // empty array goes straight to the final IOException.
        String errMsgs = "";
        File dstDbFile = Cfg.Db.getDbFile(mContext);
        ExportableDb exportableDb = getExportableDb(type);
        if (srcDbFiles == null) {
            srcDbFiles = exportableDb.getExportedDbFiles();
        }
        for (File srcDbFile : srcDbFiles) {
            Log.d(LOG_TAG, "Importing " + type + " DB from '" + srcDbFile + "'");
            try {
                if (!srcDbFile.exists()) {
                    throw new IOException("File '" + srcDbFile + "' not found");
                }
                // Progress restarts for each file tried, so the time estimates cover only the
                // current attempt.
                initProgress(progressListener);
                CopyDbInfo cdi = exportableDb.importDb(this, dstDbFile, srcDbFile);
                // A null srcDbFile means the importer changed the destination itself, and there is
                // nothing to copy.
                if (cdi.srcDbFile != null) {
                    synchronized(this) {
                        // The helper is closed before the database file is overwritten. Holding
                        // the lock keeps other synchronized helper methods from opening it in the
                        // middle of the copy.
                        close();
                        Util.copyFile(new FileInputStream(cdi.srcDbFile), new FileOutputStream(dstDbFile));
                        //re-open DB (hopefully) to instantiate internal DB
                        SQLiteDatabase sqldb = getWritableDatabase();
                        sqldb.close();
                    }
                    // Deleted only after a successful copy. A file the importer does not own is
                    // marked false and is kept.
                    if (cdi.deleteSrcDbFile) {
                        cdi.srcDbFile.delete();
                    }
                }
                //always return if import ok
                synchronized(this) {
                    // Opens and closes the database after every successful import, including when
                    // nothing was copied, so the version check always runs.
                    SQLiteDatabase sqldb = getWritableDatabase();
                    sqldb.close();
                }
                return(srcDbFile.toString());
            } catch (IOException e) {
                //update errMsgs and try the next source file
                Log.e(LOG_TAG, "Failed importing " + type + " DB from '" + srcDbFile + "':" + e);
                errMsgs += "\n" + e.getMessage();
                continue;
            }
        }
        //if comes here, then cannot import at given source location
        throw new IOException("Failed importing " + type + " DB: " + errMsgs);
    }
    
    /**
     * Exports the given database by replacing the content of the export database file with the
     * that of the current database. The export may take long if the database in question has
     * much data. Synchronous method, does not return until DB export is complete.
     * @param type Type of database file to import: CSV, DB,...
     * @param progressListener Export progress listener (or null)
     * @return File path where the database was exported.
     * @throws IOException If failing to export the DB for some reason.
     * @throws Exception 
     */
    public String exportDB(Type type, ProgressListener progressListener) throws IOException, Exception {
        // -1 for both times means no limits: from the earliest stored point up to now.
        return(exportDB(type, -1, -1, progressListener));
    }
    
    /**
     * Exports the given database by replacing the content of the export database file with the
     * that of the current database. The export may take long if the database in question has
     * much data. Synchronous method, does not return until DB export is complete.
     * @param type Type of database file to import: CSV, DB,...
     * @param minTimeMillis Minimum entry time stamp (epoch millis) to export
     * @param maxTimeMillis Maximum entry time stamp (epoch millis) to export
     * @param progressListener Export progress listener (or null)
     * @return File path where the database was exported.
     * @throws IOException If failing to export the DB for some reason.
     * @throws Exception 
     */
    public String exportDB(Type type, long minTimeMillis, long maxTimeMillis, ProgressListener progressListener) throws IOException, Exception {
        return(exportDB(type, (File)null, minTimeMillis, maxTimeMillis, progressListener));
    }
    
    /**
     * Exports the given database by replacing the content of the export database file with the
     * that of the current database. The export may take long if the database in question has
     * much data. Synchronous method, does not return until DB export is complete.
     * @param type Type of database file to import: CSV, DB,...
     * @param dstDbFile Destination of exported data or null for default location
     * @param progressListener Export progress listener (or null)
     * @return File path where the database was exported.
     * @throws IOException If failing to export the DB for some reason.
     * @throws Exception 
     */
    public String exportDB(Type type, File dstDbFile, ProgressListener progressListener) throws IOException, Exception {
        return(exportDB(type, dstDbFile, -1, -1, progressListener));
    }    
    
    /**
     * Exports the given database by replacing the content of the export database file with the
     * that of the current database. The export may take long if the database in question has
     * much data. Synchronous method, does not return until DB export is complete.
     * @param type Type of database file to import: CSV, DB,...
     * @param dstDbFile Destination of exported data or null for default location
     * @param minTimeMillis Minimum entry time stamp (epoch millis) to export
     * @param maxTimeMillis Maximum entry time stamp (epoch millis) to export
     * @param progressListener Export progress listener (or null)
     * @return File path where the database was exported.
     * @throws IOException If failing to export the DB for some reason.
     * @throws Exception 
     */
    public String exportDB(Type type, File dstDbFile, long minTimeMillis, long maxTimeMillis, ProgressListener progressListener) throws IOException, Exception {        
        Log.d(LOG_TAG, "Exporting " + type + " DB to '" + dstDbFile + "'");
        File srcDbFile = Cfg.Db.getDbFile(mContext);
        ExportableDb exportableDb = getExportableDb(type);
        if (dstDbFile == null) {
            // With no destination given, the first default location for the format is used.
            dstDbFile = exportableDb.getExportedDbFiles()[0];
        }
        if (minTimeMillis < 0) {
            // On an empty table this becomes 0.
            minTimeMillis = getMinTime();
        } 
        if (maxTimeMillis < 0) {
            maxTimeMillis = System.currentTimeMillis();
        }
        
        try {
            // Creates the destination's folders, since the export writes straight into that path.
            dstDbFile.getParentFile().mkdirs();
            //close DB file before exporting it
            synchronized(this) {
                close();
            }
            initProgress(progressListener);
            exportableDb.exportDb(this, srcDbFile, dstDbFile, minTimeMillis, maxTimeMillis);
            return(dstDbFile.toString());
        } catch (IOException e) {
            String errMsg = "Failed exporting " + type + " DB to '" +  dstDbFile + "': " + e.getMessage();
            Log.e(LOG_TAG, errMsg);
            throw new IOException(errMsg);
        } catch (Exception e) {
            String errMsg = "Cannot encrypt " + type + " DB to '" +  dstDbFile + "': " + e.getMessage();
            Log.e(LOG_TAG, errMsg);
            throw new Exception(errMsg);
        }
    }
    
    /**
     * The listener is kept only for one import or export. It is cleared once progress reaches 1.0.
     */
    private void initProgress(ProgressListener progressListener) {
        //initialize progress reporting vars
        mProgressListener = progressListener;
        resetProgress();        
    }
    
    void resetProgress() {
        mProgressStartMillis = System.currentTimeMillis();
        mProgressNextMillis = mProgressStartMillis + PROGRESS_UPDATE_PERIOD_MILLIS;
        mProgressPrevTotMillis = 0;
    }
    
    void progressNotification(double progress) {
        if (mProgressListener == null) return;
        // check if time to update progress information
        long tMillis = System.currentTimeMillis();
        // Updates are limited to one every PROGRESS_UPDATE_PERIOD_MILLIS. Completion (progress >=
        // 1.0) is always let through.
        if ((tMillis >= mProgressNextMillis) || (progress >= 1.0)) {
            //do the update
            mProgressNextMillis = tMillis + PROGRESS_UPDATE_PERIOD_MILLIS;
            // measured time elapsed since start of progress
            long measuredTimeMillis = tMillis - mProgressStartMillis;
            // predict total time based on measured values
            double totProgress = Math.max(progress, 0.00001);
            // Total time is estimated by linear extrapolation. For example, 1000 ms elapsed at
            // 0.25 progress gives 4000 ms.
            long totTimeMillis = (long)Math.ceil((double)measuredTimeMillis / totProgress);
            long prevTotMillis = mProgressPrevTotMillis;
            // Stores the raw estimate from before the blending below. Each update therefore blends
            // the current raw estimate with the previous raw one, not with the previous smoothed
            // value.
            mProgressPrevTotMillis = totTimeMillis;
            // the first estimate is only stored, later ones are reported; completion always is
            if ((prevTotMillis > 0) || (progress >= 1.0)) {
                // Weighted average with PROGRESS_PREV_VALUE_WEIGHT_1K out of 1000 on the previous
                // estimate. For example, a raw 4000 with a previous 5000 gives (4000*700 +
                // 5000*300)/1000 = 4300. At 1000 ms elapsed, that leaves 3300 ms remaining. A
                // completion with no previous estimate keeps the raw one.
                if (prevTotMillis > 0) {
                    totTimeMillis = (totTimeMillis*(1000 - PROGRESS_PREV_VALUE_WEIGHT_1K) + prevTotMillis*PROGRESS_PREV_VALUE_WEIGHT_1K) / 1000;
                }
                //compute predicted remaining time as a function of
                //measured values for the predicted total time
                long remainTimeMillis = totTimeMillis - measuredTimeMillis;
                mProgressListener.onProgressUpdate(progress, measuredTimeMillis, remainTimeMillis);
                if (progress >= 1.0) {
                    mProgressListener = null;
                }
            }
        }
    }
    
    void progressNotification(long progress, long total) {
		// Double division never throws. A total of 0 gives Infinity, which counts as complete, or
		// NaN when progress is also 0.
		double dProgress = (double) progress / (double) total;
		progressNotification(dProgress);
    }  

}
