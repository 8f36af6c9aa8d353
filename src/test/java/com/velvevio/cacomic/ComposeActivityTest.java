package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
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
public class ComposeActivityTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    /** What a reopened comic must show again: each piece's type, drawable, place, text and turn. */
    static List<String> pieces(ComposeActivity c) {
        // Each piece becomes one string. Two lists are equal only when the same pieces stand in
        // the same order with the same settings; the resize value is not part of it.
        List<String> out = new ArrayList<>();
        for (StripObject so : c.stripView.getStripObjects()) {
            out.add(so.getObjectType() + ":" + so.getResourceID() + "@" + so.getX() + "," + so.getY() + ":"
                    + so.getSpeechtext().trim() + ":" + so.getFontname() + ":" + so.getDirection() + ":" + so.getRotatevalue());
        }
        return out;
    }

    static ComposeActivity newComic(String mode) {
        // Builds and sets up the composer with id "-1" and the given mode; the tests pass
        // "offline".
        return Robolectric.buildActivity(ComposeActivity.class, new Intent().putExtra("id", "-1").putExtra("mode", mode))
                .setup().get();
    }

    /** Opens the art picker with a button and taps the art at position (closing a pose list). */
    static void pick(ComposeActivity c, int button, int position) {
        c.findViewById(button).performClick();
        // Null, and a failure on the next line, unless the click just before started the picker
        // for a result.
        ShadowActivity.IntentForResult select = shadowOf(c).getNextStartedActivityForResult();
        TCSelectActivity picker = Robolectric.buildActivity(TCSelectActivity.class, select.intent).setup().get();
        TCMainActivityTest.rowOf(picker.findViewById(R.id.recyclerView), position).performClick();
        // A tap on a plain list finishes the picker by itself; a pose list stays open (as
        // thePickerRemembersItsPositionAndPosesStayOpen shows), so the fab closes it and fixes its
        // result.
        if (!picker.isFinishing()) picker.findViewById(R.id.fab).performClick();
        // Replying to the same request intent lets Robolectric match the request code the composer
        // used.
        shadowOf(c).receiveResult(select.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** A callout typed in TextInputActivity in the Impact (meme) font. */
    static void callout(ComposeActivity c, int button, String text) {
        c.findViewById(button).performClick();
        ShadowActivity.IntentForResult input = shadowOf(c).getNextStartedActivityForResult();
        TextInputActivity t = Robolectric.buildActivity(TextInputActivity.class, input.intent).setup().get();
        t.txtCaption.setText(text);
        // The meme font button sets the callout's font, which the tests later read back as
        // "Impact".
        t.btnMemeFont.performClick();
        t.btnOK.performClick();
        shadowOf(c).receiveResult(input.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
    }

    static void touch(StripView stage, int action, int x, int y) {
        // Down and event times and meta state are 0; the event goes straight to the stage, so x
        // and y are in the stage's own coordinates.
        stage.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Selects a piece by tapping its middle. */
    static void tap(ComposeActivity c, int index) {
        StripObject so = c.stripView.getStripObjects().get(index);
        // Integer middle: a piece at x 100 with width 61 is tapped at x 130.
        int x = so.getX() + so.getWidth() / 2, y = so.getY() + so.getHeight() / 2;
        touch(c.stripView, MotionEvent.ACTION_DOWN, x, y);
        // Down and up at one point, with no move between, make a tap rather than a drag.
        touch(c.stripView, MotionEvent.ACTION_UP, x, y);
    }

    static String name(StripObject so) {
        // Maps the resource id back to its drawable name, so asserts compare names instead of
        // generated ids.
        return Common.idMap.get(so.getResourceID());
    }

    @Test
    public void newComicWithThePickersThenSavedOfflineAndReopened() {
        NewMainActivity list = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        list.findViewById(R.id.btnNewComic).performClick();
        // Kept so the list can later get the composer's result for this same intent.
        Intent start = shadowOf(list).getNextStartedActivity();
        ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class, start).setup().get();
        c.txtTitle.setText("Rainy day");

        pick(c, R.id.btnCharacter, 4);                     // dilbert_0
        pick(c, R.id.btnCharacter, 0);                     // ai_0
        // The stage's live list: later asserts read it again after each change. Index 0 holds a
        // piece before any background is picked, and the background picker replaces it, so
        // characters start at index 1.
        List<StripObject> on = c.stripView.getStripObjects();
        assertEquals("dilbert_0", name(on.get(1)));
        assertEquals("ai_0", name(on.get(2)));
        assertTrue("the second person stands on the right", on.get(2).getX() > on.get(1).getX());
        // Selecting a piece shows the edit toolbar; the pose picker then changes that piece's
        // drawable (dilbert_0 to dilbert_3) instead of adding one.
        tap(c, 1);
        assertEquals(View.VISIBLE, c.toolbar.getVisibility());
        pick(c, R.id.btnPose, 3);
        assertEquals("dilbert_3", name(on.get(1)));
        pick(c, R.id.btnBackground, 2);
        assertEquals("back3", name(on.get(0)));
        callout(c, R.id.btnCallout, "Hello there");
        assertEquals("Hello there", on.get(3).getSpeechtext().trim());
        assertEquals("Impact", on.get(3).getFontname());
        c.findViewById(R.id.btnArt).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult objects = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(SelectionRecyclerViewAdapter.OBJECTS, objects.intent.getIntExtra("selectionType", 0));
        TCSelectActivity picker = Robolectric.buildActivity(TCSelectActivity.class, objects.intent).setup().get();
        TCMainActivityTest.rowOf(picker.findViewById(R.id.recyclerView), 1).performClick();
        shadowOf(c).receiveResult(objects.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("newobject1", name(on.get(4)));

        // a second frame goes on from the first
        List<String> first = pieces(c);
        c.findViewById(R.id.btnNextFrame).performClick();
        pick(c, R.id.btnCharacter, 5);
        List<String> second = pieces(c);

        c.btnSave.performClick();
        // The composer's result code, with no data, reaches the list, which then shows one row.
        shadowOf(list).receiveResult(start, shadowOf(c).getResultCode(), null);
        assertEquals(1, list.getListView().getAdapter().getCount());
        // the list that was empty opens the saved comic
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("Rainy day", ((TextView) row.findViewById(R.id.title)).getText().toString());
        list.getListView().performItemClick(row, 0, 0);
        ComposeActivity opened = Robolectric.buildActivity(ComposeActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The reopened stage shows the pieces of the last frame.
        assertEquals(second, pieces(opened));
        assertTrue(opened.framesText().startsWith("[["));
        assertEquals(1, opened.frames.length());
        // The frames array holds only the first frame, with as many entries as first had pieces;
        // the second frame is the one on the stage.
        assertEquals(first.size(), opened.frames.optJSONArray(0).length());
    }

    @Test
    public void editingThroughTheToolbarsWithUndoAndRedo() {
        ComposeActivity c = newComic("offline");
        pick(c, R.id.btnCharacter, 4);
        pick(c, R.id.btnCharacter, 0);
        List<StripObject> on = c.stripView.getStripObjects();
        StripView stage = c.stripView;

        // move: drag the selected piece
        tap(c, 1);
        c.findViewById(R.id.btnMove).performClick();
        assertEquals(View.VISIBLE, c.toolbarMove.getVisibility());
        int x = on.get(1).getX();
        touch(stage, MotionEvent.ACTION_DOWN, x + 5, on.get(1).getY() + 5);
        touch(stage, MotionEvent.ACTION_MOVE, x + 45, on.get(1).getY() + 5);
        // Down at x+5 and a move to x+45 shift the piece by the 40 pixels between them.
        assertEquals(x + 40, on.get(1).getX());
        c.findViewById(R.id.btnMoveDone).performClick();
        // Done releases the lock the move toolbar took, so taps select pieces again.
        assertFalse(stage.selectLock);

        tap(c, 1);
        c.findViewById(R.id.btnResize).performClick();
        // The shadow gives the bar's listener, so the test calls onProgressChanged directly with
        // fromUser true; progress 50 becomes a resize value of 50.
        shadowOf((SeekBar) c.findViewById(R.id.seekResize)).getOnSeekBarChangeListener()
                .onProgressChanged(c.findViewById(R.id.seekResize), 50, true);
        assertEquals(50f, on.get(1).getResizevalue(), 0);
        c.findViewById(R.id.btnRotate).performClick();
        shadowOf((SeekBar) c.findViewById(R.id.seekRotate)).getOnSeekBarChangeListener()
                .onProgressChanged(c.findViewById(R.id.seekRotate), 45, true);
        assertEquals(45, on.get(1).getRotatevalue());
        c.findViewById(R.id.btnFlip).performClick();
        assertEquals(0, on.get(1).getDirection());

        // reorder: the selected piece goes one step up
        c.findViewById(R.id.btnFront).performClick();
        assertEquals("dilbert_0", name(on.get(2)));
        // After the swap the ids follow the positions again: index 1 has id 2 and index 2 has id
        // 3.
        assertEquals(2, on.get(1).getID());
        assertEquals(3, on.get(2).getID());

        // delete, undo brings it back, redo deletes it again
        tap(c, 2);
        c.findViewById(R.id.btnDelete).performClick();
        assertEquals(2, on.size());
        c.findViewById(R.id.btnUndo).performClick();
        assertEquals(3, on.size());
        // Undo puts the deleted piece back at its old index, not at the end.
        assertEquals("dilbert_0", name(on.get(2)));
        c.findViewById(R.id.btnRedo).performClick();
        assertEquals(2, on.size());

        // an edited callout keeps its place in the order
        callout(c, R.id.btnCallout, "First words");
        pick(c, R.id.btnCharacter, 5);
        tap(c, 2);
        // Tapping index 2 selects the callout, whose type the stage reports as 4.
        assertEquals(4, stage.getSelectedObjectType());
        callout(c, R.id.btnEditText, "Second words");
        assertEquals("Second words", on.get(2).getSpeechtext().trim());
        tap(c, 2);
        c.findViewById(R.id.btnDelete).performClick();
        // After the edited callout is deleted, the character that came after it moves down to
        // index 2, which shows the edit kept the callout at index 2.
        assertEquals("person0_0", name(on.get(2)));
    }

    @Test
    public void thePickerRemembersItsPositionAndPosesStayOpen() {
        Intent characters = new Intent().putExtra("selectionType", SelectionRecyclerViewAdapter.CHARACTERS);
        TCSelectActivity picker = Robolectric.buildActivity(TCSelectActivity.class, characters).setup().get();
        // A characters list has no fab, because a tap finishes the picker.
        assertEquals(View.GONE, picker.findViewById(R.id.fab).getVisibility());
        TCMainActivityTest.rowOf(picker.findViewById(R.id.recyclerView), 6).performClick();
        assertTrue(picker.isFinishing());
        // The tapped position is stored in SelectPrefs under this key.
        assertEquals(6, picker.getSharedPreferences("SelectPrefs", 0).getInt("selectionType1,0", -1));

        Intent poses = new Intent().putExtra("selectionType", SelectionRecyclerViewAdapter.POSES)
                .putExtra("selectionSubType", R.drawable.boss_0);
        TCSelectActivity posePicker = Robolectric.buildActivity(TCSelectActivity.class, poses).setup().get();
        RecyclerView rv = posePicker.findViewById(R.id.recyclerView);
        assertEquals(10, rv.getAdapter().getItemCount());
        TCMainActivityTest.rowOf(rv, 2).performClick();
        assertFalse(posePicker.isFinishing());
        // A pose tap sets the result at once but leaves the picker open until the fab is pressed.
        assertEquals(R.drawable.boss_2, shadowOf(posePicker).getResultIntent().getIntExtra("drawable", 0));
        posePicker.findViewById(R.id.fab).performClick();
        assertTrue(posePicker.isFinishing());
    }

    @Test
    public void exportAPngStripAndAnAnimatedGif() throws Exception {
        ComposeActivity c = newComic("offline");
        pick(c, R.id.btnCharacter, 4);
        c.findViewById(R.id.btnNextFrame).performClick();
        pick(c, R.id.btnCharacter, 0);

        for (String type : new String[]{"comicstrip", "gif"}) {
            c.findViewById(R.id.btnExport).performClick();
            ShadowActivity.IntentForResult export = shadowOf(c).getNextStartedActivityForResult();
            assertEquals(ExportImage.class.getName(), export.intent.getComponent().getClassName());
            // The test skips ExportImage and replies with the answer it would give; the loop
            // exports once as a strip and once as a GIF with the same name and place.
            shadowOf(c).receiveResult(export.intent, Activity.RESULT_OK, new Intent().putExtra("filename", "rain")
                    .putExtra("save_type", type).putExtra("frame_delay", "500 ms").putExtra("save_location", "DCIM"));
        }
        // Both files land in the public DCIM folder, named after the filename extra with the
        // type's extension.
        File dcim = Environment.getExternalStoragePublicDirectory("DCIM");
        byte[] png = Files.readAllBytes(new File(dcim, "rain.png").toPath());
        byte[] gif = Files.readAllBytes(new File(dcim, "rain.gif").toPath());
        // A PNG file starts with one byte and then the letters PNG.
        assertEquals("PNG", new String(png, 1, 3));
        assertEquals("GIF89a", new String(gif, 0, 6));
        int images = 0;
        for (int i = 0; i < gif.length - 2; i++) {
            // each frame has a graphic control block with its delay (50 hundredths of a second)
            if ((gif[i] & 0xff) == 0x21 && (gif[i + 1] & 0xff) == 0xf9 && gif[i + 4] == 50) images++;
        }
        // Two frames, so two control blocks carry the delay.
        assertEquals(2, images);
    }

    @Test
    public void onlineDraftThenPublish() {
        Cloud.Account me = Cloud.account("Ned");
        // Logging in clears any earlier session, so this account is the one the screens use.
        Cloud.logIn(me);
        TCMainActivity recent = TCMainActivityTest.open(new Intent().putExtra("mode", "1"));
        recent.findViewById(R.id.fab).performClick();
        Intent start = shadowOf(recent).getNextStartedActivity();
        assertEquals("0", start.getStringExtra("mode"));

        ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class, start).setup().get();
        c.txtTitle.setText("Sunny day");
        c.txtHashtag.setText("#sun");
        pick(c, R.id.btnCharacter, 4);
        callout(c, R.id.btnCallout, "Hello there");
        List<String> made = pieces(c);
        c.btnSave.performClick();
        // Saving online is asynchronous; this idles the main looper until the composer finishes.
        Cloud.await(c::isFinishing);

        TCMainActivity drafts = TCMainActivityTest.open(new Intent().putExtra("mode", "5"));
        // The list opened with mode "5" shows the comic just saved.
        assertEquals(List.of("Sunny day"), TCMainActivityTest.titles(drafts));
        TCMainActivityTest.row(drafts, 0).findViewById(R.id.btnOpen).performClick();
        ComposeActivity draft = Robolectric.buildActivity(ComposeActivity.class, shadowOf(drafts).getNextStartedActivity()).setup().get();
        // The draft's pieces load asynchronously, so the compare waits until the count matches.
        Cloud.await(() -> draft.stripView.getStripObjects().size() == made.size());
        assertEquals(made, pieces(draft));

        draft.btnPublish.performClick();
        Cloud.await(draft::isFinishing);
        // Publishing finishes the draft with RESULT_OK once the upload is done.
        assertEquals(Activity.RESULT_OK, shadowOf(draft).getResultCode());
        assertEquals(List.of("Sunny day"), TCMainActivityTest.titles(TCMainActivityTest.open(new Intent().putExtra("mode", "2"))));
        TCMainActivity list = TCMainActivityTest.open(new Intent().putExtra("mode", "1"));
        assertEquals("Sunny day", TCMainActivityTest.titles(list).get(0));
        JsonObject mine = Cloud.db("GET", "user-comics/" + me.uid, me.idToken, null).getAsJsonObject();
        // The account is new, so its only entry is this comic.
        String key = mine.keySet().iterator().next();
        String image = mine.getAsJsonObject(key).get("imageURL").getAsString();
        assertTrue(image.startsWith(Cloud.BASE + "/storage/cacomic.appspot.com/comicstrips%2F" + me.uid));

        // reopened from the list, the published comic shows the same pieces
        TCMainActivityTest.row(list, 0).findViewById(R.id.btnOpen).performClick();
        ComposeActivity published = Robolectric.buildActivity(ComposeActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Cloud.await(() -> published.stripView.getStripObjects().size() == made.size());
        assertEquals(made, pieces(published));
        assertNotEquals(0, published.stripView.getStripObjects().size());
    }
}
