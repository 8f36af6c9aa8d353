/*
 * Holds one chat message and turns it into a JSONObject with its key, uid, author and text. The
 * timestamp key gets an object of the form {".sv": "timestamp"}, so the local timestamp field is
 * never written out.
 */
package com.velvevio.cacomic.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat {
    public String key;
    public String uid;
    public String author;
    public String text;
    public long timestamp;

    public Chat() {}

    public Chat(String uid, String author, String text) {
        this.uid = uid;
        this.author = author;
        this.text = text;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("uid", uid);
            json.put("author", author);
            json.put("text", text);

            // Server-side timestamp placeholder
            JSONObject ts = new JSONObject();
            ts.put(".sv", "timestamp");
            json.put("timestamp", ts);
        } catch (JSONException e) {
            // A JSONException is only logged, so the method still returns whatever fields were put
            // before the failure.
            e.printStackTrace();
        }
        return json;
    }
}
