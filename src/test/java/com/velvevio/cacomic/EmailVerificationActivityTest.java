/*
 * Starts the shared cloud emulator once for the class and checks email verification. It stores a
 * fresh account's token, email and a recent send time in the "config" preferences, then opens the
 * activity and expects it to send a link at once. The test then checks that the emulator mailbox
 * holds the link, that a quick resend is refused and that Continue closes the screen.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailVerificationActivityTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    @Test
    public void sendsOnOpenRefusesAnEarlyResendAndContinues() {
        // The nanoTime suffix keeps the address unique on the shared emulator across runs.
        Cloud.Account a = Cloud.account("Eve", "eve" + System.nanoTime() + "@mail.example", null, false);
        // emailSentTime is stored in whole minutes, set to now, so the activity sees a send that
        // just happened.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
                .putString("idToken", a.idToken).putString("email", a.email)
                .putLong("emailSentTime", System.currentTimeMillis() / 60000).commit();
        EmailVerificationActivity v = Robolectric.buildActivity(EmailVerificationActivity.class).setup().get();
        assertEquals("We sent a verification link to " + a.email, v.lblVerificationMessage.getText().toString());

        // Sending is asynchronous, so the test waits for the success toast before checking state.
        Cloud.await(() -> "Email sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, v.btnResendEmail.getVisibility());
        assertTrue(Cloud.http("GET", "/emulator/mailbox?email=" + a.email, null).getAsJsonObject().has("oobLink"));

        // a resend within 5 minutes of the last one is refused
        v.btnResendEmail.performClick();
        assertEquals("Please wait for 5 minutes before requesting another link", ShadowToast.getTextOfLatestToast());

        v.btnContinue.performClick();
        assertTrue(v.isFinishing());
    }
}
