package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TextInputActivityTest {

    private ActivityController<TextInputActivity> start(Intent intent) {
        return Robolectric.buildActivity(TextInputActivity.class, intent).setup();
    }

    @Test
    public void okReturnsCaptionFontAndEchoesPlacement() {
        Intent in = new Intent().putExtra("text", "Hi").putExtra("index", 3)
                .putExtra("fixedpos", true).putExtra("x", 40).putExtra("y", 50);
        TextInputActivity a = start(in).get();
        assertEquals("Hi", a.txtCaption.getText().toString());
        a.txtCaption.setText("Hello there");
        a.btnMemeFont.performClick();
        assertEquals("Impact - 22.0pt", a.lblMessage.getText().toString());
        a.btnOK.performClick();

        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Intent r = sa.getResultIntent();
        assertEquals("Hello there", r.getStringExtra("speechtext"));
        assertEquals("Impact", r.getStringExtra("fontname"));
        assertEquals(22f, r.getFloatExtra("fontsize", 0), 0);
        assertEquals(3, r.getIntExtra("index", 0));
        assertTrue(r.getBooleanExtra("fixedpos", false));
        assertEquals(40, r.getIntExtra("x", 0));
        assertEquals(50, r.getIntExtra("y", 0));
        assertTrue(a.isFinishing());

        // the last font and size are remembered for the next time
        TextInputActivity again = start(new Intent()).get();
        assertEquals("Impact - 22.0pt", again.lblMessage.getText().toString());
        again.btnComicFont.performClick();
        assertEquals("Comic - 14.0pt", again.lblMessage.getText().toString());
    }

    @Test
    public void sizeListSetsSize() {
        TextInputActivity a = start(new Intent()).get();
        a.btnSize.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(9);
        assertEquals("Comic - 20.0pt", a.lblMessage.getText().toString());
        a.btnOK.performClick();
        assertEquals(20f, shadowOf(a).getResultIntent().getFloatExtra("fontsize", 0), 0);
    }

    @Test
    public void fontButtonOpensPickerAndItsResultChangesFont() {
        TextInputActivity a = start(new Intent()).get();
        a.btnFont.performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FontListActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("fontname", "SFToontimeBold"));
        assertEquals("SFToontimeBold - 14.0pt", ((TextView) a.lblMessage).getText().toString());
    }

    @Test
    public void cancelReturnsCanceled() {
        TextInputActivity a = start(new Intent()).get();
        a.btnCancel.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
