/*
 * Wraps a DatabaseHelper over a "comics" table and turns its cursor rows into XkcdComic objects or
 * title strings. The constructor creates and opens the database, then caches the highest stored
 * number in MAX_NUMBER. getComic stores each number it looks up in CURRENT_NUMBER, and
 * parseComicMode uses that value and MAX_NUMBER to turn navigation words or digit strings into
 * comic numbers. updateWithLatest starts a download task that has this helper as its delegate; the
 * task's result then comes back to onXkcdResponse, which saves each comic.
 */
package com.valnonia.viewxkcd;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class XkcdDbHelper {
    private String TAG = XkcdDbHelper.class.getSimpleName();
    Context myContext;
    /**
     * Base for "previous" and "next" until the first getComic call.
     */
    int CURRENT_NUMBER = 1000;
    int MAX_NUMBER = 1000;
    DatabaseHelper myDbHelper;

    public XkcdDbHelper(Context context) {
        myContext = context;
        initDatabase();
        // getMaxNumber also assigns the field itself; the assignment here has the same effect.
        MAX_NUMBER = getMaxNumber();
    }

    private void initDatabase() {
        myDbHelper = new DatabaseHelper(myContext);

        try {
            // A failed copy or create becomes an unchecked Error, so constructing this helper
            // fails outright.
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        try {
            myDbHelper.openDataBase();
        } catch (SQLException sqle) {
            throw sqle;
        }
    }

    public void saveComic(XkcdComic comic) {
        Log.d(TAG, "saving comic: " + comic);
        myDbHelper.saveRecord(comic);
    }

    /**
     * The mode becomes the new CURRENT_NUMBER before the lookup, so later "previous" or "next"
     * steps from it. With no matching row the returned comic keeps default fields (num 0, null
     * strings); "current" maps to 0 and so looks up NUM 0. If several rows match, the last one
     * wins.
     */
    public XkcdComic getComic(String mode) {
        CURRENT_NUMBER = parseComicMode(mode);
        XkcdComic comic = new XkcdComic();
        Cursor recs = myDbHelper.getRecordBy("NUM", "" + CURRENT_NUMBER);
        while (recs.moveToNext()) {
            comic.set(recs);
        }
        recs.close();

        return comic;
    }

    public ArrayList<XkcdComic> getComics(int limit) {
        ArrayList<XkcdComic> returnList = new ArrayList<XkcdComic>();
        Cursor recs = myDbHelper.getAllRecords(limit);

        Log.d(TAG, "Found DB records" + recs.getCount());

        while (recs.moveToNext()) {
            XkcdComic comic = new XkcdComic();
            comic.set(recs);
            returnList.add(comic);
        }
        recs.close();

        return returnList;
    }

    /**
     * Returns up to after + 1 comics ending at start, newest first. Example: "600" with after 3
     * queries 597 to 600.
     */
    public ArrayList<XkcdComic> getComics(String start, int after) {

        int s_start = parseComicMode(start);
        int s_end = s_start - after;
        ArrayList<XkcdComic> returnList = new ArrayList<XkcdComic>();
        String query = "SELECT * FROM comics WHERE NUM BETWEEN " + s_end + " AND " + s_start + " ORDER BY NUM DESC";
        Cursor recs = myDbHelper.runQuery(query);

        while (recs.moveToNext()) {
            XkcdComic comic = new XkcdComic();
            comic.set(recs);
            returnList.add(comic);
        }
        recs.close();

        return returnList;
    }

    /**
     * before extends the range above start and after extends it below. Example: "600", before 2,
     * after 3 queries 597 to 602, newest first.
     */
    public ArrayList<XkcdComic> getComics(String start, int before, int after) {

        int s_start = parseComicMode(start);
        int s_end = s_start - after;
        int e_end = s_start + before;
        ArrayList<XkcdComic> returnList = new ArrayList<XkcdComic>();
        String query = "SELECT * FROM comics WHERE NUM BETWEEN " + s_end + " AND " + e_end + " ORDER BY NUM DESC";
        Cursor recs = myDbHelper.runQuery(query);

        while (recs.moveToNext()) {
            XkcdComic comic = new XkcdComic();
            comic.set(recs);
            returnList.add(comic);
        }
        recs.close();

        return returnList;
    }

    public ArrayList<XkcdComic> getFavorites() {
        return getFavorites(true);
    }

    public ArrayList<XkcdComic> getFavorites(Boolean favorite) {
        // The flag is matched as 1 or 0, and results come oldest first.
        int bool_val = favorite ? 1 : 0;
        ArrayList<XkcdComic> returnList = new ArrayList<XkcdComic>();
        String query = "SELECT * FROM comics WHERE FAVORITE IS " + bool_val + " ORDER BY NUM ASC";
        Cursor recs = myDbHelper.runQuery(query);

        while (recs.moveToNext()) {
            XkcdComic comic = new XkcdComic();
            comic.set(recs);
            returnList.add(comic);
        }
        recs.close();

        return returnList;
    }

    /**
     * Each entry joins the number and the title with " - ", so number 42 gives "42 - " followed by
     * its title.
     */
    public ArrayList<String> getComicsTitles(int limit) {
        ArrayList<String> returnList = new ArrayList<String>();
        Cursor recs = myDbHelper.getAllRecords(limit);

        Log.d("Found DB records", recs.getCount() + "");


        while (recs.moveToNext()) {
            String title = recs.getString(recs.getColumnIndex("title"));
            String num = recs.getString(recs.getColumnIndex("num"));
            returnList.add(num + " - " + title);
        }
        recs.close();

        return returnList;
    }

    /**
     * With an empty table the loop never runs and MAX_NUMBER keeps its previous value, 1000 when
     * first built.
     */
    public int getMaxNumber() {
        String query = "SELECT * FROM comics ORDER BY NUM DESC LIMIT 1";
        Cursor rec = myDbHelper.runQuery(query);
        while (rec.moveToNext()) {
            MAX_NUMBER = rec.getInt(rec.getColumnIndex("num"));
        }
        rec.close();
        Log.d(TAG, "Max number: " + MAX_NUMBER);
        return MAX_NUMBER;
    }

    /**
     * "current" maps to 0. "previous" at 1 and "next" at MAX_NUMBER stay at CURRENT_NUMBER. Any
     * other text must parse as a number or NumberFormatException is thrown. "random" yields
     * 1..MAX_NUMBER, a stored comic's number, and throws if MAX_NUMBER is not positive.
     */
    public int parseComicMode(String mode) {
        // Starting from CURRENT_NUMBER lets the boundary cases return it unchanged; this method
        // never stores the result. Example: CURRENT_NUMBER 5 and MAX_NUMBER 10 give 4 for
        // "previous" and 6 for "next", and at 10 "next" gives 10.
        int num = CURRENT_NUMBER;
        switch (mode) {
            case "previous":
                if (CURRENT_NUMBER > 1)
                    num = CURRENT_NUMBER - 1;
                break;
            case "current":
                num = 0;
                break;
            case "random":
                Random randomGenerator = new Random();
                num = randomGenerator.nextInt(MAX_NUMBER) + 1;
                break;
            case "next":
                if (CURRENT_NUMBER < MAX_NUMBER)
                    num = CURRENT_NUMBER + 1;
                break;
            default:
                num = Integer.parseInt(mode);
                break;
        }

        return num;
    }

    /**
     * The gap becomes the task's count, so it fetches downward from latest. Example: MAX_NUMBER
     * 1500 and latest 1503 give a gap of 3, fetching 1503, 1502 and 1501. A gap of zero or less
     * fetches nothing.
     */
    public void updateWithLatest(int latest) {
        Log.d(TAG, "need to fill the gap between " + MAX_NUMBER + " and " + latest);

        int gap = latest - MAX_NUMBER;

        XkcdHttpApiHelper xkcd = new XkcdHttpApiHelper();
        xkcd.db_helper_delegate = this;
        xkcd.execute("" + latest, "" + gap);
    }

    /**
     * Called from the task's onPostExecute on the main thread; comics are saved in list order.
     */
    public void onXkcdResponse(List<XkcdComic> result) {
        for (XkcdComic comic : result) {
            saveComic(comic);
        }
    }
}
