/*
 * Helpers that drive the whole app under Robolectric. startServer brings up ComicApiStub from the
 * stubs directory, launch resolves an intent to its activity, start builds and runs that activity,
 * and waitFor and waitForComics run the main looper until asynchronous work has posted its
 * results. The tap and menu helpers act on the real views and then run the looper once, so their
 * effects are in place when they return.
 */
package com.valnonia.viewxkcd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import comicapi.ComicApiStub;

/**
 * Runs the app as a user does: the comic API stand-in serving, MainActivity started from the
 * manifest's launcher intent or a link, and the main looper run until the background work is done.
 */
class AppDriver {
    /**
     * Static, so a single server serves every test class run in the same JVM.
     */
    private static boolean serverChecked = false;

    /**
     * synchronized so that two callers can't both find serverChecked false and start the server
     * twice; the flag is set only after start returns, so a failed start is tried again by the
     * next caller.
     */
    static synchronized void startServer() throws Exception {
        if (!serverChecked) {
            ComicApiStub.start(Paths.get("stubs"));
            serverChecked = true;
        }
    }

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Starts MainActivity from the intent, as the system would, with the stand-in serving, and waits
     * for its comics.
     */
    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        startServer();
        if (intent.getComponent() == null) {
            // A link reaches the activity whose intent filter in the manifest takes it.
            ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
            intent.setClassName(target.packageName, target.name);
        }
        ActivityController<MainActivity> controller = start(intent);
        // setup has already run the activity to resumed, but its comics arrive later, so launch
        // waits until the viewer is filled.
        waitForComics(controller.get());
        return controller;
    }

    /** Starts the activity that the intent names. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // The class comes from the intent's component name, so the caller picks the type T; a
        // wrong T shows only as a ClassCastException where the result is used.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens a comic link from outside the app. */
    static ActivityController<MainActivity> open(String url) throws Exception {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    static ComicViewerFragment viewer(MainActivity activity) {
        return (ComicViewerFragment) activity.getFragmentManager().findFragmentByTag("COMIC_VIEWER_FRAGMENT");
    }

    static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.view_pager);
    }

    static String title(Activity activity) {
        // The concatenation turns a null title into "null" instead of throwing.
        return "" + ((Toolbar) activity.findViewById(R.id.custom_toolbar)).getTitle();
    }

    /** Loading ends when every comic of the viewer has its page and no fetch is running. */
    static void waitForComics(MainActivity activity) {
        ComicViewerFragment viewer = viewer(activity);
        waitFor(() -> !viewer.isLoading && !viewer.currentComicNumbersList.isEmpty()
                && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && pager(activity).getAdapter().getCount() == viewer.currentComicNumbersList.size());
    }

    /** Runs the main looper, letting background threads work between runs, until done holds. */
    static void waitFor(BooleanSupplier done) {
        // Polls for up to 20 seconds; the condition is checked after each idle and before the
        // timeout, so a result posted during the last pass still counts.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // The sleep gives background threads, such as AsyncTask workers, time to finish
                // and post to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void tapDrawer(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // getChildAt counts visible rows, so position equals the child index only while the list
        // is scrolled to its top; the position is passed as the id as well.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the toolbar's overflow menu, which prepares its items anew. */
    static Menu openMenu(MainActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.custom_toolbar);
        toolbar.showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return toolbar.getMenu();
    }

    static void tapMenu(MainActivity activity, int id) {
        openMenu(activity).performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
