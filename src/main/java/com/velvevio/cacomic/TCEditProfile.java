/*
 * Edits the signed-in user's name, bio, location and profile picture. onCreate reads the id, name,
 * token and stored user JSON from the "config" preferences, and the picture is loaded from cloud
 * storage by URL. Submitting looks the entered name up through UserApi; getUserCompleted then
 * reports a clash or calls updateUserProfile, whose result arrives in saveUserCompleted. Picking
 * an image reads its bytes into imageBytes and asks DataApi for an access token;
 * getAccessTokenCompleted then uploads them to the path the picture is loaded from. The progress
 * dialog opens at the start of each chain and closes in its final callback.
 */
package com.velvevio.cacomic;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.velvevio.cacomic.models.FBSignInResponse;
import com.velvevio.cacomic.models.LookupUserResponse;
import com.velvevio.cacomic.models.Post;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.DataApi;
import com.velvevio.cacomic.service.UserApi;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TCEditProfile extends AppCompatActivity implements UserApi.UserApiCallback, DataApi.DataApiCallback {

    private static final String TAG = "TCEditProfile";
    /**
     * Request code that marks the image picker result in onActivityResult.
     */
    private static final int IMG_INTENT = 1;

    User currentUser;
    String currentUid, currentDisplayName;
    String idToken, username;
    String accessTokenCloudStorage;

    EditText nameField, bioField, locationField;
    Button submitButton;
    CircleImageView imageView;

    UserApi userApi;
    DataApi dataApi;
    ProgressDialog dialog = null;
    /**
     * Bytes of the picked image, held from onActivityResult until getAccessTokenCompleted uploads
     * them.
     */
    byte[] imageBytes;
    Uri imageUri = null;
    private SharedPreferences sharedPreferences;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult matches it but
     * takes no further step.
     */
    private static final int MY_PERMISSIONS_PHOTO = 2;

    public String getUid()
    {
        return currentUid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_edit_profile);

        // initialize current user info
        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        // Any key not yet stored comes back as null.
        currentUid = sharedPreferences.getString("localId", null);
        currentDisplayName = sharedPreferences.getString("username", null);
        idToken = sharedPreferences.getString("idToken", null);
        String currentUserJson = sharedPreferences.getString("userJson",null);
        Gson gson = new Gson();
        // Gson returns null for a null string, and updateUserProfile needs currentUser and its
        // key.
        currentUser = gson.fromJson(currentUserJson, User.class);

        userApi = new UserApi();
        userApi.setApiCallback(this);
        dataApi = new DataApi();
        dataApi.setApiCallback(this);
        dialog = new ProgressDialog(this);


        // setup views and events
        nameField = findViewById(R.id.nameField);
        nameField.setText(currentDisplayName);
        bioField = findViewById(R.id.bioField);
        // Bio and location come from the launching intent's extras, not from the stored user.
        bioField.setText(getIntent().getStringExtra("bio"));
        locationField = findViewById(R.id.locationField);
        locationField.setText(getIntent().getStringExtra("location"));

        imageView = findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a permission request was started the picker is not opened, so the user has
                // to tap the image again after granting.
                if (!mayRequestStorage(MY_PERMISSIONS_PHOTO)) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, IMG_INTENT);
            }
        });

        submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setMessage("Updating profile...");
                dialog.show();
                // The entered name is looked up first so a name held by another user is refused;
                // the answer arrives in getUserCompleted.
                userApi.getUserByUsername(TCEditProfile.this, nameField.getText().toString(), idToken);
            }
        });

        loadProfile();
    }

    private void updateUserProfile() {
        // The record path uses the stored user's key, not the uid. The form values overwrite
        // username, bio and location in currentUser before it is sent.
        String key = "users/" + currentUser.key + ".json";
        currentUser.username = nameField.getText().toString();
        currentUser.bio = bioField.getText().toString();
        currentUser.location = locationField.getText().toString();
        userApi.updateUser(this, key, currentUser, idToken);
    }

    private boolean hasImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        // A drawable that is not a BitmapDrawable counts as an image; a BitmapDrawable counts only
        // when it holds a bitmap.
        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable)drawable).getBitmap() != null;
        }

        return hasImage;
    }

    private void loadProfile()
    {
        // Replaces the dialog made in onCreate; every later show and dismiss uses this one.
        dialog = new ProgressDialog(this);
        // The object name profile_photos/uid/profile_pic.png is written with %2F for its slashes
        // and matches the path getAccessTokenCompleted uploads to. The placeholder shows while the
        // image loads.
        String url =  "https://storage.googleapis.com/"+dataApi.getStorageName()+"/profile_photos%2F"+this.getUid()+"%2Fprofile_pic.png?alt=media";
        Picasso.with(imageView.getContext()).load(url).placeholder(R.drawable.photo).into(imageView);
    }

    /**
     * Below API 23 permissions are granted at install. API 34 and up accepts full or user-selected
     * media access, API 33 needs READ_MEDIA_IMAGES, and older versions need READ_EXTERNAL_STORAGE.
     * Returns false whenever a request was started.
     */
    private boolean mayRequestStorage(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 34) {
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            // Both are asked for together, since the check above passes on either grant.
            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, requestCode);
        }
        else if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, requestCode);
        }
        else {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_PHOTO) {
            // A grant starts nothing here; the picker opens only on the next tap.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, so an empty stream gives an empty array.
     * The stream is left open for the caller to close.
     */
    public static byte[] getBytesFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // read bytes from the input stream and store them in buffer
        while ((len = is.read(buffer)) != -1) {
            // write bytes from the buffer into output stream
            os.write(buffer, 0, len);
        }
        return os.toByteArray();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMG_INTENT && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            // The preview is set before the upload starts, so it stays even if the upload fails.
            imageView.setImageURI(uri);
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                // A null stream skips the upload without any message.
                if (is != null) {
                    imageBytes = getBytesFromInputStream(is);
                    is.close();

                    dialog.setMessage("Uploading image...");
                    dialog.show();
                    // imageBytes waits here until the token arrives in getAccessTokenCompleted.
                    dataApi.getAccessToken(this);
                }
            } catch (Exception e) {
                // Failures while opening or reading the image are reported by toast; the dialog is
                // shown only after the bytes have been read.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //****************************************************
    //** delegate methods for firebase callback events  **
    //****************************************************


    @Override
    public void saveUserCompleted(String error) {
        dialog.dismiss();
        // Storing the updated user keeps the saved name and JSON in step with what was sent, so
        // the next onCreate shows them.
        if (error == null) {
            Gson gson = new Gson();
            String userJson = gson.toJson(currentUser);
            SharedPreferences.Editor speditor = sharedPreferences.edit();
            speditor.putString("username", currentUser.username);
            speditor.putString("userJson",userJson);
            speditor.apply();
            // The saved name is now the user's own, so submitting it again is no clash.
            currentDisplayName = currentUser.username;
            Toast.makeText(getApplication(), "Profile updated successfully", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplication(), "Error: " + error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void getUserCompleted(String error, User user) {
        // error is not checked. A null user means the name is free, and the user's own current
        // name is allowed: with the stored name artist, submitting artist updates the profile,
        // while submitting writer, if a user writer exists, stops with a message.
        if (user == null || user.username.equals(currentDisplayName)) {
            updateUserProfile();
        } else {
            dialog.dismiss();
            Toast.makeText(getApplication(), "User [" + user.username + "] already exists", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void getAccessTokenCompleted(String error, String accessToken) {

        // On error the chain stops here, the dialog closes and no upload is attempted.
        if (error!=null) {
            dialog.dismiss();
            Log.d(TAG, "getAccessTokenCompleted: "+error);
            Toast.makeText(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG).show();
            return;
        }
        Log.d(TAG, "getAccessTokenCompleted: Access Token received");
        this.accessTokenCloudStorage = accessToken;
        // Same object path that loadProfile reads the picture from, so the picture it shows is the
        // one uploaded here.
        String objectPath = "profile_photos/"+ this.getUid() +"/profile_pic.png";
        // Of the upload callbacks in this class, only uploadCustomImageCompleted closes the
        // dialog.
        dataApi.uploadFile(this,imageBytes,objectPath,this.accessTokenCloudStorage,"customimage");
    }

    @Override
    public void uploadCustomImageCompleted(String error, String stringURL, String imagetype) {
        // Closes the dialog opened in onActivityResult whether or not the upload failed.
        dialog.dismiss();
        if (error!=null) {
            Log.d(TAG, "uploadCustomImageCompleted: " + error);
            Toast.makeText(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getApplicationContext(),"Profile image uploaded successfully",Toast.LENGTH_LONG).show();
        Log.d(TAG, "uploadCustomImageCompleted: " + stringURL );
    }

    /**
     * These callbacks are required by the two interfaces but take no action on this screen.
     */
    @Override
    public void  uploadFileCompleted(String err, String jsonobject){}
    @Override
    public void  savePostCompleted(String err, String jsonobject){}
    @Override
    public void  updateChildrenCompleted(String err, String jsonobject){}
    @Override
    public void  loginCompleted(String err, FBSignInResponse resp){}
    @Override
    public void  lookupCompleted(String err, LookupUserResponse resp){}
    @Override
    public void  registerCompleted(String err, FBSignInResponse resp){}
    @Override
    public void  displayPostBody(String err, Post post) {}
    @Override
    public void displayPosts(String err, ArrayList<Post> posts) {}
    @Override
    public void saveComicsHeaderCompleted(String err, String outputString) { }
    @Override
    public void saveComicsBodyCompleted(String err, String outputString) { }
    @Override
    public void saveUserComicsCompleted(String err, String outputString) { }
}
