/*
 * Drives MainActivity and its ComicViewerFragment through links, drawer entries, swipes and menu
 * items, and checks pages, titles and stored comics against what ComicApiStub serves. Comics 1 to
 * 9 are in the database at start, and 10 to 12 are fetched when needed. Each test starts the app
 * with AppDriver and waits on the main looper for downloads, so results come through the same code
 * paths a user reaches.
 */
package com.valnonia.viewxkcd;

import static com.valnonia.viewxkcd.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /**
     * The viewer holds a stored comic and at least the three just below it, newest first; at the
     * newest stored comic, older ones follow at once.
     */
    static void assertAroundStoredComic(MainActivity activity) {
        List<Integer> numbers = viewer(activity).currentComicNumbersList;
        int first = numbers.get(0);
        // 1 to 9 are the comics stored in the database at start.
        assertTrue(first >= 1 && first <= 9);
        // E.g. if first is 2, at least 2 pages (2 and 1) are needed; if first is 7, at least 7, 6,
        // 5 and 4. Each later number is one less than the one before it.
        assertTrue(numbers.size() >= Math.min(4, first));
        for (int i = 0; i < numbers.size(); i++) {
            assertEquals(first - i, (int) numbers.get(i));
        }
        assertEquals(numbers.size(), pager(activity).getAdapter().getCount());
        assertEquals(0, pager(activity).getCurrentItem());
        // The title is "#", the number, " - " and the safe title, e.g. #4 - Umbrella Theory.
        assertEquals("#" + first + " - " + new XkcdDbHelper(activity).getComic("" + first).getSafeTitle(), title(activity));
    }

    @Test
    public void startShowsTheDrawerAndStoredComicsWithTheirImages() throws Exception {
        MainActivity activity = launch(launcherIntent()).get();
        assertAroundStoredComic(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        ImageView image = (ImageView) pager(activity).getChildAt(0).findViewById(R.id.image);
        // The first attached page holds a drawable 120 pixels wide, so the downloaded image, and
        // not null, reached the page.
        assertEquals(120, image.getDrawable().getIntrinsicWidth());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        String[] entries = {"Comics", "Latest", "Random", "Favorites"};
        assertEquals(entries.length, drawer.getAdapter().getCount());
        for (int i = 0; i < entries.length; i++) {
            // getView with a null convertView inflates a fresh row, so each entry is checked apart
            // from the rows the list has laid out.
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(entries[i], ((TextView) row.findViewById(R.id.drawer_text)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.drawer_icon)).getDrawable());
        }
    }

    @Test
    public void swipingToTheSecondToLastPageLoadsOlderComics() throws Exception {
        MainActivity activity = open("http://xkcd.com/8/").get();
        // A link to 8 shows 8 and the three below it: 8, 7, 6, 5.
        assertEquals(4, pager(activity).getAdapter().getCount());
        // Page 2 is second to last of four pages; reaching it adds the next four older comics, 4
        // to 1.
        pager(activity).setCurrentItem(2, false);
        waitFor(() -> pager(activity).getAdapter().getCount() == 8);
        assertEquals(List.of(8, 7, 6, 5, 4, 3, 2, 1), viewer(activity).currentComicNumbersList);
        assertEquals("#6 - Weekend Plans", title(activity));
    }

    @Test
    public void infoButtonHidesAfterAWhileAndATouchShowsIt() throws Exception {
        MainActivity activity = launch(launcherIntent()).get();
        View button = activity.findViewById(R.id.info_icon);
        assertEquals(View.VISIBLE, button.getVisibility());
        // After six seconds of main-looper time with no touch, the button has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, button.getVisibility());

        // A touch down anywhere on the drawer layout brings the button back within 300 ms.
        activity.findViewById(R.id.drawerLayout).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void infoButtonShowsTheAltTextUntilDone() throws Exception {
        MainActivity activity = open("http://xkcd.com/5/").get();
        activity.findViewById(R.id.info_icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title is the shown comic's safe title and its message is the comic's alt
        // text.
        assertEquals("Cat Logic", shadowOf(dialog).getTitle().toString());
        assertEquals("The box is the best gift; the gift is optional.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void drawerLatestShowsTheNewestComicAndFillsTheGap() throws Exception {
        MainActivity activity = open("http://xkcd.com/5/").get();
        tapDrawer(activity, 1);
        // Latest starts at the newest comic, 12, and shows three pages.
        waitFor(() -> pager(activity).getAdapter().getCount() == 3);
        assertEquals(List.of(12, 11, 10), viewer(activity).currentComicNumbersList);
        assertEquals("#12 - Night Sky", title(activity));
        XkcdDbHelper db = new XkcdDbHelper(activity);
        // The fetched comics are stored in the background, so the test waits until each number
        // reads back from the database.
        waitFor(() -> db.getComic("10").getNum() == 10 && db.getComic("11").getNum() == 11 && db.getComic("12").getNum() == 12);

        // Page 1 is second to last of three pages, so four older comics, 9 to 6, are added.
        pager(activity).setCurrentItem(1, false);
        waitFor(() -> pager(activity).getAdapter().getCount() == 7);
        assertEquals(List.of(12, 11, 10, 9, 8, 7, 6), viewer(activity).currentComicNumbersList);
    }

    @Test
    public void drawerRandomAndMenuRefreshReloadAroundAStoredComic() throws Exception {
        MainActivity activity = open("http://xkcd.com/9/").get();
        // Moving off page 0 first shows that Random, and later Refresh, both return the pager to
        // page 0.
        pager(activity).setCurrentItem(1, false);
        tapDrawer(activity, 2);
        waitForComics(activity);
        assertAroundStoredComic(activity);

        pager(activity).setCurrentItem(1, false);
        tapMenu(activity, R.id.action_refresh);
        waitForComics(activity);
        assertAroundStoredComic(activity);
    }

    @Test
    public void menuFavoriteTogglesTheStoredFlagAndTheItemTitle() throws Exception {
        MainActivity activity = open("http://xkcd.com/4/").get();
        tapMenu(activity, R.id.action_favorite);
        assertTrue(new XkcdDbHelper(activity).getComic("4").getFavorite());
        // openMenu prepares the menu again, so the item title reflects the new state.
        assertEquals("Unfavorite", openMenu(activity).findItem(R.id.action_favorite).getTitle().toString());
        tapMenu(activity, R.id.action_favorite);
        assertFalse(new XkcdDbHelper(activity).getComic("4").getFavorite());
        assertEquals("Favorite", openMenu(activity).findItem(R.id.action_favorite).getTitle().toString());
    }

    @Test
    public void menuShareSendsTheComicsTitleAndLink() throws Exception {
        MainActivity activity = open("http://xkcd.com/3/").get();
        tapMenu(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the safe title, a colon, and the comic's link on m.xkcd.com.
        assertEquals("The Long Queue: http://m.xkcd.com/3/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuOpenInBrowserTriesChromeThenAnyBrowser() throws Exception {
        MainActivity activity = open("http://xkcd.com/3/").get();
        tapMenu(activity, R.id.action_open_browser);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.xkcd.com/3/", view.getDataString());
        // The first try names the com.android.chrome package; with no activity checks, Robolectric
        // records the start even though nothing answers for that package.
        assertEquals("com.android.chrome", view.getPackage());

        // Without Chrome, any browser takes the link.
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes a start that resolves to no activity fail, as it would on a
        // device; the browser registered here with an http VIEW filter lets only the intent
        // without a package resolve.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, http);
        tapMenu(activity, R.id.action_open_browser);
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.xkcd.com/3/", view.getDataString());
        assertNull(view.getPackage());
        // The tap recorded just this one start, so the failed package-named try left nothing
        // behind.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void usageEventsGoToMixpanel() throws Exception {
        MainActivity activity = launch(launcherIntent()).get();
        tapDrawer(activity, 2);
        File queue = activity.getDatabasePath("mixpanel");
        // The queue is written asynchronously, so the test polls until the file exists and all
        // three events are in it.
        waitFor(() -> queue.exists() && tracked(queue, "MainActivity - onCreate called")
                && tracked(queue, "ComicViewerFragment - comic viewed") && tracked(queue, "MainActivity - drawer Random"));
    }

    /** Whether Mixpanel has queued the event for its server. */
    static boolean tracked(File queue, String event) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(queue.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // Each queued row's data holds the event as JSON, so a LIKE on the "event" key with
            // the name finds it; the database is opened read-only and closed on every call, so
            // polling leaves no handle open.
            return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM events WHERE data LIKE ?",
                    new String[]{"%\"event\":\"" + event + "\"%"}) > 0;
        } finally {
            db.close();
        }
    }

    @Test
    public void linksOpenStoredComicsAndFetchNewerOnes() throws Exception {
        MainActivity stored = open("http://xkcd.com/3/").get();
        // Comic 3 has only two comics below it, so there are three pages.
        assertEquals(List.of(3, 2, 1), viewer(stored).currentComicNumbersList);
        assertEquals("#3 - The Long Queue", title(stored));

        // The m.xkcd.com host is accepted too; 11 is not stored yet, so it is fetched, shown with
        // 10, 9 and 8, and saved.
        MainActivity newer = open("http://m.xkcd.com/11/").get();
        assertEquals(List.of(11, 10, 9, 8), viewer(newer).currentComicNumbersList);
        assertEquals("#11 - Spare Key", title(newer));
        assertEquals("Spare Key", new XkcdDbHelper(newer).getComic("11").getSafeTitle());

        // Pages without a comic number, such as the home page, are left to the browser.
        assertNull(newer.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://xkcd.com/")), 0));
    }

    @Test
    public void aLinkPastTheNewestComicShowsTheComicsThatExist() throws Exception {
        MainActivity activity = open("http://xkcd.com/14/").get();
        // The window from 14 down to 11 holds only 12 and 11, since 13 and 14 don't exist.
        assertEquals(List.of(12, 11), viewer(activity).currentComicNumbersList);
        assertEquals("#12 - Night Sky", title(activity));
    }

    @Test
    public void randomPicksEveryStoredNumberAndNoOther() {
        XkcdDbHelper db = new XkcdDbHelper(RuntimeEnvironment.getApplication());
        Set<Integer> picked = new TreeSet<Integer>();
        // With 500 draws, the chance that some stored number is never picked is about 9 ×
        // (8/9)^500, roughly 2e-25.
        for (int i = 0; i < 500; i++) {
            picked.add(db.parseComicMode("random"));
        }
        // The set must equal 1 to 9 exactly, so a number outside the stored ones also fails.
        assertEquals(Set.of(1, 2, 3, 4, 5, 6, 7, 8, 9), picked);
    }

    @Test
    public void drawerOpenShowsTheAppTitleAndClosingRestoresTheComics() throws Exception {
        MainActivity activity = open("http://xkcd.com/3/").get();
        HackyDrawerLayout drawer = (HackyDrawerLayout) activity.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        // While the drawer is open the toolbar shows the app name; closing the drawer puts the
        // comic title back.
        assertEquals("ViewXkcd", title(activity));
        drawer.closeDrawer(GravityCompat.START, false);
        assertEquals("#3 - The Long Queue", title(activity));
    }

    @Test
    public void recreatingTheActivityKeepsOneViewerAtTheShownComic() throws Exception {
        ActivityController<MainActivity> controller = open("http://xkcd.com/8/");
        // Page 1 of 8, 7, 6, 5 is comic 7, so after recreation the viewer must come back at 7, not
        // at the link's 8.
        pager(controller.get()).setCurrentItem(1, false);
        controller.recreate();
        MainActivity activity = controller.get();
        // A single child shows that the restored viewer was not joined by a second one.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());
        waitForComics(activity);
        assertEquals(List.of(7, 6, 5, 4), viewer(activity).currentComicNumbersList);
        assertEquals("#7 - Tall Stack", title(activity));
    }

    @Test
    public void withNoComicShownMenuDrawerAndLeavingDoNothing() throws Exception {
        // No comic from 20 down to 17 exists, so the viewer stays empty.
        startServer();
        // The explicit component skips resolving the link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://xkcd.com/20/"), RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = start(link);
        MainActivity activity = controller.get();
        waitFor(() -> !viewer(activity).isLoading);
        assertTrue(viewer(activity).currentComicNumbersList.isEmpty());
        tapMenu(activity, R.id.action_favorite);
        tapMenu(activity, R.id.action_share);
        tapMenu(activity, R.id.action_open_browser);
        // None of the three menu actions started an activity while no comic was shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        HackyDrawerLayout drawer = (HackyDrawerLayout) activity.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        assertEquals("ViewXkcd", title(activity));
        // Pausing with no comic shown must not throw.
        controller.pause();
    }
}
