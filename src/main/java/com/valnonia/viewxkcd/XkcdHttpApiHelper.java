/*
 * Downloads comic JSON pages from xkcd.com on a background thread and hands the parsed comics to
 * whichever delegates are set, the viewer fragment, the database helper or both. execute takes a
 * mode ("previous", "next", "random", "current" or a number) and an optional count. doInBackground
 * turns the mode into a first number using the static counters, then fetches either the newest
 * comic alone or up to return_count comics counting down. onPostExecute parses the pages on the
 * main thread and updates those static counters, so navigation state carries from one task to the
 * next. CURRENT_IMAGES is static and is replaced at the start of each run.
 */
package com.valnonia.viewxkcd;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class XkcdHttpApiHelper extends AsyncTask<String, Void, List<String>> {
    private static final String TAG = XkcdHttpApiHelper.class.getSimpleName();
    /**
     * Shared by all tasks; grows whenever a larger number is parsed.
     */
    public static int MAX_NUMBER = 1000;
    public static int CURRENT_NUMBER = 100;
    public static List<String> CURRENT_IMAGES = new ArrayList<String>();
    public ComicViewerFragment comic_viewer_delegate = null;
    public XkcdDbHelper db_helper_delegate = null;
    /**
     * Used as the batch size when execute gets only a mode.
     */
    public int return_count = 4;

    @Override
    protected List<String> doInBackground(String... params) {
        String url = "";
        CURRENT_IMAGES = new ArrayList<String>();
        try {
            String type = params[0];
            // The count must be a digit string; a parse failure falls to the outer catch and the
            // task returns null.
            if (params.length == 2)
                return_count = Integer.parseInt(params[1]);

            // -1 means the mode is not one of the four words and is handled as a comic number in
            // the default branch.
            int case_num = -1;

            switch (type) {
                case "previous":
                    case_num = 1;
                    break;
                case "current":
                    case_num = 3;
                    break;
                case "random":
                    case_num = 0;
                    break;
                case "next":
                    case_num = 2;
                    break;
            }

            switch (case_num) {
                case 0:
                    Random randomGenerator = new Random();
                    // Draws 0 to MAX_NUMBER - 1; a draw of 0 leads the fetch below to the
                    // newest-comic page, the same as "current".
                    CURRENT_NUMBER = randomGenerator.nextInt(MAX_NUMBER);
                    url = "http://xkcd.com/" + CURRENT_NUMBER + "/info.0.json";
                    break;
                case 1:
                    if (CURRENT_NUMBER > 1)
                        CURRENT_NUMBER--;
                    url = "http://xkcd.com/" + CURRENT_NUMBER + "/info.0.json";
                    break;
                case 2:
                    if (CURRENT_NUMBER < MAX_NUMBER)
                        CURRENT_NUMBER++;
                    url = "http://xkcd.com/" + CURRENT_NUMBER + "/info.0.json";
                    break;
                case 3:
                    // Leaves url empty; the fetch below uses the newest-comic page for number 0.
                    CURRENT_NUMBER = 0;
                    break;
                default:
                    url = "http://xkcd.com/" + type + "/info.0.json";
                    // A mode that is neither a known word nor digits throws here and is caught
                    // below, so the task returns null.
                    CURRENT_NUMBER = Integer.parseInt(type);
                    break;
            }


            Log.d(TAG, "Current Number: " + CURRENT_NUMBER);
            Log.d(TAG, "Load until: " + (CURRENT_NUMBER - return_count));

            // Read once: another task's onPostExecute, on the main thread, may set the shared
            // CURRENT_NUMBER at any time after the switch, so "current" and a number take their own.
            int first = case_num == 3 ? 0 : case_num == -1 ? Integer.parseInt(type) : CURRENT_NUMBER;
            String curr_url = "";
            // Number 0 stands for the newest comic, which is fetched alone from the site's
            // top-level JSON page, whatever return_count is.
            if (first == 0) {
                curr_url = "http://xkcd.com/info.0.json";
                CURRENT_IMAGES.add(fetchUrl(curr_url));
            } else {
                // Fetches downward from the first number, stopping at comic 1. Example: 600 with
                // return_count 4 gives 600, 599, 598, 597.
                for (int index = 0; index < return_count && first - index > 0; index++) {
                    curr_url = "http://xkcd.com/" + (first - index) + "/info.0.json";
                    Log.d(TAG, "Fetching URL index: " + index + " | url: " + curr_url);
                    CURRENT_IMAGES.add(fetchUrl(curr_url));
                }
            }
            return CURRENT_IMAGES;
        } catch (Exception e) {
            Log.e("myapplication", "exception", e);
        }
        // Any failure yields null, and onPostExecute then passes an empty list to the delegates.
        return null;
    }

    /**
     * Joins the response lines with no separators. On failure it returns whatever was read, often
     * "", which then fails JSON parsing and is skipped.
     */
    public String fetchUrl(String url) {
        String page = "";

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);

        try {
            HttpResponse response = httpClient.execute(get);

            InputStream in = response.getEntity().getContent();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
            String line = "";

            while ((line = buffer.readLine()) != null)
                page += line;
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the client's connections, so none is left open per fetched comic.
            httpClient.getConnectionManager().shutdown();
        }
        return page;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(List<String> result) {
        ArrayList<XkcdComic> comicsList = new ArrayList<XkcdComic>();

        // doInBackground returns null when loading failed
        if (result != null && result.size() > 0) {
            // The last entry that parses is the lowest number fetched. Setting CURRENT_NUMBER to it
            // makes "previous" continue below the batch. MAX_NUMBER only ever grows.
            for (int last = result.size() - 1; last >= 0; last--) {
                try {
                    JSONObject jObject = new JSONObject(result.get(last));
                    if (MAX_NUMBER < jObject.getInt("num")) {
                        MAX_NUMBER = jObject.getInt("num");
                    }
                    CURRENT_NUMBER = jObject.getInt("num");
                    break;
                } catch (JSONException e) {
                    Log.e("JSON ERROR", "onPostExecute", e);
                }
            }

            // Pages that are not valid JSON are logged and skipped, so comicsList can be shorter
            // than result. A valid page with a missing key is still added, partly filled by set.
            for (String xkcd_json : result) {
                try {
                    JSONObject jObject = new JSONObject(xkcd_json);

                    XkcdComic comic = new XkcdComic();
                    comic.set(jObject);

                    comicsList.add(comic);
                } catch (Exception e) {
                    Log.e("xkcdJsonFetch", "Exception", e);
                }
            }
        }


        // Both delegates receive the same list, and either may be unset.
        if (comic_viewer_delegate != null)
            comic_viewer_delegate.onXkcdResponse(comicsList);

        if (db_helper_delegate != null)
            db_helper_delegate.onXkcdResponse(comicsList);
    }

    /**
     * Returns the first run of digits in the text; a path like "/614/" gives "614". Text with no
     * digits makes nextInt throw.
     */
    public String urlToComicId(String url) {
        Scanner in = new Scanner(url).useDelimiter("[^0-9]+");
        int comic_number = in.nextInt();
        return "" + comic_number;
    }
}
