/*
 * Exports the recorded points to a UTF-8 comma-separated file, and imports such a file back so
 * that it replaces every point in the database. Export reads the points through getEPDFPoints in
 * time-in order and writes one line each, reporting progress per line. Import first parses every
 * line into LocationWithDuration objects. It then clears the table and inserts them through a
 * sequence inserter while holding the helper's lock. Both methods close the helper they were
 * handed when they finish.
 */
package com.fennetro.wmt.db;

import android.database.Cursor;

import com.fennetro.wmt.Cfg;
import com.fennetro.wmt.Log;
import com.fennetro.wmt.locationData.LocationWithDuration;
import com.fennetro.wmt.util.CountingReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Plain text export of the epdf_points table, one point a line: latitude, longitude, duration,
 * time in and time out, after a header line with the column names.
 */
public class CsvDatabase implements DatabaseHelper.ExportableDb {

    /** Tag for logging */
    private static final String LOG_TAG = "CsvDb";
    /**
     * The separator is also the regular expression that parse hands to String.split, which works
     * because a comma has no special meaning there.
     */
    private static final String SEPARATOR = ",";
    private static final String HEADER = DatabaseFennetro.EPDFPoints.LATITUDE
            + SEPARATOR + DatabaseFennetro.EPDFPoints.LONGITUDE
            + SEPARATOR + DatabaseFennetro.EPDFPoints.DURATION
            + SEPARATOR + DatabaseFennetro.EPDFPoints.TIME_IN
            + SEPARATOR + DatabaseFennetro.EPDFPoints.TIME_OUT;

    public CsvDatabase() { }

    /**
     * Writes the points whose time in lies in [minTimeMillis, maxTimeMillis).
     */
    @Override
    public void exportDb(DatabaseHelper srcDb, File srcDbFile, File dstDbFile,
            long minTimeMillis, long maxTimeMillis) throws IOException, Exception {
        // The writer is opened before the try, so if the file cannot be created, neither the
        // cursor nor the helper is touched or closed.
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dstDbFile), "UTF-8"));
        Cursor c = null;
        try {
            writer.write(HEADER + "\n");
            c = srcDb.getEPDFPoints(minTimeMillis, maxTimeMillis, DatabaseHelper.LoadOrder.TIME_IN, null);
            int total = c.getCount();
            int done = 0;
            // getEPDFPoints gives latitude, longitude, duration, time in and time out, in the
            // order of the file's columns.
            while (c.moveToNext()) {
                // Doubles are written with Java's default conversion, which Double.parseDouble
                // reads back to the same value; for example, 45.01 is written as 45.01.
                writer.write(c.getDouble(0) + SEPARATOR + c.getDouble(1) + SEPARATOR + c.getLong(2)
                        + SEPARATOR + c.getLong(3) + SEPARATOR + c.getLong(4) + "\n");
                // After each line the count done and the total are reported, e.g. 3 of 40; the
                // closing call with 1.0 marks completion even when the cursor was empty.
                srcDb.progressNotification(++done, total);
            }
            srcDb.progressNotification(1.0);
        } finally {
            if (c != null) {
                c.close();
            }
            // The helper is closed whether the export succeeded or threw.
            srcDb.close();
            writer.close();
        }
    }

    /**
     * Reads the whole file first, so a line that does not parse leaves the database as it was.
     */
    @Override
    public DatabaseHelper.CopyDbInfo importDb(DatabaseHelper dstDb, File dstDbFile,
            File srcDbFile) throws IOException, Exception {
        ArrayList<LocationWithDuration> points = new ArrayList<LocationWithDuration>();
        // The file length plus one is the total passed with reader.getPosition() for each parsed
        // line; the +1 means the total is never zero.
        long total = srcDbFile.length();
        CountingReader reader = new CountingReader(new InputStreamReader(new FileInputStream(srcDbFile), "UTF-8"));
        try {
            String line;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                // Blank lines are skipped anywhere, but the header is skipped only as the first
                // line and only when it matches exactly. A header with extra spaces, or one on a
                // later line, goes to parse, which rejects it and aborts the whole import before
                // anything is cleared.
                if (line.trim().length() == 0 || (lineNo == 1 && line.equals(HEADER))) {
                    continue;
                }
                points.add(parse(line, lineNo));
                dstDb.progressNotification(reader.getPosition(), total + 1);
            }
        } finally {
            reader.close();
        }
        Log.d(LOG_TAG, "Importing " + points.size() + " points from '" + srcDbFile + "'");
        // Clearing over the full long range removes every point, so an import replaces rather than
        // merges. Holding the helper's monitor keeps other code that synchronizes on it from
        // running between the clear and the last insert.
        synchronized (dstDb) {
            dstDb.clearTodaysEPDF(Long.MIN_VALUE, Long.MAX_VALUE);
            DatabaseHelper.EPDFPointSequenceInserter inserter = dstDb.getEPDFPointSequenceInserter();
            for (LocationWithDuration point : points) {
                inserter.insert(point);
            }
            inserter.flush();
            dstDb.close();
        }
        dstDb.progressNotification(1.0);
        // The points went straight into the database, so there is no file to copy.
        return new DatabaseHelper.CopyDbInfo(null, false);
    }

    private static LocationWithDuration parse(String line, int lineNo) throws IOException {
        // The limit -1 keeps trailing empty fields, so "1,2,3,4," gives five fields and fails on
        // the empty number instead of being counted as four fields.
        String[] fields = line.split(SEPARATOR, -1);
        try {
            // A field count other than 5 is raised as a NumberFormatException, so the single catch
            // below turns both kinds of bad line into an IOException that names the line number.
            if (fields.length != 5) {
                throw new NumberFormatException(fields.length + " fields instead of 5");
            }
            // Double.parseDouble ignores surrounding spaces itself, while Long.parseLong rejects
            // them, so only the three long fields are trimmed. The third argument comes from the
            // file's time-in column and the fourth from its duration column.
            return new LocationWithDuration(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]),
                    Long.parseLong(fields[3].trim()), Long.parseLong(fields[2].trim()), Long.parseLong(fields[4].trim()));
        } catch (NumberFormatException e) {
            throw new IOException("Line " + lineNo + " is not a point: '" + line + "' (" + e.getMessage() + ")");
        }
    }

    @Override
    public File[] getExportedDbFiles() {
        return new File[] { Cfg.Db.getExportedCsvDbFile() };
    }
}
