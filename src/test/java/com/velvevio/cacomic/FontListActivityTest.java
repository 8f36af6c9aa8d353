/*
 * Exercises FontListActivity through its package-visible fields. The header shows the number of
 * fonts, and a row tap returns the chosen font name as the result. The search button filters by
 * name, or, when given a number, by the font at that position. The fonts are, in order, Comic,
 * Impact and SFToontimeBold.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FontListActivityTest {
    private FontListActivity a;

    /**
     * A fresh activity for each test, so a filter left by one test does not carry into the next.
     */
    @Before
    public void open() {
        a = Robolectric.buildActivity(FontListActivity.class).setup().get();
    }

    private String names() {
        StringBuilder s = new StringBuilder();
        for (MyFont f : a.fonts) s.append(f.getFontname()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void listsEveryFontAndATapReturnsIt() {
        assertEquals("3 Fonts", a.txtHeader.getText().toString());
        assertEquals("Comic Impact SFToontimeBold", names());
        // list position 0 is the header row
        shadowOf(a.lstFonts).performItemClick(2);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Impact", shadowOf(a).getResultIntent().getStringExtra("fontname"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void searchByNameFilters() {
        // Upper-case "IMP" still finds Impact, so the name match ignores case.
        a.txtSearch.setText("IMP");
        a.btnSearch.performClick();
        assertEquals("Impact", names());
        assertEquals("1 Fonts", a.txtHeader.getText().toString());
        a.txtSearch.setText("");
        a.btnSearch.performClick();
        assertEquals("3 Fonts", a.txtHeader.getText().toString());
    }

    @Test
    public void searchByNumberPicksThatFontOrIsAnswered() {
        // Numbers count from 1: "3" picks the third font.
        a.txtSearch.setText("3");
        a.btnSearch.performClick();
        assertEquals("SFToontimeBold", names());
        assertEquals("1 Fonts", a.txtHeader.getText().toString());

        // "4" is past the end and "0" is before the start; both get the same toast, and "4" also
        // empties the list.
        a.txtSearch.setText("4");
        a.btnSearch.performClick();
        assertEquals("You didn't enter a valid Font No.", ShadowToast.getTextOfLatestToast());
        assertEquals("", names());
        assertEquals("0 Fonts", a.txtHeader.getText().toString());
        a.txtSearch.setText("0");
        // Resetting first shows that the toast for "0" is a new one, not the one left over from
        // "4".
        ShadowToast.reset();
        a.btnSearch.performClick();
        assertEquals("You didn't enter a valid Font No.", ShadowToast.getTextOfLatestToast());
    }
}
