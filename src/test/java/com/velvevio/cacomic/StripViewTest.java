/*
 * Exercises the composer's StripView on a fresh offline comic that open() builds before each test.
 * Each case changes the view through its own methods and then checks the object list, the undo and
 * redo stacks, the placement of pieces or the height of wrapped text. Index 0 of the list is the
 * background, so added pieces start at index 1. assertIdsFollowPlaces checks that after every
 * change the piece at index i carries ID i + 1.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the composer rests on: IDs follow places, undo and redo, frames and people. */
@RunWith(RobolectricTestRunner.class)
public class StripViewTest {
    private ComposeActivity c;
    private StripView stage;

    @Before
    public void open() {
        c = ComposeActivityTest.newComic("offline");
        stage = c.stripView;
    }

    private void assertIdsFollowPlaces() {
        List<StripObject> on = stage.getStripObjects();
        // For example, a background plus three pieces must read IDs 1, 2, 3 and 4.
        for (int i = 0; i < on.size(); i++) assertEquals(i + 1, on.get(i).getID());
    }

    @Test
    public void idsFollowPlacesOnInsertAndRemove() {
        stage.add(R.drawable.face1, 2);
        stage.add(R.drawable.face2, 2);
        stage.add(R.drawable.face3, 2);
        // ID 2 is the piece at index 1, face1, which was added first.
        stage.selectedID = 2;
        stage.remove();
        assertIdsFollowPlaces();
        assertEquals(R.drawable.face2, stage.getStripObjects().get(1).getResourceID());
        assertTrue(stage.undo());
        assertIdsFollowPlaces();
        // Undo puts face1 back at index 1, and the IDs shift back to match.
        assertEquals(R.drawable.face1, stage.getStripObjects().get(1).getResourceID());
        // Four objects: the background plus the three faces.
        assertEquals(4, stage.getStripObjects().size());
    }

    @Test
    public void undoAndRedoWalkTheirStacks() {
        // Three changes to undo: the background, the added piece, and that piece's switch to
        // boss_4.
        stage.setMovingBackground(R.drawable.back5);
        stage.add(R.drawable.boss_0, 1);
        stage.setAction(R.drawable.boss_4);
        assertTrue(stage.undo());
        assertEquals(R.drawable.boss_0, stage.getStripObjects().get(1).getResourceID());
        assertTrue(stage.undo());
        assertEquals(1, stage.getStripObjects().size());
        assertTrue(stage.undo());
        // With everything undone, the background is back to back100, the one the fresh comic
        // starts with.
        assertEquals(R.drawable.back100, stage.getStripObjects().get(0).getResourceID());
        // The undo stack is now empty, so undo reports false and changes nothing.
        assertFalse(stage.undo());

        assertTrue(stage.redo());
        assertEquals(R.drawable.back5, stage.getStripObjects().get(0).getResourceID());
        assertTrue(stage.redo());
        // The two further redos reapply the add and then the setAction, in that order.
        assertTrue(stage.redo());
        assertEquals(R.drawable.boss_4, stage.getStripObjects().get(1).getResourceID());
        assertFalse(stage.redo());
    }

    @Test
    public void backPutsThePieceJustAboveTheBackgroundAndReleasesIt() {
        stage.setMovingBackground(R.drawable.back5);
        stage.add(R.drawable.alice_0, 1);
        stage.add(R.drawable.wally_0, 1);
        ComposeActivityTest.tap(c, 2);
        assertEquals(View.VISIBLE, c.toolbar.getVisibility());
        c.findViewById(R.id.btnBack).performClick();
        // wally_0, added last, now sits at index 1 just above the background and pushes alice_0
        // up, so wally_0 is the piece the tap selected.
        assertEquals(List.of(R.drawable.back5, R.drawable.wally_0, R.drawable.alice_0), drawables());
        assertIdsFollowPlaces();
        assertEquals(View.GONE, c.toolbar.getVisibility());
        // Releasing the piece sets selectedID back to 0 and hides the toolbar.
        assertEquals(0, stage.selectedID);
    }

    private List<Integer> drawables() {
        List<Integer> out = new java.util.ArrayList<>();
        for (StripObject so : stage.getStripObjects()) out.add(so.getResourceID());
        return out;
    }

    @Test
    public void redoSwapsAgainAfterFrontIsUndone() {
        stage.add(R.drawable.alice_0, 1);
        stage.add(R.drawable.wally_0, 1);
        // ID 2 is alice_0 at index 1, which bringToFront moves above wally_0.
        stage.selectedID = 2;
        stage.bringToFront();
        List<Integer> front = drawables();
        assertTrue(stage.undo());
        List<Integer> back = drawables();
        assertTrue(stage.redo());
        assertEquals(front, drawables());
        // A second undo and redo round must give the same lists, so each one has to work again and
        // not just once.
        assertTrue(stage.undo());
        assertEquals(back, drawables());
        assertTrue(stage.redo());
        assertEquals(front, drawables());
        assertIdsFollowPlaces();
    }

