/*
 * Checks the list of all comics in PListActivity, loaded from the Parse server that ParseCloud
 * starts. The newest comic is row 0, and a tap opens it in ComposeActivity for a result. The
 * new-comic menu item starts the composer for a result with id "-1". A comic saved there is handed
 * back as the composer's result and must then head the list. Row text is read with
 * ListComicsMainActivityTest's helpers.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PListActivityTest {

    @BeforeClass
    public static void server() {
        ParseCloud.start();
    }

    @Test
    public void listsAllComicsNewAndOpen() {
        String id = ParseCloud.comic("Newest of all", "Ned", 0);
        PListActivity a = Robolectric.buildActivity(PListActivity.class).setup().get();
        ListView list = a.getListView();
        // Waits for any rows; the comic just added is the newest, so it is row 0.
        Cloud.await(() -> list.getAdapter().getCount() > 0);
        assertEquals("Newest of all", ListComicsMainActivityTest.text(ListComicsMainActivityTest.row(list, 0), R.id.text4));

        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult opening = shadowOf(a).getNextStartedActivityForResult();
        // A request code of 0 or more shows the activity was started for a result.
        assertTrue("started for a result", opening.requestCode >= 0);
        Intent open = opening.intent;
        assertEquals(id, open.getStringExtra("id"));
        // No mode extra is set, unlike the "online" mode used by ListComicsMainActivity.
        assertNull(open.getStringExtra("mode"));
        ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class, open).setup().get();
        Cloud.await(() -> "Newest of all".equals(c.txtTitle.getText().toString()));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        ShadowActivity.IntentForResult creating = shadowOf(a).getNextStartedActivityForResult();
        assertTrue("started for a result", creating.requestCode >= 0);
        Intent create = creating.intent;
        assertEquals("-1", create.getStringExtra("id"));
        // a comic saved in the composer shows when the list is back
        ComposeActivity made = Robolectric.buildActivity(ComposeActivity.class, create).setup().get();
        made.txtTitle.setText("Made just now");
        made.btnSave.performClick();
        Cloud.await(made::isFinishing);
        // Passes the composer's own result code and intent back, as on its return; the list must
        // then show the new comic first.
        shadowOf(a).receiveResult(create, shadowOf(made).getResultCode(), shadowOf(made).getResultIntent());
        Cloud.await(() -> "Made just now".equals(ListComicsMainActivityTest.text(ListComicsMainActivityTest.row(list, 0), R.id.text4)));
    }
}
