/*
 * Shows comics one per page in a swipeable pager and loads more as the user nears the last page.
 * refreshAll resets all paging state and starts from a mode. "current", or a number above the
 * database's MAX_NUMBER, is fetched over HTTP by XkcdHttpApiHelper, which calls back
 * onXkcdResponse. Any other mode is read from the database three comics at a time. Every comic
 * then goes through parseXkcdComic, which records its number and starts a DrawHelper image
 * download; onImageDownload and addImageToView then add it as a page. currentPage indexes
 * currentComicNumbersList, and the menu actions, title and info dialog look up that comic in the
 * database by number.
 */
package com.valnonia.viewxkcd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ToxicBakery.viewpager.transforms.ScaleInOutTransformer;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ComicViewerFragment extends Fragment {
    private String TAG = ComicViewerFragment.class.getSimpleName();

    /**
     * Page index to comic number, in the order parseXkcdComic accepted the comics.
     */
    public List<Integer> currentComicNumbersList = new ArrayList<Integer>();

    private MainPagerAdapter pagerAdapter = null;
    public int currentPage = 0;
    /**
     * Starts above any comic number so the first comic added lowers it. After that it is the
     * lowest number shown, and paginate continues just below it.
     */
    private int lastImage = 100000;
    private HackyViewPager mViewPager;
    private boolean hasScrolled = false;
    private FrameLayout rootview;
    /**
     * When true, the next page setup fetches over HTTP with paginate(true) and then clears this
     * flag.
     */
    public boolean loadedCurrentComic = false;
    /**
     * True from the start of an HTTP fetch until onXkcdResponse has saved the results; updateTitle
     * does nothing meanwhile.
     */
    public boolean isLoading = false;
    public Handler timeoutHandler;
    XkcdDbHelper xkcdDbHelper;

    /**
     * Page indexes already set up by addImageToView, so each page is set up there at most once per
     * refresh.
     */
    public ArrayList<Integer> initializedComics = new ArrayList<Integer>();
    MixpanelAPI mixpanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Start mode is "random" unless the default_comic preference is something else and a last
        // comic was stored. An xkcd_url argument overrides both, and a restored viewer's last comic
        // overrides that.
        int last_comic = getActivity().getPreferences(Activity.MODE_PRIVATE).getInt("last_comic", 0);
        String xkcd_id = "random";
        if (!prefs.getString("default_comic", "random").equals("random")) {
            if (last_comic != 0) {
                xkcd_id = "" + last_comic;
            }
        }
        if (getArguments() != null) {
            String xkcd_url = getArguments().getString("xkcd_url");
            XkcdHttpApiHelper xkcd = new XkcdHttpApiHelper();
            // A supplied xkcd_url replaces the mode chosen from preferences with the id taken from
            // that URL.
            xkcd_id = xkcd.urlToComicId(xkcd_url);
        }
        // A viewer restored after a configuration change goes on at the comic it showed, which
        // MainActivity stored on pause.
        if (savedInstanceState != null && last_comic != 0) {
            xkcd_id = "" + last_comic;
        }

        timeoutHandler = new Handler();
        mixpanel = MixpanelAPI.getInstance(getActivity(), getResources().getString(R.string.mixpanel_token));
        try {
            JSONObject props = new JSONObject();
            props.put("comicMode", xkcd_id);
            mixpanel.track("ComicViewerFragment - onCreate called", props);
        } catch (JSONException e) {
            Log.e("MYAPP", "Unable to add properties to JSONObject", e);
        }
        rootview = (FrameLayout) inflater.inflate(R.layout.fragment_comic_viewer, container, false);
        // Must exist before refreshAll, which reads MAX_NUMBER and queries comics through it.
        xkcdDbHelper = new XkcdDbHelper(getActivity());
        refreshAll(xkcd_id);
        return rootview;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_comic_viewer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // While no comic is shown, the favorite title is left as the menu defines it.
        if (currentComicNumbersList.size() > currentPage) {
            XkcdComic comic = xkcdDbHelper.getComic("" + currentComicNumbersList.get(currentPage));


            MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
            if (comic.getFavorite()) {
                favoriteItem.setTitle(R.string.action_unfavorite);
            } else {
                favoriteItem.setTitle(R.string.action_favorite);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks are independent ifs, but each id matches at most one of them.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_share) {
            shareImage();
        }
        if (id == R.id.action_refresh) {
            refreshAll("random");
        }
        if (id == R.id.action_open_browser) {
            openInBrowser();
        }
        if (id == R.id.action_favorite) {
            toggleFavorite();
        }
        if (id == R.id.action_settings) {
            openSettings();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the pager adapter, so every earlier page is dropped. The page list, initialized
     * pages, currentPage and lastImage are reset before anything is loaded.
     */
    public void refreshAll(String mode) {
        int comic_number;
        try {
            // Non-numeric modes such as "random" or "current" become 0, so they never take the
            // above-MAX_NUMBER branch.
            comic_number = Integer.parseInt(mode);
        } catch (NumberFormatException e) {
            comic_number = 0;
        }
        lastImage = 100000;
        pagerAdapter = new MainPagerAdapter(this);
        mViewPager = (HackyViewPager) rootview.findViewById(R.id.view_pager);
        mViewPager.setAdapter(pagerAdapter);

        mViewPager.setPageTransformer(true, new ScaleInOutTransformer());
        if (getActivity() != null) {
            getActivity().setTitle("ViewXkcd");
        }
        initializedComics.clear();
        currentComicNumbersList.clear();
        currentPage = 0;
        rootview.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        // The latest comic, and numbers beyond what the database holds, go to HTTP. For example,
        // with MAX_NUMBER 1500, "1510" is fetched while "1400" and "random" are read from the
        // database.
        if (mode == "current") {
            XkcdHttpApiHelper xkcd = new XkcdHttpApiHelper();
            xkcd.comic_viewer_delegate = ComicViewerFragment.this;
            xkcd.execute(mode);
            isLoading = true;
        } else if (comic_number > xkcdDbHelper.MAX_NUMBER) {
            Log.d(TAG, "comic number is greater than max: " + comic_number);
            XkcdHttpApiHelper xkcd = new XkcdHttpApiHelper();
            xkcd.comic_viewer_delegate = ComicViewerFragment.this;
            xkcd.execute(mode);
            isLoading = true;
        } else {
            List<XkcdComic> comicsList = xkcdDbHelper.getComics(mode, 3);
            for (XkcdComic comic : comicsList) {
                parseXkcdComic(comic);
            }
        }
    }

    /**
     * Each comic is saved before it is parsed, because page setup and the title read the comic
     * back from the database by number. The highest number fetched raises MAX_NUMBER through
     * updateWithLatest when it is beyond it.
     */
    public void onXkcdResponse(List<XkcdComic> result) {
        int latestFetched = 0;
        for (XkcdComic comic : result) {
            if (latestFetched < comic.getNum()) {
                latestFetched = comic.getNum();
            }
            xkcdDbHelper.saveComic(comic);
            parseXkcdComic(comic);
        }
        Log.d(TAG, "Latest Image fetched from API: " + latestFetched + " | MAX NUMBER: " + xkcdDbHelper.MAX_NUMBER);
        if (latestFetched > xkcdDbHelper.MAX_NUMBER) {
            xkcdDbHelper.updateWithLatest(latestFetched);
        }
        isLoading = false;
    }

    public void parseXkcdComic(XkcdComic comic) {
        parseXkcdComic(comic, "right");
    }

    public void parseXkcdComic(XkcdComic comic, String direction) {
        Log.d(TAG, "add comic: " + comic);
        // Duplicate numbers are ignored, so a comic reached by both a fetch and a database page
        // gets only one page.
        if (!currentComicNumbersList.contains(comic.getNum())) {
            currentComicNumbersList.add(comic.getNum());
            DrawHelper drawHelper = new DrawHelper();
            drawHelper.comic_viewer_delegate = ComicViewerFragment.this;
            // Keeps lastImage at the lowest number seen, which is where paginate resumes.
            if (lastImage > comic.getNum()) {
                lastImage = comic.getNum();
            }
            Log.d(TAG, "currentComicsList: " + currentComicNumbersList.toString());
            drawHelper.execute(comic.getImg(), direction);
        }
    }

    public void onImageDownload(Drawable drawable, String direction) {
        // Images that arrive after the fragment is detached, or while the root view is hidden, are
        // dropped.
        if (getActivity() != null && rootview.getVisibility() == View.VISIBLE) {
            addImageToView(drawable, direction);
        }
    }

    public void paginate() {
        paginate(false);
    }

    public void paginate(boolean latest) {
        // The next batch starts one below the lowest comic shown.
        int next_image = lastImage - 1;
        Log.d(TAG, "Next Image: " + next_image);
        if (latest) {
            XkcdHttpApiHelper xkcd = new XkcdHttpApiHelper();
            // The count of numbers strictly between MAX_NUMBER and lastImage. For example,
            // lastImage 1510 and MAX_NUMBER 1500 give 9, the numbers 1501 to 1509, with the fetch
            // starting at 1509.
            xkcd.return_count = lastImage - xkcdDbHelper.MAX_NUMBER - 1;
            xkcd.comic_viewer_delegate = ComicViewerFragment.this;
            xkcd.execute("" + next_image);
        } else {
            List<XkcdComic> comicsList = xkcdDbHelper.getComics("" + next_image, 3);
            for (XkcdComic comic : comicsList) {
                parseXkcdComic(comic);
            }
        }
    }

    public void addImageToView(Drawable drawable, String direction) {
        // A fresh container for each page.
        FrameLayout imageContainer = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.image_container, null);

        // The drawable is added before the view, which shows it.
        pagerAdapter.addDrawable(drawable);
        // Pages are appended unless "left" is given; parseXkcdComic passes "right" by default.
        if (direction == "left") {
            Log.d(TAG, "Adding it to left side");
            pagerAdapter.addView(imageContainer, 0);
        } else {
            pagerAdapter.addView(imageContainer);
        }
        pagerAdapter.notifyDataSetChanged();

        // The spinner shown by refreshAll is hidden once any page exists.
        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        // Only the page current when an image arrives is set up here; later pages are set up by
        // the page-change listener.
        if (!initializedComics.contains(currentPage)) {
            initializedComics.add(currentPage);
            setupPageContents(currentPage);
        }

        // The listener is replaced on every image added, but each replacement behaves the same.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                hasScrolled = true;
                currentPage = position;
                setupPageContents(currentPage);
                Log.d(TAG, "CurrentPage: " + currentPage);
                // Reaching the second-to-last page loads the next batch. For example, with 3
                // pages, selecting page 1 gives 1 + 2 == 3, which triggers paginate. The test is
                // for equality only.
                if (currentPage + 2 == pagerAdapter.getCount()) {
                    paginate();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                FloatingActionButton infoButton = (FloatingActionButton) getView().findViewById(R.id.info_icon);
                switch (state) {
                    // The info button hides while the user drags and reappears when the pager
                    // comes to rest.
                    case ViewPager.SCROLL_STATE_IDLE:
                        showButton(infoButton);
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        hideButton(infoButton);
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });
    }

    public void openSettings() {
        Intent intent = new Intent(getActivity(), PreferenceActivity.class);
        startActivity(intent);
    }

    public void toggleFavorite() {

        // Only the database is updated. The menu title follows because onPrepareOptionsMenu reads
        // the flag from the database. While the first comic is loading there is none to change.
        if (currentComicNumbersList.size() <= currentPage)
            return;
        XkcdComic comic = xkcdDbHelper.getComic("" + currentComicNumbersList.get(currentPage));
        comic.setFavorite(!comic.getFavorite());
        xkcdDbHelper.saveComic(comic);
    }

    public void shareImage() {
        // Nothing to share until a comic is shown.
        if (currentComicNumbersList.size() <= currentPage)
            return;
        XkcdComic comic = xkcdDbHelper.getComic("" + currentComicNumbersList.get(currentPage));

        String message = comic.getSafeTitle();
        message += ": " + "http://m.xkcd.com/" + comic.getNum() + "/";

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(share, "Share this comic"));
    }

    public void openInBrowser() {
        // Nothing to open until a comic is shown.
        if (currentComicNumbersList.size() <= currentPage)
            return;
        XkcdComic comic = xkcdDbHelper.getComic("" + currentComicNumbersList.get(currentPage));

        String url = "http://www.xkcd.com/" + comic.getNum() + "/";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Chrome is tried first. If it is missing, the package is cleared so any app that handles
        // the URL can open it.
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setPackage(null);
            startActivity(intent);
        }
    }

    public void updateTitle() {
        // Skipped during a fetch, when the current page may not be in the database yet, and while
        // no comic is shown, as after a failed fetch.
        if (!isLoading && currentComicNumbersList.size() > currentPage) {
            final XkcdComic comic = xkcdDbHelper.getComic("" + currentComicNumbersList.get(currentPage));

            getActivity().setTitle("#" + comic.getNum() + " - " + comic.getSafeTitle());
        }
    }

    /**
     * Acts only when the button is hidden. Pending callbacks on timeoutHandler, including an
     * earlier auto-hide, are removed before the button is shown and zoomed in, and a new hide is
     * scheduled 5 seconds later.
     */
    public void showButton(final FloatingActionButton button) {
        if (button.getVisibility() == View.INVISIBLE || button.getVisibility() == View.GONE) {
            timeoutHandler.removeCallbacksAndMessages(null);
            Runnable showButtonRunnable = new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(View.VISIBLE);
                }
            };
            showButtonRunnable.run();
            YoYo.with(Techniques.ZoomIn).duration(100).playOn(button);
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideButton(button);
                }
            }, 5000);
        }
    }

    /**
     * The zoom-out runs for 100 ms and the button becomes INVISIBLE after 200 ms. This hide is
     * posted on a separate Handler, so showButton's removeCallbacksAndMessages does not cancel it.
     */
    public void hideButton(final FloatingActionButton button) {
        if (button.getVisibility() == View.VISIBLE) {
            Runnable hideButtonRunnable = new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(View.INVISIBLE);
                }
            };
            YoYo.with(Techniques.ZoomOut).duration(100).playOn(button);
            Handler h = new Handler();
            h.postDelayed(hideButtonRunnable, 200);
        }
    }

    public void setupPageContents(int pos) {
        // Does nothing while the root is hidden or pos has no comic yet.
        if (rootview.getVisibility() == View.VISIBLE && currentComicNumbersList.size() - 1 >= pos) {
            try {
                JSONObject props = new JSONObject();
                props.put("comicId", currentComicNumbersList.get(pos));
                mixpanel.track("ComicViewerFragment - comic viewed", props);
            } catch (JSONException e) {
                Log.e("ViewXkcd", "Unable to add properties to JSONObject", e);
            }
            final XkcdComic comic = xkcdDbHelper.getComic("" + currentComicNumbersList.get(pos));
            // The title is set from pos at once. updateTitle then sets it again from currentPage
            // when no fetch is running.
            getActivity().setTitle("#" + comic.getNum() + " - " + comic.getSafeTitle());
            updateTitle();
            FloatingActionButton infoButton = (FloatingActionButton) getView().findViewById(R.id.info_icon);
            // The info button is shown automatically only until the user first swipes; after that
            // it follows the scroll state.
            if (!hasScrolled) {
                showButton(infoButton);
            }
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures this page's comic, so the dialog shows the page last
                    // set up.
                    showComicDetailsDialog(comic);
                }
            });
            if (loadedCurrentComic) {
                paginate(loadedCurrentComic);
                loadedCurrentComic = false;
            }
            // With MAX_NUMBER as the only page, nothing would trigger the near-the-end check, so
            // older comics are loaded from the database here.
            if (currentComicNumbersList.get(pos) == xkcdDbHelper.MAX_NUMBER && pagerAdapter.getCount() == 1) {
                paginate();
            }
        }
    }

    /**
     * Requires a shown comic; with currentPage past the list's end, get throws
     * IndexOutOfBoundsException.
     */
    public int getCurrentComicNumber() {
        return currentComicNumbersList.get(currentPage);
    }

    /**
     * The dialog shows the alt text under the safe title; "Done", back and outside taps all
     * dismiss it.
     */
    public void showComicDetailsDialog(XkcdComic comic) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(comic.getAlt());
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Done",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setTitle(comic.getSafeTitle());
        AlertDialog alert = builder.create();
        alert.show();
    }
}
