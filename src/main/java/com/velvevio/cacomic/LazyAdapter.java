/*
 * Binds ComicItem rows into the list_row layout for a ListView. Each getView call fills the four
 * texts from the item at that position and hands the picture URL to this adapter's own
 * ImageLoader, which fetches the picture off the main thread and caches it.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of the old comic list: picture, title, name, date and likes.
 */
public class LazyAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<ComicItem> comics;
    public ImageLoader imageLoader = new ImageLoader();

    public LazyAdapter(Activity activity, List<ComicItem> comics) {
        this.activity = activity;
        this.comics = comics;
    }

    @Override
    public int getCount() {
        return comics.size();
    }

    @Override
    public Object getItem(int position) {
        return comics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the comics
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in place; every field is set again, so nothing from its
        // earlier comic stays visible.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
        ComicItem comic = comics.get(position);
        ((TextView) row.findViewById(R.id.title)).setText(comic.getTitle());
        ((TextView) row.findViewById(R.id.name)).setText(comic.getName());
        ((TextView) row.findViewById(R.id.date)).setText(comic.getCreated_time());
        ((TextView) row.findViewById(R.id.likes)).setText(comic.getLikes() == null ? "" : comic.getLikes() + " Likes");
        imageLoader.displayImage(comic.getPicture(), row.findViewById(R.id.image));
        return row;
    }
}
