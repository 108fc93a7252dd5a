/*
 * Backs the searchable comic list: each row shows "number - title" and a heart icon that flips the
 * comic's favorite flag, records the change with Mixpanel, saves it through the hosting
 * SearchableActivity's database helper and repaints. The adapter keeps two lists. comicsList is
 * the full set captured at construction and is what every search scans. filteredComicsList is what
 * the rows show. XkcdComicFilter builds a new list from comicsList, and publishResults swaps it in
 * and refills the ArrayAdapter's own items with clear and add so the row count matches.
 */
package com.valnonia.viewxkcd;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ComicListAdapter extends ArrayAdapter<XkcdComic> implements Filterable {
    private static final String TAG = ComicListAdapter.class.getSimpleName();

    private ArrayList<Boolean> imageStatus = new ArrayList<>();
    LayoutInflater mInflater;
    Context context;
    MixpanelAPI mixpanel;


    private ArrayList<XkcdComic> comicsList, filteredComicsList;
    private Filter filter;


    class ViewHolder {

        TextView txtTitle;
        ImageView imageView;
    }


    public ComicListAdapter(Context context, int textViewResourceId, ArrayList<XkcdComic> objects) {
        super(context, textViewResourceId, objects);

        mixpanel = MixpanelAPI.getInstance(context, context.getResources().getString(R.string.mixpanel_token));
        mInflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // Both are new lists, so filtering never shrinks the set being searched. The XkcdComic
        // objects are shared, so a favorite toggled in a filtered row is also seen in comicsList.
        comicsList = new ArrayList<XkcdComic>(objects);
        filteredComicsList = new ArrayList<XkcdComic>(objects);
        for (int i = 0; i < comicsList.size(); i++) {
            imageStatus.add(comicsList.get(i).getFavorite());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.searchable_listview_item, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.comic_title);
            holder.imageView = (ImageView) convertView.findViewById(R.id.comic_favorite);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows read filteredComicsList, not getItem, so this list and the adapter's items must
        // stay the same length; publishResults keeps them in step.
        XkcdComic comic = filteredComicsList.get(position);
        if (comic.getFavorite()) {
            holder.imageView.setImageResource(R.drawable.ic_favorite_accent_800_48dp);
        } else {
            holder.imageView.setImageResource(R.drawable.ic_favorite_outline_accent_800_48dp);
        }
        holder.txtTitle.setText(comic.getNum() + " - " + comic.getTitle());
        holder.imageView.setClickable(true);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position comes from the tag set below at each bind, so a recycled ImageView
                // reports the row it currently shows.
                Integer realPosition = (Integer) v.getTag();
                XkcdComic selectedComic = filteredComicsList.get(realPosition);
                try {
                    JSONObject props = new JSONObject();
                    props.put("comicId",selectedComic.getNum());
                    // The event name is chosen before the flag flips, so a comic that was a
                    // favorite is tracked as "favorite unset".
                    mixpanel.track((selectedComic.getFavorite()) ? "ComicList - favorite unset" : "ComicList - favorite set", props);
                } catch (JSONException e) {
                    Log.e("ViewXkcd", "Unable to add properties to JSONObject", e);
                }
                selectedComic.setFavorite(!selectedComic.getFavorite());
                ((SearchableActivity) context).myDbHelper.saveComic(selectedComic);
                notifyDataSetChanged(); // Repaint view
            }
        });
        holder.imageView.setTag(Integer.valueOf(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new XkcdComicFilter();

        return filter;
    }

    private class XkcdComicFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {

            Filter.FilterResults results = new Filter.FilterResults();
            // The query is matched against the comic number, a space and the lower-cased title.
            // For example, comic 303 "Compiling" gives "303 compiling", so "3 comp" and "COMP"
            // both match it. An empty query returns a copy of the whole list.
            String searchString = constraint.toString().toLowerCase();
            Log.d(TAG, "Constraint: " + searchString);

            if (searchString == null || searchString.length() == 0) {

                ArrayList<XkcdComic> list = new ArrayList<>(comicsList);
                results.values = list;
                results.count = list.size();
                Log.d(TAG, "Results count: " + results.count);
            } else {
                ArrayList<XkcdComic> list = new ArrayList<>(comicsList);

                int count = list.size();
                ArrayList<XkcdComic> nlist = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    XkcdComic comic = list.get(i);
                    String value = comic.getNum() + " " + comic.getTitle().toLowerCase();

                    if (value.contains(searchString)) {
                        nlist.add(comic);
                    }
                }

                results.values = nlist;
                results.count = nlist.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

            // Now update your adapter with the filteredComicsList
            filteredComicsList = (ArrayList<XkcdComic>) results.values;
            clear();
            int count = filteredComicsList.size();
            for (int i = 0; i < count; i++) {
                XkcdComic comic = filteredComicsList.get(i);
                add(comic);
            }
            // An empty result invalidates the data set instead of only reporting a change.
            if (filteredComicsList.size() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
