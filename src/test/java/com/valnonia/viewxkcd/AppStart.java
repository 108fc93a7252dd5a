/*
 * Prints the title, each drawer entry, the number, safe title and image URL of every page, and the
 * size of each image attached to the pager, all after launch has waited for the comics.
 */
package com.valnonia.viewxkcd;

import static com.valnonia.viewxkcd.AppDriver.*;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not a test (its name keeps it out of the test run): starts the comic API
 * stand-in when none runs, launches MainActivity from the manifest's launcher intent under
 * Robolectric, runs it until its comics are loaded and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(launcherIntent()).get();
        System.out.println("Title: " + title(activity));
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("Drawer: " + drawer.getAdapter().getItem(i));
        }
        ComicViewerFragment viewer = viewer(activity);
        XkcdDbHelper db = new XkcdDbHelper(activity);
        for (int page = 0; page < pager(activity).getAdapter().getCount(); page++) {
            // Once waitForComics has returned, pages and currentComicNumbersList line up one to
            // one, so page i shows the i-th number and page 1 is the newest comic.
            XkcdComic comic = db.getComic("" + viewer.currentComicNumbersList.get(page));
            System.out.println("Page " + (page + 1) + ": #" + comic.getNum() + " - " + comic.getSafeTitle() + " (" + comic.getImg() + ")");
        }
        // The pager attaches only the pages next to the current one, so with many pages this
        // prints fewer sizes than there are pages.
        for (int i = 0; i < pager(activity).getChildCount(); i++) {
            Drawable image = ((ImageView) pager(activity).getChildAt(i).findViewById(R.id.image)).getDrawable();
            System.out.println("Image laid out in the pager: " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
        }
    }
}
