/*
 * Checks FollowingActivity's "following" mode against the backend reached through the Cloud
 * helper. A user's following map is written and the user is logged in. The list fragment must then
 * show only the followed users whose records exist. The search view from the fragment's options
 * menu and the adapter's setFilter then narrow the rows. A mode the activity does not recognise
 * must still dismiss its loading dialog and leave an empty list.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FollowingActivityTest {

    @BeforeClass
    public static void cloud() {
        // Runs once for the class, before any test creates or logs in an account.
        Cloud.start();
    }

    /**
     * Builds each row afresh through the adapter and reads its author text, sorted so the checks
     * do not depend on the order rows arrive in.
     */
    private static List<String> names(ListFragment f) {
        List<String> out = new ArrayList<>();
        ListView list = f.getListView();
        for (int i = 0; i < f.getListAdapter().getCount(); i++) {
            out.add(((TextView) f.getListAdapter().getView(i, null, list).findViewById(R.id.author)).getText().toString());
        }
        out.sort(null);
        return out;
    }

    @Test
    public void listsTheFollowedUsersWithSearch() {
        Cloud.Account a = Cloud.account("Gil"), b = Cloud.account("Hal"), me = Cloud.account("Ida");
        JsonObject following = new JsonObject();
        following.addProperty(a.uid, "Gil");
        following.addProperty(b.uid, "Hal");
        following.addProperty("gone-" + System.nanoTime(), "Gone"); // a user whose record is gone
        // The map is keyed by uid with the display name as value, and is written with the
        // logged-in user's own token.
        Cloud.db("PUT", "users/" + me.uid + "/following", me.idToken, following.toString());
        Cloud.logIn(me);

        FollowingActivity activity = Robolectric.buildActivity(FollowingActivity.class,
                new Intent().putExtra("mode", "following").putExtra("uid", me.uid)).setup().get();
        assertEquals("Following", activity.getTitle().toString());
        ListFragment f = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.followingFragment);
        // Three keys were written but only two users exist, so two rows is the state to wait for.
        Cloud.await(() -> f.getListAdapter().getCount() == 2);
        assertEquals(List.of("Gil", "Hal"), names(f));

        MenuBuilder menu = new MenuBuilder(activity);
        f.onCreateOptionsMenu(menu, activity.getMenuInflater());
        SearchView search = (SearchView) menu.findItem(R.id.menuSearch).getActionView();
        // Submitting "ha" keeps Hal, whose name begins with a capital H, so the match ignores
        // case.
        search.setQuery("ha", true);
        assertEquals(List.of("Hal"), names(f));
        ((FollowingAdapter) f.getListAdapter()).setFilter(new ArrayList<>());
        assertEquals(0, f.getListAdapter().getCount());

        // a mode it doesn't know: an empty list, the dialog closed
        FollowingActivity unknown = Robolectric.buildActivity(FollowingActivity.class,
                new Intent().putExtra("mode", "blocked").putExtra("uid", me.uid)).setup().get();
        // Taken right after setup, before any waiting, so it is the dialog this activity opened.
        Dialog loading = ShadowDialog.getLatestDialog();
        Cloud.await(() -> shadowOf(loading).hasBeenDismissed());
        ListFragment none = (ListFragment) unknown.getSupportFragmentManager().findFragmentById(R.id.followingFragment);
        assertEquals(0, none.getListAdapter().getCount());
    }
}
