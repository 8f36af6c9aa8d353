/*
 * Runs the oldest screens, ComicListActivity, ComicViewActivity, LikeItemListActivity,
 * UploadActivity and BuyActivity, against a server the class starts on port 80 over the files in
 * src/test/resources/oldhosts. That server answers the comics.example URLs used here. Lists are
 * read row by row through their adapters, and images count as shown once a bitmap is set. An
 * upload is checked by fetching what the server received, and results that arrive later are waited
 * for with Cloud.await.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import cacomic.oldhosts.OldHostsStandIn;

/** The oldest screens, against the stand-in for the hosts they name. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /**
     * The URLs below name no port, so port 80 must be free or already served by this class's
     * server.
     */
    @BeforeClass
    public static void hosts() throws Exception {
        try {
            new OldHostsStandIn(new File("src/test/resources/oldhosts"), 80);
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this JVM
        }
    }

    /**
     * Builds each row afresh (null convert view) and returns the given TextView's text in adapter
     * order.
     */
    private static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * Opens one album by id and waits only for an adapter to be set, not for its pictures.
     */
    private static ComicListActivity album(String album) {
        ComicListActivity a = Robolectric.buildActivity(ComicListActivity.class, new Intent().putExtra("album", album)).setup().get();
        Cloud.await(() -> a.list.getAdapter() != null);
        return a;
    }

    /**
     * A picture counts as shown once the view holds a BitmapDrawable with a non-null bitmap.
     */
    private static boolean shows(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    @Test
    public void albumOneListsItsComicsWithPictures() {
        ComicListActivity a = album("1");
        // Album 1 has two comics; the second has no likes, so its likes text is empty.
        assertEquals(List.of("Rainy day", "Sunny"), column(a.list, R.id.title));
        assertEquals(List.of("Ann Lee", "Eli"), column(a.list, R.id.name));
        assertEquals(List.of("2 Likes", ""), column(a.list, R.id.likes));
        assertTrue(column(a.list, R.id.date).get(0).startsWith("Apr 05, 2013"));
        // The first page has no previous page, so that button is invisible.
        assertEquals(View.INVISIBLE, a.btnPrevious.getVisibility());
        // a row opens its comic's full picture
        a.list.performItemClick(null, 0, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ComicViewActivity.class.getName(), view.getComponent().getClassName());
        // The full-picture URL is the row's image URL with size=full added.
        assertEquals("http://comics.example/img/rain.png?size=full", view.getStringExtra("url"));

        ImageView picture = a.list.getAdapter().getView(0, null, a.list).findViewById(R.id.image);
        Cloud.await(() -> shows(picture));
        // refresh forgets the pictures and loads them again
        a.findViewById(R.id.button1).performClick();
        ImageView again = a.list.getAdapter().getView(0, null, a.list).findViewById(R.id.image);
        assertFalse(shows(again));
        Cloud.await(() -> shows(again));

        // the next page answers an error object: its message is shown
        a.btnNext.performClick();
        Cloud.await(() -> "No more comics in this album".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anotherAlbumPagesWithItsLinks() {
        // Album 2 has a next link but no previous one; on page two the buttons swap, and previous
        // brings the first page back.
        ComicListActivity a = album("2");
        assertEquals(List.of("Album two"), column(a.list, R.id.title));
        assertEquals(View.VISIBLE, a.btnNext.getVisibility());
        assertEquals(View.INVISIBLE, a.btnPrevious.getVisibility());
        a.btnNext.performClick();
        Cloud.await(() -> column(a.list, R.id.title).equals(List.of("Page two")));
        assertEquals(View.VISIBLE, a.btnPrevious.getVisibility());
        assertEquals(View.INVISIBLE, a.btnNext.getVisibility());
        a.btnPrevious.performClick();
        Cloud.await(() -> column(a.list, R.id.title).equals(List.of("Album two")));
    }

    @Test
    public void likesListTheirNames() {
        // The list goes into the intent as a Serializable extra, and the header counts its items.
        ArrayList<LikeItem> likes = new ArrayList<>();
        for (String name : new String[]{"Bo", "Cy"}) {
            LikeItem like = new LikeItem();
            like.setName(name);
            likes.add(like);
        }
        LikeItemListActivity a = Robolectric.buildActivity(LikeItemListActivity.class,
                new Intent().putExtra("likeitems", likes)).setup().get();
        assertEquals("2 Likes", a.text.getText().toString());
        assertEquals(List.of("Bo", "Cy"), column(a.list, android.R.id.text1));
    }

    @Test
    public void aComicImageShowsAndAFailedOneIsAnswered() {
        ComicViewActivity a = Robolectric.buildActivity(ComicViewActivity.class,
                new Intent().putExtra("url", "http://comics.example/img/sun.png")).setup().get();
        // Waits for any drawable to be set from the served image.
        Cloud.await(() -> a.mImage.getDrawable() != null);

        Robolectric.buildActivity(ComicViewActivity.class,
                new Intent().putExtra("url", "http://comics.example/img/missing.png")).setup();
        // An image the server cannot supply ends in a toast showing its URL.
        Cloud.await(() -> ShadowToast.showedToast("http://comics.example/img/missing.png"));
    }

    @Test
    public void uploadNeedsANameThenSendsTheForm() throws Exception {
        // Copies a served image into the cache dir as the strip file that the activity uploads.
        File png = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "strip.png");
        try (InputStream in = new URL("http://comics.example/img/rain.png").openStream(); FileOutputStream out = new FileOutputStream(png)) {
            in.transferTo(out);
        }
        // Sets the device id, which must come back in the form as deviceid.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device-42");
        Intent intent = new Intent().putExtra("file", png.getAbsolutePath());
        UploadActivity a = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        // Without a name, an alert asks for one.
        a.btnUpload.performClick();
        assertEquals("Please enter your name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        a.txtName.setText("Gus");
        a.txtCaption.setText("My first strip");
        a.btnUpload.performClick();
        // The wait ends once the button is disabled; by then the label thanks the user by name.
        Cloud.await(() -> !a.btnUpload.isEnabled());
        assertEquals("Thank you Gus, your comic was uploaded", a.lblMessage.getText().toString());
        JsonArray received = JsonParser.parseString(new String(new URL("http://comics.example/cac/file/received")
                .openStream().readAllBytes())).getAsJsonArray();
        // The server's received list holds each form posted to it, so the last entry is this
        // upload. Its caption arrives as status, and its image must be non-empty.
        JsonObject last = received.get(received.size() - 1).getAsJsonObject();
        assertEquals("Gus", last.get("username").getAsString());
        assertEquals("My first strip", last.get("status").getAsString());
        assertFalse(last.get("image").getAsString().isEmpty());
        assertEquals("device-42", last.get("deviceid").getAsString());

        // A second start with the same intent fills in the saved name, and cancel just finishes.
        UploadActivity again = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        assertEquals("Gus", again.txtName.getText().toString());
        again.btnCancel.performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void buyOpensTheStoreOrGoesOnToTheComposer() {
        BuyActivity a = Robolectric.buildActivity(BuyActivity.class).setup().get();
        a.continueButton.performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=si.modula.android.instantheartrate", store.getDataString());
        // "No thanks" starts the composer and finishes BuyActivity.
        a.nothanksButton.performClick();
        Intent compose = shadowOf(a).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // a blank comic: nothing to open
        Robolectric.buildActivity(ComposeActivity.class, compose).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
