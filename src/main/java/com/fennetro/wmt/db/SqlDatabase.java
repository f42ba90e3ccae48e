/*
 * Exports the app database file as an encrypted copy and imports one by decrypting it into a
 * temporary file. DatabaseHelper's exportDB and importDB use this class for Type.SQL. In FORCE_PRO
 * releases, export also writes an unencrypted copy, and import prefers that copy when it exists.
 * importDb never writes the live database itself. It returns a CopyDbInfo that
 * DatabaseHelper.importDB copies over the database file, then deletes if flagged.
 */
package com.fennetro.wmt.db;

import com.fennetro.wmt.Cfg;
import com.fennetro.wmt.util.Crypto;
import com.fennetro.wmt.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SqlDatabase implements DatabaseHelper.ExportableDb {
    
    /**
     * Passed to every Crypto built in this class, for encryption on export and decryption on
     * import alike.
     */
    private final static String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    
    /** Tag for logging */
    private static final String LOG_TAG = "SqlDb";

    public SqlDatabase() { }
    
    @Override
    public void exportDb(DatabaseHelper srcDb, File srcDbFile, File dstDbFile,
            long minTimeMillis, long maxTimeMillis) throws IOException, Exception {
        // The plain copy is made from the same source file before encryption, after exportDB has
        // already closed the database.
        if (Cfg.Release.VERSION == Cfg.Release.Version.FORCE_PRO) {
            try (FileInputStream in = new FileInputStream(srcDbFile); FileOutputStream out = new FileOutputStream(Cfg.Db.getExportedOpenSqlDbFile())) {
                Util.copyFile(in, out);
            }
        }
        Crypto crypto = new Crypto(KEY);
        try (FileInputStream in = new FileInputStream(srcDbFile); FileOutputStream out = new FileOutputStream(dstDbFile)) {
            crypto.encrypt(in, out);
        }
    }

    @Override
    public DatabaseHelper.CopyDbInfo importDb(DatabaseHelper dstDb, File dstDbFile,
            File srcDbFile) throws IOException, Exception {
        //first check whether "open" sql import file exists (and that we are doing PRO import)
        DatabaseHelper.CopyDbInfo cdi;
        File clearImportFile = Cfg.Db.getExportedOpenSqlDbFile();
        if ((Cfg.Release.VERSION == Cfg.Release.Version.FORCE_PRO) && (clearImportFile.exists())){
            // False keeps the plain export file after import, whereas the decrypted temp file
            // below is marked for deletion.
            cdi = new DatabaseHelper.CopyDbInfo(clearImportFile, false);
        } else {
            //the "open" sql import file does not exist, so import regular encrypted file
            Crypto crypto = new Crypto(KEY);
            File tmpDbFile = Cfg.Db.getDbFile(dstDb.mContext, Cfg.Db.TEMP_DB_NAME);
            // Removes any leftover temp file before decryption writes a fresh one.
            tmpDbFile.delete();
            try (FileInputStream in = new FileInputStream(srcDbFile); FileOutputStream out = new FileOutputStream(tmpDbFile)) {
                crypto.decrypt(in, out);
            }
            cdi = new DatabaseHelper.CopyDbInfo(tmpDbFile, true);
        }
        return(cdi);
    }

    @Override
    public File[] getExportedDbFiles() {
        return(Cfg.Db.getExportedSqlDbFiles());
    }

}
