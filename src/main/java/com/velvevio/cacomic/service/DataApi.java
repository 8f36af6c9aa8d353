/*
 * Each call builds a database URL with Rest.db, or a Storage or token URL, and sends it through
 * Rest.json, Rest.call or Rest.later. It then turns the answer, an error string that is null on
 * success plus a body, into models with Rest.gson. Answers go either to the cb argument of the
 * WithCallback methods or to the single callback field set by setApiCallback, which all the other
 * methods share. That field must be set before those calls, because its default drops every
 * answer. The list methods build on page, sorted and newestFirst for keying, anchor removal and
 * ordering.
 */
package com.velvevio.cacomic.service;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvevio.cacomic.CacomicApplication;
import com.velvevio.cacomic.R;
import com.velvevio.cacomic.models.Chat;
import com.velvevio.cacomic.models.Comment;
import com.velvevio.cacomic.models.FBKey;
import com.velvevio.cacomic.models.OAuth2Response;
import com.velvevio.cacomic.models.Post;
import com.velvevio.cacomic.models.User;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Comics, comments and chats in the Realtime Database (REST), and files in Cloud Storage. Lists are
 * newest first and paged by key: paging 1 is the first page, 2 the page after anchorKey (older) and
 * 3 the page before it (newer).
 *
 * Layout: comics-header/<key> and user-comics/<uid>/<key> hold published posts, user-drafts/<uid>/<key>
 * drafts, comics-body/<key> the frames of either, comics-comments/<postKey>/<key> comments, chats/<key>
 * the chat room, users/<uid> users.
 */
public class DataApi {

    /** Every method has an empty default, so a caller overrides only what it waits for. */
    public interface DataApiCallback {
        default void saveChatCompleted(String error) {}
        default void getPostCompleted(String error, Post post) {}
        default void updateChildrenCompleted(String error, String responseBody) {}
        default void getChatsCompleted(String error, ArrayList<Chat> data) {}
        default void deleteChatCompleted(String error) {}
        default void generateKeyCompleted(String error, String key) {}
        default void saveCommentCompleted(String error) {}
        default void getCommentsCompleted(String error, ArrayList<Comment> comments) {}
        default void getAccessTokenCompleted(String error, String accessToken) {}
        default void uploadCustomImageCompleted(String error, String url, String imageType) {}
        default void uploadFileCompleted(String error, String downloadUrl) {}
        default void savePostCompleted(String error, String key) {}
        default void displayPostBody(String error, Post post) {}
        default void displayPosts(String error, ArrayList<Post> posts) {}
        default void saveComicsHeaderCompleted(String error, String key) {}
        default void saveComicsBodyCompleted(String error, String key) {}
        default void saveUserComicsCompleted(String error, String key) {}
    }

    /**
     * The empty implementation lets methods answer before any callback is set without a null
     * check; their results are then simply lost.
     */
    private DataApiCallback callback = new DataApiCallback() {};

    public DataApi() {
    }

    /**
     * This replaces the earlier callback for every later answer of getPostBody, getPosts,
     * getPostsByHashtag, savePost, the saveComics and saveUserComics calls, getAccessToken and
     * uploadFile.
     */
    public void setApiCallback(DataApiCallback callback) {
        this.callback = callback;
    }

    /** The Cloud Storage bucket of the app's files. */
    public String getStorageName() {
        return CacomicApplication.instance.getString(R.string.firebase_storage_bucket);
    }

    // ---- chats and comments ----

    public void saveChatWithCallback(Context context, String path, Chat chat, String idToken, DataApiCallback cb) {
        // POST under path makes the database create a new child with its own key; the update below
        // uses PUT to overwrite the node at path exactly.
        Rest.json("POST", Rest.db(context, path, idToken, null), chat.toJSON().toString(), (error, body) -> cb.saveChatCompleted(error));
    }

    public void updateChatWithCallback(Context context, String path, Chat chat, String idToken, DataApiCallback cb) {
        Rest.json("PUT", Rest.db(context, path, idToken, null), chat.toJSON().toString(), (error, body) -> cb.saveChatCompleted(error));
    }

    public void deleteChatWithCallback(Context context, String path, String idToken, DataApiCallback cb) {
        Rest.json("DELETE", Rest.db(context, path, idToken, null), null, (error, body) -> cb.deleteChatCompleted(error));
    }

