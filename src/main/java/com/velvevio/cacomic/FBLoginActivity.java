/*
 * Shows a sign-in page inside a WebView, choosing between two authorization URLs by the
 * "providerId" extra. A providerId matching neither of the two ids loads nothing. JavaScript is
 * turned on and the user agent string is replaced before loading. Page navigation is given to a
 * WebViewClientImpl built with this activity.
 */
package com.velvevio.cacomic;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class FBLoginActivity extends AppCompatActivity {
        private WebView webView = null;
    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fblogin);

        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("Chrome");

        WebViewClientImpl webViewClient = new WebViewClientImpl(this);
        webView.setWebViewClient(webViewClient);

        // The caller must supply an extras bundle that contains providerId, because getExtras and
        // equals are called on the results directly.
        String PROVIDER_ID = getIntent().getExtras().getString("providerId", null);

        if (PROVIDER_ID.equals("facebook.com")){

            webView.loadUrl("https://www.facebook.com/v24.0/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=https://www.facebook.com/connect/login_success.html&response_type=token&state=CAMC1234");
        } else if (PROVIDER_ID.equals("google.com")){
            webView.loadUrl("https://accounts.google.com/o/oauth2/v2/auth?response_type=token%20id_token&client_id=YOUR_GOOGLE_CLIENT_ID&scope=openid%20email&redirect_uri=https%3A//comic-app.example/__/auth/handler&state=CAMC1234&login_hint=jsmith@example.com&nonce=0394852-3190485-2490358&hd=example.com");

        }
    }
}
