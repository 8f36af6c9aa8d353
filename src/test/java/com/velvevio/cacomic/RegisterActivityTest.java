/*
 * Walks the registration screen through its empty-field refusals in order: email, then password,
 * then display name. It then tries a password the service refuses as weak, and finally a good one
 * that opens the login screen. Afterwards the new address is verified and logged into, and the
 * stored user name must be the display name. A last click with the same address must be refused as
 * already taken.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    @Test
    public void eachMissingFieldIsAnsweredThenTheAccountIsMade() {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        r.btnRegister.performClick();
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        // nanoTime keeps the address unique for each run, so the first real attempt cannot hit
        // EMAIL_EXISTS.
        String email = "dee" + System.nanoTime() + "@mail.example";
        r.txtEmail.setText(email);
        r.btnRegister.performClick();
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
        r.txtPassword.setText("abc");
        r.btnRegister.performClick();
        assertEquals("Please enter a display name", ShadowToast.getTextOfLatestToast());
        r.txtDisplayName.setText("Dee");
        r.btnRegister.performClick();
        // "abc" passes the screen's own checks but the service refuses it, so no screen may start.
        Cloud.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Error: WEAK_PASSWORD"));
        assertNull(shadowOf(r).getNextStartedActivity());

        r.txtPassword.setText(Cloud.PASSWORD);
        r.btnRegister.performClick();
        Cloud.await(() -> shadowOf(r).peekNextStartedActivity() != null);
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Registered successfully", ShadowToast.getTextOfLatestToast());

        // the account logs in (after verifying) and its record carries the display name
        Cloud.openVerificationLinkAfterSending(email);
        Cloud.Account a = new Cloud.Account();
        a.email = email;
        Cloud.logIn(a);
        // Reads the same "config" preferences the app writes, where the login is expected to leave
        // the record's display name.
        assertEquals("Dee", r.getSharedPreferences("config", 0).getString("username", null));

        // The fields still hold the address that has just been registered, so this click must be
        // refused.
        r.btnRegister.performClick();
        Cloud.await(() -> "Error: EMAIL_EXISTS".equals(ShadowToast.getTextOfLatestToast()));
    }
}
