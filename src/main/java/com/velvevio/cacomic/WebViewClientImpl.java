/*
 * WebView client for a sign-in page that returns a token to its hosting activity. It lets the
 * WebView load every URL itself and logs requests and HTTP errors. In onPageFinished it watches
 * for two redirect prefixes; for either one it splits the URL fragment into key/value pairs, logs
 * the non-secret fields, puts the token and a providerId into the result intent and finishes the
 * activity.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public class WebViewClientImpl extends WebViewClient {
    private static final String TAG = "WebViewClientImpl";
    /**
     * The activity that receives the result and is finished once a redirect is recognised.
     */
    private Activity activity;

    public WebViewClientImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading: " + url);
        // Returning false lets the WebView follow every redirect itself, so the final redirect
        // page reaches onPageFinished.
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Log.d("WebViewRequest", "URL: " + request.toString());
        return null; // Return null to delegate the request to the WebView itself
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("WebViewStatus", "Page finished loading: " + url);
        if (url.startsWith("https://comic-app.example/__/auth/handler")) {

            // Only the text between the first and second "#" is parsed, e.g.
            // "...#id_token=abc&state=x" gives {id_token=abc, state=x}.
            String tempArray[] = url.split("#");
            // A page without a fragment, such as an error redirect, carries no token.
            String fragments[] = tempArray.length > 1 ? tempArray[1].split("&") : new String[0];

            HashMap<String,String> map= new HashMap<>();
            for (String fragment : fragments) {
                // For "k=v=w", split gives three parts and only "v" is stored; "k=" stores "".
                tempArray = fragment.split("=");
                map.put(tempArray[0], tempArray.length > 1 ? tempArray[1] : "");
            }

            // Token values are not written to the log
            Log.d(TAG, "onPageFinished: access_token: [" + (map.get("access_token") != null ? "<redacted>" : null) + "]");
            Log.d(TAG, "onPageFinished: id_token: [" + (map.get("id_token") != null ? "<redacted>" : null) + "]");
            Log.d(TAG, "onPageFinished: expires_in: [" + map.get("expires_in") + "]");
            Log.d(TAG, "onPageFinished: state: [" + map.get("state") + "]");
            Log.d(TAG, "onPageFinished: token_type: [" + map.get("token_type") + "]");
            Log.d(TAG, "onPageFinished: scope: [" + map.get("scope") + "]");

            // A missing id_token puts a null extra, and the result is still RESULT_OK.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("id_token", map.get("id_token"));
            returnIntent.putExtra("providerId", "google.com");
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }
        else if (url.startsWith("https://www.facebook.com/connect/login_success.html")) {

            // Same fragment parsing as above; this branch returns access_token with providerId
            // "facebook.com".
            String tempArray[] = url.split("#");
            String fragments[] = tempArray.length > 1 ? tempArray[1].split("&") : new String[0];

            HashMap<String,String> map= new HashMap<>();
            for (String fragment : fragments) {
                tempArray = fragment.split("=");
                map.put(tempArray[0], tempArray.length > 1 ? tempArray[1] : "");
            }

            Log.d(TAG, "onPageFinished: access_token: [" + (map.get("access_token") != null ? "<redacted>" : null) + "]");
            Log.d(TAG, "onPageFinished: data_access_expiration_time: [" + map.get("data_access_expiration_time") + "]");
            Log.d(TAG, "onPageFinished: expires_in: [" + map.get("expires_in") + "]");
            Log.d(TAG, "onPageFinished: state: [" + map.get("state") + "]");

            Intent returnIntent = new Intent();
            returnIntent.putExtra("access_token", map.get("access_token"));
            returnIntent.putExtra("providerId", "facebook.com");
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Errors are only logged; the page stays open and no result is set.
        Log.e("WebViewError", "HTTP error for URL: " + request.toString() + ", Status code: " + errorResponse.toString());
    }

}
