/*
 * Models one comic post and converts it three ways: an Android Parcel for passing between
 * components, a Map, and JSONObjects. The Parcel constructor reads fields in the same order that
 * writeToParcel writes them, then takes the maps and flags from one Bundle. body is left out of
 * toMap and toJSON and is serialized alone by toMapBody and toJSONBody. key and the follow/block
 * flags never reach the map or JSON, while body and timestamp are not parceled.
 */
package com.velvevio.cacomic.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Parcelable {
    /**
     * Rebuilds posts through the Parcel constructor, as the Parcelable contract requires.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel parcel) {
            return new Post(parcel);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    public String key;
    public String uid;
    public String author;
    public String hashtag;
    public String title;
    public String body;
    public int starCount = 0;
    /**
     * starCount is a separate field; nothing in this class keeps it equal to the size of this map.
     */
    public HashMap<String, Boolean> stars = new HashMap<String, Boolean>();
    public int viewCount = 0;
    /**
     * Relates to viewCount the same way stars relates to starCount.
     */
    public HashMap<String, Boolean> views = new HashMap<String, Boolean>();
    public String imageURL;
    public String comicstripURL;
    public int commentCount = 0;
    public int comicWidth;
    public int comicHeight;
    public int versionCode;
    public int frameCount;
    public float scale;
    public long timestamp;

    /**
     * Per-viewer flags that travel only through the Parcel; toMap and toJSON skip them.
     */
    public boolean isFollowing = false;
    public boolean isBlocking = false;

    public Post() {

    }

    /**
     * Each read must sit at the same position as its write in writeToParcel, or every later value
     * is misread. A rebuilt post has a null body and a timestamp of 0.
     */
    public Post(Parcel in) {
        key = in.readString();
        uid = in.readString();
        author = in.readString();
        hashtag = in.readString();
        title = in.readString();
        scale = in.readFloat();
        imageURL = in.readString();
        comicstripURL = in.readString();
        comicWidth = in.readInt();
        comicHeight = in.readInt();
        versionCode = in.readInt();
        frameCount = in.readInt();
        starCount = in.readInt();
        commentCount = in.readInt();
        viewCount = in.readInt();

        // Bundle lookups go by key, so their order does not matter; the flags are cast and unboxed
        // to primitive booleans.
        Bundle bundle = in.readBundle();
        stars = (HashMap<String, Boolean>) bundle.getSerializable("stars");
        views = (HashMap<String, Boolean>) bundle.getSerializable("views");
        isFollowing = (Boolean) bundle.getSerializable("isFollowing");
        isBlocking = (Boolean) bundle.getSerializable("isBlocking");
    }

    /**
     * key stays null, the counters stay 0, the maps stay empty and timestamp stays 0 until set
     * from outside.
     */
    public Post(String uid, String author, String hashtag, String title, String body, float scale,
                String imageURL, String comicstripURL, int comicWidth, int comicHeight,
                int versionCode, int frameCount) {
        this.uid = uid;
        this.author = author;
        this.hashtag = hashtag;
        this.title = title;
        this.body = body;

        this.scale = scale;
        this.imageURL = imageURL;
        this.comicstripURL = comicstripURL;
        this.comicWidth = comicWidth;
        this.comicHeight = comicHeight;
        this.versionCode = versionCode;
        this.frameCount = frameCount;
    }

    /**
     * Any field added here must be read at the same point in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(uid);
        dest.writeString(author);
        dest.writeString(hashtag);
        dest.writeString(title);
        dest.writeFloat(scale);
        dest.writeString(imageURL);
        dest.writeString(comicstripURL);
        dest.writeInt(comicWidth);
        dest.writeInt(comicHeight);
        dest.writeInt(versionCode);
        dest.writeInt(frameCount);
        dest.writeInt(starCount);
        dest.writeInt(commentCount);
        dest.writeInt(viewCount);

        // The maps and flags go in as Serializable values under fixed keys, which the constructor
        // reads back.
        Bundle b = new Bundle();
        b.putSerializable("stars", stars);
        b.putSerializable("views", views);
        b.putSerializable("isFollowing", isFollowing);
        b.putSerializable("isBlocking", isBlocking);
        dest.writeBundle(b);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    /**
     * Puts the listing fields in as they are; stars and views go in as the same HashMap objects,
     * so later changes to them show in the map.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("author", author);
        result.put("hashtag", hashtag);
        result.put("title", title);
        result.put("starCount", starCount);
        result.put("stars", stars);
        result.put("viewCount", viewCount);
        result.put("views", views);
        result.put("scale", scale);
        result.put("imageURL", imageURL);
        result.put("comicstripURL", comicstripURL);
        result.put("commentCount", commentCount);
        result.put("comicWidth", comicWidth);
        result.put("comicHeight", comicHeight);
        result.put("versionCode", versionCode);
        result.put("frameCount", frameCount);

        return result;
    }

    /**
     * Copies stars and views entry by entry into fresh JSONObjects so they come out as nested
     * objects.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONObject jsonStars = new JSONObject();
        JSONObject jsonViews = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("author", author);
            json.put("hashtag", hashtag);
            json.put("title", title);
            json.put("starCount", starCount);

            // An empty map still yields an empty object under "stars".
            for (String id : stars.keySet()) {
                jsonStars.put(id, stars.get(id));
            }
            json.put("stars", jsonStars);

            json.put("viewCount", viewCount);

            for (String id : views.keySet()) {
                jsonViews.put(id, views.get(id));
            }
            json.put("views", jsonViews);

            json.put("scale", scale);
            json.put("imageURL", imageURL);
            json.put("comicstripURL", comicstripURL);
            json.put("commentCount", commentCount);
            json.put("comicWidth", comicWidth);
            json.put("comicHeight", comicHeight);
            json.put("versionCode", versionCode);
            json.put("frameCount", frameCount);

            // Server-side timestamp placeholder
            JSONObject ts = new JSONObject();
            // The timestamp field's own value is never written; this object takes its place.
            ts.put(".sv", "timestamp");
            json.put("timestamp", ts);
        } catch (JSONException e) {
            // Errors are only logged, and the caller gets the fields put before the failure.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Carries only body, which toMap and toJSON omit, so body can be serialized on its own.
     */
    public Map<String, Object> toMapBody() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("body", body);
        return result;
    }

    public JSONObject toJSONBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Joins author and title with a space; a null value shows as "null".
     */
    @Override
    public String toString() {
        return author + " " + title;
    }
}
