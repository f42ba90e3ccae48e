/*
 * Runs the points from AppHost.recordTwoPlacesToday through DatabaseHelper's CSV export and
 * import. A snapshot of every point is taken before the export, the table is cleared, and after
 * the import the points must match the snapshot exactly. The tests also check time-window
 * filtering, the progress callback reaching 1.0, and that a bad line or a missing file makes
 * importDB throw without changing the stored points.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.fennetro.wmt.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The CSV export and import of the recorded points. */
@RunWith(RobolectricTestRunner.class)
public class CsvDatabaseTest {

	/**
	 * Reads all points over the whole time range in time-in order and joins columns 0 to 4 of each
	 * row into one string, so two snapshots can be compared with List.equals.
	 */
	private static List<String> points(DatabaseHelper db) {
		List<String> rows = new ArrayList<String>();
		Cursor c = db.getEPDFPoints(0, Long.MAX_VALUE, DatabaseHelper.LoadOrder.TIME_IN, null);
		while (c.moveToNext()) {
			rows.add(c.getDouble(0) + " " + c.getDouble(1) + " " + c.getLong(2) + " " + c.getLong(3) + " " + c.getLong(4));
		}
		c.close();
		return rows;
	}

	@Test
	public void exportThenImportGivesBackTheSamePoints() throws Exception {
		AppHost host = new AppHost();
		host.recordTwoPlacesToday();
		DatabaseHelper db = host.service.mDbHelper;
		List<String> before = points(db);
		assertEquals(2, before.size());
		final List<Double> progress = new ArrayList<Double>();
		// The callback's first argument is the fraction of work done; only its final value is
		// checked.
		String file = db.exportDB(DatabaseHelper.Type.CSV, (p, elapsed, remaining) -> progress.add(p));
		assertEquals(Cfg.Db.getExportedCsvDbFile().toString(), file);
		// The file holds a header line plus one line for each of the two points.
		assertEquals(3, Files.readAllLines(new File(file).toPath()).size());
		assertEquals(1.0, progress.get(progress.size() - 1), 0);

		db.clearTodaysEPDF(0, Long.MAX_VALUE);
		progress.clear();
		// importDB returns the path of the file it read, which must be the same file the export
		// wrote.
		assertEquals(file, db.importDB(DatabaseHelper.Type.CSV, (p, elapsed, remaining) -> progress.add(p)));
		assertEquals(before, points(db));
		assertEquals(1.0, progress.get(progress.size() - 1), 0);
	}

	@Test
	public void exportKeepsOnlyTheGivenTimeWindow() throws Exception {
		AppHost host = new AppHost();
		host.recordTwoPlacesToday();
		DatabaseHelper db = host.service.mDbHelper;
		// The window starts at 02:20 today, so of the two places only the 10-minute one at 45.01,
		// 9.01 is exported, with 600000 ms as its duration.
		String file = db.exportDB(DatabaseHelper.Type.CSV, AppHost.today(140), AppHost.today(24 * 60), null);
		List<String> lines = Files.readAllLines(new File(file).toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(1).startsWith("45.01,9.01,600000,"));
	}

	@Test
	public void aLineThatIsNotAPointEndsTheImportAndLeavesTheData() throws Exception {
		AppHost host = new AppHost();
		host.recordTwoPlacesToday();
		DatabaseHelper db = host.service.mDbHelper;
		List<String> before = points(db);
		File csv = Cfg.Db.getExportedCsvDbFile();
		csv.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(csv)) {
			// A header, one valid row, then a third line that cannot be read as a point.
			w.write("latitude,longitude,duration,time_in,time_out\n45.0,9.0,60000,1000,61000\nhello,world\n");
		}
		try {
			db.importDB(DatabaseHelper.Type.CSV, null);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Line 3"));
		}
		// Even the valid second row is absent afterwards, so a failed import adds nothing at all.
		assertEquals(before, points(db));

		assertTrue(csv.delete());
		// With the file deleted, the import fails with an IOException whose message says the file
		// was not found.
		try {
			db.importDB(DatabaseHelper.Type.CSV, null);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not found"));
		}
	}
}
