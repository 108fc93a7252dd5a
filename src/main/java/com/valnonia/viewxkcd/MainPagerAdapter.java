/*
 * Keeps the comic pages as an ordered list of ready-made views and lends them to a ViewPager.
 * addDrawable stages a drawable, and the next addView puts it into that view's ImageView with id
 * image, so the two calls must come in that order. The staged drawable stays set, so two addView
 * calls without an addDrawable between them give both pages the same image.
 */
package com.valnonia.viewxkcd;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the comic viewer. Each page is an image_container view that shows the drawable added
 * just before it.
 */
public class MainPagerAdapter extends PagerAdapter {
    private final List<View> views = new ArrayList<View>();
    private Drawable nextDrawable;

    /**
     * Made by the fragment whose pager it fills; a new adapter starts with no pages.
     */
    public MainPagerAdapter(ComicViewerFragment fragment) {
    }

    public void addDrawable(Drawable drawable) {
        nextDrawable = drawable;
    }

    public void addView(View view) {
        addView(view, views.size());
    }

    public void addView(View view, int index) {
        ImageView image = (ImageView) view.findViewById(R.id.image);
        image.setImageDrawable(nextDrawable);
        views.add(index, view);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view leaves the pager's container but stays in views, so instantiateItem can attach
        // it again later.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        // An object not in views gets POSITION_NONE, so the pager removes it; otherwise the
        // current index lets the pager follow pages that moved, e.g. a page at 0 is at 1 after
        // addView(v, 0).
        return index == -1 ? POSITION_NONE : index;
    }
}
