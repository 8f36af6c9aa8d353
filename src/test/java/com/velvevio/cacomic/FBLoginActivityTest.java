/*
 * Drives FBLoginActivity's web view for the two providers it is started with, "google.com" and
 * "facebook.com", and reads the activity result. Each test starts a fresh activity with a
 * providerId extra and checks the first URL it loaded. It then hands redirect URLs to the view's
 * client as finished pages. A page on the provider's own host leaves no result, while the final
 * redirect sets a result carrying the token and the provider and finishes the activity.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FBLoginActivityTest {

    /**
     * Runs the activity through setup, so onCreate has already loaded the provider's first page
     * before the test looks at the web view.
     */
    private FBLoginActivity start(String provider) {
        return Robolectric.buildActivity(FBLoginActivity.class,
                new Intent().putExtra("providerId", provider)).setup().get();
    }

    // The provider's sign-in page is a sign-in service: the test plays its redirect.
    private void redirect(FBLoginActivity a, String url) {
        WebView w = a.findViewById(R.id.webview);
        // Calls the client's onPageFinished directly, as a finished load of that URL would;
        // nothing is fetched.
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
    }

    @Test
    public void googleRedirectReturnsIdToken() {
        FBLoginActivity a = start("google.com");
        WebView w = a.findViewById(R.id.webview);
        assertTrue(shadowOf(w).getLastLoadedUrl().startsWith("https://accounts.google.com/o/oauth2/v2/auth"));
        // A page still on the provider's host is not the redirect, so no result is set yet.
        redirect(a, "https://accounts.google.com/signin/choose");
        assertNull(shadowOf(a).getResultIntent());

        // The token comes in the fragment after #, among other parameters, and is returned under
        // id_token.
        redirect(a, "https://comic-app.example/__/auth/handler#state=CAMC1234&id_token=tok.en&expires_in=3599");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("tok.en", r.getStringExtra("id_token"));
        assertEquals("google.com", r.getStringExtra("providerId"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void facebookRedirectReturnsAccessToken() {
        FBLoginActivity a = start("facebook.com");
        WebView w = a.findViewById(R.id.webview);
        assertTrue(shadowOf(w).getLastLoadedUrl().startsWith("https://www.facebook.com/v24.0/dialog/oauth"));
        // Here state comes after the token, while the Google redirect put it first, so the token
        // is found in either position.
        redirect(a, "https://www.facebook.com/connect/login_success.html#access_token=fbtok&expires_in=5000&state=CAMC1234");
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("fbtok", r.getStringExtra("access_token"));
        assertEquals("facebook.com", r.getStringExtra("providerId"));
    }

    @Test
    public void aRedirectWithoutAFragmentOrWithAnEmptyValueIsRead() {
        FBLoginActivity denied = start("google.com");
        // With a query string and no fragment, a result intent is still set, but it carries no
        // token.
        redirect(denied, "https://comic-app.example/__/auth/handler?error=access_denied");
        assertNull(shadowOf(denied).getResultIntent().getStringExtra("id_token"));
        FBLoginActivity empty = start("google.com");
        // An empty state value does not stop the token after it from being read.
        redirect(empty, "https://comic-app.example/__/auth/handler#state=&id_token=tok.en");
        assertEquals("tok.en", shadowOf(empty).getResultIntent().getStringExtra("id_token"));
        FBLoginActivity facebook = start("facebook.com");
        redirect(facebook, "https://www.facebook.com/connect/login_success.html?error=access_denied");
        assertNull(shadowOf(facebook).getResultIntent().getStringExtra("access_token"));
    }
}
