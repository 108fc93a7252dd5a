/*
 * Changes the default_comic setting through the real settings screen, then checks what it stores
 * and what the next start shows. chooseDefaultComic goes through the menu, the settings activity,
 * the first preference row and the choice dialog, running the looper after each tap so that the
 * dialog exists and the value is saved.
 */
package com.valnonia.viewxkcd;

import static com.valnonia.viewxkcd.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens Settings from the menu and picks an entry of the default_comic list. */
    static void chooseDefaultComic(MainActivity main, int entry) throws Exception {
        tapMenu(main, R.id.action_settings);
        PreferenceActivity settings = (PreferenceActivity) start(shadowOf(main).getNextStartedActivity()).get();
        CustomPreferencesFragment fragment = (CustomPreferencesFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference preference = (ListPreference) fragment.findPreference("default_comic");
        // Every test starts with fresh preferences, so the list starts at random.
        assertEquals("random", preference.getValue());
        ListView screen = (ListView) fragment.getView().findViewById(android.R.id.list);
        screen.performItemClick(screen.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Entry 1 stores last, as the first test checks.
        choices.performItemClick(choices.getChildAt(entry), entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsChooseTheComicShownAtStart() throws Exception {
        MainActivity main = launch(launcherIntent()).get();
        chooseDefaultComic(main, 1);
        assertEquals("last", PreferenceManager.getDefaultSharedPreferences(main).getString("default_comic", null));
    }

    @Test
    public void withLastComicChosenTheNextStartShowsTheComicLeftAt() throws Exception {
        ActivityController<MainActivity> first = launch(launcherIntent());
        chooseDefaultComic(first.get(), 1);
        first.destroy();

        ActivityController<MainActivity> viewed = open("http://xkcd.com/5/");
        // Page 1 of 5, 4, 3, 2 is comic 4, the comic the viewer is left at.
        pager(viewed.get()).setCurrentItem(1, false);
        waitForComics(viewed.get());
        // The full pause, stop and destroy sequence runs before the next launch, so whatever the
        // app saves on leaving is in place.
        viewed.pause().stop().destroy();

        MainActivity next = launch(launcherIntent()).get();
        // With last chosen, the launcher start opens at 4 and the three below it, not at a random
        // comic.
        assertEquals(List.of(4, 3, 2, 1), viewer(next).currentComicNumbersList);
        assertEquals("#4 - Umbrella Theory", title(next));
    }
}
