/*
 * Binds comic posts into RecyclerView rows and wires each row's buttons to star a post, open it,
 * open its comments or its author's profile, and follow or block its author. The constructor reads
 * the token, the username and the cached user JSON from the "config" preferences, then drops posts
 * by authors the cached user blocks. onBindViewHolder then fills each row from mPosts. Follow and
 * block each run a chain of asynchronous user reads and writes: first the author is saved, then
 * the current user, then the cached JSON, and finally the list is redrawn. The author filter
 * replaces mPosts' contents from the mPostsFull snapshot.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.velvevio.cacomic.models.FBSignInResponse;
import com.velvevio.cacomic.models.LookupUserResponse;
import com.velvevio.cacomic.models.Post;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.DataApi;
import com.velvevio.cacomic.service.UserApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Acts as both the list adapter and a UserApi callback target; only getUserCompleted does any
 * work, handling the reads that the follow button starts.
 */
public class RecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> implements Filterable, UserApi.UserApiCallback {

    private static final String TAG = "RecyclerViewAdapter";

    /**
     * Rows currently shown; the filter overwrites its contents in place.
     */
    private List<Post> mPosts;
    /**
     * Unfiltered copy that serves as the filter's source for every search.
     */
    private List<Post> mPostsFull;
    private Context mContext;
    /**
     * Incremented on each Open and Show More click.
     */
    private int globalAdCounter;
    private Uri downloadURL;
    private Activity mActivity;
    private DataApi dataApi;
    private UserApi userApi;
    /**
     * Read once at construction and passed to every DataApi and UserApi call made here.
     */
    private String idToken;
    private SharedPreferences sharedPreferences;
    private String username;
    /**
     * Parsed from the cached "userJson". Its key, following and blocking maps decide button labels
     * and toggle targets, and it is written back to preferences after each follow or block.
     */
    private User currentUser;
    /**
     * One dialog is shared by follow and block; every error path and the final write of each chain
     * dismiss it.
     */
    private ProgressDialog mDialog;

    class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * These lookups are field initializers, which run after super(itemView) in the
         * constructor, so itemView is already set.
         */
        public TextView titleView = itemView.findViewById(R.id.post_title);
        public TextView hashtagView = itemView.findViewById(R.id.post_hashtag);
        public TextView authorView = itemView.findViewById(R.id.post_author);
        public TextView userRoleView = itemView.findViewById(R.id.user_role);
        public ImageView starView = itemView.findViewById(R.id.star);
        public TextView numStarsView = itemView.findViewById(R.id.post_num_stars);
        public TextView postViewCountView = itemView.findViewById(R.id.post_view_count);
        public ImageView photoImageView = itemView.findViewById(R.id.icon);
        public TextView postDateView = itemView.findViewById(R.id.post_date);
        public TextView postFrameCountView = itemView.findViewById(R.id.post_frame_count);
        public ImageView commentView = itemView.findViewById(R.id.comment);
        public TextView numCommentsView = itemView.findViewById(R.id.post_num_comments);
        public ImageView authorPhotoView = itemView.findViewById(R.id.post_author_photo);
        public Button btnOpen = itemView.findViewById(R.id.btnOpen);
        public Button btnShowMore = itemView.findViewById(R.id.btnShowMore);

        public Button btnFollow = itemView.findViewById(R.id.btnFollow);
        public Button btnBlock = itemView.findViewById(R.id.btnBlock);

        private String getDate(Date date) {
            // The pattern gives an abbreviated month name, a two-digit day, the literal word "at",
            // the hour in 12-hour form, the minute and an AM/PM marker, using the default locale
            // and time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd 'at' hh:mm a");
            return dateFormat.format(date);
        }

        MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    RecyclerViewAdapter(Context context, Activity activity, List<Post> posts) {
        mPosts = posts;
        // mPosts is the caller's own list, so the removals below and the filter's clear/addAll
        // change the caller's list too.
        mContext = context;
        // Built once here so any row's follow or block handler can show and dismiss the same
        // dialog.
        mDialog = new ProgressDialog(mContext);
        mActivity = activity;
        dataApi = new DataApi();
        userApi = new UserApi();
        // Registers this adapter so the results of getUser calls from the follow button arrive in
        // getUserCompleted.
        userApi.setApiCallback(this);
        sharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        idToken = sharedPreferences.getString("idToken", null);
        username = sharedPreferences.getString("username", null);

        String userJson = sharedPreferences.getString("userJson", null);
        Gson gson = new Gson();
        currentUser = gson.fromJson(userJson, User.class);

        // Drop posts by users the current user is blocking
        for (int i = 0; i < mPosts.size(); i++) {
            // Stepping i back after a removal rechecks the index that the next post shifted into.
            // For example, with blocked posts at 0 and 1, the loop removes both before moving past
            // index 0.
            if(currentUser.blocking.containsKey(mPosts.get(i).uid)) {
                mPosts.remove(i);
                i--;
            }
        }
        // The filter always rebuilds mPosts from this snapshot, taken after blocked posts are
        // dropped.
        mPostsFull = new ArrayList<>(posts);
    }