    public void getChatsWithCallback(Context context, String path, int paging, int pageSize, String anchorKey,
                                     String idToken, DataApiCallback cb) {
        // page runs inside Rest.later with the query built from paging. On an error the callback
        // still gets an empty list, not null, unlike getCommentsWithCallback.
        Rest.later(() -> page(context, path, paging, pageSize, anchorKey, idToken), (error, body) -> {
            ArrayList<Chat> chats = new ArrayList<>();
            if (error == null) {
                for (Map.Entry<String, JsonElement> e : newestFirst(body)) {
                    Chat chat = Rest.gson.fromJson(e.getValue(), Chat.class);
                    // The key is the JSON member name, not part of the stored chat, so it is
                    // copied onto the model here.
                    chat.key = e.getKey();
                    chats.add(chat);
                }
            }
            cb.getChatsCompleted(error, chats);
        });
    }

    public void generateKeyWithCallback(Context context, String path, String idToken, DataApiCallback cb) {
        // Posting an empty object stores nothing and answers a new key.
        Rest.json("POST", Rest.db(context, path, idToken, null), "{}", (error, body) ->
                cb.generateKeyCompleted(error, error == null ? Rest.gson.fromJson(body, FBKey.class).name : null));
    }

    public void saveCommentWithCallback(Context context, String path, Comment comment, String idToken, DataApiCallback cb) {
        // The Comment object itself is handed to Rest.json, while chats are sent as their JSON
        // text.
        Rest.json("PUT", Rest.db(context, path, idToken, null), comment, (error, body) -> cb.saveCommentCompleted(error));
    }

    /** Oldest first, as they were written. */
    public void getCommentsWithCallback(Context context, String postKey, String idToken, DataApiCallback cb) {
        Rest.json("GET", Rest.db(context, "comics-comments/" + postKey, idToken, null), null, (error, body) -> {
            ArrayList<Comment> comments = null;
            if (error == null) {
                comments = new ArrayList<>();
                // sorted orders the comments by ascending key, and database-generated keys ascend
                // in write order, which gives the oldest-first list.
                for (JsonElement e : sorted(body).values()) comments.add(Rest.gson.fromJson(e, Comment.class));
            }
            cb.getCommentsCompleted(error, comments);
        });
    }

    // ---- posts ----

    public void getPostWithCallback(Context context, String postKey, String idToken, DataApiCallback cb) {
        Rest.json("GET", Rest.db(context, "comics-header/" + postKey, idToken, null), null, (error, body) -> {
            Post post = error == null ? post(postKey, body) : null;
            // A missing node answers the body "null", which Gson turns into a null post; a
            // successful read is then reported as "Post not found".
            cb.getPostCompleted(error == null && post == null ? "Post not found" : error, post);
        });
    }

