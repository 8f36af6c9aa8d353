/*
 * Drives LoginActivity against an auth backend reached through the Cloud helper, and checks which
 * screen the user is sent to next. A verified account goes to Welcome, an unverified one to
 * EmailVerificationActivity, working offline to NewMainActivity, and a bad input goes nowhere.
 * State kept between starts is read from the "config" shared preferences: userJson, username,
 * idToken, iat, emailSentTime, emailVerified and providerId. Errors from the backend show as
 * toasts beginning "Error: ".
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.gson.Gson;
import com.velvevio.cacomic.models.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    private static SharedPreferences config() {
        // Mode 0 is MODE_PRIVATE; this is the file where the login's keys are found after each
        // start.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
    }

    private static String next(Activity a) {
        // Takes the next started activity off the queue and returns its class name, or null if
        // nothing was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void loginAnswersEachBadInput() {
        Cloud.Account a = Cloud.account("Ann");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Checks run in order: email format first, then a non-empty password, then the backend's
        // answer.
        login.txtEmail.setText("ann.example");
        login.btnLogin.performClick();
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        login.txtEmail.setText(a.email);
        login.btnLogin.performClick();
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
        login.txtPassword.setText("wrong-one");
        login.btnLogin.performClick();
        // Backend answers arrive later, so the toast is awaited rather than read at once.
        Cloud.await(() -> "Error: INVALID_PASSWORD".equals(ShadowToast.getTextOfLatestToast()));
        login.txtEmail.setText("nobody@mail.example");
        login.btnLogin.performClick();
        Cloud.await(() -> "Error: EMAIL_NOT_FOUND".equals(ShadowToast.getTextOfLatestToast()));
        // None of the bad inputs led to another screen.
        assertEquals(null, next(login));
    }

    @Test
    public void verifiedAccountReachesWelcomeAndStaysLoggedIn() {
        Cloud.Account a = Cloud.account("Bea");
        LoginActivity login = Cloud.logIn(a);
        assertEquals(Welcome.class.getName(), next(login));
        // userJson holds the User record, whose key is the account's uid.
        User saved = new Gson().fromJson(config().getString("userJson", null), User.class);
        assertEquals(a.uid, saved.key);
        assertEquals("Bea", config().getString("username", null));

        // the saved token is still valid: straight to Welcome, no call made
        String token = config().getString("idToken", null);
        // A new start with an unexpired token goes straight to Welcome and fills the email field.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Welcome.class.getName(), next(again));
        assertEquals(a.email, again.txtEmail.getText().toString());

        // expired: refreshed first
        config().edit().putLong("iat", System.currentTimeMillis() - 3601 * 1000L).commit();
        LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The refresh is a backend call, hence the wait before reading the started activity.
        Cloud.await(() -> shadowOf(later).peekNextStartedActivity() != null);
        assertEquals(Welcome.class.getName(), next(later));
        assertNotEquals(token, config().getString("idToken", null));
    }

    @Test
    public void unverifiedAccountGetsTheVerificationScreen() {
        // The nanoTime in the email makes the account new on every run.
        Cloud.Account a = Cloud.account("Cid", "cid" + System.nanoTime() + "@mail.example", null, false);
        LoginActivity login = Cloud.logIn(a);
        assertEquals(EmailVerificationActivity.class.getName(), next(login));
        // Logging in unverified sends a verification mail: its time is saved as emailSentTime, and
        // the mailbox holds an oobLink for it.
        assertTrue(config().getLong("emailSentTime", 0) > 0);
        assertTrue(Cloud.http("GET", "/emulator/mailbox?email=" + a.email, null).getAsJsonObject().has("oobLink"));

        // the user record has come and the lookup not yet: the next start must not skip verification
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Calls getUserCompleted by hand with the saved user, so the user record arrives before
        // the lookup. The default of true passed to getBoolean means the assert passes only if
        // false was actually written.
        again.getUserCompleted(null, new Gson().fromJson(config().getString("userJson", null), User.class));
        assertFalse(config().getBoolean("emailVerified", true));
    }

    @Test
    public void googleSignInThroughTheProviderPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.btnGoogleLogin.getVisibility());
        login.btnGoogleLogin.performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(FBLoginActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("google.com", page.getStringExtra("providerId"));

        // the provider's redirect carries its id token (a JWT naming the user)
        String claims = "{\"sub\":\"g-" + System.nanoTime() + "\",\"email\":\"gus@mail.example\",\"name\":\"Gus\"}";
        // Three dot-separated parts: a fixed header, the claims as URL-safe base64 without
        // padding, and a final part. The claims carry the user's sub, email and name.
        String jwt = "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".sig";
        // Hands back the result FBLoginActivity would set, with the providerId and id_token
        // extras.
        shadowOf(login).receiveResult(page, Activity.RESULT_OK,
                new Intent().putExtra("providerId", "google.com").putExtra("id_token", jwt));
        Cloud.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(Welcome.class.getName(), next(login));
        // The name claim becomes the saved username, and the provider is saved with it.
        assertEquals("Gus", config().getString("username", null));
        assertEquals("google.com", config().getString("providerId", null));
    }

    @Test
    public void workOfflineOpensTheOfflineList() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.btnWorkOffline.performClick();
        assertEquals(NewMainActivity.class.getName(), next(login));
    }
}
