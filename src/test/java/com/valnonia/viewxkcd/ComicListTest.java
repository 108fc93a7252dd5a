/*
 * Checks the comic lists started from the drawer. The full list filters by text, toggles a comic's
 * favorite star and returns the tapped comic to the viewer; the favorites list holds only starred
 * comics. The helpers read rows by child index, which matches the row position because the lists
 * are never scrolled.
 */
package com.valnonia.viewxkcd;

import static com.valnonia.viewxkcd.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComicListTest {

    /** Taps a drawer entry and starts the list activity it asks for. */
    static SearchableActivity openList(MainActivity main, int drawerEntry) throws Exception {
        tapDrawer(main, drawerEntry);
        // The drawer starts the list for a result, so the intent comes from the recorded
        // for-result starts and is then run with start.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return (SearchableActivity) start(intent).get();
    }

    static ListView rows(Activity list) {
        return (ListView) list.findViewById(R.id.comic_list);
    }

    static String row(Activity list, int position) {
        return ((TextView) rows(list).getChildAt(position).findViewById(R.id.comic_title)).getText().toString();
    }

    static int star(Activity list, int position) {
        ImageView star = (ImageView) rows(list).getChildAt(position).findViewById(R.id.comic_favorite);
        // Identifies the star by the drawable resource it was built from.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    /** Taps a row and hands its result back to the viewer, as the system does. */
    static void choose(MainActivity main, Activity list, int position) {
        rows(list).performItemClick(rows(list).getChildAt(position), position, position);
        ShadowActivity shadow = shadowOf(list);
        assertTrue(list.isFinishing());
        // receiveResult passes the finished list's result code and intent to MainActivity, as the
        // system would between the two activities.
        shadowOf(main).receiveResult(list.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void comicsListFiltersTogglesStarsAndShowsTheTappedComic() throws Exception {
        MainActivity main = open("http://xkcd.com/9/").get();
        SearchableActivity list = openList(main, 0);
        assertEquals("Comics", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        // Nine stored comics, newest first, so row 0 is comic 9.
        assertEquals(9, rows(list).getCount());
        assertEquals("9 - Late Train", row(list, 0));
        assertEquals(R.drawable.ic_favorite_outline_accent_800_48dp, star(list, 0));

        EditText search = (EditText) list.findViewById(R.id.search_field);
        // Matching ignores case, since QUEUE finds The Long Queue; filtering finishes off the main
        // thread, which is why each change is followed by a wait.
        search.setText("QUEUE");
        waitFor(() -> rows(list).getCount() == 1);
        assertEquals("3 - The Long Queue", row(list, 0));
        // A digit matches comic numbers as well as titles; only Cat Logic, number 5, matches "5".
        search.setText("5");
        waitFor(() -> rows(list).getCount() == 1 && row(list, 0).equals("5 - Cat Logic"));
        search.setText("");
        waitFor(() -> rows(list).getCount() == 9);

        // Row 2 is comic 7 (9, 8, 7). The database changes at once, but the star changes only
        // after the looper runs.
        rows(list).getChildAt(2).findViewById(R.id.comic_favorite).performClick();
        assertTrue(list.myDbHelper.getComic("7").getFavorite());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_favorite_accent_800_48dp, star(list, 2));

        // Row 5 is comic 4 (9 down to 4), so the viewer reloads at 4 with the three below it.
        choose(main, list, 5);
        waitForComics(main);
        assertEquals(List.of(4, 3, 2, 1), viewer(main).currentComicNumbersList);
        assertEquals("#4 - Umbrella Theory", title(main));
    }

    @Test
    public void favoritesListsOnlyFavoritesAndShowsTheTappedOne() throws Exception {
        MainActivity main = open("http://xkcd.com/7/").get();
        tapMenu(main, R.id.action_favorite);
        // Page 2 of 7, 6, 5, 4 is comic 5, so the viewer is away from the favorite when the list
        // is opened.
        pager(main).setCurrentItem(2, false);
        waitForComics(main);
        assertEquals("#5 - Cat Logic", title(main));

        SearchableActivity favorites = openList(main, 3);
        assertTrue(favorites instanceof FavoriteComicsActivity);
        assertEquals("Favorites", ((Toolbar) favorites.findViewById(R.id.toolbar)).getTitle());
        assertEquals(1, rows(favorites).getCount());
        assertEquals("7 - Tall Stack", row(favorites, 0));
        assertEquals(R.drawable.ic_favorite_accent_800_48dp, star(favorites, 0));

        choose(main, favorites, 0);
        waitForComics(main);
        assertEquals(List.of(7, 6, 5, 4), viewer(main).currentComicNumbersList);
        // Choosing a comic moves the pager back to page 0, at comic 7.
        assertEquals(0, pager(main).getCurrentItem());
        assertEquals("#7 - Tall Stack", title(main));
    }
}
