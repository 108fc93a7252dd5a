/*
 * Supplies the drawer's rows: each row is inflated from drawer_list_item, or reused when the list
 * hands back an old one, and is then given the text and the icon resource at its position.
 */
package com.valnonia.viewxkcd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the navigation drawer: each text beside the icon at the same position.
 */
public class LeftDrawerAdapter extends ArrayAdapter<String> {
    private final Integer[] images;

    public LeftDrawerAdapter(Context context, String[] texts, Integer[] images) {
        super(context, R.layout.drawer_list_item, texts);
        // images must hold at least as many entries as texts; with a shorter array, drawing a
        // later row throws ArrayIndexOutOfBoundsException.
        this.images = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.drawer_text)).setText(getItem(position));
        ((ImageView) convertView.findViewById(R.id.drawer_icon)).setImageResource(images[position]);
        return convertView;
    }
}
