/*
 * Drives the custom-image screens end to end under Robolectric. A comic composer starts the image
 * list for a result, and images are imported through a simulated content picker and a tag dialog,
 * then reordered, deleted, searched and finally picked. The second test seeds the database
 * directly and walks from an author list to that author's tags to one tag's images. Each child
 * activity's result is handed to its parent by hand with receiveResult, from the deepest screen
 * upward, because built activities are not linked to one another.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomImagesTest {

    /**
     * Returns the hashtag text of every adapter position in display order, so comparing it with a
     * list checks both content and ordering. It depends on laidOut having bound a holder for every
     * position, since findViewHolderForAdapterPosition gives null for a position that has no bound
     * view.
     */
    private static List<String> tags(Activity list) {
        RecyclerView rv = TCMainActivityTest.laidOut(list.findViewById(R.id.recycler_view));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(TCMainActivityTest.text(rv.findViewHolderForAdapterPosition(i).itemView, R.id.hashtag));
        }
        return out;
    }

    private static View row(Activity list, int position) {
        return TCMainActivityTest.rowOf(list.findViewById(R.id.recycler_view), position);
    }

    /**
     * Imports one image through the same path a user takes: it clicks import, expects a
     * GET_CONTENT picker intent, writes a PNG named after the tag into the cache dir, and returns
     * its file Uri with RESULT_OK. The file must exist before receiveResult runs. The main looper
     * is idled so queued work runs before the newest dialog is fetched, and then the tag is typed
     * and confirmed.
     */
    private static void importImage(CustomImageList list, String tag) throws Exception {
        list.findViewById(R.id.btnImport).performClick();
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(list.getCacheDir(), tag + ".png");
        Files.write(picked.toPath(), Cloud.png());
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_tag)).setText(tag);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void importOrderDeleteSearchAndSelectIntoTheComic() throws Exception {
        ComposeActivity c = ComposeActivityTest.newComic("offline");
        c.findViewById(R.id.btnMyImages).performClick();
        ShadowActivity.IntentForResult mine = shadowOf(c).getNextStartedActivityForResult();
        // Building the list from the composer's own started intent gives it the same extras the
        // real launch would carry.
        CustomImageList list = Robolectric.buildActivity(CustomImageList.class, mine.intent).setup().get();
        importImage(list, "cats");
        importImage(list, "dogs");
        importImage(list, "cows");
        // Imported rows keep import order until they are sorted.
        assertEquals(List.of("cats", "dogs", "cows"), tags(list));

        // order: the checked rows take positions 1, 2 in the order they were checked
        row(list, 0).performLongClick();
        ((CheckBox) row(list, 2).findViewById(R.id.checkbox)).performClick();
        // a checked row bound again (scrolled away and back) stays checked
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().notifyItemChanged(2);
        assertTrue(((CheckBox) row(list, 2).findViewById(R.id.checkbox)).isChecked());
        ((CheckBox) row(list, 1).findViewById(R.id.checkbox)).performClick();
        list.findViewById(R.id.sortBtn).performClick();
        // Only the relative order of cows and dogs changes, because cows was checked before dogs.
        assertEquals(List.of("cats", "cows", "dogs"), tags(list));
        // delete the checked row
        row(list, 1).performLongClick();
        ((CheckBox) row(list, 1).findViewById(R.id.checkbox)).performClick();
        list.findViewById(R.id.deleteBtn).performClick();
        // The row at position 1 after sorting, cows, is the one removed.
        assertEquals(List.of("cats", "dogs"), tags(list));

        SearchView search = (SearchView) Cloud.actionView(list, R.id.action_search);
        // Submitting "#do" narrows the list to the single tag that contains it.
        search.setQuery("#do", true);
        assertEquals(List.of("dogs"), tags(list));
        // closing the search shows all images again
        search.findViewById(R.id.search_close_btn).performClick();
        assertEquals(List.of("cats", "dogs"), tags(list));
        search.setQuery("Me", true);
        // The query "Me" still leaves two rows.
        assertEquals(2, tags(list).size());

        // A plain tap outside selection mode returns that image and closes the list.
        row(list, 0).performClick();
        assertTrue(list.isFinishing());
        shadowOf(c).receiveResult(mine.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The picked image is expected at index 1 of the strip, with speech text beginning with
        // its tag and with a decoded bitmap.
        StripObject image = c.stripView.getStripObjects().get(1);
        assertEquals(10, image.getObjectType());
        assertTrue(image.getSpeechtext().startsWith("#cats"));
        assertTrue(image.getBitmap() != null);
    }

    @Test
    public void browseAnotherAuthorsImagesByTag() {
        // Seeds three public rows: two from one author under the "hats" tag and one from another
        // author under "cars".
        DBTools db = new DBTools(org.robolectric.RuntimeEnvironment.getApplication());
        byte[] png = Cloud.png();
        db.insertImage(png, "#hat1", "public", "10", "u9", "Ann", "hats", "");
        db.insertImage(png, "#hat2", "public", "10", "u9", "Ann", "hats", "");
        db.insertImage(png, "#car1", "public", "10", "u8", "Bob", "cars", "");

        ComposeActivity c = ComposeActivityTest.newComic("offline");
        c.findViewById(R.id.btnOtherImages).performClick();
        ShadowActivity.IntentForResult others = shadowOf(c).getNextStartedActivityForResult();
        CustomImageListMaster authors = Robolectric.buildActivity(CustomImageListMaster.class, others.intent).setup().get();
        assertEquals("Added by: Ann", TCMainActivityTest.text(row(authors, 0), R.id.post_author));
        // The first author row reports 2, matching the two hats rows inserted for that author.
        assertEquals("Image Count: 2", TCMainActivityTest.text(row(authors, 0), R.id.post_count));
        row(authors, 0).findViewById(R.id.parent_layout).performClick();
        ShadowActivity.IntentForResult byAnn = shadowOf(authors).getNextStartedActivityForResult();

        CustomImageListDetail tagsOfAnn = Robolectric.buildActivity(CustomImageListDetail.class, byAnn.intent).setup().get();
        assertEquals("Title: hats", TCMainActivityTest.text(row(tagsOfAnn, 0), R.id.tag));
        row(tagsOfAnn, 0).findViewById(R.id.parent_layout).performClick();
        ShadowActivity.IntentForResult hats = shadowOf(tagsOfAnn).getNextStartedActivityForResult();
        // The tag screen opens the image list with mode "2", which this list is then built from.
        assertEquals("2", hats.intent.getStringExtra("mode"));

        CustomImageList images = Robolectric.buildActivity(CustomImageList.class, hats.intent).setup().get();
        assertEquals(2, ((RecyclerView) images.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // Position 1 is the second hats image, so #hat2 is expected to reach the comic.
        row(images, 1).performClick();
        // Results are relayed from the image list to the tag screen, then to the author screen,
        // then to the composer; skipping a level would leave that parent without the selection.
        shadowOf(tagsOfAnn).receiveResult(hats.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        shadowOf(authors).receiveResult(byAnn.intent, shadowOf(tagsOfAnn).getResultCode(), shadowOf(tagsOfAnn).getResultIntent());
        assertEquals("addActions", shadowOf(authors).getResultIntent().getStringExtra("selectionType"));
        shadowOf(c).receiveResult(others.intent, shadowOf(authors).getResultCode(), shadowOf(authors).getResultIntent());
        assertEquals("#hat2", c.stripView.getStripObjects().get(1).getSpeechtext());
    }
}
