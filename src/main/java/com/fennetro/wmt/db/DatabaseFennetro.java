/*
 * Defines the SQLite schema as string constants. The column classes pair each public column name
 * with a package-private SQL type fragment, and the table classes join these with BaseColumns._ID
 * into CREATE TABLE statements. DatabaseHelper runs EPDFPoints.CREATE_STATEMENT in upgradeTo12 and
 * TAGS.CREATE_STATEMENT in upgradeTo13, both on first creation. It uses the public names to build
 * its queries, updates and inserts.
 */
package com.fennetro.wmt.db;

import android.provider.BaseColumns;

/**
 * Contains information on the database schemas, its tables and its columns.
 */
public final class DatabaseFennetro {

    /**
     * Schema for the epdf_points table.
     */
    public static class EPDFPointsColumns {

        /**
         * This is not a column name but the SQL type for BaseColumns._ID. That column comes from
         * EPDFPoints implementing BaseColumns, so this class alone declares no id column.
         */
        static final String _ID_TYPE = "INTEGER" + " PRIMARY KEY AUTOINCREMENT";

        /**
         * The latitude in degrees of the approximate location of the point.
         */
        public static final String LATITUDE = "latitude";
        /**
         * NOT NULL here and on longitude means an insert that leaves either coordinate unset fails
         * rather than storing null.
         */
        static final String LATITUDE_TYPE = "REAL" + " NOT NULL";

        /**
         * The longitude in degrees of the approximate location of the point.
         */
        public static final String LONGITUDE = "longitude";
        static final String LONGITUDE_TYPE = "REAL" + " NOT NULL";

        /**
         * The time in UNIX time when the point was reached.
         */
        public static final String TIME_IN = "time_in";
        /**
         * Shared by time_in, time_out and duration in CREATE_STATEMENT, so changing it changes all
         * three columns at once.
         */
        static final String TIME_TYPE = "INTEGER" + " NOT NULL";

        /**
         * The time in UNIX time when the point was left.
         */
        public static final String TIME_OUT = "time_out";
        
        /**
         * The duration spent at the point.
         */
        public static final String DURATION = "duration";

    }

    /**
     * Schema for the tags table.
     */ 
    public static class TAGSColumns {

        /**
         * Same type fragment as in EPDFPointsColumns, kept separate so each table's id definition
         * can change on its own.
         */
        static final String _ID_TYPE = "INTEGER" + " PRIMARY KEY AUTOINCREMENT";

        public static final String NAME = "name";
        /**
         * Unlike the epdf_points columns, no tags column carries NOT NULL, so rows may hold nulls
         * in any field.
         */
        static final String NAME_TYPE = "TEXT";

        public static final String TYPE = "type";
        static final String TYPE_TYPE = "TEXT";
        
        public static final String LATITUDE = "latitude";
        static final String LATITUDE_TYPE = "REAL";

        public static final String LONGITUDE = "longitude";
        static final String LONGITUDE_TYPE = "REAL";

        public static final String TIME_IN = "time_in";
        static final String TIME_IN_TYPE = "INTEGER";

        public static final String TIME_OUT = "time_out";
        static final String TIME_OUT_TYPE = "INTEGER";
        
        public static final String DURATION = "duration";
        static final String DURATION_TYPE = "INTEGER";
        
        /**
         * insertTag writes a float value here, stored as REAL.
         */
        public static final String CLUST_METER = "clust_meter";
        static final String CLUST_METER_TYPE = "REAL";
        
        /**
         * insertTag fills period_start and period_end from its long periodStart and periodEnd
         * arguments.
         */
        public static final String PERIOD_START = "period_start";
        static final String PERIOD_START_TYPE = "INTEGER";
        
        public static final String PERIOD_END = "period_end";
        static final String PERIOD_END_TYPE = "INTEGER";

    }

    /**
     * Schema for the epdf_points table.
     */
    public static final class EPDFPoints extends EPDFPointsColumns implements BaseColumns {

        public static final String TABLE = "epdf_points";

        /**
         * Example result: "CREATE TABLE epdf_points( _id INTEGER PRIMARY KEY AUTOINCREMENT,
         * latitude REAL NOT NULL, longitude REAL NOT NULL, time_in INTEGER NOT NULL, time_out
         * INTEGER NOT NULL, duration INTEGER NOT NULL);".
         */
        static final String CREATE_STATEMENT =
            "CREATE TABLE " + EPDFPoints.TABLE + "(" +
            " " +EPDFPoints._ID+" "+EPDFPoints._ID_TYPE+"," +
            " " +EPDFPoints.LATITUDE+" "+EPDFPoints.LATITUDE_TYPE+"," +
            " " +EPDFPoints.LONGITUDE+" "+EPDFPoints.LONGITUDE_TYPE+"," +
            " " +EPDFPoints.TIME_IN+" "+EPDFPoints.TIME_TYPE+"," +
            " " +EPDFPoints.TIME_OUT+" "+EPDFPoints.TIME_TYPE+"," +
            " " +EPDFPoints.DURATION+" "+EPDFPoints.TIME_TYPE+
            ");";

        static final String[] UPGRADE_STATEMENT_12_TO_1x = new String[]{};
        
    }
    
    /**
     * Holds the table name and create statement for tags. TAGS._ID resolves to BaseColumns._ID
     * through the interface, and the other names come from TAGSColumns.
     */
    public static final class TAGS extends TAGSColumns implements BaseColumns {

        public static final String TABLE = "tags";

        /**
         * Lists every TAGSColumns field, in the same order that insertTag names its columns.
         */
        static final String CREATE_STATEMENT =
                "CREATE TABLE " + TAGS.TABLE + "(" +
                " " +TAGS._ID+" "+TAGS._ID_TYPE+"," +
                " " +TAGS.NAME+" "+TAGS.NAME_TYPE+"," +
                " " +TAGS.TYPE+" "+TAGS.TYPE_TYPE+"," +
                " " +TAGS.LATITUDE+" "+TAGS.LATITUDE_TYPE+"," +
                " " +TAGS.LONGITUDE+" "+TAGS.LONGITUDE_TYPE+"," +
                " " +TAGS.TIME_IN+" "+TAGS.TIME_IN_TYPE+"," +
                " " +TAGS.TIME_OUT+" "+TAGS.TIME_OUT_TYPE+"," +
                " " +TAGS.DURATION+" "+TAGS.DURATION_TYPE+"," +
                " " +TAGS.CLUST_METER+" "+TAGS.CLUST_METER_TYPE+"," +
                " " +TAGS.PERIOD_START+" "+TAGS.PERIOD_START_TYPE+"," +
                " " +TAGS.PERIOD_END+" "+TAGS.PERIOD_END_TYPE                
                + ");";

        static final String[] UPGRADE_STATEMENT_12_TO_1x = new String[]{};
        
    }
    
}
