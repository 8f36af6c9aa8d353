/*
 * Shows a user's profile: the user named by the "uid" intent extra, or the signed-in user when
 * that extra is absent. onCreate reads the session (localId, idToken, userJson) from the "config"
 * preferences and wires the buttons. onResume calls loadProfile every time, which shows a progress
 * dialog, loads the photo and asks UserApi for the user; getUserCompleted then fills the fields
 * and closes the dialog. Blocking edits the signed-in user's blocking map in memory and writes the
 * whole record back. Banning, offered only to keys in the mods array, tracks state in isBanned and
 * flips it only after a server call succeeds.
 */
package com.velvevio.cacomic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.velvevio.cacomic.models.FBSignInResponse;
import com.velvevio.cacomic.models.LookupUserResponse;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.DataApi;
import com.velvevio.cacomic.service.UserApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TCViewProfile extends AppCompatActivity implements UserApi.UserApiCallback {

    private static final int MY_PERMISSIONS_PHOTO = 2;
    private static final String TAG = "TCViewProfile";
    private SharedPreferences sharedPreferences;

    UserApi userApi;
    DataApi dataApi;
    ImageView imageView;

    TextView nameText;
    TextView emailText;
    TextView userRoleText;
    TextView bioField;
    TextView locationField;
    Button btnFollowing;
    Button btnFollowers;
    Button btnBlocking;
    Button btnBlock;
    Button btnBan;
    Button submitButton;
    ProgressDialog mDialog = null;
    /**
     * Session values read in onCreate; currentUid and currentDisplayName are the fallbacks used by
     * getUid and getDisplayName.
     */
    String currentUid;
    String currentDisplayName;
    String idToken;
    Uri imageUri = null;
    /**
     * Signed-in user's record, deserialized from the "userJson" preference; the block button
     * changes its blocking map and sends the whole object back.
     */
    User currentUser;
    /**
     * Whether the viewed user is banned; starts false per activity instance and is set from the
     * banned-users list or after a successful ban or unban call.
     */
    private boolean isBanned;

    private static final int IMG_INTENT = 1;


    /**
     * Re-reads the intent on every call instead of caching; an intent without "uid" yields the
     * signed-in uid, so the screen shows the user's own profile.
     */
    private String getUid() {
        String uid = getIntent().getStringExtra("uid");
        if (uid == null)
            uid = currentUid;
        return uid;
    }

    /**
     * currentDisplayName is only assigned in loadProfile, which onResume runs before any click or
     * getUser reply can call this.
     */
    private String getDisplayName() {
        String name = getIntent().getStringExtra("displayname");
        if (name == null)
            name = currentDisplayName;
        return name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_view_profile);

        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);

        currentUid = sharedPreferences.getString("localId", null);
        idToken = sharedPreferences.getString("idToken", null);

        currentUser = new Gson().fromJson(sharedPreferences.getString("userJson", null), User.class);


        userApi = new UserApi();
        // Makes this activity the receiver of UserApi results such as getUserCompleted; the ban
        // and unban calls below pass their own one-off callbacks instead.
        userApi.setApiCallback(this);
        dataApi = new DataApi();

        nameText = findViewById(R.id.nameText);
        bioField = findViewById(R.id.bioField);
        locationField = findViewById(R.id.locationField);
        imageView = findViewById(R.id.imageView);
        submitButton = findViewById(R.id.submitButton);
        emailText = findViewById(R.id.emailText);
        userRoleText = findViewById(R.id.user_role);
        btnFollowing = findViewById(R.id.btnFollowing);
        btnFollowers = findViewById(R.id.btnFollowers);
        btnBlocking = findViewById(R.id.btnBlocking);
        btnBlock = findViewById(R.id.btnBlock);
        btnBan = findViewById(R.id.btnBan);

        // Passes the currently displayed email, bio and location text to the edit screen as
        // extras.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewProfile = new Intent(TCViewProfile.this, TCEditProfile.class);
                viewProfile.putExtra("email", emailText.getText().toString());
                viewProfile.putExtra("bio", bioField.getText().toString());
                viewProfile.putExtra("location", locationField.getText().toString());
                startActivity(viewProfile);
            }
        });

        // The edit button appears only on the user's own profile; INVISIBLE keeps its space in the
        // layout.
        if (getUid().equals(currentUid))
            submitButton.setVisibility(View.VISIBLE);
        else
            submitButton.setVisibility(View.INVISIBLE);

        // The three list buttons differ only in the "mode" string; each passes the viewed uid, not
        // the signed-in one.
        btnFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TCViewProfile.this, FollowingActivity.class);
                intent.putExtra("mode", "following");
                intent.putExtra("uid", getUid());
                startActivity(intent);
            }
        });

        btnFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TCViewProfile.this, FollowingActivity.class);
                intent.putExtra("mode", "followers");
                intent.putExtra("uid", getUid());
                startActivity(intent);
            }
        });

        btnBlocking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TCViewProfile.this, FollowingActivity.class);
                intent.putExtra("mode", "blocking");
                intent.putExtra("uid", getUid());
                startActivity(intent);
            }
        });

        btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the entry keyed by the viewed uid and flips the label at once, before
                // the server answers.
                if (!currentUser.blocking.containsKey(getUid())) {
                    currentUser.blocking.put(getUid(), getDisplayName());
                    btnBlock.setText("Unblock");
                }
                else {
                    currentUser.blocking.remove(getUid());
                    btnBlock.setText("Block");
                }

                // The whole signed-in user record is written back, e.g. key "abc" gives the path
                // "users/abc.json".
                String path = "users/" + currentUser.key + ".json";
                userApi.updateUser(TCViewProfile.this, path, currentUser, idToken);
            }
        });

        btnBan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The message is chosen from isBanned when the button is tapped, so it matches the
                // label set by the last successful call.
                AlertDialog.Builder dialog = new AlertDialog.Builder(TCViewProfile.this);
                dialog.setTitle("Confirmation");
                if (isBanned)
                    dialog.setMessage("Are you sure you want to UNBAN this user?");
                else
                    dialog.setMessage("Are you sure you want to BAN this user ?");

                try {
                    dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Unbanning goes through UserApi, while banning writes a JSON object
                            // with one key, the viewed uid, set to true, e.g. {"u1":true}, to
                            // banned-users.json.
                            if (isBanned) {
                                userApi.unbanUserWithCallback(TCViewProfile.this, getUid(), idToken, new UserApi.UserApiCallback() {
                                    @Override
                                    public void unbanUserCompleted(String error) {
                                        if (error != null) {
                                            Log.d(TAG, "TCViewProfile: " + error);
                                            Toast.makeText(TCViewProfile.this, "Error: " + error, Toast.LENGTH_LONG).show();
                                        } else {
                                            btnBan.setText("BAN User");
                                            // isBanned and the label change only on success, so a
                                            // failed call leaves the next tap offering the same
                                            // action.
                                            isBanned = false;
                                        }
                                    }
                                });
                            } else {


                                JSONObject json = new JSONObject();
                                try {
                                    json.put(getUid(), true);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }

                                dataApi.updateChildrenWithCallback(TCViewProfile.this, "banned-users.json", json, idToken, new DataApi.DataApiCallback() {
                                    @Override
                                    public void updateChildrenCompleted(String error, String data) {
                                        if (error != null) {
                                            Log.d(TAG, "TCViewProfile: " + error);
                                            Toast.makeText(TCViewProfile.this, "Error: " + error, Toast.LENGTH_LONG).show();
                                        } else {
                                            btnBan.setText("UNBAN User");
                                            isBanned = true;
                                        }
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception x) {
                    Toast.makeText(getApplicationContext(), x.getMessage(), Toast.LENGTH_LONG).show();
                }

                // "No" only closes the dialog; nothing changes.
                dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alert = dialog.create();
                alert.show();
            }

        });

        // Block and ban are hidden on the user's own profile; otherwise btnBan is made visible
        // only in the success branch below.
        if (currentUid.equals(getUid())) {
            btnBlock.setVisibility(View.INVISIBLE);
            btnBan.setVisibility(View.INVISIBLE);
        }
        else {

            List<String> mods = Arrays.asList(getResources().getStringArray(R.array.mods));
            Log.d(TAG, "TCViewProfile mods: " + mods);

            // The check uses the signed-in user's key, so only listed keys fetch the banned list
            // and see the ban button.
            if (mods.contains(currentUser.key)) {

                userApi.getBannedUsersWithCallback(this, idToken, new UserApi.UserApiCallback() {
                    @Override
                    public void getBannedUsersCompleted(String error, ArrayList<String> users) {
                        if (error != null) {
                            Log.d(TAG, "TCViewProfile: " + error);
                            Toast.makeText(TCViewProfile.this, "Error: " + error, Toast.LENGTH_LONG).show();
                        } else {
                            // Only ever sets true here; a viewed uid absent from the list keeps
                            // the initial false.
                            if (users.contains(getUid()))
                                isBanned = true;

                            Log.d(TAG, "TCViewProfile isBanned: " + isBanned);

                            if (isBanned)
                                btnBan.setText("UNBAN User");
                            else
                                btnBan.setText("BAN User");

                            btnBan.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        }
    }

    /**
     * True when the view has a drawable; a BitmapDrawable counts only if its bitmap is non-null,
     * and any other drawable type counts as an image.
     */
    private boolean hasImage(@NonNull ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable)drawable).getBitmap() != null;
        }

        return hasImage;
    }

    /**
     * Runs on every resume, so returning from the edit screen reloads the profile; a new progress
     * dialog is shown each time and closed in getUserCompleted.
     */
    private void loadProfile() {
        currentDisplayName = sharedPreferences.getString("username", null);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading profile...");
        mDialog.show();

        // The object path is one segment with encoded slashes, e.g. uid "u1" gives
        // ".../profile_photos%2Fu1%2Fprofile_pic.png?alt=media".
        String url = "https://storage.googleapis.com/"
                + dataApi.getStorageName()
                + "/profile_photos%2F" + getUid() + "%2Fprofile_pic.png?alt=media";

        Picasso.with(imageView.getContext())
                .load(url)
                .placeholder(R.drawable.photo)
                .into(imageView);

        // The reply arrives in getUserCompleted, which dismisses the dialog shown above.
        userApi.getUser(this, getUid(), idToken);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadProfile();
    }

    @Override
    public void loginCompleted(String error, FBSignInResponse response) {

    }

    @Override
    public void registerCompleted(String error, FBSignInResponse response) {

    }

    @Override
    public void saveUserCompleted(String error) {
        // A saved block or unblock is kept in the session copy that the other screens read.
        if (error == null)
            sharedPreferences.edit().putString("userJson", new Gson().toJson(currentUser)).apply();
    }

    @Override
    public void getUserCompleted(String error, User user) {
        // Dismissed first so the dialog closes on the error path too.
        mDialog.dismiss();
        if (error != null) {
            Toast.makeText(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG).show();
        }
        else {
            Log.i(TAG,"UID=" + getUid() + ",Display Name=" + user.username );
            // The shown name comes from getDisplayName, not from the fetched record; user.username
            // is only logged.
            nameText.setText(getDisplayName());
            emailText.setText(user.email);

            List<String> mods = Arrays.asList(getResources().getStringArray(R.array.mods));
            // The two fixed uids are checked before the mods list, so the first match wins; the
            // first uid also replaces the shown email with a fixed address.
            if (getUid().equals("R8csxvsxM9VppwxPHUX5FA4OGuc2")) {
                userRoleText.setText("Admin");
                emailText.setText("admin@mail.example");
            }
            else if (getUid().equals("3RZHOH14PeVReqQWjwrwY01wyAz2"))
                userRoleText.setText("CAMC Awards");

            else if (mods.contains(getUid())) {
                userRoleText.setText("Moderator");
            }
            else
                userRoleText.setText("User");

            bioField.setText(user.bio);
            locationField.setText(user.location);

            // Counts are the sizes of the fetched maps, e.g. three entries give "3 Following".
            btnFollowing.setText(user.following.size() + " Following");



            btnFollowers.setText(user.followers.size() + " Followers");

            btnBlocking.setText(user.blocking.size() + " Blocking");

            // The label reflects the signed-in user's blocking map, not the fetched user's.
            if (!currentUser.blocking.containsKey(getUid()))
                btnBlock.setText("Block");
            else
                btnBlock.setText("Unblock");

        }
    }

    @Override
    public void lookupCompleted(String error, LookupUserResponse response) {

    }
}