    /**
     * Handles a follow toggle. It adds or removes the current user in the fetched author's
     * followers and saves the author. Only then does it mirror the change in
     * currentUser.following, save the current user, cache its JSON and redraw.
     */
    @Override
    public void getUserCompleted(String errorMessage, final User user) {
        if (errorMessage != null) {
            mDialog.dismiss();
            Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // A present key means the current user already follows, so this click unfollows. The value
        // stored is the current user's username.
        if (user.followers.containsKey(currentUser.key)) {
            user.followers.remove(currentUser.key);
        } else {
            user.followers.put(currentUser.key, currentUser.username);
        }

        String userPath = "users/" + user.key + ".json";
        userApi.updateUserWithCallback(mContext, userPath, user, idToken, new UserApi.UserApiCallback() {
            @Override
            public void saveUserCompleted(String errorMessage) {
                if (errorMessage != null) {
                    mDialog.dismiss();
                    Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                // This runs only after the author's save succeeded, so if the first write fails,
                // currentUser is not touched.
                if (currentUser.following.containsKey(user.key)) {
                    currentUser.following.remove(user.key);
                } else {
                    currentUser.following.put(user.key, user.username);
                }

                String userPath = "users/" + currentUser.key + ".json";
                userApi.updateUserWithCallback(mContext, userPath, currentUser, idToken, new UserApi.UserApiCallback() {
                    @Override
                    public void saveUserCompleted(String errorMessage) {
                        // Dismissed before the error check, so the dialog closes whether the last
                        // write fails or succeeds.
                        mDialog.dismiss();
                        if (errorMessage != null) {
                            Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Gson gson = new Gson();
                        String userJson = gson.toJson(currentUser);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Keeps the cached JSON in step with currentUser, so an adapter built
                        // later reads the same following and blocking maps.
                        editor.putString("userJson", userJson);
                        editor.apply();

                        // Redraws every row so that each Follow button shows its new label.
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * The remaining UserApi callbacks are required by the interface and do nothing here.
     */
    @Override
    public void registerCompleted(String errorMessage, FBSignInResponse responseBody) {

    }

    @Override
    public void loginCompleted(String errorMessage, FBSignInResponse responseBody) {

    }

    @Override
    public void lookupCompleted(String errorMessage, LookupUserResponse responseBody) {

    }

    @Override
    public void saveUserCompleted(String message) {

    }

    /**
     * Returns true when a drawable is set; for a BitmapDrawable it also requires a non-null
     * bitmap.
     */
    private boolean hasImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable) drawable).getBitmap() != null;
        }

        return hasImage;
    }

    /**
     * Reads the signed-in user's id from preferences on each call instead of caching it, returning
     * "" when "localId" is missing.
     */
    public String getUid() {
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        return mSharedPreferences.getString("localId", "");
    }

    private String getDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd 'at' hh:mm a");
        return dateFormat.format(date);
    }

    @Override
    public int getItemCount() {
        // Counts mPosts, so the count follows whatever the filter last published.
        return mPosts.size();
    }

    // Creates new views. This is invoked by the layout manager.
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tc_post_list_item, parent, false);

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // position indexes mPosts, whose contents the filter may have replaced since the last
        // bind.
        final Post post = mPosts.get(position);

        if (post.hashtag != null && !post.hashtag.equals("")) {
            holder.hashtagView.setVisibility(View.VISIBLE);
            holder.hashtagView.setText(post.hashtag);
        } else {
            // Sets a null hashtag to "" on the post itself, as well as hiding the view.
            post.hashtag = "";
            holder.hashtagView.setVisibility(View.GONE);
        }
        holder.titleView.setText(post.title);
        holder.authorView.setText(post.author);

        // The role label compares the post's uid with two fixed uids, then with the R.array.mods
        // string array; any other uid is labelled "User".
        List<String> modsList = Arrays.asList(mContext.getResources().getStringArray(R.array.mods));

        if (post.uid.equals("R8csxvsxM9VppwxPHUX5FA4OGuc2")) {
            holder.userRoleView.setText("Admin");
        } else if (post.uid.equals("3RZHOH14PeVReqQWjwrwY01wyAz2")) {
            holder.userRoleView.setText("CAMC Awards");
        } else if (modsList.contains(post.uid)) {
            holder.userRoleView.setText("Moderator");
        } else {
            holder.userRoleView.setText("User");
        }

        holder.numStarsView.setText(String.valueOf(post.starCount));
        // A key for the current uid in post.stars marks the post as starred and selects the filled
        // icon.
        if (post.stars.containsKey(getUid())) {
            holder.starView.setImageResource(R.drawable.ic_toggle_star_24);
        } else {
            holder.starView.setImageResource(R.drawable.ic_toggle_star_outline_24);
        }
        // Authors cannot star their own posts, and the enabled state is reset for each bind.
        if (post.uid.equals(getUid())) {
            holder.starView.setEnabled(false);
        } else {
            holder.starView.setEnabled(true);
        }
        holder.starView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Toggles the star locally, so starCount goes from 4 to 5 on one tap and back to 4
                // on the next. It then sends the whole post to both the header path and the
                // author's comics path through updateViewCount.
                if (post.stars.containsKey(getUid())) {
                    post.stars.remove(getUid());
                    post.starCount -= 1;

                } else {
                    post.stars.put(getUid(), true);
                    post.starCount += 1;
                }

                String commentPath = "comics-header/" + post.key + ".json";
                String postPath = "user-comics/" + post.uid + "/" + post.key + ".json";
                dataApi.updateViewCount(mContext, commentPath, post, idToken);
                dataApi.updateViewCount(mContext, postPath, post, idToken);

                // Redraws so the icon and the count match the toggled state.
                notifyDataSetChanged();
                Log.d(TAG, "onClick: starView");
            }
        });

        // The hosting activity's "mode" extra decides what each row offers: "5" hides Show More
        // and the star and comment controls, "4" or "2" hides only Show More, and any other value
        // gives Show More a click handler.
        if (mActivity.getIntent().getStringExtra("mode").equals("5")) {
            holder.btnShowMore.setVisibility(View.INVISIBLE);
            holder.starView.setVisibility(View.INVISIBLE);
            holder.numStarsView.setVisibility(View.INVISIBLE);
            holder.commentView.setVisibility(View.INVISIBLE);
            holder.numCommentsView.setVisibility(View.INVISIBLE);
        } else if (mActivity.getIntent().getStringExtra("mode").equals("4") || mActivity.getIntent().getStringExtra("mode").equals("2")) {
            holder.btnShowMore.setVisibility(View.INVISIBLE);
        } else {
            holder.btnShowMore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    globalAdCounter++;
                    // Show More reopens the main list in mode "4" for this post's author.
                    Intent intent = new Intent(mContext, TCMainActivity.class);
                    intent.putExtra("mode", "4");
                    intent.putExtra("uid", post.uid);
                    mContext.startActivity(intent);
                }
            });
        }

        Picasso.with(holder.photoImageView.getContext()).load(post.imageURL).into(holder.photoImageView);

        // The path parts are joined with %2F, an encoded slash, so profile_photos, the uid and
        // profile_pic.png form a single object name in the storage URL.
        String profilePhotoURL = "https://storage.googleapis.com/" + dataApi.getStorageName() + "/profile_photos%2F" + post.uid + "%2Fprofile_pic.png?alt=media";

        // The account-circle placeholder is shown while the author's photo loads.
        Picasso.with(holder.authorPhotoView.getContext()).load(profilePhotoURL).placeholder(R.drawable.ic_action_account_circle_40).into(holder.authorPhotoView);
        // The photo and the author name open the same profile screen, passing the uid and the
        // display name.
        holder.authorPhotoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent profileIntent = new Intent(mContext, TCViewProfile.class);
                profileIntent.putExtra("uid", post.uid);
                profileIntent.putExtra("displayname", post.author);
                mContext.startActivity(profileIntent);
            }
        });
        holder.authorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent profileIntent = new Intent(mContext, TCViewProfile.class);
                profileIntent.putExtra("uid", post.uid);
                profileIntent.putExtra("displayname", post.author);
                mContext.startActivity(profileIntent);
            }
        });

        // Date reads timestamp as milliseconds since the epoch.
        Date postDate = new Date(post.timestamp);
        holder.postDateView.setText(getDate(postDate));

        // A frameCount of 3 shows "Frames: 3"; zero or a negative value leaves the text blank.
        if (post.frameCount > 0) {
            holder.postFrameCountView.setText("Frames: " + String.valueOf(post.frameCount));
        } else {
            holder.postFrameCountView.setText("");
        }

        holder.numCommentsView.setText(String.valueOf(post.commentCount));
        holder.commentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the comments screen in mode "1", passing enough post fields to show its
                // header.
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("mode", "1");
                intent.putExtra("postCommentCount", post.commentCount);
                intent.putExtra("postUid", post.uid);
                intent.putExtra("postKey", post.key);
                intent.putExtra("postAuthor", post.author);
                intent.putExtra("postTitle", post.title);
                intent.putExtra("postTimestamp", post.timestamp);

                mContext.startActivity(intent);
            }
        });

        holder.postViewCountView.setText("Views: " + String.valueOf(post.viewCount));

        // Open button click handler
        holder.btnOpen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                globalAdCounter++;
                // Counts one view per user. The first open by a uid raises viewCount, for example
                // from 7 to 8, and writes both paths; later opens by the same uid write nothing.
                if (!post.views.containsKey(getUid())) {
                    post.views.put(getUid(), true);
                    post.viewCount += 1;

                    String commentPath = "comics-header/" + post.key + ".json";
                    String postPath = "user-comics/" + post.uid + "/" + post.key + ".json";
                    dataApi.updateViewCount(mContext, commentPath, post, idToken);
                    dataApi.updateViewCount(mContext, postPath, post, idToken);
                }
                notifyDataSetChanged();

                Intent intent = new Intent(mContext, ComposeActivity.class);
                intent.putExtra("id", post.key);
                intent.putExtra("post", post);
                // Passes on the list's own mode, so the compose screen receives the same context
                // value.
                intent.putExtra("mode", mActivity.getIntent().getStringExtra("mode"));

                mContext.startActivity(intent);
            }
        });

        // Own posts hide Follow; otherwise currentUser.following decides between "Unfollow" and
        // "Follow".
        if (post.uid.equals(getUid())) {
            holder.btnFollow.setVisibility(View.INVISIBLE);
        } else if (currentUser.following.containsKey(post.uid)) {
            holder.btnFollow.setText("Unfollow");
            holder.btnFollow.setVisibility(View.VISIBLE);
        } else {
            holder.btnFollow.setText("Follow");
            holder.btnFollow.setVisibility(View.VISIBLE);
        }

        holder.btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.setMessage("Updating profile...");
                mDialog.show();
                // The result is delivered to this adapter's getUserCompleted
                userApi.getUser(mContext, post.uid, idToken);
            }
        });

        // Block uses the same rule as Follow, reading currentUser.blocking instead.
        if (post.uid.equals(getUid())) {
            holder.btnBlock.setVisibility(View.INVISIBLE);
        } else if (currentUser.blocking.containsKey(post.uid)) {
            holder.btnBlock.setText("Unblock");
            holder.btnBlock.setVisibility(View.VISIBLE);
        } else {
            holder.btnBlock.setText("Block");
            holder.btnBlock.setVisibility(View.VISIBLE);
        }
        holder.btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.setMessage("Updating profile...");
                mDialog.show();
                // Runs the same three-step chain as getUserCompleted, but on blockers and
                // blocking, through inline callbacks rather than the adapter's own.
                userApi.getUserWithCallback(mContext, post.uid, idToken, new UserApi.UserApiCallback() {
                    @Override
                    public void getUserCompleted(String errorMessage, final User user) {
                        if (errorMessage != null) {
                            mDialog.dismiss();
                            Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (user.blockers.containsKey(currentUser.key)) {
                            user.blockers.remove(currentUser.key);
                        } else {
                            user.blockers.put(currentUser.key, currentUser.username);
                        }

                        String userPath = "users/" + user.key + ".json";
                        userApi.updateUserWithCallback(mContext, userPath, user, idToken, new UserApi.UserApiCallback() {
                            @Override
                            public void saveUserCompleted(String errorMessage) {
                                if (errorMessage != null) {
                                    mDialog.dismiss();
                                    Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                if (currentUser.blocking.containsKey(user.key)) {
                                    currentUser.blocking.remove(user.key);
                                } else {
                                    currentUser.blocking.put(user.key, user.username);
                                }

                                String userPath = "users/" + currentUser.key + ".json";
                                userApi.updateUserWithCallback(mContext, userPath, currentUser, idToken, new UserApi.UserApiCallback() {
                                    @Override
                                    public void saveUserCompleted(String errorMessage) {
                                        mDialog.dismiss();
                                        if (errorMessage != null) {
                                            Toast.makeText(mContext, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        Gson gson = new Gson();
                                        String userJson = gson.toJson(currentUser);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("userJson", userJson);
                                        editor.apply();

                                        // The redraw updates Block labels only; posts already in
                                        // mPosts stay listed, because blocked authors are dropped
                                        // only in the constructor.
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public Filter getFilter() {
        // Every call returns the same single author filter.
        return authorFilter;
    }

    private Filter authorFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Post> filteredList = new ArrayList<>();

            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(mPostsFull);
            } else {
                // Matching is a case-insensitive substring test on author: " Ann " becomes "ann"
                // and matches "Joanna". A null or empty constraint restores every post in
                // mPostsFull.
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (Post item : mPostsFull) {
                    if (item.author.toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and clears and refills mPosts in place, which also changes the
            // list the caller passed in.
            mPosts.clear();
            mPosts.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };
}
