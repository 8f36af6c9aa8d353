/*
 * Drives the post detail screen against the local service. One account publishes a post, another
 * logs in, and the screen opens with the post key, the author uid and a comment count of 0 in its
 * intent. After the title and author load, the stored header count is set to 3 without the screen
 * knowing, and then a comment is posted. The test checks the new row and that both stored counters
 * read 4, so the screen has to add to the server's current count rather than to the 0 it was
 * given.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostDetailActivityTest {

    @BeforeClass
    public static void cloud() {
        // Runs once before the class, so the service the screen calls is running before any
        // activity is built.
        Cloud.start();
    }

    @Test
    public void showsThePostAndItsCommentsAndTakesOne() {
        Cloud.Account author = Cloud.account("Zed");
        String key = Cloud.publish(author, "Zed's strip", "");
        Cloud.Account me = Cloud.account("Abe");
        Cloud.logIn(me);
        Intent intent = new Intent().putExtra("postKey", key).putExtra("postUid", author.uid).putExtra("commentCount", 0);
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        TextView title = detail.findViewById(R.id.post_title);
        // The title comes back from the service after setup() returns, so the test waits for it
        // instead of reading it at once.
        Cloud.await(() -> title.getText().toString().equals("Zed's strip"));
        assertEquals("Zed", ((TextView) detail.findViewById(R.id.post_author)).getText().toString());

        // three comments came from others since the screen opened
        Cloud.db("PUT", "comics-header/" + key + "/commentCount", author.idToken, "3");
        ((EditText) detail.findViewById(R.id.field_comment_text)).setText("Great");
        detail.findViewById(R.id.button_post_comment).performClick();
        RecyclerView comments = detail.findViewById(R.id.recycler_comments);
        // The adapter fills only after the comment's round trip, so the count is polled before the
        // row is read.
        Cloud.await(() -> comments.getAdapter().getItemCount() == 1);
        View row = TCMainActivityTest.rowOf(comments, 0);
        assertEquals("Great", TCMainActivityTest.text(row, R.id.comment_body));
        assertEquals("Abe", TCMainActivityTest.text(row, R.id.comment_author));
        // the row's Edit and Delete are bound to nothing, so they don't show
        assertEquals(View.GONE, row.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btnDelete).getVisibility());
        // The expected 4 is the 3 written above plus this comment; a 1 here would mean the screen
        // counted from the intent's 0.
        assertEquals(4, Cloud.db("GET", "comics-header/" + key + "/commentCount", me.idToken, null).getAsInt());
        // The same counter is also kept under the author's own comics and must agree with the
        // header.
        assertEquals(4, Cloud.db("GET", "user-comics/" + author.uid + "/" + key + "/commentCount", me.idToken, null).getAsInt());
    }
}
