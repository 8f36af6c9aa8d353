/*
 * Adapts a list of users into rows that show each user's bio, username and profile photo, with
 * buttons to open their content, view their profile, and toggle follow or block. The constructor
 * reads the signed-in user and the token from the "config" preferences once. Each toggle runs as a
 * chain of callbacks. It fetches the target user and flips the current user's entry in the
 * target's followers or blockers map, then saves the target. It then flips the target in the
 * current user's following or blocking map, saves that, caches the updated user JSON and refreshes
 * the rows. One shared progress dialog stays open across the chain and closes at the first error
 * or at the end.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.DataApi;
import com.velvevio.cacomic.service.UserApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FollowingAdapter extends ArrayAdapter<User> {
    private static final String TAG = "FollowingAdapter";
    private Context mContext;
    /**
     * Incremented each time a "show more" button is tapped, and read nowhere else in this class.
     */
    private int globalAdCounter;
    public Button btnOpen;
    public Button btnShowMore;
    /**
     * The list that getCount and getItem read. setFilter replaces it, so it can differ from the
     * list passed to the superclass.
     */
    private ArrayList<User> mUsers;
    /**
     * These view fields are reassigned on every getView call, so they point only at the last row
     * bound. The listeners capture the row's user rather than these fields.
     */
    public TextView titleView;
    public TextView authorView;
    public ImageView authorPhotoView;

    public Button btnFollow;
    public Button btnBlock;

    /**
     * Built from the stored "userJson". The toggle callbacks change it and write it back, so every
     * row reads the same follow and block state. getView needs it to be non-null.
     */
    User currentUser;
    String idToken;
    DataApi dataApi;
    UserApi userApi;

    private SharedPreferences sharedPreferences;
    /**
     * A single dialog shared by all rows and all toggle chains.
     */
    private ProgressDialog mDialog;

    public FollowingAdapter(Context context, ArrayList<User> users) {
        super(context, 0, users);
        mContext = context;
        mDialog = new ProgressDialog(mContext);
        mUsers = users;
        dataApi = new DataApi();
        userApi = new UserApi();
        sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Passed unchanged to every UserApi call, and null if no token is stored.
        idToken = sharedPreferences.getString("idToken", null);
        String userJson = sharedPreferences.getString("userJson", null);
        Gson gson = new Gson();
        currentUser = gson.fromJson(userJson,User.class);

    }

    // Replace the stored user list with a copy of the given one
    public void setFilter(ArrayList<User> users) {
        mUsers = new ArrayList<>();
        mUsers.addAll(users);
        notifyDataSetChanged();
    }

    // The rows come from mUsers, so that setFilter changes what is shown
    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public User getItem(int position) {
        return mUsers.get(position);
    }


    /**
     * Formats a date as a month abbreviation, a two-digit day, the literal word "at", and a
     * 12-hour time with an AM/PM marker, using the default locale.
     */
    private String getDate(Date _Date){
        String strTime="MMM dd 'at' hh:mm a";
        SimpleDateFormat sdf =new SimpleDateFormat(strTime);
        return sdf.format(_Date);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final User user = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A new view is inflated only when no recycled one is passed in. All bindings below
            // run every time, so a reused row gets the new user's text, image and listeners.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.following_item_row, parent, false);
        }
        titleView = convertView.findViewById(R.id.title);
        authorView = convertView.findViewById(R.id.author);
        authorPhotoView = convertView.findViewById(R.id.photo);
        btnShowMore = convertView.findViewById(R.id.btnShowMore);
        btnFollow = convertView.findViewById(R.id.btnFollow);
        btnBlock = convertView.findViewById(R.id.btnBlock);



        titleView.setText(user.bio);
        authorView.setText(user.username);



        // Opens TCMainActivity with mode "4" and the row user's key as uid.
        btnShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                globalAdCounter = globalAdCounter + 1;


                Intent intent = new Intent(mContext, TCMainActivity.class);
                intent.putExtra("mode","4");
                intent.putExtra("uid",user.key);
                mContext.startActivity(intent);
            }
        });

        // The %2F sequences are encoded slashes, so the object path
        // profile_photos/<key>/profile_pic.png in the storage bucket stays a single URL path
        // segment. For a key k the path ends in profile_photos%2Fk%2Fprofile_pic.png?alt=media.
        final String imageUrl = "https://storage.googleapis.com/" + dataApi.getStorageName() + "/profile_photos%2F" + user.key + "%2Fprofile_pic.png?alt=media";
        Picasso.with(authorPhotoView.getContext())
                .load(imageUrl)
                .placeholder(R.drawable.ic_action_account_circle_40) // optional
                .into(authorPhotoView);


        // Tapping either the photo or the username opens TCViewProfile with the same uid and
        // displayname extras.
        authorPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), TCViewProfile.class);
                intent.putExtra("uid", user.key);
                intent.putExtra("displayname", user.username);
                getContext().startActivity(intent);
            }
        });

        authorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TCViewProfile.class);
                intent.putExtra("uid", user.key);
                intent.putExtra("displayname", user.username);
                getContext().startActivity(intent);
            }
        });

        // The label comes from the cached currentUser, not from the server. After a toggle,
        // notifyDataSetChanged rebinds the rows so the label flips.
        if(currentUser.following.containsKey(user.key)) {
            btnFollow.setText("Unfollow");
        } else {
            btnFollow.setText("Follow");
        }

        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.setMessage("Updating profile...");
                mDialog.show();

                // Fetches a fresh copy of the target, so the followers edit is applied to the
                // server's current data rather than to the row's list object.
                userApi.getUserWithCallback(mContext, user.key, idToken,
                        new UserApi.UserApiCallback() {
                            @Override
                            public void getUserCompleted(String errorMessage, User u) {
                                if(errorMessage != null) {
                                    mDialog.dismiss();
                                    Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                } else {

                                    // Toggles the current user in the target's followers map. If
                                    // the key is present it is removed (unfollow); otherwise it is
                                    // added with the current username as its value.
                                    if (u.followers.containsKey(currentUser.key)) {
                                        u.followers.remove(currentUser.key);
                                    } else {
                                        u.followers.put(currentUser.key, currentUser.username);
                                    }



                                    // The target user is saved under "users/<key>.json".
                                    String databaseLocation = "users/" + u.key + ".json";
                                    userApi.updateUserWithCallback(mContext, databaseLocation, u, idToken,
                                            new UserApi.UserApiCallback() {
                                                @Override
                                                public void saveUserCompleted(String errorMessage) {
                                                    // The current user's map is changed only after the
                                                    // target's save succeeds, so a failed first save
                                                    // leaves currentUser as it was.
                                                    if (errorMessage != null) {
                                                        mDialog.dismiss();
                                                        Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                                    } else {

                                                        // Flips the target in currentUser.following on its
                                                        // own test, keyed by u.key. It is not derived from
                                                        // the check made on the target's followers map.
                                                        if (currentUser.following.containsKey(u.key)) {
                                                            currentUser.following.remove(u.key);
                                                        } else {
                                                            currentUser.following.put(u.key, u.username);
                                                        }

                                                        String databaseLocation = "users/" + currentUser.key + ".json";
                                                        userApi.updateUserWithCallback(mContext, databaseLocation, currentUser, idToken,
                                                                new UserApi.UserApiCallback() {
                                                                    @Override
                                                                    public void saveUserCompleted(String errorMessage) {
                                                                        // The dialog closes whether or not this last save
                                                                        // succeeds. Only on success is the JSON cached and
                                                                        // the list refreshed.
                                                                        mDialog.dismiss();
                                                                        if (errorMessage != null) {
                                                                            Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                                                        } else {
                                                                            // Writing the updated user back to "userJson" lets
                                                                            // later readers of that preference see the change.
                                                                            // apply saves asynchronously.
                                                                            String userJson = new Gson().toJson(currentUser);

                                                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                            editor.putString("userJson",userJson);
                                                                            editor.apply();

                                                                            // Rebinds the visible rows, so every Follow and
                                                                            // Block label reflects the updated maps.
                                                                            notifyDataSetChanged();


                                                                        }
                                                                    }
                                                                });


                                                    }
                                                }
                                            });

                                }
                            }
                        });
            }
        });

        // The block flow mirrors the follow flow. It uses the target's blockers map and the
        // current user's blocking map, with the same three steps and the same handling of the
        // dialog.
        if(currentUser.blocking.containsKey(user.key)) {
            btnBlock.setText("Unblock");
        } else {
            btnBlock.setText("Block");
        }

        btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.setMessage("Updating profile...");
                mDialog.show();

                userApi.getUserWithCallback(mContext, user.key, idToken,
                        new UserApi.UserApiCallback() {
                            @Override
                            public void getUserCompleted(String errorMessage, User u) {
                                if(errorMessage != null) {
                                    mDialog.dismiss();
                                    Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                } else {

                                    // Toggles the current user in the target's blockers map. An
                                    // existing entry is removed, and a missing one is added with
                                    // the current username.
                                    if (u.blockers.containsKey(currentUser.key)) {
                                        u.blockers.remove(currentUser.key);
                                    } else {
                                        u.blockers.put(currentUser.key, currentUser.username);
                                    }



                                    String databaseLocation = "users/" + u.key + ".json";
                                    userApi.updateUserWithCallback(mContext, databaseLocation, u, idToken,
                                            new UserApi.UserApiCallback() {
                                                @Override
                                                public void saveUserCompleted(String errorMessage) {
                                                    if (errorMessage != null) {
                                                        mDialog.dismiss();
                                                        Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                                    } else {

                                                        // Runs only after the target's save succeeds, and
                                                        // flips the target in currentUser.blocking by its
                                                        // key.
                                                        if (currentUser.blocking.containsKey(u.key)) {
                                                            currentUser.blocking.remove(u.key);
                                                        } else {
                                                            currentUser.blocking.put(u.key, u.username);
                                                        }

                                                        String databaseLocation = "users/" + currentUser.key + ".json";
                                                        userApi.updateUserWithCallback(mContext, databaseLocation, currentUser, idToken,
                                                                new UserApi.UserApiCallback() {
                                                                    @Override
                                                                    public void saveUserCompleted(String errorMessage) {
                                                                        mDialog.dismiss();
                                                                        if (errorMessage != null) {
                                                                            Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                                                        } else {
                                                                            String userJson = new Gson().toJson(currentUser);

                                                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                            editor.putString("userJson",userJson);
                                                                            editor.apply();

                                                                            notifyDataSetChanged();


                                                                        }
                                                                    }
                                                                });


                                                    }
                                                }
                                            });

                                }
                            }
                        });
            }
        });

        return convertView;
    }


    /**
     * Returns the "uid" extra of the hosting activity, falling back to the signed-in user's key
     * when that extra is absent. The cast requires the adapter's context to be an Activity.
     */
    private String getUid() {
        String uid = ((Activity)mContext).getIntent().getStringExtra("uid");
        if (uid == null)
            uid = currentUser.key;
        return uid;
    }


}