    @Test
    public void undoOfACalloutEditGivesTheOldTextBack() {
        // The second call passes 1 where the first passed -1. The undo and redo below restore and
        // reapply values at index 1, so the second call edits the existing callout instead of
        // adding another.
        stage.addCallout(-1, "Before", 0, "Comic", 14, false, 0, 0);
        StripObject before = stage.getStripObjects().get(1);
        stage.addCallout(1, "After", 0, "Impact", 14, true, before.getX() + 30, before.getY());
        assertTrue(stage.undo());
        StripObject undone = stage.getStripObjects().get(1);
        assertEquals("Before", undone.getSpeechtext().trim());
        assertEquals("Comic", undone.getFontname());
        assertEquals(before.getX(), undone.getX());
        assertTrue(stage.redo());
        assertEquals("After", stage.getStripObjects().get(1).getSpeechtext().trim());
        assertIdsFollowPlaces();
    }

    @Test
    public void aPieceDraggedFastKeepsTheFingersPlaceOnIt() {
        stage.add(R.drawable.face1, 2);
        StripObject so = stage.getStripObjects().get(1);
        // jump is wider and taller than the piece, so one move carries the finger well outside the
        // piece's old bounds.
        int x0 = so.getX(), y0 = so.getY(), jump = so.getWidth() + so.getHeight();
        int x = x0 + so.getWidth() / 2, y = y0 + so.getHeight() / 2;
        ComposeActivityTest.touch(stage, MotionEvent.ACTION_DOWN, x, y);
        ComposeActivityTest.touch(stage, MotionEvent.ACTION_MOVE, x - jump, y - jump);
        // The piece moves by exactly the finger's offset, so the grab point stays under the finger
        // instead of the piece being dropped.
        assertEquals(x0 - jump, so.getX());
        assertEquals(y0 - jump, so.getY());
    }

    @Test
    public void aCustomImageWithoutADrawableIdKeepsItsPicture() {
        // A 40 by 20 bitmap is passed without a drawable id; a width of 40 shows that the bitmap's
        // own size is kept.
        stage.addImageAtPos(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 0, 10, 0, 0, 1, -1, 0, 100f, "url", "");
        assertEquals(40, stage.getStripObjects().get(1).getWidth());
    }

    @Test
    public void peopleStandLeftRightThenMiddleAndEachFrameCountsAgain() {
        // density turns the dp positions below into pixels, rounded as (int) (dp * scale + 0.5f);
        // at density 1, for example, the first person lands at x = 10.
        float scale = c.getResources().getDisplayMetrics().density;
        stage.add(R.drawable.alice_0, 1);
        stage.add(R.drawable.wally_0, 1);
        stage.add(R.drawable.boss_0, 1);
        List<StripObject> on = stage.getStripObjects();
        // The first person is 10 dp from the left facing 1, the second has its right edge 10 dp
        // from the stage's right edge facing 0, and the third stands at 95 dp.
        assertEquals((int) (10 * scale + 0.5f), on.get(1).getX());
        assertEquals(1, on.get(1).getDirection());
        assertEquals((int) ((ComposeActivity.STAGE_WIDTH - 10) * scale + 0.5f) - on.get(2).getWidth(), on.get(2).getX());
        assertEquals(0, on.get(2).getDirection());
        assertEquals((int) (95 * scale + 0.5f), on.get(3).getX());

        // On a new frame the count of people starts again, so the next person takes the left place
        // at 10 dp.
        c.findViewById(R.id.btnNextFrame).performClick();
        stage.add(R.drawable.ai_0, 1);
        assertEquals((int) (10 * scale + 0.5f), on.get(4).getX());
        c.findViewById(R.id.btnNextFrame).performClick();
        c.findViewById(R.id.btnNextFrame).performClick();
        // Only 2 frames are expected, so the last two clicks add no frame beyond the one holding
        // ai_0.
        assertEquals(2, c.frames.length());
    }

    @Test
    public void calloutTextWrapsToItsWidth() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // line is the height of one line in this paint, the unit the returned heights are compared
        // in.
        int line = paint.getFontMetricsInt(null);
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen";
        // The return value is the height the text used, here one line in a 20000-wide rect.
        int oneLine = stage.drawTextInRect(canvas, paint, new RectF(0, 0, 20000, 480), text, false, 0);
        // A width of a third of the full text plus 1 forces at least three lines.
        int wrapped = stage.drawTextInRect(canvas, paint, new RectF(0, 0, paint.measureText(text) / 3 + 1, 480), text, false, 0);
        assertEquals(line, oneLine);
        assertTrue(wrapped >= 3 * line);
        // At 29 pixels wide the call must return a height of 0.
        assertEquals(0, stage.drawTextInRect(canvas, paint, new RectF(0, 0, 29, 480), text, false, 0));
    }
}
