/*
 * Opens the SQLite file of comics on the device and reads and writes rows of its comics table. The
 * calls must come in order: createDataBase copies the asset file to the app's database path when
 * no file is there, and openDataBase opens it for writing and keeps the handle in myDataBase.
 * saveRecord and the query methods all use that handle, so calling them before openDataBase throws
 * NullPointerException.
 */
package com.valnonia.viewxkcd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The comics database. The app ships a prepackaged copy in its assets, which createDataBase puts
 * in place the first time; later calls leave the stored comics and favorites alone.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "xkcd.db";
    private static final String TABLE = "comics";
    private final Context myContext;
    private SQLiteDatabase myDataBase;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        myContext = context;
    }

    public void createDataBase() throws IOException {
        File dbFile = myContext.getDatabasePath(DB_NAME);
        if (dbFile.exists()) {
            return;
        }
        // On a fresh install the databases directory may not exist yet, and without it the
        // FileOutputStream would fail.
        dbFile.getParentFile().mkdirs();
        InputStream in = myContext.getAssets().open(DB_NAME);
        OutputStream out = new FileOutputStream(dbFile);
        try {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the asset, which ends the loop; each chunk of up to
            // 8192 bytes is written as soon as it is read.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public void openDataBase() throws SQLException {
        myDataBase = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables come with the prepackaged database.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveRecord(XkcdComic comic) {
        ContentValues values = new ContentValues();
        values.put("num", comic.getNum());
        values.put("title", comic.getTitle());
        values.put("month", comic.getMonth());
        values.put("img", comic.getImg());
        values.put("year", comic.getYear());
        values.put("link", comic.getLink());
        values.put("news", comic.getNews());
        values.put("safe_title", comic.getSafeTitle());
        values.put("transcript", comic.getTranscript());
        values.put("alt", comic.getAlt());
        values.put("day", comic.getDay());
        values.put("favorite", comic.getFavorite() ? 1 : 0);
        // CONFLICT_REPLACE makes a save that clashes with a stored row's unique key replace that
        // row instead of failing, so saving a comic again, for example with its favorite flag
        // changed, updates it; favorite is stored as 1 or 0.
        myDataBase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Cursor getRecordBy(String column, String value) {
        // Returns all columns of the rows whose column equals value; value goes in as a bound
        // argument, so it is compared as given and needs no quoting.
        return myDataBase.query(TABLE, null, column + " = ?", new String[]{value}, null, null, null);
    }

    /**
     * Newest first.
     */
    public Cursor getAllRecords(int limit) {
        return myDataBase.query(TABLE, null, null, null, null, null, "num DESC", "" + limit);
    }

    public Cursor runQuery(String query) {
        return myDataBase.rawQuery(query, null);
    }
}
