/*
 * Binds a list of Post objects to feed rows and connects each row's buttons to Firebase writes,
 * screen launches and an interstitial ad. The list given to the constructor is held by reference
 * in mPosts, so sorting in notifyDataSetChanged and follow-flag changes also reorder and change
 * the caller's list; setFilter swaps in a copy instead. getView fills a row, starts async image
 * loads and attaches click listeners that capture that row's post. Star clicks run transactions on
 * two database paths and update the local post at once, while follow clicks read the user node
 * once and then send one multi-path update. Every getUid call needs a signed-in Firebase user.
 */
package com.velvevio.cacomic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.velvevio.cacomic.models.Post;
import com.velvevio.cacomic.models.PostComparator;
import com.velvevio.cacomic.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TestAdapter extends ArrayAdapter<Post> {

    private static final String TAG = "TestAdapter";
    /**
     * Rows shown by this adapter: the constructor's list until setFilter replaces it with a copy,
     * and the list that notifyDataSetChanged sorts.
     */
    private ArrayList<Post> mPosts;
    private DatabaseReference mDatabase;
    /**
     * Clicks on btnOpen and btnShowMore in all rows count toward the next interstitial; it starts
     * at 0 for each new adapter, so replacing the adapter resets it.
     */
    private int globalAdCounter;
    /**
     * One interstitial shared by every row, loaded again after each close.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Starts loading a fresh ad; the click handlers show it only once isLoaded reports true.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void notifyDataSetChanged() {
        // Every refresh re-sorts first, so star toggles, follow updates, setFilter and the
        // fragment's data load all reorder rows; while mPosts is the caller's list, that list is
        // reordered in place.
        Collections.sort(mPosts, new PostComparator());
        super.notifyDataSetChanged();
    }

    /**
     * Passes resource 0 to ArrayAdapter because getView inflates its own layout. Sets up the
     * interstitial so that closing an ad triggers the next load, then loads the first one.
     */
    public TestAdapter(@NonNull Context context, ArrayList<Post> posts) {
        super(context, 0, posts);
        mPosts = posts;
        mDatabase = FirebaseDatabase.getInstance().getReference();

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    /**
     * Copies the given posts into a new mPosts, so later sorting and edits leave the caller's list
     * alone; the base ArrayAdapter still holds the constructor's list.
     */
    public void setFilter(ArrayList<Post> posts) {
        mPosts = new ArrayList<>();
        mPosts.addAll(posts);
        notifyDataSetChanged();
    }

    // The rows come from mPosts, so that setFilter changes what is shown
    @Override
    public int getCount() {
        return mPosts.size();
    }

    @Override
    public Post getItem(int position) {
        // Reads mPosts to match getCount, since the base adapter's list can differ after
        // setFilter.
        return mPosts.get(position);
    }

    /**
     * Formats as abbreviated month, two-digit day, the word at, then a 12-hour time with an AM/PM
     * marker, in the default locale and time zone; a new formatter is built on each call.
     */
    private String getDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd 'at' hh:mm a");
        return sdf.format(date);
    }
    /**
     * Fills the row for position and sets fresh click listeners each time, so a recycled view
     * never keeps listeners bound to another post.
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        final Post post = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.test_item_row, parent, false);
        }

        // Lookup view for data population
        titleView = (TextView) convertView.findViewById(R.id.post_title);
        authorView = (TextView) convertView.findViewById(R.id.post_author);
        starView = (ImageView) convertView.findViewById(R.id.star);
        numStarsView = (TextView) convertView.findViewById(R.id.post_num_stars);
        photoImageView = (ImageView) convertView.findViewById(R.id.icon);
        postDateView = (TextView) convertView.findViewById(R.id.post_date);
        postFrameCountView = (TextView) convertView.findViewById(R.id.post_frame_count);
        commentView = (ImageView) convertView.findViewById(R.id.comment);
        numCommentsView = (TextView) convertView.findViewById(R.id.post_num_comments);
        authorPhotoView = (ImageView) convertView.findViewById(R.id.post_author_photo);
        btnOpen = (Button) convertView.findViewById(R.id.btnOpen);
        btnShowMore = (Button) convertView.findViewById(R.id.btnShowMore);
        btnFollow = (Button) convertView.findViewById(R.id.btnFollow);

        // Populate the data into the template view using the data object
        titleView.setText(post.title);
        authorView.setText(post.author);
        numStarsView.setText(String.valueOf(post.starCount));
        // The star is filled when the current user's uid is already a key in post.stars.
        if (post.stars.containsKey(getUid())) {
            starView.setImageResource(R.drawable.ic_toggle_star_24);
        } else {
            starView.setImageResource(R.drawable.ic_toggle_star_outline_24);
        }
        // They can't star their own posts!
        starView.setEnabled(!post.uid.equals(getUid()));
        // The listener toggles the local post immediately, without waiting for the transactions,
        // so the shown count can differ from the server for a moment; each transaction decides
        // star or unstar from the server's own copy.
        starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Need to write to both places the post is stored
                DatabaseReference globalPostRef = mDatabase.child("posts").child(post.key);
                DatabaseReference userPostRef = mDatabase.child("user-posts").child(post.uid).child(post.key);

                // Run two transactions
                onStarClicked(globalPostRef);
                onStarClicked(userPostRef);

                // Example: with starCount 3 and the user absent from stars, a click adds the uid
                // and shows 4; a second click removes it and shows 3.
                if (post.stars.containsKey(getUid())) {
                    // Unstar
                    post.stars.remove(getUid());
                    post.starCount -= 1;
                } else {
                    post.stars.put(getUid(), true);
                    post.starCount += 1;
                }

                notifyDataSetChanged();
            }
        });
        btnShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btnOpen increments the same counter, so clicks on either button in any row add
                // up. If no ad is loaded when the count reaches 5, it keeps growing, and the first
                // click after loading (say at 7) shows the ad and resets it to 0.
                globalAdCounter++;
                // Show an interstitial every fifth time once one is loaded
                if (globalAdCounter >= 5 && mInterstitialAd.isLoaded()) {
                    globalAdCounter = 0;
                    mInterstitialAd.show();
                }
                // The "uid" extra is the same key TestFragment reads from its activity's intent to
                // list only that user's posts.
                Intent intent = new Intent(getContext(), ComicsByUserActivity.class);
                intent.putExtra("uid", post.uid);
                getContext().startActivity(intent);
            }
        });

        // Loads the comic image asynchronously; Glide ties the request to the target view, so
        // binding a recycled row replaces the earlier request.
        Glide.with(photoImageView.getContext())
                .load(post.imageURL)
                .into(photoImageView);

        // The default avatar goes in first, so a recycled row does not show the previous author's
        // photo while the lookup runs.
        authorPhotoView.setImageResource(R.drawable.ic_action_account_circle_40);
        // Keep this row's view; the field is reassigned by later rows before the callbacks run
        final ImageView rowAuthorPhotoView = authorPhotoView;
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // The photo lives at profile_photos/<uid>/profile_pic.png; fetching its download URL is
        // asynchronous, and a failure, such as a missing file, falls back to the default avatar.
        storageRef.child("profile_photos").child(post.uid).child("profile_pic.png").getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    // Called once the download URL is available
                    @Override
                    public void onSuccess(Uri uri) {
                        // With disk caching off, a changed picture at the same path is fetched
                        // again instead of served from disk.
                        Glide.with(rowAuthorPhotoView.getContext())
                                .load(uri.toString())
                                .apply(new RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                )
                                .into(rowAuthorPhotoView);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Glide.with(rowAuthorPhotoView.getContext())
                                .load(R.drawable.ic_action_account_circle_40)
                                .into(rowAuthorPhotoView);
                    }
                });

        // Tapping the avatar or the author name opens TCViewProfile with the same uid and display
        // name extras.
        authorPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TCViewProfile.class);
                intent.putExtra("uid", post.uid);
                intent.putExtra("displayname", post.author);
                getContext().startActivity(intent);
            }
        });

        authorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TCViewProfile.class);
                intent.putExtra("uid", post.uid);
                intent.putExtra("displayname", post.author);
                getContext().startActivity(intent);
            }
        });

        // post.timestamp is read as milliseconds since the epoch.
        Date date = new Date(post.timestamp);
        postDateView.setText(getDate(date));
        // A frame count of zero or less leaves the label empty instead of showing "Frames: 0".
        if (post.frameCount > 0) {
            postFrameCountView.setText("Frames: " + String.valueOf(post.frameCount));
        } else {
            postFrameCountView.setText("");
        }
        numCommentsView.setText(String.valueOf(post.commentCount));
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Launch PostDetailActivity
                Intent intent = new Intent(getContext(), PostDetailActivity.class);
                // PostDetailActivity gets only the post's database key, which the fragment copied
                // into post.key when loading.
                intent.putExtra("post_key", post.key);
                getContext().startActivity(intent);
            }
        });
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts toward the same interstitial as btnShowMore, then opens ComposeActivity
                // in "online" mode for this post's key.
                globalAdCounter++;
                // Show an interstitial every fifth time once one is loaded
                if (globalAdCounter >= 5 && mInterstitialAd.isLoaded()) {
                    globalAdCounter = 0;
                    mInterstitialAd.show();
                }
                Intent intent = new Intent(getContext(), ComposeActivity.class);
                intent.putExtra("mode", "online");
                intent.putExtra("id", post.key);
                getContext().startActivity(intent);
            }
        });
        // INVISIBLE rather than GONE keeps the row layout the same on the user's own posts, which
        // cannot be followed.
        if (post.uid.equals(getUid())) {
            btnFollow.setVisibility(View.INVISIBLE);
        } else {
            btnFollow.setVisibility(View.VISIBLE);
        }
        // The label follows the local isFollowing flag, set by the fragment at load and by the
        // click handler below.
        if (post.isFollowing) {
            btnFollow.setText("Unfollow");
        } else {
            btnFollow.setText("Follow");
        }
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current user node once, then toggles whether it follows post.uid; an
                // absent node is handled as a new User.
                mDatabase.child("users").child(getUid())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Get user value
                                User user = dataSnapshot.getValue(User.class);
                                if (user == null) {
                                    user = new User();
                                }
                                Map<String, Object> childUpdates = new HashMap<>();
                                // Every post in mPosts by the same author gets its flag changed,
                                // so all their rows switch label together after the refresh.
                                if (user.following.containsKey(post.uid)) {
                                    // Unfollow
                                    user.following.remove(post.uid);
                                    // Mark this author's posts as not followed
                                    for (Post loopPost : mPosts) {
                                        if (loopPost.uid.equals(post.uid)) {
                                            loopPost.isFollowing = false;
                                        }
                                    }
                                    // A null value in updateChildren deletes this follower entry.
                                    childUpdates.put("/users/" + post.uid + "/followers/" + getUid(), null);
                                } else {
                                    // Follow
                                    user.following.put(post.uid, post.author);
                                    // Mark this author's posts as followed
                                    for (Post loopPost : mPosts) {
                                        if (loopPost.uid.equals(post.uid)) {
                                            loopPost.isFollowing = true;
                                        }
                                    }
                                    // Following stores the follower's display name under the
                                    // author's followers and records the author's name as their
                                    // username.
                                    childUpdates.put("/users/" + post.uid + "/followers/" + getUid(), FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                                    childUpdates.put("/users/" + post.uid + "/username", post.author);
                                }
                                // All paths go in one updateChildren call, so the user's following
                                // map and the author's followers change together; the whole user
                                // node is written from toMap.
                                Map<String, Object> userValues = user.toMap();
                                childUpdates.put("/users/" + getUid(), userValues);
                                mDatabase.updateChildren(childUpdates)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // Rows refresh once the write completes, whether it
                                                // succeeded or not.
                                                notifyDataSetChanged();
                                            }
                                        });
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Toast.makeText(getContext(), "Error: " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Toggles the current user's star on the post at postRef inside a transaction, so concurrent
     * stars from other users are kept. Firebase may run doTransaction more than once, first with
     * cached data and again when the server value differs; a null value is committed unchanged.
     */
    private void onStarClicked(DatabaseReference postRef) {
        postRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Post p = mutableData.getValue(Post.class);
                if (p == null) {
                    return Transaction.success(mutableData);
                }
                // Example: if the server has starCount 2 without this uid, the result is 3 with
                // the uid mapped to true.
                if (p.stars.containsKey(getUid())) {
                    // Unstar the post
                    p.starCount = p.starCount - 1;

                    // Users remove() when they toggle off the star button
                    p.stars.remove(getUid());
                } else {
                    // Star the posts
                    p.starCount = p.starCount + 1;

                    // Users put() true when they toggle the star button
                    p.stars.put(getUid(), true);
                }

                mutableData.setValue(p);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean b, @Nullable DataSnapshot dataSnapshot) {
                // Only logs the outcome; the error is null on success, and the row was already
                // updated locally.
                Log.d(TAG, "postTransaction:onComplete:" + databaseError);
            }
        });
    }

    /**
     * Requires a signed-in Firebase user.
     */
    public String getUid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }


    /**
     * Row views set by each getView call and overwritten by the next, so they refer only to the
     * last row bound.
     */
    public TextView titleView;
    public TextView authorView;
    public ImageView starView;
    public TextView numStarsView;
    public ImageView photoImageView;
    public TextView postDateView;
    public TextView postFrameCountView;
    public ImageView commentView;
    public TextView numCommentsView;
    public ImageView authorPhotoView;
    public Button btnOpen;
    public Button btnShowMore;
    public Button btnFollow;
}