    /** The post with its body (the frames text) from comics-body/<key>. */
    public void getPostBody(Context context, Post post, String idToken) {
        Rest.json("GET", Rest.db(context, "comics-body/" + post.key, idToken, null), null, (error, body) -> {
            // A missing body node parses to JsonNull, not an object, so it ends in "Comic not
            // found". On a request error the post goes back unchanged with that error.
            JsonElement json = error == null ? JsonParser.parseString(body) : null;
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has("body")) {
                post.body = json.getAsJsonObject().get("body").getAsString();
            } else if (error == null) {
                error = "Comic not found";
            }
            callback.displayPostBody(error, post);
        });
    }

    /**
     * category is the list's mode: "1" every published comic, "2" and "4" the comics of uid, "3"
     * the comics of the users uid follows, "5" the drafts of uid.
     */
    public void getPosts(Context context, String uid, String category, int paging, int pageSize, String anchorKey,
                         String idToken) {
        Rest.later(() -> {
            // Every category other than "1", "3" and "5" reads user-comics/<uid>, which covers "2"
            // and "4".
            if (!category.equals("3")) {
                String path = category.equals("1") ? "comics-header"
                        : (category.equals("5") ? "user-drafts/" : "user-comics/") + uid;
                return page(context, path, paging, pageSize, anchorKey, idToken);
            }
            // Rest.send answers an array: index 0 holds the error, or null, and index 1 the body.
            String[] me = Rest.send("GET", Rest.db(context, "users/" + uid, idToken, null), null, null, null);
            if (me[0] != null) return me;
            User user = Rest.gson.fromJson(me[1], User.class);
            TreeMap<String, JsonElement> all = new TreeMap<>();
            // A missing user record parses to null and counts as following nobody, which yields an
            // empty page rather than an error.
            for (String followed : user == null ? new ArrayList<String>() : user.following.keySet()) {
                String[] r = page(context, "user-comics/" + followed, paging, pageSize, anchorKey, idToken);
                // The first followed user whose page fails ends the whole request with that error.
                if (r[0] != null) return r;
                // Each followed user's page already lacks the anchor, and the TreeMap merges them
                // all in ascending key order.
                all.putAll(sorted(r[1]));
            }
            // The page is the pageSize keys next to the anchor: the newest for paging 1 and 2, the
            // oldest of those above it for paging 3.
            List<String> keys = new ArrayList<>(all.keySet());
            // For example, with pageSize 10 and three followed users answering 10 keys each, all
            // holds 30 keys. Paging 1 and 2 keep the last 10, the newest; paging 3 keeps the first
            // 10, the ones just above the anchor.
            List<String> kept = paging == 3 ? keys.subList(0, Math.min(pageSize, keys.size()))
                    : keys.subList(Math.max(0, keys.size() - pageSize), keys.size());
            JsonObject out = new JsonObject();
            for (String k : kept) out.add(k, all.get(k));
            return new String[]{null, out.toString()};
        }, this::displayPosts);
    }

    private void displayPosts(String error, String body) {
        ArrayList<Post> posts = new ArrayList<>();
        if (error == null) {
            // Filtered REST answers arrive in no set order, so newestFirst re-sorts the children
            // by key before each Post gets its key.
            for (Map.Entry<String, JsonElement> e : newestFirst(body)) posts.add(post(e.getKey(), e.getValue().toString()));
        }
        callback.displayPosts(error, posts);
    }

    /** The newest published posts that carry hashtag. */
    public void getPostsByHashtag(Context context, String hashtag, int pageSize, String idToken) {
        // orderBy takes a quoted child name and equalTo a JSON value, hence the quoting;
        // limitToLast keeps pageSize of the matches.
        String query = "orderBy=" + Rest.enc("\"hashtag\"") + "&equalTo=" + Rest.enc(Rest.gson.toJson(hashtag))
                + "&limitToLast=" + pageSize;
        Rest.json("GET", Rest.db(context, "comics-header", idToken, query), null, this::displayPosts);
    }

    /** Counts a star or a view: the counts and maps of a post that exists at path. */
    public void updateViewCount(Context context, String path, Post post, String idToken) {
        // The counts are copied from post now, so changes to post after this call are not sent.
        JsonObject counts = new JsonObject();
        counts.addProperty("starCount", post.starCount);
        counts.add("stars", Rest.gson.toJsonTree(post.stars));
        counts.addProperty("viewCount", post.viewCount);
        counts.add("views", Rest.gson.toJsonTree(post.views));
        Rest.later(() -> {
            String[] r = Rest.send("GET", Rest.db(context, path, idToken, null), null, null, null);
            // Reading first means a post already deleted, answered as "null", is not recreated by
            // the PATCH. The result goes to an empty handler, so nothing reports success or
            // failure.
            if (r[0] != null || r[1].trim().equals("null")) return r;
            return Rest.send("PATCH", Rest.db(context, path, idToken, null), Rest.JSON, counts.toString().getBytes(), null);
        }, (error, body) -> { });
    }

    public void updateChildrenWithCallback(Context context, String path, JSONObject data, String idToken, DataApiCallback cb) {
        // PATCH replaces only the children named in data and leaves the node's other children as
        // they are.
        Rest.json("PATCH", Rest.db(context, path, idToken, null), data.toString(), cb::updateChildrenCompleted);
    }

    /** Saves a draft of uid: a new one when key is null. Answers its key. */
    public void savePost(Context context, String uid, String key, Post post, String idToken) {
        // A null key POSTs under user-drafts/<uid> to create a new draft; an existing key PUTs,
        // replacing that whole draft.
        String path = "user-drafts/" + uid + (key == null ? "" : "/" + key);
        Rest.json(key == null ? "POST" : "PUT", Rest.db(context, path, idToken, null), post.toJSON().toString(), (error, body) ->
                callback.savePostCompleted(error, error == null ? (key == null ? Rest.gson.fromJson(body, FBKey.class).name : key) : null));
    }

    /** Publishes the post's header; answers the new key. */
    public void saveComicsHeader(Context context, Post post, String idToken) {
        // The body and the user's copy take a key as a parameter, so they can only be written once
        // a key is known, such as the one this answers.
        Rest.json("POST", Rest.db(context, "comics-header", idToken, null), post.toJSON().toString(), (error, body) ->
                callback.saveComicsHeaderCompleted(error, error == null ? Rest.gson.fromJson(body, FBKey.class).name : null));
    }

    public void saveComicsBody(Context context, String key, Post post, String idToken) {
        // toJSONBody holds the frames text that getPostBody later reads back as "body"; the answer
        // echoes the key it was given.
        Rest.json("PUT", Rest.db(context, "comics-body/" + key, idToken, null), post.toJSONBody().toString(), (error, body) ->
                callback.saveComicsBodyCompleted(error, key));
    }

    public void saveUserComics(Context context, String key, Post post, String idToken) {
        // The path uses post.uid, so the post must carry its author's uid before this call.
        Rest.json("PUT", Rest.db(context, "user-comics/" + post.uid + "/" + key, idToken, null), post.toJSON().toString(), (error, body) ->
                callback.saveUserComicsCompleted(error, key));
    }

    // ---- storage ----

    /** An OAuth access token for Cloud Storage, with the app's client credentials. */
    public void getAccessToken(Context context) {
        // The request is a form-encoded client-credentials grant built from the app's string
        // resources, each value encoded with Rest.enc.
        byte[] form = ("grant_type=client_credentials&client_id=" + Rest.enc(context.getString(R.string.storage_client_id))
                + "&client_secret=" + Rest.enc(context.getString(R.string.storage_client_secret))).getBytes();
        // This call goes with no bearer token, since its answer is what supplies one.
        Rest.call("POST", context.getString(R.string.firebase_oauth_url), Rest.FORM, form, null, (error, body) ->
                callback.getAccessTokenCompleted(error, error == null ? Rest.gson.fromJson(body, OAuth2Response.class).access_token : null));
    }

    /**
     * Uploads data as objectPath. A "customimage" answers uploadCustomImageCompleted, anything
     * else uploadFileCompleted, each with the file's download URL.
     */
    public void uploadFile(Context context, byte[] data, String objectPath, String accessToken, String imageType) {
        String base = context.getString(R.string.firebase_storage_url);
        String bucket = getStorageName();
        // A single media upload names the object through the name query parameter and sends data
        // as its whole body.
        String url = base + "upload/storage/v1/b/" + bucket + "/o?uploadType=media&name=" + Rest.enc(objectPath);
        // The download URL is built here rather than read from the upload answer, and it is passed
        // on only when the upload succeeds.
        String download = base + bucket + "/" + Rest.enc(objectPath) + "?alt=media";
        Rest.call("POST", url, "image/png", data, accessToken, (error, body) -> {
            // imageType must not be null, because equals is called on it.
            if (imageType.equals("customimage")) {
                callback.uploadCustomImageCompleted(error, error == null ? download : null, imageType);
            } else {
                callback.uploadFileCompleted(error, error == null ? download : null);
            }
        });
    }

    // ---- helpers ----

    /** One page of path's children by key, as the database's JSON object. */
    private static String[] page(Context context, String path, int paging, int pageSize, String anchorKey, String idToken) {
        // The REST query needs JSON values, so "$key" and the anchor are quoted before being
        // encoded.
        String query = "orderBy=" + Rest.enc("\"$key\"");
        String anchor = anchorKey == null ? null : Rest.enc(Rest.gson.toJson(anchorKey));
        // endAt and startAt include the anchor itself, so one extra child is fetched. For example,
        // with pageSize 10, paging 2 asks for the 11 keys up to the anchor, and removing the
        // anchor leaves the 10 older ones. Any paging other than 2 or 3 is treated as the first
        // page.
        if (paging == 2) query += "&endAt=" + anchor + "&limitToLast=" + (pageSize + 1);
        else if (paging == 3) query += "&startAt=" + anchor + "&limitToFirst=" + (pageSize + 1);
        else query += "&limitToLast=" + pageSize;
        String[] r = Rest.send("GET", Rest.db(context, path, idToken, query), null, null, null);
        // Only anchored pages are rebuilt, which also puts their children in key order.
        if (r[0] == null && anchorKey != null) {
            TreeMap<String, JsonElement> children = sorted(r[1]);
            children.remove(anchorKey);
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : children.entrySet()) out.add(e.getKey(), e.getValue());
            r[1] = out.toString();
        }
        return r;
    }

    /** The children of a JSON object (or of null) by key. */
    private static TreeMap<String, JsonElement> sorted(String body) {
        TreeMap<String, JsonElement> children = new TreeMap<>();
        // A "null" body parses to JsonNull and a non-object to something else; both give an empty
        // map.
        JsonElement json = JsonParser.parseString(body);
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) children.put(e.getKey(), e.getValue());
        }
        return children;
    }

    private static Iterable<Map.Entry<String, JsonElement>> newestFirst(String body) {
        // descendingMap yields the highest key first, which for database-generated keys is the
        // newest child.
        return sorted(body).descendingMap().entrySet();
    }

    private static Post post(String key, String json) {
        Post post = Rest.gson.fromJson(json, Post.class);
        // A "null" value gives no post, so the key is set only when one was read.
        if (post != null) post.key = key;
        return post;
    }
}
