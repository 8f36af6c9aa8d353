package com.velvevio.cacomic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The art of one kind from Common's catalogue, for TCSelectActivity. selectionType names the kind;
 * for POSES, selectionSubType is a drawable of the character whose poses are listed. A tap stores
 * the position under TCSelectActivity's key and returns "drawable" (with the type) to the caller;
 * the pose list stays open until its close button, the others close at once.
 */
public class SelectionRecyclerViewAdapter extends RecyclerView.Adapter<SelectionRecyclerViewAdapter.ArtHolder> {
    public static final int CHARACTERS = 1;
    public static final int POSES = 2;
    public static final int BACKGROUNDS = 3;
    public static final int OBJECTS = 4;
    public static final int MEMES = 5;
    public static final int EFFECTS = 6;
    public static final int FACES = 7;

    private static final String[] KIND_PATTERNS = {
            "",
            "(person\\d+|ai|dilbert|alice|wally|boss|arab|trump)_0",
            "(person\\d+|ai|dilbert|alice|wally|boss|arab|trump)_\\d+",
            "back\\d+", "newobject\\d+", "meme\\d+", "eff\\d+", "face\\d+"};

    private final Activity activity;
    private final SharedPreferences prefs;
    private final int type;
    private final int subType;
    private final int size;
    private final List<Integer> art = new ArrayList<>();

    public SelectionRecyclerViewAdapter(Context context, SharedPreferences prefs, Bundle b, float density) {
        this.activity = (Activity) context;
        this.prefs = prefs;
        this.type = b.getInt("selectionType");
        this.subType = b.getInt("selectionSubType");
        this.size = (int) (96 * density + 0.5f);
        if (Common.idMap == null) Common.loadIdMap();
        String pattern = KIND_PATTERNS[type];
        if (type == POSES) {
            // the poses of the character that subType shows
            pattern = Common.idMap.get(subType).replaceAll("_\\d+$", "") + "_\\d+";
        }
        List<String> names = new ArrayList<>();
        for (String name : Common.idMap.values()) {
            if (name.matches(pattern)) names.add(name);
        }
        names.sort(SelectionRecyclerViewAdapter::byName);
        for (String name : names) art.add(drawableNamed(name));
    }

    /** The catalogue's drawable of a name, or 0. */
    public static int drawableNamed(String name) {
        if (Common.idMap == null) Common.loadIdMap();
        for (Map.Entry<Integer, String> e : Common.idMap.entrySet()) {
            if (e.getValue().equals(name)) return e.getKey();
        }
        return 0;
    }

    /** Names in catalogue order: by their text, and by number where the texts agree. */
    private static int byName(String a, String b) {
        String[] pa = a.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)"), pb = b.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c = pa[i].matches("\\d+") && pb[i].matches("\\d+")
                    ? Integer.compare(Integer.parseInt(pa[i]), Integer.parseInt(pb[i])) : pa[i].compareTo(pb[i]);
            if (c != 0) return c;
        }
        return Integer.compare(pa.length, pb.length);
    }

    static class ArtHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ArtHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }

    @Override
    public ArtHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ArtHolder(image);
    }

    @Override
    public void onBindViewHolder(ArtHolder holder, int position) {
        int drawable = art.get(position);
        holder.image.setImageResource(drawable);
        holder.image.setContentDescription(Common.idMap.get(drawable));
        holder.image.setOnClickListener(v -> {
            prefs.edit().putInt("selectionType" + type + "," + subType, holder.getAdapterPosition()).apply();
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("drawable", drawable)
                    .putExtra("selectionType", type));
            if (type != POSES) activity.finish();
        });
    }

    @Override
    public int getItemCount() {
        return art.size();
    }
}
