package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    /** What a reopened comic must show again: each piece's type, drawable, place, text and turn. */
    static List<String> pieces(ComposeActivity c) {
        List<String> out = new ArrayList<>();
        for (StripObject so : c.stripView.getStripObjects()) {
            out.add(so.getObjectType() + ":" + so.getResourceID() + "@" + so.getX() + "," + so.getY() + ":"
                    + so.getSpeechtext().trim() + ":" + so.getDirection() + ":" + so.getRotatevalue());
        }
        return out;
    }

    static void compose(ComposeActivity c, String title) {
        c.txtTitle.setText(title);
        c.stripView.add(R.drawable.photo, 1);
        c.stripView.add(R.drawable.ic_action_account_circle_40, 1);
        c.stripView.rotate(90);
        c.stripView.addCalloutAtPos(20, 30, "Hello there", 0, "Comic", 14);
    }

    @Test
    public void offlineNewSaveListAndReopen() {
        NewMainActivity list = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        list.findViewById(R.id.btnNewComic).performClick();
        Intent start = shadowOf(list).getNextStartedActivity();
        assertEquals("-1", start.getStringExtra("id"));
        assertEquals("offline", start.getStringExtra("mode"));

        ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class, start).setup().get();
        assertEquals(View.GONE, c.btnPublish.getVisibility());
        compose(c, "Rainy day");
        List<String> made = pieces(c);
        c.btnSave.performClick();
        assertTrue(c.isFinishing());
        shadowOf(list).receiveResult(start, shadowOf(c).getResultCode(), null);
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());

        NewMainActivity again = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        View row = again.getListAdapter().getView(0, null, again.getListView());
        assertEquals("Rainy day", ((TextView) row.findViewById(R.id.title)).getText().toString());
        again.getListView().performItemClick(row, 0, 0);
        Intent reopen = shadowOf(again).getNextStartedActivity();
        assertEquals("offline", reopen.getStringExtra("mode"));
        ComposeActivity opened = Robolectric.buildActivity(ComposeActivity.class, reopen).setup().get();
        assertEquals("Rainy day", opened.txtTitle.getText().toString());
        assertEquals(made, pieces(opened));

        // saving an opened comic updates it in place
        opened.txtTitle.setText("Rainy night");
        opened.btnSave.performClick();
        assertEquals("Rainy night", new DBTools(opened).getAllComics().get(0).get("title"));
        assertEquals(1, new DBTools(opened).getAllComics().size());
    }

    @Test
    public void onlineDraftThenPublish() {
        Cloud.Account me = Cloud.account("Ned");
        Cloud.logIn(me);
        TCMainActivity recent = TCMainActivityTest.open(new Intent().putExtra("mode", "1"));
        recent.findViewById(R.id.fab).performClick();
        Intent start = shadowOf(recent).getNextStartedActivity();
        assertEquals("0", start.getStringExtra("mode"));

        ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class, start).setup().get();
        compose(c, "Sunny day");
        c.txtHashtag.setText("#sun");
        List<String> made = pieces(c);
        c.btnSave.performClick();
        Cloud.await(c::isFinishing);

        TCMainActivity drafts = TCMainActivityTest.open(new Intent().putExtra("mode", "5"));
        assertEquals(List.of("Sunny day"), TCMainActivityTest.titles(drafts));
        TCMainActivityTest.row(drafts, 0).findViewById(R.id.btnOpen).performClick();
        Intent reopen = shadowOf(drafts).getNextStartedActivity();
        ComposeActivity draft = Robolectric.buildActivity(ComposeActivity.class, reopen).setup().get();
        Cloud.await(() -> draft.stripView.getStripObjects().size() == made.size());
        assertEquals(made, pieces(draft));

        draft.btnPublish.performClick();
        Cloud.await(draft::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(draft).getResultCode());
        assertEquals(List.of("Sunny day"), TCMainActivityTest.titles(TCMainActivityTest.open(new Intent().putExtra("mode", "2"))));
        assertEquals("Sunny day", TCMainActivityTest.titles(TCMainActivityTest.open(new Intent().putExtra("mode", "1"))).get(0));
        JsonObject mine = Cloud.db("GET", "user-comics/" + me.uid, me.idToken, null).getAsJsonObject();
        String key = mine.keySet().iterator().next();
        String image = mine.getAsJsonObject(key).get("imageURL").getAsString();
        assertTrue(image.startsWith(Cloud.BASE + "/storage/cacomic.appspot.com/comicstrips%2F" + me.uid));
        assertTrue(Cloud.db("GET", "comics-body/" + key + "/body", me.idToken, null).getAsString().contains("Hello there"));
    }
}
