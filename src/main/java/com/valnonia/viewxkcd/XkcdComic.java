/*
 * Holds one comic as public fields with getter and setter pairs, filled either from a JSON object
 * or from a database cursor row whose key and column names match the field names. The JSON path
 * always sets favorite to false, while the cursor path reads it from a favorite column in which 1
 * means true. toString names a comic by its number only.
 */
package com.valnonia.viewxkcd;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONObject;

public class XkcdComic {
    String TAG = "XkcdComic";
    public int num;
    /**
     * Boxed, defaulting to false; getFavorite unboxes it.
     */
    public Boolean favorite = false;
    public String title;
    public String month;
    public String img;
    public String year;
    public String link;
    public String news;
    public String safe_title;
    public String transcript;
    public String alt;
    public String day;

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonth() {
        return month;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImg() {
        return img;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getYear() {
        return year;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setNews(String news) {
        this.news = news;
    }

    public String getNews() {
        return news;
    }

    public void setSafeTitle(String safe_title) {
        this.safe_title = safe_title;
    }

    public String getSafeTitle() {
        return safe_title;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    public String getTranscript() {
        return transcript;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public String getAlt() {
        return alt;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return day;
    }

    /**
     * Reading stops at the first missing or mistyped key, because getInt and getString throw and
     * the catch only logs. Example: JSON lacking "news" sets num through link, leaves news through
     * day at their old values, and does not touch favorite.
     */
    public void set(JSONObject jObject) {
        try {
            setNum(jObject.getInt("num"));
            setTitle(jObject.getString("title"));
            setMonth(jObject.getString("month"));
            setImg(jObject.getString("img"));
            setYear(jObject.getString("year"));
            setLink(jObject.getString("link"));
            setNews(jObject.getString("news"));
            setSafeTitle(jObject.getString("safe_title"));
            setTranscript(jObject.getString("transcript"));
            setAlt(jObject.getString("alt"));
            setDay(jObject.getString("day"));
            setFavorite(false);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * The cursor must already sit on a row, as the moveToNext loops in XkcdDbHelper ensure.
     */
    public void set(Cursor recs) {
        setNum(recs.getInt(recs.getColumnIndex("num")));
        setTitle(recs.getString(recs.getColumnIndex("title")));
        setMonth(recs.getString(recs.getColumnIndex("month")));
        setImg(recs.getString(recs.getColumnIndex("img")));
        setYear(recs.getString(recs.getColumnIndex("year")));
        setLink(recs.getString(recs.getColumnIndex("link")));
        setNews(recs.getString(recs.getColumnIndex("news")));
        setSafeTitle(recs.getString(recs.getColumnIndex("safe_title")));
        setTranscript(recs.getString(recs.getColumnIndex("transcript")));
        setAlt(recs.getString(recs.getColumnIndex("alt")));
        setDay(recs.getString(recs.getColumnIndex("day")));
        // Only the value 1 counts as favorite; any other stored value reads as false.
        setFavorite(recs.getInt(recs.getColumnIndex("favorite")) == 1);
    }

    @Override
    public String toString() {
        // Example: a comic with number 614 prints as "XkcdComic@614".
        return "XkcdComic@" + getNum();
    }

}
