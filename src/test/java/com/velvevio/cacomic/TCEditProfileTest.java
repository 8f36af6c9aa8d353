/*
 * Tests the profile editor against the local service. The first test opens the user's own profile
 * and follows its button into the editor. There a name held by another account is refused, a new
 * name and bio are saved while the untouched location stays, and a second save works under the new
 * name; the paused profile must then show the new name on resume. The other tests read the
 * manifest's requested permissions and feed a picked PNG through the editor's picker result, then
 * fetch the stored file and compare its bytes.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked photo is decoded for its preview
public class TCEditProfileTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    @Test
    public void aTakenNameIsRefusedThenTheProfileIsSaved() {
        // nanoTime makes this name unique for each run, so only this account holds it.
        Cloud.Account taken = Cloud.account("Taken" + System.nanoTime());
        Cloud.Account me = Cloud.account("Eli");
        // Bio and location are written straight into the user record before login, so the editor
        // has to load them and the later save has to keep the location.
        Cloud.db("PATCH", "users/" + me.uid, me.idToken, "{\"bio\":\"old bio\",\"location\":\"Rome\"}");
        Cloud.logIn(me);
        // the own profile opens the editor and is shown again when the editor is done
        ActivityController<TCViewProfile> profile = Robolectric.buildActivity(TCViewProfile.class).setup();
        TextView header = profile.get().findViewById(R.id.nameText);
        Cloud.await(() -> "Eli".equals(header.getText().toString()));
        profile.get().findViewById(R.id.submitButton).performClick();
        // The test runner does not start activities by itself, so the editor is built from the
        // intent the profile's button started.
        Intent editor = shadowOf(profile.get()).getNextStartedActivity();
        // Pausing the profile here lets the resume() at the end run the reload that the last check
        // waits on.
        profile.pause();
        TCEditProfile edit = Robolectric.buildActivity(TCEditProfile.class, editor).setup().get();
        assertEquals("Eli", edit.nameField.getText().toString());
        assertEquals("old bio", edit.bioField.getText().toString());

        edit.nameField.setText(taken.name);
        edit.submitButton.performClick();
        // The refusal names the taken name in square brackets.
        Cloud.await(() -> ("User [" + taken.name + "] already exists").equals(ShadowToast.getTextOfLatestToast()));

        edit.nameField.setText("Elias");
        edit.bioField.setText("Draws dogs");
        edit.submitButton.performClick();
        Cloud.await(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Elias", Cloud.db("GET", "users/" + me.uid + "/username", me.idToken, null).getAsString());
        assertEquals("Draws dogs", Cloud.db("GET", "users/" + me.uid + "/bio", me.idToken, null).getAsString());
        // "Rome" survives a save that never set it, so the save changes only the fields it sends.
        assertEquals("Rome", Cloud.db("GET", "users/" + me.uid + "/location", me.idToken, null).getAsString());
        assertEquals("Elias", edit.getSharedPreferences("config", 0).getString("username", null));
        // saved again under the name it now has
        ShadowToast.reset();
        edit.bioField.setText("Draws cats");
        // The name is now held by this very account; saving it unchanged must not be refused as
        // already existing.
        edit.submitButton.performClick();
        Cloud.await(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Draws cats", Cloud.db("GET", "users/" + me.uid + "/bio", me.idToken, null).getAsString());
        profile.resume();
        Cloud.await(() -> "Elias".equals(header.getText().toString()));
    }

    @Test
    public void thePhotoPermissionsAreDeclared() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // READ_EXTERNAL_STORAGE is asked for up to API 32 only, so API 35 leaves it out
        java.util.List<String> declared = java.util.Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // List.equals compares position by position, so the manifest has to declare these four in
        // this order.
        assertEquals(java.util.List.of(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED), declared);
    }

    @Test
    public void aPickedPhotoIsUploaded() throws Exception {
        Cloud.Account me = Cloud.account("Fay");
        Cloud.logIn(me);
        // READ_MEDIA_IMAGES is granted first; the click is then expected to start a GET_CONTENT
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        TCEditProfile edit = Robolectric.buildActivity(TCEditProfile.class).setup().get();
        edit.imageView.performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        byte[] photo = Cloud.png();
        // The photo is written into the app's cache directory so that a file Uri can be handed
        // back as the picker's result.
        java.io.File picked = new java.io.File(edit.getCacheDir(), "picked.png");
        java.nio.file.Files.write(picked.toPath(), photo);
        Uri uri = Uri.fromFile(picked);
        // Delivers RESULT_OK with the Uri to the editor, as if the picker had returned.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Cloud.await(() -> "Profile image uploaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Storage object names are URL-encoded, so the slashes in
        // profile_photos/uid/profile_pic.png appear as %2F; alt=media asks for the file's bytes
        // rather than its metadata.
        byte[] stored = new URL(Cloud.BASE + "/storage/cacomic.appspot.com/profile_photos%2F" + me.uid
                + "%2Fprofile_pic.png?alt=media").openStream().readAllBytes();
        // The bytes must match exactly, so the upload may not re-encode the picture.
        assertArrayEquals(photo, stored);
    }
}
