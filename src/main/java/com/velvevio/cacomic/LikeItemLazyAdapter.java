/*
 * Shows each LikeItem's name in the platform's one-line list row. getView reuses a recycled row
 * and only replaces its text, and the ids are the list positions.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of a comic's likes: who gave each one.
 */
public class LikeItemLazyAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * This is the caller's list itself, not a copy, so getCount follows its current size.
     */
    private final List<LikeItem> likes;
    public ImageLoader imageLoader = new ImageLoader();

    public LikeItemLazyAdapter(Activity activity, List<LikeItem> likes) {
        this.activity = activity;
        this.likes = likes;
    }

    @Override
    public int getCount() {
        return likes.size();
    }

    @Override
    public Object getItem(int position) {
        return likes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because the row is the platform layout, its only text view is android.R.id.text1; a null
        // name leaves that row blank.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(likes.get(position).getName());
        return row;
    }
}
