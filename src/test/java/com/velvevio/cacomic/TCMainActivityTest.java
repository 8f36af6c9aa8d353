/*
 * Drives the comics list screen in the modes its "mode" extra picks: "1" recent, "2" the user's
 * own, "3" following, "4" one author given by "uid", and "5" drafts. The static helpers open a
 * list and wait out its spinner, then lay its RecyclerView out at a very tall fixed size so that
 * every row has a view holder to read. PostDetailActivityTest reuses rowOf and text from here. The
 * tests cover paging by 25, hashtag and author search, blocking, and each row's buttons together
 * with their effect on the stored counters and user records.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velvevio.cacomic.models.Post;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TCMainActivityTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    /**
     * setup() returns before the page arrives, so callers get the list only after the spinner is
     * gone.
     */
    static TCMainActivity open(Intent intent) {
        TCMainActivity list = Robolectric.buildActivity(TCMainActivity.class, intent).setup().get();
        // the spinner stays up from the user lookup until the page arrives
        Cloud.await(() -> list.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return list;
    }

    static RecyclerView rows(android.app.Activity a) {
        return laidOut(a.findViewById(R.id.recyclerView));
    }

    static RecyclerView laidOut(RecyclerView rv) {
        // Runs the work queued on the main looper first, so that adapter updates are applied
        // before the layout.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        rv.requestLayout();
        // The height of 40000 lets every row be bound at once; at screen height,
        // findViewHolderForAdapterPosition returns null for rows off the screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 40000);
        return rv;
    }

    static View row(android.app.Activity a, int position) {
        // Lays the list out again on every call, so a holder read after a click shows the rebound
        // row.
        return rows(a).findViewHolderForAdapterPosition(position).itemView;
    }

    static View rowOf(RecyclerView rv, int position) {
        return laidOut(rv).findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> titles(android.app.Activity a) {
        List<String> out = new ArrayList<>();
        RecyclerView rv = rows(a);
        // Reads one title per adapter item, which works only because laidOut has bound every row.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.post_title)).getText().toString());
        }
        return out;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recentComicsPage25AtATimeAndSearch() {
        Cloud.Account author = Cloud.account("Pat");
        // 26 posts are one more than a page of 25, so a second page exists; only Strip 3 carries
        // #cats.
        for (int i = 1; i <= 26; i++) Cloud.publish(author, "Strip " + i, i == 3 ? "#cats" : "");
        Cloud.logIn(Cloud.account("Reader"));

        TCMainActivity list = open(new Intent().putExtra("mode", "1"));
        assertEquals("Recent Comics (Page 1)", list.getTitle().toString());
        List<String> page1 = titles(list);
        assertEquals(25, page1.size());
        // Newest first: Strip 26 is at the top, Strip 2 is the 25th, and Strip 1 spills over to
        // page 2.
        assertEquals("Strip 26", page1.get(0));
        assertEquals("Strip 2", page1.get(24));
        Button older = list.findViewById(R.id.btnPrevious), newer = list.findViewById(R.id.btnNext);
        assertEquals(View.VISIBLE, older.getVisibility());
        // Page 1 is the newest page, so there is nothing newer and that button is hidden while it
        // keeps its space.
        assertEquals(View.INVISIBLE, newer.getVisibility());

        older.performClick();
        Cloud.await(() -> list.getTitle().toString().equals("Recent Comics (Page 2)"));
        // Page 2 holds the one remaining strip.
        assertEquals("Strip 1", titles(list).get(0));
        assertEquals(View.VISIBLE, newer.getVisibility());
        newer.performClick();
        Cloud.await(() -> list.getTitle().toString().equals("Recent Comics (Page 1)"));
        // Paging back must bring the same 25 titles in the same order.
        assertEquals(page1, titles(list));

        // search: a hashtag lists its comics, other text filters the shown ones by author
        SearchView search = (SearchView) Cloud.actionView(list, R.id.action_search);
        search.setQuery("#cats", true);
        Cloud.await(() -> titles(list).size() == 1);
        assertEquals("Strip 3", titles(list).get(0));
        // a hashtag with no post shows an empty list
        search.setQuery("#nosuchtag" + System.nanoTime(), true);
        // A hashtag with no match must both empty the list and show this toast.
        Cloud.await(() -> titles(list).isEmpty() && "No more comics".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Recent Comics as me sees them, with blocked in me's blocking map. */
    private static TCMainActivity recentBlocking(Cloud.Account me, Cloud.Account blocked) {
        // PATCH merges a blocking map of uid to name into the user record and leaves the record's
        // other fields as they are.
        Cloud.db("PATCH", "users/" + me.uid, me.idToken, "{\"blocking\":{\"" + blocked.uid + "\":\"" + blocked.name + "\"}}");
        Cloud.logIn(me);
        return open(new Intent().putExtra("mode", "1"));
    }

    @Test
    public void aPageWithABlockedAuthorsPostStillPages() {
        Cloud.Account blocked = Cloud.account("Nico");
        Cloud.Account author = Cloud.account("Odo");
        Cloud.Account me = Cloud.account("Pia");
        Cloud.publish(blocked, "Nico's strip", "");
        // One blocked post plus 24 others make a full page of 25. The list shows 24 yet still
        // offers older posts, so the full-page check counts fetched posts, not shown ones.
        for (int i = 1; i <= 24; i++) Cloud.publish(author, "Odo " + i, "");
        TCMainActivity list = recentBlocking(me, blocked);
        assertEquals(24, titles(list).size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnPrevious).getVisibility());
    }

    @Test
    public void searchingABlockedAuthorShowsNone() {
        Cloud.Account blocked = Cloud.account("Quillon");
        Cloud.Account me = Cloud.account("Rex");
        Cloud.publish(blocked, "Quillon's strip", "");
        Cloud.publish(me, "Rex's strip", "");
        TCMainActivity list = recentBlocking(me, blocked);
        ((SearchView) Cloud.actionView(list, R.id.action_search)).setQuery("quillon", true);
        // Waits until the user's own strip has gone, then requires an empty list: the blocked
        // author matches the query but stays hidden.
        Cloud.await(() -> !titles(list).contains("Rex's strip"));
        assertEquals(List.of(), titles(list));
    }

    @Test
    public void authorFilterAndTheOtherModes() {
        Cloud.Account author = Cloud.account("Quin");
        Cloud.Account me = Cloud.account("Ruth");
        Cloud.publish(author, "Quin's strip", "");
        Cloud.publish(me, "Ruth's strip", "");
        Cloud.logIn(me);

        TCMainActivity recent = open(new Intent().putExtra("mode", "1"));
        SearchView search = (SearchView) Cloud.actionView(recent, R.id.action_search);
        // The lower-case query matches the author Quin, so the author filter ignores case and
        // drops "Ruth's strip".
        search.setQuery("quin", true);
        Cloud.await(() -> titles(recent).size() == 1);
        assertEquals("Quin's strip", titles(recent).get(0));

        assertEquals(List.of("Ruth's strip"), titles(open(new Intent().putExtra("mode", "2"))));
        assertEquals(List.of("Quin's strip"), titles(open(new Intent().putExtra("mode", "4").putExtra("uid", author.uid))));
        TCMainActivity following = open(new Intent().putExtra("mode", "3"));
        assertEquals("Following (Page 1)", following.getTitle().toString());
        // Nobody is followed yet, so the Following page is empty but is still titled Page 1.
        assertEquals(0, titles(following).size());

        JsonObject draft = new JsonObject();
        draft.addProperty("uid", me.uid);
        draft.addProperty("author", "Ruth");
        draft.addProperty("title", "Unfinished");
        // POST to the user's drafts list adds the draft under a key the database generates.
        Cloud.db("POST", "user-drafts/" + me.uid, me.idToken, draft.toString());
        TCMainActivity drafts = open(new Intent().putExtra("mode", "5"));
        assertEquals("My Drafts (Page 1)", drafts.getTitle().toString());
        assertEquals(List.of("Unfinished"), titles(drafts));
        // A draft row keeps its star hidden.
        assertEquals(View.INVISIBLE, row(drafts, 0).findViewById(R.id.star).getVisibility());
    }

    @Test
    public void eachPostsButtons() {
        Cloud.Account author = Cloud.account("Sam");
        Cloud.Account me = Cloud.account("Tia");
        String key = Cloud.publish(author, "Sam's strip", "");
        Cloud.logIn(me);
        TCMainActivity list = open(new Intent().putExtra("mode", "1"));
        View row = row(list, 0);
        assertEquals("Sam's strip", text(row, R.id.post_title));
        assertEquals("User", text(row, R.id.user_role));

        // star, then unstar: the count follows on screen and on the server
        row.findViewById(R.id.star).performClick();
        // The star count changes on screen at once, while the server's counter is polled.
        assertEquals("1", text(row(list, 0), R.id.post_num_stars));
        Cloud.await(() -> Cloud.db("GET", "comics-header/" + key + "/starCount", me.idToken, null).getAsInt() == 1);
        // starCount is kept under both comics-header and user-comics and must match.
        assertEquals(1, Cloud.db("GET", "user-comics/" + author.uid + "/" + key + "/starCount", me.idToken, null).getAsInt());
        row(list, 0).findViewById(R.id.star).performClick();
        assertEquals("0", text(row(list, 0), R.id.post_num_stars));
        Cloud.await(() -> Cloud.db("GET", "comics-header/" + key + "/starCount", me.idToken, null).getAsInt() == 0);

        // open counts one view per user and opens the composer on the post
        row(list, 0).findViewById(R.id.btnOpen).performClick();
        Intent compose = shadowOf(list).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(key, compose.getStringExtra("id"));
        assertEquals("1", compose.getStringExtra("mode"));
        // the post goes in the intent, which carries no file descriptors
        assertFalse(compose.hasFileDescriptors());
        for (int i = 0; i < 32; i++) assertFalse(new Intent().putExtra("post", new Post()).hasFileDescriptors());
        // A second open by the same user must still leave viewCount at 1.
        row(list, 0).findViewById(R.id.btnOpen).performClick();
        Cloud.await(() -> Cloud.db("GET", "comics-header/" + key + "/viewCount", me.idToken, null).getAsInt() == 1);
        assertEquals("Views: 1", text(row(list, 0), R.id.post_view_count));

        row(list, 0).findViewById(R.id.btnShowMore).performClick();
        Intent more = shadowOf(list).getNextStartedActivity();
        // Show more opens this list in mode 4 for the post's author.
        assertEquals("4", more.getStringExtra("mode"));
        assertEquals(author.uid, more.getStringExtra("uid"));
        row(list, 0).findViewById(R.id.comment).performClick();
        Intent comments = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(key, comments.getStringExtra("postKey"));
        row(list, 0).findViewById(R.id.post_author).performClick();
        assertEquals(author.uid, shadowOf(list).getNextStartedActivity().getStringExtra("uid"));

        // follow: both users' records change; the Following list then shows the author's comic
        Button follow = row(list, 0).findViewById(R.id.btnFollow);
        follow.performClick();
        Cloud.await(() -> "Unfollow".equals(((Button) row(list, 0).findViewById(R.id.btnFollow)).getText().toString()));
        // The author's followers map is keyed by the follower's uid.
        assertTrue(Cloud.db("GET", "users/" + author.uid + "/followers", me.idToken, null).getAsJsonObject().has(me.uid));
        assertEquals(List.of("Sam's strip"), titles(open(new Intent().putExtra("mode", "3"))));
        row(list, 0).findViewById(R.id.btnFollow).performClick();
        Cloud.await(() -> "Follow".equals(((Button) row(list, 0).findViewById(R.id.btnFollow)).getText().toString()));
        // After unfollowing, the user's emptied following map reads back as JSON null, since the
        // realtime database does not keep empty nodes.
        assertTrue(Cloud.db("GET", "users/" + me.uid + "/following", me.idToken, null).isJsonNull());

        // block: the author's comics drop out of the next list
        row(list, 0).findViewById(R.id.btnBlock).performClick();
        Cloud.await(() -> "Unblock".equals(((Button) row(list, 0).findViewById(R.id.btnBlock)).getText().toString()));
        assertTrue(Cloud.db("GET", "users/" + author.uid + "/blockers", me.idToken, null).getAsJsonObject().has(me.uid));
        // A freshly opened recent list leaves out the blocked author's comic.
        assertFalse(titles(open(new Intent().putExtra("mode", "1"))).contains("Sam's strip"));
    }
}
