package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TCViewProfileTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TCViewProfile open(Intent intent) {
        TCViewProfile p = Robolectric.buildActivity(TCViewProfile.class, intent).setup().get();
        // The Following label gets its suffix only once the profile has loaded, so the callers'
        // checks see loaded values.
        Cloud.await(() -> text(p, R.id.btnFollowing).endsWith(" Following"));
        return p;
    }

    @Test
    public void ownProfileShowsCountsAndOpensTheEditor() {
        Cloud.Account me = Cloud.account("Bo");
        JsonObject more = new JsonObject();
        more.addProperty("bio", "Draws cats");
        more.addProperty("location", "Oslo");
        // Two follower entries make the label read "2 Followers".
        more.add("followers", new com.google.gson.JsonParser().parse("{\"x1\":\"X\",\"x2\":\"Y\"}"));
        // Sent as POST with the method override header, so the fields are merged into the user
        // record instead of replacing it.
        Cloud.db("PATCH", "users/" + me.uid, me.idToken, more.toString());
        Cloud.logIn(me);
        // No uid extra, so the screen shows the logged-in user's own profile with its edit button.
        TCViewProfile p = open(new Intent());
        assertEquals("Bo", text(p, R.id.nameText));
        assertEquals("User", text(p, R.id.user_role));
        assertEquals("2 Followers", text(p, R.id.btnFollowers));
        assertEquals("0 Blocking", text(p, R.id.btnBlocking));
        assertEquals(View.VISIBLE, p.findViewById(R.id.submitButton).getVisibility());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.btnBlock).getVisibility());

        p.findViewById(R.id.submitButton).performClick();
        Intent edit = shadowOf(p).getNextStartedActivity();
        assertEquals(TCEditProfile.class.getName(), edit.getComponent().getClassName());
        // The editor gets the current bio and location as extras, read from the fields written
        // above.
        assertEquals("Draws cats", edit.getStringExtra("bio"));
        assertEquals("Oslo", edit.getStringExtra("location"));

        p.findViewById(R.id.btnFollowers).performClick();
        Intent list = shadowOf(p).getNextStartedActivity();
        assertEquals(FollowingActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("followers", list.getStringExtra("mode"));
        assertEquals(me.uid, list.getStringExtra("uid"));
    }

    @Test
    public void blockAnotherUserAndAModeratorBans() {
        Cloud.Account other = Cloud.account("Cy");
        Cloud.Account me = Cloud.account("Di");
        Cloud.logIn(me);
        Intent intent = new Intent().putExtra("uid", other.uid).putExtra("displayname", "Cy");
        TCViewProfile p = open(intent);
        assertEquals(View.INVISIBLE, p.findViewById(R.id.submitButton).getVisibility());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.btnBan).getVisibility());
        Button block = p.findViewById(R.id.btnBlock);
        block.performClick();
        assertEquals("Unblock", block.getText().toString());
        // Blocking writes one value under the user's blocking node; the loop polls the database
        // until it is there.
        Cloud.await(() -> Cloud.db("GET", "users/" + me.uid + "/blocking/" + other.uid, me.idToken, null).isJsonPrimitive());
        // the session copy the lists read keeps the block
        Cloud.await(() -> p.getSharedPreferences("config", 0).getString("userJson", "").contains(other.uid));
        block.performClick();
        // Unblocking removes that entry, and with it the now empty blocking node.
        Cloud.await(() -> Cloud.db("GET", "users/" + me.uid + "/blocking", me.idToken, null).isJsonNull());

        // Fixed email and uid: on a later run signUp fails, and Cloud.account signs in to the
        // existing account instead.
        Cloud.Account mod = Cloud.account("Mod", "moderator@mail.example", Cloud.MODERATOR, true);
        Cloud.logIn(mod);
        TCViewProfile m = open(intent);
        Button ban = m.findViewById(R.id.btnBan);
        // The ban button appears only after the screen has loaded the moderator's status.
        Cloud.await(() -> ban.getVisibility() == View.VISIBLE);
        assertEquals("BAN User", ban.getText().toString());
        ban.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cloud.await(() -> ban.getText().toString().equals("UNBAN User"));
        assertTrue(Cloud.db("GET", "banned-users/" + other.uid, mod.idToken, null).getAsBoolean());
        // A newly opened screen reads the ban from the database, not from the old screen's state.
        assertEquals("UNBAN User", text(open(intent), R.id.btnBan));

        ban.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cloud.await(() -> ban.getText().toString().equals("BAN User"));
        // Unbanning deletes the banned-users entry instead of setting it to false.
        assertTrue(Cloud.db("GET", "banned-users/" + other.uid, mod.idToken, null).isJsonNull());
    }
}
