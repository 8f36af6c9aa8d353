package com.parse;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for ParseUI's ParseQueryAdapter, which no registry serves: with only the members the
 * app calls. It runs its factory's query when a list first attaches (and on loadObjects), tells its
 * load listeners before and after each load, and lists the results through getItemView.
 */
public class ParseQueryAdapter<T extends ParseObject> extends BaseAdapter {

    public interface QueryFactory<T extends ParseObject> {
        ParseQuery<T> create();
    }

    public interface OnQueryLoadListener<T extends ParseObject> {
        void onLoading();

        void onLoaded(List<T> objects, Exception e);
    }

    private final Context context;
    private final QueryFactory<T> factory;
    private final List<OnQueryLoadListener<T>> listeners = new ArrayList<>();
    private List<T> objects = new ArrayList<>();
    private boolean loaded;

    public ParseQueryAdapter(Context context, QueryFactory<T> factory) {
        this.context = context;
        this.factory = factory;
    }

    public Context getContext() {
        return context;
    }

    public void addOnQueryLoadListener(OnQueryLoadListener<T> listener) {
        listeners.add(listener);
    }

    public void loadObjects() {
        loaded = true;
        for (OnQueryLoadListener<T> l : listeners) l.onLoading();
        try {
            factory.create().findInBackground((results, e) -> done(results, e));
        } catch (RuntimeException e) {
            done(null, e);
        }
    }

    private void done(List<T> results, Exception e) {
        if (e == null) {
            objects = results;
            notifyDataSetChanged();
        }
        for (OnQueryLoadListener<T> l : listeners) l.onLoaded(results, e);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (!loaded) loadObjects();
    }

    /** The row of an object: the given view, or a plain one. Subclasses fill it in. */
    public View getItemView(T object, View v, ViewGroup parent) {
        return v != null ? v : new TextView(context);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(getItem(position), convertView, parent);
    }
}
