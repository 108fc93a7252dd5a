/*
 * Reuses the searchable comic list screen for favorites: the list comes from the database helper's
 * getFavorites and the toolbar reads "Favorites".
 */
package com.valnonia.viewxkcd;

import android.support.v7.widget.Toolbar;
import android.util.Log;

import java.util.ArrayList;

public class FavoriteComicsActivity extends SearchableActivity {

    private static final String TAG = FavoriteComicsActivity.class.getSimpleName();

    @Override
    public ArrayList<XkcdComic> getComicsList(){
        ArrayList<XkcdComic> comics = myDbHelper.getFavorites();
        Log.d(TAG, "got favorites: "+comics);

        return comics;
    }

    @Override
    public void setActivityTitle(Toolbar toolbar){
        toolbar.setTitle("Favorites");
    }

}
