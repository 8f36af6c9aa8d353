/*
 * Drives ListComicsMainActivity's three action-bar tabs against a Parse server started through
 * ParseCloud, which is seeded with Comic8 records holding a title, an author and a like count. The
 * tabs are most liked, all comics, and the current user's comics. The tests read the shown tab's
 * ListView through its adapter and tap the like and view buttons on rows. They rebind rows with
 * getView to check that reused views are reset, and after a like they check the server's Comic8
 * and ComicLikes records. PListActivityTest reuses the static row helpers.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListComicsMainActivityTest {

    @BeforeClass
    public static void server() {
        // Once per class, so comics added by earlier tests stay on the server; the checks look at
        // the rows they put first, at sublists, or at what is absent.
        ParseCloud.start();
    }

    /** The shown tab's list, once loaded. */
    static ListView list(ListComicsMainActivity a, int atLeast) {
        // First runs queued main-thread work, such as a tab switch. Then it waits for an adapter
        // with at least atLeast rows, since other tests' rows may also be there.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = a.findViewById(R.id.listView1);
        Cloud.await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
        return list;
    }

    static View row(ListView list, int i) {
        // A null convert view makes a new row each time.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(text(row(list, i), R.id.text4));
        return out;
    }

    @Test
    public void tabsOpenOnMostLikedThenAllComicsAndByMe() {
        // Seeded with likes of 0, 1003 and 1005: the most-liked tab shows the two liked comics,
        // highest first, and leaves out Plain.
        ParseCloud.comic("Plain", "Kim", 0);
        ParseCloud.comic("Liked", "Kim", 1003);
        ParseCloud.comic("Most liked", "Lou", 1005);
        ListComicsMainActivity a = Robolectric.buildActivity(ListComicsMainActivity.class).setup().get();
        ActionBar bar = a.getSupportActionBar();
        assertEquals("Most Liked", bar.getSelectedTab().getText());

        ListView top = list(a, 2);
        View first = row(top, 0);
        assertEquals("Most liked", text(first, R.id.text4));
        assertEquals("Lou", text(first, R.id.text1));
        assertEquals("1005 Likes", text(first, R.id.text3));
        // The date column is only checked to be non-empty.
        assertTrue(text(first, R.id.text2).length() > 0);
        assertEquals("Liked", text(row(top, 1), R.id.text4));
        assertTrue(!titles(top).contains("Plain"));
        // a row tapped to like is bound again for another comic with its like button back
        Cloud.await(() -> com.parse.ParseUser.getCurrentUser().getObjectId() != null);
        first.findViewById(R.id.btnLikes).performClick();
        // Rebinding the tapped row for position 1 must show the like button again, whatever the
        // tap did to it.
        View recycled = top.getAdapter().getView(1, first, top);
        assertEquals("Liked", text(recycled, R.id.text4));
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.btnLikes).getVisibility());
        Cloud.await(() -> "You have liked this comic".equals(ShadowToast.getTextOfLatestToast()));

        // Tab 1 lists all comics newest first, so the three seeded here come in reverse order of
        // creation.
        bar.selectTab(bar.getTabAt(1));
        ListView all = list(a, 3);
        assertEquals(List.of("Most liked", "Liked", "Plain"), titles(all).subList(0, 3));

        // the view button opens the comic in the composer
        row(all, 0).findViewById(R.id.btnView).performClick();
        // The view button starts ComposeActivity in "online" mode.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("online", view.getStringExtra("mode"));
        ComposeActivity opened = Robolectric.buildActivity(ComposeActivity.class, view).setup().get();
        Cloud.await(() -> "Most liked".equals(opened.txtTitle.getText().toString()));
        // The composer has loaded the comic's strip, whose first object is the back7 drawable.
        assertEquals(R.drawable.back7, opened.stripView.getStripObjects().get(0).getResourceID());
    }

    @Test
    public void aFailedLoadIsAnsweredAndItsDialogCloses() {
        ParseCloud.comic("Hidden", "Ola", 1);
        String open = "{\"*\":true}";
        // These are Comic8 class permissions with every operation open to everyone ("*"); find is
        // filled in through %s, here as {} so that listing fails.
        String permissions = "{\"classLevelPermissions\":{\"find\":%s,\"get\":" + open + ",\"count\":" + open
                + ",\"create\":" + open + ",\"update\":" + open + ",\"delete\":" + open + ",\"addField\":" + open + "}}";
        ParseCloud.rest("PUT", "schemas/Comic8", String.format(permissions, "{}"));
        try {
            Robolectric.buildActivity(ListComicsMainActivity.class).setup();
            // The failure is shown as a toast beginning "Error: ".
            Cloud.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: "));
            android.app.Dialog loading = ShadowDialog.getLatestDialog();
            // The latest dialog is the "Loading..." ProgressDialog, and it must have been
            // dismissed after the error.
            assertEquals("Loading...", shadowOf((android.app.ProgressDialog) loading).getMessage().toString());
            assertTrue(shadowOf(loading).hasBeenDismissed());
        } finally {
            ParseCloud.rest("PUT", "schemas/Comic8", String.format(permissions, open));
        }
    }

    @Test
    public void aLikeCountsOncePerUserAndNotForOnesOwnComic() {
        ParseCloud.comic("Unliked", "Max", 0);
        // Keeps the object id to read the comic's like count and its ComicLikes records over REST.
        String id = ParseCloud.comic("Likeable", "Max", 0);
        ListComicsMainActivity a = Robolectric.buildActivity(ListComicsMainActivity.class).setup().get();
        // Tab 1, all comics, where Likeable, as the newest, is row 0.
        a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
        ListView all = list(a, 2);
        // the app's start saves the automatic user
        Cloud.await(() -> com.parse.ParseUser.getCurrentUser().getObjectId() != null);
        View row = row(all, 0);
        assertEquals("Likeable", text(row, R.id.text4));
        row.findViewById(R.id.btnLikes).performClick();
        Cloud.await(() -> "You have liked this comic".equals(ShadowToast.getTextOfLatestToast()));
        // The tapped row's count changes to 1 without being bound again.
        assertEquals("1 Likes", text(row, R.id.text3));
        assertEquals(1, ParseCloud.rest("GET", "classes/Comic8/" + id, null).getAsJsonObject().get("likes").getAsInt());
        // The where clause is URL-encoded JSON that matches ComicLikes records by comicid; exactly
        // one record must exist after one like.
        Cloud.await(() -> ParseCloud.rest("GET", "classes/ComicLikes?where=" + java.net.URLEncoder.encode("{\"comicid\":\"" + id + "\"}"),
                null).getAsJsonObject().getAsJsonArray("results").size() == 1);

        // a second like by the same user is refused
        View again = row(all, 0);
        // A freshly bound row for the same comic, tapped by the same user: the toast says already
        // liked, the button goes, and the server count stays 1.
        again.findViewById(R.id.btnLikes).performClick();
        Cloud.await(() -> "You have Already liked this comic".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, again.findViewById(R.id.btnLikes).getVisibility());
        assertEquals(1, ParseCloud.rest("GET", "classes/Comic8/" + id, null).getAsJsonObject().get("likes").getAsInt());

        // the row bound again for a comic without likes shows neither the old count nor a hidden button
        View recycled = all.getAdapter().getView(1, again, all);
        assertEquals("Unliked", text(recycled, R.id.text4));
        assertEquals("", text(recycled, R.id.text3));
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.btnLikes).getVisibility());
    }

    @Test
    public void aNewComicListsUnderAllComicsAndByMeAndItsOwnLikeIsRefused() {
        ListComicsMainActivity a = Robolectric.buildActivity(ListComicsMainActivity.class).setup().get();
        // The new-comic menu item starts the composer with id "-1" in online mode, where the
        // publish button is hidden.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        Intent start = shadowOf(a).getNextStartedActivity();
        assertEquals("-1", start.getStringExtra("id"));
        assertEquals("online", start.getStringExtra("mode"));
        ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class, start).setup().get();
        assertEquals(View.GONE, c.btnPublish.getVisibility());
        c.txtTitle.setText("Mine on Parse");
        c.stripView.add(R.drawable.boss_0, 1);
        c.btnSave.performClick();
        // Saving completes later; the composer finishes once it is done.
        Cloud.await(c::isFinishing);

        ListComicsMainActivity b = Robolectric.buildActivity(ListComicsMainActivity.class).setup().get();
        // Tab 2 holds just the comic saved above.
        b.getSupportActionBar().selectTab(b.getSupportActionBar().getTabAt(2));
        ListView mine = list(b, 1);
        assertEquals(List.of("Mine on Parse"), titles(mine));
        View own = row(mine, 0);
        // Liking one's own comic gets its own toast, and the button is still visible after
        // rebinding.
        own.findViewById(R.id.btnLikes).performClick();
        assertEquals("We know you like your own comic but that doesn't count :)", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, mine.getAdapter().getView(0, own, mine).findViewById(R.id.btnLikes).getVisibility());
        b.getSupportActionBar().selectTab(b.getSupportActionBar().getTabAt(1));
        // The new comic also heads the all-comics tab, as the newest.
        assertEquals("Mine on Parse", titles(list(b, 1)).get(0));
    }
}
