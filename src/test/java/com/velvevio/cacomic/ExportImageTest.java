/*
 * Tests the export options screen. A blank filename is refused and leaves the screen open. A
 * filled form returns filename, type, frame delay and location as result extras, saves the choices
 * in "ExportPrefs", and a new instance restores the GIF panel, the delay label and the location
 * label from them.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExportImageTest {

    @Test
    public void emptyFilenameIsRefused() {
        ExportImage a = Robolectric.buildActivity(ExportImage.class).setup().get();
        // A whitespace-only filename counts as empty.
        a.txtFilename.setText("  ");
        a.btnSave.performClick();
        assertEquals("Please enter filename", a.txtFilename.getError().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void filledFormReturnsChoicesAndRemembersThem() {
        ExportImage a = Robolectric.buildActivity(ExportImage.class).setup().get();
        assertEquals(View.GONE, a.panelGIFOptions.getVisibility());
        a.txtFilename.setText("strip1");
        a.rbAnimatedGIF.performClick();
        assertEquals(View.VISIBLE, a.panelGIFOptions.getVisibility());
        // Seekbar progress 3 shows as "2 seconds" in both the result extra and the restored label.
        a.seekbarFrameDelay.setProgress(3);
        a.btnSaveLocation.performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getListView().performItemClick(null, 2, 2);
        assertEquals("Save in DCIM", a.lblSaveLocation.getText().toString());
        a.btnSave.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("strip1", r.getStringExtra("filename"));
        assertEquals("gif", r.getStringExtra("save_type"));
        assertEquals("2 seconds", r.getStringExtra("frame_delay"));
        assertEquals("DCIM", r.getStringExtra("save_location"));
        assertTrue(a.isFinishing());

        SharedPreferences p = a.getSharedPreferences("ExportPrefs", 0);
        assertEquals("gif", p.getString("selectedSaveType", null));
        // The raw seekbar progress, 3, is stored rather than the label text.
        assertEquals(3, p.getInt("selectedDelayValue", 0));
        // A second instance built afterwards reads the saved preferences, which shows the choices
        // persist across launches.
        ExportImage again = Robolectric.buildActivity(ExportImage.class).setup().get();
        assertTrue(again.rbAnimatedGIF.isChecked());
        assertEquals(View.VISIBLE, again.panelGIFOptions.getVisibility());
        assertEquals("Delay between frames: 2 seconds", again.lblFrameDelay.getText().toString());
        assertEquals("Save in DCIM", again.lblSaveLocation.getText().toString());
    }
}
