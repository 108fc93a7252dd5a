/*
 * Hosts one comic viewer fragment under a toolbar with a navigation drawer, and routes every way
 * of choosing a comic into that one viewer. A VIEW intent's data string goes to the viewer as its
 * "xkcd_url" argument. Drawer entries either load the latest or a random comic directly, or open a
 * list or favorites activity whose picked number returns through onActivityResult. initView must
 * run before initDrawer, and the toggle it builds is synced in onPostCreate. On pause, the number
 * of the comic on screen is saved as "last_comic" in this activity's private preferences.
 */
package com.valnonia.viewxkcd;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class MainActivity extends ActionBarActivity {
    /**
     * Set to this activity in onCreate.
     */
    Context context;
    private Toolbar toolbar;
    private HackyDrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The single viewer that drawer clicks and picker results all load into; after recreation it
     * is swapped for the instance the fragment manager restored.
     */
    ComicViewerFragment comicViewerFragment = null;
    MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The Mixpanel token comes from a string resource; each drawer choice is then tracked
        // under its own event name.
        String projectToken = getResources().getString(R.string.mixpanel_token);
        mixpanel = MixpanelAPI.getInstance(this, projectToken);
        mixpanel.track("MainActivity - onCreate called");

        context = this;

        comicViewerFragment = new ComicViewerFragment();
        // catch intents and handle them

        Intent intent = getIntent();
        String action = intent.getAction();

        // Only VIEW launches carry a URL; any other launch leaves the new viewer with no
        // arguments.
        if (Intent.ACTION_VIEW.equals(action)) {
            Bundle launch_args = new Bundle();
            launch_args.putString("xkcd_url", intent.getDataString());
            comicViewerFragment.setArguments(launch_args);
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // After a configuration change the fragment manager has already restored the viewer, so
        // that one is kept and no second viewer is added.
        ComicViewerFragment restored = (ComicViewerFragment) getFragmentManager().findFragmentByTag("COMIC_VIEWER_FRAGMENT");
        if (restored != null) {
            comicViewerFragment = restored;
        } else {
            ft.add(R.id.fragment_container, comicViewerFragment, "COMIC_VIEWER_FRAGMENT").commit();
        }

        Log.d("mainActivity", "Starting Activity");

        // initView runs first because initDrawer builds the toggle from the drawerLayout and
        // toolbar fields that initView looks up.
        initView();
        initDrawer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After state restore, syncState matches the toggle icon to whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void initView() {
        ListView leftDrawerList;
        leftDrawerList = (ListView) findViewById(R.id.left_drawer);
        toolbar = (Toolbar) findViewById(R.id.custom_toolbar);
        drawerLayout = (HackyDrawerLayout) findViewById(R.id.drawerLayout);

        // Each label's index matches the icon at the same index and the case number in the click
        // switch below.
        String[] leftSliderStrings = {
                "Comics",
                "Latest",
                "Random",
                "Favorites"
        };
        Integer[] leftSliderImages = {
                R.drawable.ic_list_purple_100_48dp,
                R.drawable.ic_new_releases_purple_100_48dp,
                R.drawable.ic_shuffle_purple_100_48dp,
                R.drawable.ic_favorite_accent_800_48dp
        };

        //Populating the ListView.
        ArrayAdapter<String> leftDrawerAdapter = new LeftDrawerAdapter(this, leftSliderStrings, leftSliderImages);
        leftDrawerList.setAdapter(leftDrawerAdapter);

        leftDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Positions 0 and 3 open a picker activity whose answer returns through
                // onActivityResult; 1 and 2 load straight into the viewer. The drawer closes after
                // any click, including a position no case handles.
                switch (position) {
                    case 0:
                        mixpanel.track("MainActivity - drawer Comics");
                        Intent intent = new Intent(MainActivity.this, SearchableActivity.class);
                        startActivityForResult(intent, PICK_COMIC_REQUEST);
                        break;
                    case 1:
                        mixpanel.track("MainActivity - drawer Latest");
                        showComicViewerFragment("current");
                        break;
                    case 2:
                        mixpanel.track("MainActivity - drawer Random");
                        showComicViewerFragment("random");
                        break;
                    case 3:
                        mixpanel.track("MainActivity - drawer Favorites");
                        Intent favIntent = new Intent(MainActivity.this, FavoriteComicsActivity.class);
                        startActivityForResult(favIntent, PICK_COMIC_REQUEST);
                        break;
                }
                drawerLayout.closeDrawer(findViewById(R.id.nav_drawer));
            }
        });

        // The action bar is replaced only when the layout contains the custom toolbar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * The mode goes unchanged to refreshAll, whether it is "current", "random" or a number string
     * from a picker. loadedCurrentComic becomes true only for "current".
     */
    private void showComicViewerFragment(String mode) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, comicViewerFragment).commit();
        comicViewerFragment.loadedCurrentComic = mode.equals("current");
        comicViewerFragment.refreshAll(mode);
    }

    /**
     * Puts a new preferences fragment into the viewer's container, so the viewer leaves the screen
     * until showComicViewerFragment puts it back.
     */
    private void showPreferencesFragment(String mode) {
        CustomPreferencesFragment prefFrag = new CustomPreferencesFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, prefFrag).commit();
    }

    /**
     * The toggle links the drawer to the toolbar's menu button. Opening shows the app name as the
     * title; closing restores the comic title only while the viewer is visible.
     */
    private void initDrawer() {

        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (comicViewerFragment.isVisible())
                    comicViewerFragment.updateTitle();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setTitle("ViewXkcd");
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Clicks on the drawer's menu button are consumed here; all other items go to the default
        // handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Both picker activities use this one request code, so a single case handles either result.
     */
    private static final int PICK_COMIC_REQUEST = 10;

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (PICK_COMIC_REQUEST):
                // Only an OK result loads a comic; the picker returns the chosen number as the
                // string extra "COMIC_NUMBER", and a cancelled pick leaves the viewer as it was.
                if (resultCode == Activity.RESULT_OK) {
                    String comic_number = data.getStringExtra("COMIC_NUMBER");
                    Log.d("Selected Comic", comic_number);
                    showComicViewerFragment("" + comic_number);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // getPreferences gives a preferences file private to this activity.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Before the first comic is shown there is no current comic, and the stored one stays.
        if (comicViewerFragment.currentComicNumbersList.size() > comicViewerFragment.currentPage)
            editor.putInt("last_comic", comicViewerFragment.getCurrentComicNumber());
        // Runs even when nothing was put, leaving the stored value unchanged.
        editor.commit();
    }

}
