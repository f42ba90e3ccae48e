package com.fennetro.wmt;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Cfg {
	
	
	public static class Release {

		public static enum Version {
			RELEASE, // Release as it should be
			FORCE_PRO,
			FORCE_NON_PRO, // Lock all PRO features
		}
		public static final Version VERSION = Version.RELEASE;
		public static enum Ads {
			DEFAULT,
			FORCE_DISABLED,
			FORCE_ENABLED
		}
		public static final Ads ADS = Ads.FORCE_DISABLED;
	}
	
	public static class System {
		/**
		 * This only builds the path under the shared external storage root; it never creates the
		 * directory or checks that it exists.
		 */
		public static final File getExternalStorageDirectory() {
			File externalStorage = Environment.getExternalStorageDirectory();
			File fennetroDir = new File(externalStorage, "fennetro");
			return fennetroDir;
		}
		public static final File getTempDirectory() {
			File externalDir = getExternalStorageDirectory();
			File tmpDir = new File(externalDir, "tmp");
			return tmpDir;
		}
	}

	public static class Log {
		public static final String GLOBAL_LOG_TAG = "WMT";
		public static final String INTENT_KEY_DEBUG = "DEBUG";

		public static final boolean COPY_TO_OWN_FILE = false; // copy all log to
		// phone sd
	}

	public static class Visualization {
		// Show  in & outs in the balls only if time is out from db (i.e. gps is not very accurate)
		public static enum InOutsOnlyIfTimeOutFromDB { YES, NO }
		public static final InOutsOnlyIfTimeOutFromDB INOUTS_ONLY_IF_TIMEOUT_FROM_DB = InOutsOnlyIfTimeOutFromDB.NO;
		// Show text d/h only on balls that are higher than more than one position (i.e. when overlap, only the upper one will have the text)
		public static enum TextOnlyOnUpperBall { YES, NO }
		public static final TextOnlyOnUpperBall TEXT_ONLY_ON_UPPER_BALL = TextOnlyOnUpperBall.YES;
		// Show in/out time and ball above a minimum duration
		public static enum InOutsAndPalleOnlyIfAboveMinimumDuration { YES, SHOW_ALL }
		public static final InOutsAndPalleOnlyIfAboveMinimumDuration INOUTS_AND_PALLE_ONLY_IF_ABOVE_MINIMUM_DURATION = InOutsAndPalleOnlyIfAboveMinimumDuration.YES;
	}

	public static class Tags {

		public static enum SetBarAccordingToTags {
			YES,
			NO;
		}
		public static final SetBarAccordingToTags  SET_BAR_ACCORDING_TO_TAGS = SetBarAccordingToTags.YES;

		public static enum UseFixedRange {
			YES,
			NO;
		}
		public static final UseFixedRange USE_FIXED_RANGE = UseFixedRange.YES;
		public static final int FIXED_RANGE = 100;

		public static enum PalleColorDepeningOnHaveTags {
			YES,
			NO
		}
		public static final PalleColorDepeningOnHaveTags PALLE_COLOR_DEPENDING_ON_HAVE_TAG = PalleColorDepeningOnHaveTags.YES;

		// If balls are intended to contain tags, enable tags and in outs only inside day/night period requested by user
		public static enum EnableTagsAndInOutsOnlyInDayPeriod {
			YES,
			NO
		}
		public static final EnableTagsAndInOutsOnlyInDayPeriod ENABLE_TAGS_AND_INOUTS_ONLY_IN_DAY_PERIOD = EnableTagsAndInOutsOnlyInDayPeriod.NO;
	}

	public static class Db {
		public static final int DB_VERSION = 13;
		public static final String DB_NAME = "GPSLOG.db";
		public static final String TEMP_DB_NAME = "GPSLOG-temp.db";
		/**
		 * The order matters here: getExportedSqlDbFile uses only entry 0.
		 */
		public static final String[] EXPORTED_SQL_DB_NAMES = {"fennetro-backup.wmt", DB_NAME};
		public static final String EXPORTED_CSV_DB_NAME = "wmt-db.csv";
		/**
		 * 2*60*1000 = 120,000 ms, which is 2 minutes.
		 */
		public static final long MIN_ENOUGH_DATA = 2 * 60 * 1000;
		/**
		 * 3600*1000 = 3,600,000 ms, which is 1 hour.
		 */
		public static final long NON_PRO_EXPORT_MILLIS = 3600 * 1000;

		public static final long LOCATION_SAMPLING_TRIGGER_MILLIS = 5000;

		public static final File getDbFile(Context context) {
			return getDbFile(context, Cfg.Db.DB_NAME);
		}

		public static final File getTempDbFile(Context context) {
			return getDbFile(context, Cfg.Db.TEMP_DB_NAME);
		}

		public static final File getDbFile(Context context, String fileName) {
			// This is the dataDir/databases directory, where Android keeps databases that are
			// opened by name.
			File databasesDir = new File(context.getApplicationInfo().dataDir, "databases");
			File dbFile = new File(databasesDir, fileName);
			return dbFile;
		}

		public static final File getExportedSqlDbFile() {
			return getExportedFile(EXPORTED_SQL_DB_NAMES[0]);
		}

		public static final File getExportedOpenSqlDbFile() {
			return getExportedFile("wmt-db.sql");
		}

		/**
		 * The returned array has the same order and length as EXPORTED_SQL_DB_NAMES.
		 */
		public static final File[] getExportedSqlDbFiles() {
			File[] files = new File[EXPORTED_SQL_DB_NAMES.length];
			for (int i = 0; i < Cfg.Db.EXPORTED_SQL_DB_NAMES.length; ++i) {
				String name = Cfg.Db.EXPORTED_SQL_DB_NAMES[i];
				File dbFile = getExportedFile(name);
				files[i] = dbFile;
			}
			return files;
		}

		public static final File getExportedCsvDbFile() {
			return getExportedFile(EXPORTED_CSV_DB_NAME);
		}

		/**
		 * Exported files go directly into the fennetro directory on external storage, not into
		 * the app data directory.
		 */
		public static final File getExportedFile(final String name) {
			File externalDir = System.getExternalStorageDirectory();
			File dbFile = new File(externalDir, name);
			return dbFile;
		}
	}

	public static class AdMob {
		static final String KEY = "YOUR_ADMOB_KEY";
		static final String DEVICE_ID = "YOUR_TEST_DEVICE_ID";
	}

	public static class Billing {
		public static final long IAB_QUERY_TIMEOUT_MILLIS = 10000;
		/**
		 * 24*60*60 is computed as an int first, and the 1000L then promotes the product to long.
		 * That gives 86,400,000 ms per day times 30, which is 2,592,000,000 ms (30 days). This is
		 * above Integer.MAX_VALUE, so it would overflow if every factor were an int.
		 */
		public static final long IAB_CACHE_EXPIRY_PERIOD_MILLIS = 24 * 60 * 60 * 1000L * 30;
		public static final String IAB_KEY = "YOUR_BASE64_PUBLIC_KEY";
		public static final String SKU_PRO = "wmtpro";
	}

	public static class Rc {
		public static final int PREFERENCES = 47806;

		public static final int IAB = 169451;
	}

	public static class Ui {
		// UI and notification Update period
		public final static long FORCED_UI_UPDATE_PERIOD_MILLIS = 30000L;
		public final static long NOTIFICATION_UPDATE_PERIOD_MILLIS = 5000L;
		// period after which we show share dialog based on retry
		public final static long SHOW_SHARE_DIALOG_AFTER_MILLIS = 3 * 24 * 3600 * 1000L;
		// Show progress dialog when loading
		public final static boolean SHOW_PROGRESS_DIALOG = false;
	}

	public static class Build {

		public static boolean inEmulator() {
			// The brand is lowercased before comparing, so "Generic" and "GENERIC" also match.
			return android.os.Build.BRAND.toLowerCase(Locale.getDefault()).equals("generic");
		}
	}

	public static final int AlphaOfPallineMap = 36;
	public static final int AlphaOfPallineSatellite = 153;
	/**
	 * Balls reuse the map dot alpha, so changing AlphaOfPallineMap changes both. Out of 255, an
	 * alpha of 36 is about 14% opaque, and 153 is 60%.
	 */
	public final static int AlphaOfPalle = AlphaOfPallineMap;
	public static final Integer ColorOfPallineMap = Color.BLUE;
	public static final Integer ColorOfPallineSatellite = Color.WHITE;
	public static final Integer ColorOfDefaultPalle = Color.BLUE;
	/**
	 * Low value tags share the default ball colour, so only high value tags look different.
	 */
	public static final Integer ColorOfLowValueTagsPalle = ColorOfDefaultPalle;
	public static final Integer ColorOfHighValueTagsPalle = Color.rgb(128, 0, 128);
	public static final Integer ColorOfDefaultText = Color.rgb(128, 128, 255);
	public static final Integer ColorOfLowValueTagsText = Color.rgb(51, 181, 229);
	public static final Integer ColorOfHighValueTagsText = Color.rgb(255, 102, 204);


}
