/*
 * Fetches one image over HTTP on a background thread and reports it on the main thread to the
 * ComicViewerFragment set as comic_viewer_delegate, together with the side string the task was
 * started with.
 */
package com.valnonia.viewxkcd;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.InputStream;

/**
 * params[0] is an image URL and params[1] the side of the pager it goes to. The image is
 * downloaded in the background and handed to the viewer with that side; a failed download hands
 * on null, so the page still lines up with its comic.
 */
public class DrawHelper extends AsyncTask<String, Void, Drawable> {
    private static final String TAG = DrawHelper.class.getSimpleName();
    public ComicViewerFragment comic_viewer_delegate = null;
    private String direction;

    @Override
    protected Drawable doInBackground(String... params) {
        // Kept in a field because onPostExecute receives only the drawable; AsyncTask makes this
        // background write visible on the main thread there.
        direction = params[1];
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(new HttpGet(params[0]));
            InputStream in = response.getEntity().getContent();
            try {
                return Drawable.createFromStream(in, params[0]);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "image download failed: " + params[0], e);
        } finally {
            // Runs on success and failure alike, so the client's connections are closed once the
            // stream has been read or the request has failed.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        // With no delegate set, the downloaded image is dropped.
        if (comic_viewer_delegate != null)
            comic_viewer_delegate.onImageDownload(drawable, direction);
    }
}
