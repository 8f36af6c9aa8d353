package com.velvevio.cacomic;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a JSON object from a URL (call it off the main thread). A failed read answers an object
 * with an "error" whose "message" tells why, as the list pages' own errors do.
 */
public class JSONParser {

    public JSONObject getJSONFromUrl(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            try {
                return new JSONObject().put("error", new JSONObject().put("message", "Error loading comics: " + e));
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}
