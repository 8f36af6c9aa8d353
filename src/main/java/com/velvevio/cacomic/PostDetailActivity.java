/*
 * Shows one post with its comments and lets the signed-in user add a comment, through a DataApi
 * that takes an id token read from the "config" SharedPreferences. onCreate reads the post key,
 * owner uid and comment count from the intent and the user from preferences. onStart calls
 * loadData, which fetches the post header for the author, title, date and photo, and installs a
 * fresh CommentAdapter that loads its own comments. Posting is a chain of callbacks: generate a
 * key, save the comment, reread the post, write the new commentCount to the header and then to the
 * owner's copy, and finally reload.
 */
package com.velvevio.cacomic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.velvevio.cacomic.models.Comment;
import com.velvevio.cacomic.models.Post;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.DataApi;
import com.velvevio.cacomic.service.UserApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PostDetailActivity";

    String idToken;
    String currentUid;
    String currentDisplayName;

    UserApi userApi;
    DataApi dataApi;

    User currentUser;

    public ImageView authorPhotoView;
    public TextView postDateView;

    private SharedPreferences sharedPreferences;

    /**
     * Bound to the main looper, so the task runs on the UI thread and may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final int intervalMillis = 5000;

    /**
     * After each run the task posts itself again with the same delay, so once started it repeats
     * every intervalMillis until it is removed from the handler.
     */
    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            System.out.println("Task executed at: " + System.currentTimeMillis());
            loadData();
            handler.postDelayed(this, intervalMillis); // Reschedule the task
        }
    };

    private TextView mAuthorView;
    private TextView mTitleView;
    private TextView mBodyView;

    private Button mRefreshButton;
    private EditText mCommentField;
    private Button mCommentButton;
    private RecyclerView mCommentsRecycler;

    private CommentAdapter mAdapter;
    /**
     * Required key of the post. It names the comment path, the header path and the owner's copy.
     */
    private String mPostKey;
    /**
     * Owner uid of the post, used only to build the user-comics path when the count is updated.
     */
    private String mPostUid;
    private int mCommentCount;

    ProgressDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        // Get post key from intent
        mPostKey = getIntent().getStringExtra("postKey");
        // Throwing here stops the activity from being created when the launcher gives no key.
        if (mPostKey == null) {
            throw new IllegalArgumentException("Must pass EXTRA_POST_KEY");
        }

        mPostUid = getIntent().getStringExtra("postUid");
        // Defaults to 0 when absent. postComment replaces it with the stored total before it
        // writes the next one.
        mCommentCount = getIntent().getIntExtra("commentCount", 0);

        // Get all from SharedPreferences...
        sharedPreferences = this.getSharedPreferences("config", Context.MODE_PRIVATE);

        // Get uid and display name
        currentUid = sharedPreferences.getString("localId", null);
        currentDisplayName = sharedPreferences.getString("username", null);

        // Get id token and user domain object
        idToken = sharedPreferences.getString("idToken", null);
        // Gson parses the stored JSON into a User. currentUser then supplies the comment's uid and
        // author and the blocking map that filters comments.
        String userJson = sharedPreferences.getString("userJson", null);
        Gson gson = new Gson();
        User user = gson.fromJson(userJson, User.class);
        currentUser = user;

         // Get user api
        userApi = new UserApi();

        // Get data api
        dataApi = new DataApi();

        // Initialize progress dialog
        mDialog = new ProgressDialog(this);

        // Initialize Views
        mAuthorView = findViewById(R.id.post_author);
        mTitleView = findViewById(R.id.post_title);
        postDateView = findViewById(R.id.post_date);

        mCommentField = findViewById(R.id.field_comment_text);
        mCommentButton = findViewById(R.id.button_post_comment);
        mCommentsRecycler = findViewById(R.id.recycler_comments);

        mCommentButton.setOnClickListener(this);
        if (mRefreshButton != null) {
            mRefreshButton.setOnClickListener(this);
        }
        mCommentsRecycler.setLayoutManager(new LinearLayoutManager(this));

        authorPhotoView = findViewById(R.id.post_author_photo);
    }

    /**
     * 'hh' is a twelve-hour clock and 'a' the AM/PM marker, so 14:07 is shown as 02:07 PM after
     * the abbreviated month and the two-digit day.
     */
    private String getDate(Date dateObject){
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd 'at' hh:mm a");
        return sdf.format(dateObject);
    }

    /**
     * The header request is asynchronous, so the adapter below is replaced at once, before the
     * post's fields arrive.
     */
    public void loadData() {

        // Get post object and use the values to update the UI
        dataApi.getPostWithCallback(this, mPostKey, idToken, new DataApi.DataApiCallback() {
            @Override
            public void getPostCompleted(String errorMessage, Post post) {
                // On failure the views keep whatever text they held from the last successful load.
                if (errorMessage != null) {
                    Toast.makeText(PostDetailActivity.this,
                            "Failed to load post.", Toast.LENGTH_LONG).show();
                }
                else {
                    mAuthorView.setText(post.author);
                    mTitleView.setText(post.title);
                    // The stored timestamp is taken as milliseconds since the epoch.
                    Date date = new Date(post.timestamp);
                    postDateView.setText(getDate(date));

                    // The slashes are encoded as %2F, so profile_photos/<uid>/profile_pic.png
                    // travels as a single object name inside the bucket named by getStorageName.
                    String profilePhotoUrl =  "https://storage.googleapis.com/" +
                            dataApi.getStorageName() +
                            "/profile_photos%2F" + post.uid + "%2Fprofile_pic.png?alt=media";

                    // The account icon is shown while the photo loads.
                    Picasso.with(authorPhotoView.getContext()).load(profilePhotoUrl)
                            .placeholder(R.drawable.ic_action_account_circle_40)
                            .into(authorPhotoView);

                    // Both listeners are set again on every load and capture this post's uid and
                    // author for the profile screen.
                    authorPhotoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent objIntent = new Intent(PostDetailActivity.this, TCViewProfile.class);
                            objIntent.putExtra("uid", post.uid);
                            objIntent.putExtra("displayname", post.author);
                            PostDetailActivity.this.startActivity(objIntent);
                        }
                    });

                    mAuthorView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent objIntent = new Intent(PostDetailActivity.this, TCViewProfile.class);
                            objIntent.putExtra("uid", post.uid);
                            objIntent.putExtra("displayname", post.author);
                            PostDetailActivity.this.startActivity(objIntent);
                        }
                    });
                }
            }
        });

        // Create/Refresh a new comment recycler view adapter
        mAdapter = new CommentAdapter(this, mPostKey, idToken, currentUser);

        // Each call builds a new adapter that starts empty and fills only when its own comment
        // request returns, so the list is briefly empty on every reload.
        mCommentsRecycler.setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, including on return from a profile screen.
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Only an empty field is ignored. Text of spaces alone is not trimmed, so it is posted.
        if (i == R.id.button_post_comment && !mCommentField.getText().toString().isEmpty()) {
            postComment();
        }
    }

    /**
     * Each step starts only inside the success callback of the one before, and every failure
     * branch dismisses the dialog and shows a toast, so the dialog never stays open after an
     * error.
     */
    private void postComment() {

        mDialog.setMessage("Posting comment...");
        mDialog.show();

        // The key is generated under this post's comment node and then names the new comment's
        // child path.
        dataApi.generateKeyWithCallback(this,"comics-comments/" + mPostKey + ".json", idToken, new DataApi.DataApiCallback() {
            @Override
            public void generateKeyCompleted(String error, String key) {

                if(error != null) {
                    mDialog.dismiss();
                    Toast.makeText(PostDetailActivity.this, error, Toast.LENGTH_LONG).show();
                }
                else {
                    // The text is read when the key arrives, not when the button was pressed, so
                    // whatever the field holds at that moment is saved.
                    final String commentText = mCommentField.getText().toString();
                    // The comment records the current user's key as its uid and username as its
                    // author, which the adapter later uses for the photo and the blocking filter.
                    Comment comment = new Comment(currentUser.key, currentUser.username, commentText);
                    dataApi.saveCommentWithCallback(PostDetailActivity.this,
                            "comics-comments/" + mPostKey + "/" + key + ".json",
                            comment, idToken, new DataApi.DataApiCallback() {
                                @Override
                                public void saveCommentCompleted(String error) {
                                    if (error != null) {
                                        mDialog.dismiss();
                                        Toast.makeText(PostDetailActivity.this, error, Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        // The count is read from the stored post first, so comments
                                        // that others made since this screen opened are counted too.
                                        dataApi.getPostWithCallback(PostDetailActivity.this, mPostKey, idToken, new DataApi.DataApiCallback() {
                                            @Override
                                            public void getPostCompleted(String error, Post post) {
                                                if (error != null) {
                                                    mDialog.dismiss();
                                                    Toast.makeText(PostDetailActivity.this, error, Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                // The object holds only commentCount, so both
                                                // updates change that single field and leave the
                                                // rest of each record alone.
                                                JSONObject postObj = new JSONObject();

                                                // The stored count is raised by this comment.
                                                mCommentCount = post.commentCount + 1;
                                                try {
                                                    postObj.put("commentCount", mCommentCount);
                                                } catch (JSONException e) {
                                                    mDialog.dismiss();
                                                    Toast.makeText(PostDetailActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                    return;
                                                }

                                                // The header record is updated first. If it succeeds
                                                // and the owner's copy then fails, the two counts
                                                // differ until a later comment writes them again.
                                                String childUpdatePath = "comics-header/" + mPostKey + ".json";
                                                dataApi.updateChildrenWithCallback(PostDetailActivity.this, childUpdatePath,
                                                        postObj, idToken, new DataApi.DataApiCallback() {
                                                    @Override
                                                    public void updateChildrenCompleted(String error, String result) {
                                                        if(error != null) {
                                                            mDialog.dismiss();
                                                            Toast.makeText(PostDetailActivity.this, error, Toast.LENGTH_LONG).show();
                                                        }
                                                        else {
                                                            // The same postObj goes to the owner's copy of the
                                                            // post under user-comics, so both records hold the
                                                            // same number.
                                                            String childUpdatePath = "user-comics/" + mPostUid + "/" + mPostKey + ".json";
                                                            dataApi.updateChildrenWithCallback(PostDetailActivity.this, childUpdatePath,
                                                                    postObj, idToken, new DataApi.DataApiCallback() {
                                                                @Override
                                                                public void updateChildrenCompleted(String error, String result) {
                                                                    if(error != null) {
                                                                        mDialog.dismiss();
                                                                        Toast.makeText(PostDetailActivity.this, error, Toast.LENGTH_LONG).show();
                                                                    }
                                                                    else {
                                                                        // Only after both writes succeed are the dialog
                                                                        // closed, the field cleared and the post and
                                                                        // comments reloaded.
                                                                        mDialog.dismiss();
                                                                        mCommentField.setText(null);
                                                                        loadData();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        });

                                    }
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Holds the views of one item_comment row, looked up once so binding does not search the
     * layout again.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        public TextView authorView;
        public TextView bodyView;
        public ImageView commentPhoto;

        public Button btnEdit;
        public Button btnDelete;

        public CommentViewHolder(View itemView) {
            super(itemView);
            authorView = itemView.findViewById(R.id.comment_author);
            bodyView = itemView.findViewById(R.id.comment_body);
            commentPhoto = itemView.findViewById(R.id.comment_photo);

            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }

    /**
     * Starts its own comment request when built and fills mComments from the callback, dropping
     * comments whose authors the current user blocks.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        private Context mContext;
        private List<Comment> mComments = new ArrayList<Comment>();


        DataApi dataApi;

        public CommentAdapter(Context context, String postKey, String idToken, User currentUser) {
            dataApi = new DataApi();
            mContext = context;
            // The request is asynchronous, so getItemCount returns 0 until the callback adds the
            // comments.
            dataApi.getCommentsWithCallback(context, postKey, idToken, new DataApi.DataApiCallback() {
                @Override
                public void getCommentsCompleted(String error, ArrayList<Comment> comments) {
                    // A null list leaves the adapter empty, and the error text is shown.
                    if(comments == null) {
                        Toast.makeText(context, "Error: " + error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A comment is dropped when its uid is a key in currentUser.blocking, so three
                    // comments with one from a blocked uid give two rows.
                    for (Comment comment : comments) {
                        // Check blacklist
                        if(!currentUser.blocking.containsKey(comment.uid))
                            mComments.add(comment);
                    }
                    // Needed because the list is filled after the adapter is already attached to
                    // the RecyclerView, which would otherwise not redraw.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.item_comment, parent, false);
            return new CommentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            final Comment comment = mComments.get(position);
            holder.authorView.setText(comment.author);
            holder.bodyView.setText(comment.text);

            // Holders are reused, so the icon is reset before loading, keeping the previous row's
            // photo from showing under this comment.
            holder.commentPhoto.setImageResource(R.drawable.ic_action_account_circle_40);

            String profilePhotoUrl =  "https://storage.googleapis.com/" +
                    dataApi.getStorageName() +
                    "/profile_photos%2F" + comment.uid + "%2Fprofile_pic.png?alt=media";

            Picasso.with(holder.commentPhoto.getContext()).load(profilePhotoUrl)
                    .placeholder(R.drawable.ic_action_account_circle_40)
                    .into(holder.commentPhoto);

            // Listeners are replaced on every bind so they open the profile of the comment now in
            // this row, not of one bound earlier.
            holder.commentPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent objIntent = new Intent(mContext, TCViewProfile.class);
                    objIntent.putExtra("uid", comment.uid);
                    objIntent.putExtra("displayname", comment.author);
                    mContext.startActivity(objIntent);
                }
            });

            holder.authorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent objIntent = new Intent(mContext, TCViewProfile.class);
                    objIntent.putExtra("uid", comment.uid);
                    objIntent.putExtra("displayname", comment.author);
                    mContext.startActivity(objIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mComments.size();
        }
    }

}
