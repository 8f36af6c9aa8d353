/*
 * Logs in for real, then plants a bad credential in the app's "config" preferences and checks that
 * the service's error text reaches a toast. An unknown refresh token must keep the login screen
 * from starting anything. A forged id token must leave the Recent Comics list showing the
 * permission error.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The stand-in's refusals reach the screens as their error text. */
@RunWith(RobolectricTestRunner.class)
public class ServiceErrorsTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    @Test
    public void anUnknownRefreshTokenKeepsTheUserOnLogin() {
        Cloud.Account a = Cloud.account("Ola");
        Cloud.logIn(a);
        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
        // An issue time of 0 goes with an unknown refresh token; the expected
        // INVALID_REFRESH_TOKEN shows the screen then tries that token.
        config.edit().putLong("iat", 0).putString("refreshToken", "revoked").commit();
        // Clears earlier started activities, so the null check below sees only what this login
        // screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Cloud.await(() -> "Error: INVALID_REFRESH_TOKEN".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aRefusedTokenIsAnsweredOnTheList() {
        Cloud.logIn(Cloud.account("Pia"));
        // Only the id token is replaced, so the list's first read with it is refused.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("idToken", "forged").commit();
        TCMainActivity list = Robolectric.buildActivity(TCMainActivity.class, new Intent().putExtra("mode", "1")).setup().get();
        Cloud.await(() -> "Error: Permission denied".equals(ShadowToast.getTextOfLatestToast()));
        // The title stays the bare mode name, without the "(Page 1)" it gets once a page loads.
        assertEquals("Recent Comics", list.getTitle().toString());
    }
}
