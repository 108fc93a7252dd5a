/*
 * Builds the list from XkcdDbHelper's stored comics in a ComicListAdapter, narrows it as the
 * search field changes and returns the tapped comic as this activity's result. getComicsList fixes
 * which comics are listed and setActivityTitle fixes the toolbar title.
 */
package com.valnonia.viewxkcd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Searchable list of the stored comics. A tapped row ends the activity with the comic's number as
 * "COMIC_NUMBER", which MainActivity shows.
 */
public class SearchableActivity extends ActionBarActivity {
    public XkcdDbHelper myDbHelper;
    private ComicListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable);
        // Created before the adapter is built, because getComicsList reads from it.
        myDbHelper = new XkcdDbHelper(this);

        setActivityTitle((Toolbar) findViewById(R.id.toolbar));

        adapter = new ComicListAdapter(this, R.layout.searchable_listview_item, getComicsList());
        ListView list = (ListView) findViewById(R.id.comic_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // position counts rows as they are currently shown, filtered or not; e.g. with all
                // nine stored comics listed newest first, position 5 is comic 4. The number goes
                // back as a string.
                result.putExtra("COMIC_NUMBER", "" + adapter.getItem(position).getNum());
                setResult(Activity.RESULT_OK, result);
                // Finishing right after setResult is what delivers the result to the caller's
                // onActivityResult.
                finish();
            }
        });

        ((EditText) findViewById(R.id.search_field)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change filters the full list again; Android filters run asynchronously, so
                // the rows update a moment later.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Every stored comic, newest first. No stored number is above the highest, so that many rows
     * hold them all.
     */
    public ArrayList<XkcdComic> getComicsList() {
        return myDbHelper.getComics(myDbHelper.MAX_NUMBER);
    }

    public void setActivityTitle(Toolbar toolbar) {
        toolbar.setTitle("Comics");
    }
}
