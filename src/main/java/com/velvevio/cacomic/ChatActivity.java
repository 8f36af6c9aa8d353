/*
 * Shows a paged list of chat messages and lets the signed-in user post, edit and delete them. With
 * mode "1" the list is the comment thread of one comic post, under a header for that post;
 * otherwise it is the general chat room. onCreate reads the token and stored user, wires the views
 * and loads page one. Every load goes through loadData, which picks a cursor key from the list on
 * screen and asks DataApi for chats; the callback hands the result to displayChats, which swaps in
 * a new ChatAdapter. Posting or deleting a comment in mode "1" also reads the post and rewrites
 * its commentCount in two places.
 */
package com.velvevio.cacomic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.velvevio.cacomic.models.Chat;
import com.velvevio.cacomic.models.Post;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.DataApi;
import com.velvevio.cacomic.service.UserApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    private static final String TAG = "ChatActivity";
    /**
     * Page size sent with every chat request; displayChats also compares against it to decide
     * whether a Next page can exist.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 25;

    /**
     * The page on screen. loadData reads its first and last keys as cursors. The same list object
     * is given to the adapter, so a delete in the adapter also shrinks this list.
     */
    private ArrayList<Chat> mChats = new ArrayList();

    private EditText mChatField;
    private Button mChatButton;
    private ProgressBar mProgressBar;

    private LinearLayout postAuthorLayout;
    private LinearLayout postTextLayout;
    private TextView mAuthorView;
    private TextView mTitleView;
    private TextView postDateView;
    private ImageView authorPhotoView;

    /**
     * Set to true before each load and back to false in displayChats when the response arrives.
     */
    private boolean mIsLoading;
    private ChatAdapter mAdapter;
    private RecyclerView recyclerView;
    private SharedPreferences sharedPreferences;
    private String idToken;
    private User user;
    private User currentUser;
    private String postAuthor;
    private String postTitle;
    private String postKey;
    private long postTimestamp;
    private String postUid;
    private String mode; // "1" : comic comments ; otherwise chat room
    /**
     * Seeded from the intent, but postChat overwrites it with the server's count before adding
     * one.
     */
    private int postCommentCount;

    private UserApi userApi;
    private DataApi dataApi;
    private ProgressDialog mDialog;

    /**
     * Static, so the value is shared by every instance of this activity. Each fresh load resets it
     * to 1, and loadData moves it up or down before the request is sent.
     */
    private static int pageNumber;
    private static String pageTitle;
    private Button btnPrevious;
    private Button btnNext;
    /**
     * Key of the first chat on screen; it is the cursor for a Previous request.
     */
    private String firstKey;
    /**
     * Key of the last chat on screen; it is the cursor for a Next request. A fresh load resets it
     * to an empty string.
     */
    private String lastKey;
    private long endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        dataApi = new DataApi();
        mDialog = new ProgressDialog(this);
        // The "config" preferences must hold idToken and userJson. Gson returns null for a null
        // string, and postChat and the adapter's owner check both read fields of currentUser.
        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        idToken = sharedPreferences.getString("idToken", null);
        String currentUserString = sharedPreferences.getString("userJson", null);
        currentUser = new Gson().fromJson(currentUserString, User.class);

        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);

        recyclerView = findViewById(R.id.recyclerView);
        mProgressBar = findViewById(R.id.progressbar);
        mChatField = findViewById(R.id.field_chat_text);
        mChatButton = findViewById(R.id.button_post_chat);
        postAuthorLayout = findViewById(R.id.post_author_layout);
        postTextLayout = findViewById(R.id.post_text_layout);
        mAuthorView = findViewById(R.id.post_author);
        mTitleView = findViewById(R.id.post_title);
        postDateView = findViewById(R.id.post_date);
        authorPhotoView = findViewById(R.id.post_author_photo);

        // The launching intent must supply "mode", because equals is called on it here and in
        // every path choice below.
        mode = getIntent().getStringExtra("mode");
        if (mode.equals("1"))
        {
            postCommentCount = getIntent().getIntExtra("postCommentCount", 0);
            postUid = getIntent().getStringExtra("postUid");
            postKey = getIntent().getStringExtra("postKey");
            postAuthor = getIntent().getStringExtra("postAuthor");
            postTitle = getIntent().getStringExtra("postTitle");
            postTimestamp = getIntent().getLongExtra("postTimestamp", 0);

            mAuthorView.setText(postAuthor);
            mTitleView.setText(postTitle);

            Date date = new Date(postTimestamp);
            // Formats in the default locale and time zone, giving text such as "Mar 05 at 02:30
            // PM".
            SimpleDateFormat df2 = new SimpleDateFormat("MMM dd 'at' hh:mm a");
            postDateView.setText(df2.format(date));

            // The poster's photo lives under profile_photos/<uid>/profile_pic.png. The slashes are
            // written as %2F so that the whole object name stays one segment of the storage URL.
            // The placeholder icon shows until Picasso loads the image.
            String url = "https://storage.googleapis.com/" + dataApi.getStorageName() + "/profile_photos%2F" +
                    postUid + "%2Fprofile_pic.png?alt=media";
            Picasso.with(authorPhotoView.getContext()).load(url).placeholder(R.drawable.ic_action_account_circle_40).into(authorPhotoView);
            // Tapping the photo or the author name opens the same profile screen with the poster's
            // uid and display name.
            authorPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent profileIntent = new Intent(ChatActivity.this, TCViewProfile.class);
                    profileIntent.putExtra("uid", postUid);
                    profileIntent.putExtra("displayname", postAuthor);
                    startActivity(profileIntent);
                }
            });
            mAuthorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent profileIntent = new Intent(ChatActivity.this, TCViewProfile.class);
                    profileIntent.putExtra("uid", postUid);
                    profileIntent.putExtra("displayname", postAuthor);
                    startActivity(profileIntent);
                }
            });
        }
        else
        {
            // The chat room has no post, so the author and title header is hidden.
            postAuthorLayout.setVisibility(View.GONE);
            postTextLayout.setVisibility(View.GONE);
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        // Refresh goes back to page one: it clears the cursor and resets the page counter before
        // loading.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsLoading = true;
                mProgressBar.setVisibility(ProgressBar.VISIBLE);
                lastKey = "";
                pageNumber = 1;
                loadData(1);
            }
        });

        mChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postChat();
            }
        });

        // pageTitle is static like pageNumber. displayChats rebuilds the title from both after
        // every load.
        pageTitle = "Chat";
        setTitle("Chat");
        mIsLoading = false;
        mProgressBar.setVisibility(ProgressBar.GONE);
        // This uses whatever pageNumber holds before the first load; displayChats sets the title
        // again once page one arrives.
        ChatActivity.this.setTitle(pageTitle + " (Page " + String.valueOf(pageNumber) + ")");
        // Next passes code 2, and loadData then advances the counter and uses lastKey as the
        // cursor.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsLoading = true;
                mProgressBar.setVisibility(ProgressBar.VISIBLE);
                loadData(2);
            }
        });
        // Previous passes code 3, and loadData then moves the counter back and uses firstKey as
        // the cursor.
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsLoading = true;
                mProgressBar.setVisibility(ProgressBar.VISIBLE);
                loadData(3);
            }
        });

        // Starts with the still-empty list so the RecyclerView has an adapter before the first
        // response; displayChats replaces it.
        mAdapter = new ChatAdapter(ChatActivity.this, mChats, idToken, currentUser, mode, postKey);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // by default
        mIsLoading = true;
        mProgressBar.setVisibility(ProgressBar.VISIBLE);
        // Page one is requested with a null cursor anyway. Clearing lastKey only matters when the
        // list is empty, because loadData then leaves the cursors untouched.
        lastKey = "";
        pageNumber = 1;
        loadData(1);
    }

    /**
     * Sends the text field as a new chat to the path for the current mode. In mode "1" it then
     * refreshes the post's comment count, and in either mode it reloads page one. The progress
     * dialog stays up over the whole chain of requests.
     */
    private void postChat() {
        // Only a completely empty field is rejected; text made only of spaces is posted.
        if (mChatField.getText().toString().isEmpty())
        {
            Toast.makeText(ChatActivity.this, "Please enter some text for the message", Toast.LENGTH_LONG).show();
            return;
        }

        mDialog.setMessage("Posting chat...");
        mDialog.show();

        final String text = mChatField.getText().toString();
        // The chat carries the current user's key and username, which later decide who may edit or
        // delete it.
        Chat chat = new Chat(currentUser.key, currentUser.username, text);
        // Comments are stored under the post's key, and room messages under one shared "chats"
        // node.
        String path = mode.equals("1") ? "comics-comments/" + postKey : "chats";
        dataApi.saveChatWithCallback(ChatActivity.this, path, chat, idToken, new DataApi.DataApiCallback() {
            @Override
            public void saveChatCompleted(String errorResponse) {
                // Each failure branch dismisses the dialog itself, because it was shown before the
                // request and nothing else would close it.
                if (errorResponse != null)
                {
                    mDialog.dismiss();
                    Toast.makeText(ChatActivity.this, errorResponse, Toast.LENGTH_LONG).show();
                    return;
                }

                if (mode.equals("1"))
                {
                    // Reads the post again so the increment starts from the server's current count
                    // rather than the one passed in the intent.
                    dataApi.getPostWithCallback(ChatActivity.this, postKey, idToken, new DataApi.DataApiCallback() {
                        @Override
                        public void getPostCompleted(String errorResponse, Post post) {
                            if (errorResponse != null) {
                                mDialog.dismiss();
                                Toast.makeText(ChatActivity.this, errorResponse, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // For example, a server count of 7 becomes 8, and 8 is written back.
                            postCommentCount = post.commentCount;
                            postCommentCount += 1;

                            JSONObject postData = new JSONObject();
                            try {
                                // JSONObject.put declares the checked JSONException, so it is
                                // caught and reported like a network error.
                                postData.put("commentCount", postCommentCount);
                            } catch (JSONException ex){
                                mDialog.dismiss();
                                Toast.makeText(ChatActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // update comics-header first upon posting a new comment.
                            String path = "comics-header/" + postKey + ".json";
                            // The same one-field object is written first to the post header, then
                            // to the poster's own copy of the post.
                            dataApi.updateChildrenWithCallback(ChatActivity.this, path, postData, idToken, new DataApi.DataApiCallback() {
                                @Override
                                public void updateChildrenCompleted(String errorResponse, String responseBody) {
                                    if (errorResponse != null)
                                    {
                                        mDialog.dismiss();
                                        Toast.makeText(ChatActivity.this, errorResponse, Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    // update user-comics now...
                                    String path = "user-comics/" + postUid + "/" + postKey + ".json";
                                    // Builds the poster's path from the uid that came in the
                                    // intent.
                                    dataApi.updateChildrenWithCallback(ChatActivity.this, path, postData, idToken, new DataApi.DataApiCallback() {
                                        @Override
                                        public void updateChildrenCompleted(String errorResponse, String responseBody) {
                                            if (errorResponse != null)
                                            {
                                                mDialog.dismiss();
                                                Toast.makeText(ChatActivity.this, errorResponse, Toast.LENGTH_LONG).show();
                                                return;
                                            }

                                            // Only after both count writes succeed is the field
                                            // cleared and page one reloaded, so the new comment
                                            // appears.
                                            mDialog.dismiss();
                                            mChatField.setText(null);
                                            mIsLoading = true;
                                            mProgressBar.setVisibility(ProgressBar.VISIBLE);
                                            lastKey = "";
                                            pageNumber = 1;
                                            loadData(1);

                                        }
                                    });
                                }
                            });
                        }
                    });
                }
                else
                {
                    // In the chat room there is no counter to update, so a successful save goes
                    // straight to clearing and reloading.
                    mDialog.dismiss();
                    mChatField.setText(null);
                    mIsLoading = true;
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                    lastKey = "";
                    pageNumber = 1;
                    loadData(1);
                }
            }
        });
    }

    /**
     * The paging code picks the request: 1 is the first page with no cursor, 2 is the next page
     * after lastKey, and 3 is the previous page before firstKey. Any other value sends no request,
     * and the buttons stay hidden.
     */
    private void loadData(int paging)
    {
        Log.i("loadData", "paging: " + paging + ",pageNumber: " + pageNumber + ",mPosts:" + mChats.size());

        // Both buttons are hidden during the request; displayChats shows each one again only when
        // its rule holds.
        btnNext.setVisibility(View.INVISIBLE);
        btnPrevious.setVisibility(View.INVISIBLE);
        recyclerView.removeAllViews();

        // Cursors come from the list on screen. If the list is empty they keep their earlier
        // values, for example the empty lastKey set by a reset.
        if(mChats.size()>0)
        {
            lastKey = mChats.get(mChats.size()-1).key;
            firstKey = mChats.get(0).key;
        }

        String path = mode.equals("1") ? "comics-comments/" + postKey : "chats";

        if(paging==1)
        {
            dataApi.getChatsWithCallback(ChatActivity.this, path,
                    paging, TOTAL_ITEM_EACH_LOAD, null, idToken, new DataApi.DataApiCallback() {
                @Override
                public void getChatsCompleted(String errorResponse, ArrayList<Chat> data) {
                    displayChats(errorResponse, data);
                }
            });
        }
        else if(paging==2)
        {
            // The counter moves before the request. displayChats titles the page with the new
            // number even if the result is empty and the old list stays.
            pageNumber = pageNumber + 1;
            dataApi.getChatsWithCallback(ChatActivity.this, path,
                    paging, TOTAL_ITEM_EACH_LOAD, lastKey, idToken, new DataApi.DataApiCallback() {
                @Override
                public void getChatsCompleted(String errorResponse, ArrayList<Chat> data) {
                    displayChats(errorResponse, data);
                }
            });
        }
        else if(paging==3)
        {
            // Going back from page 2, for example, makes the counter 1, and displayChats then
            // hides Previous.
            pageNumber = pageNumber - 1;
            dataApi.getChatsWithCallback(ChatActivity.this, path,
                    paging, TOTAL_ITEM_EACH_LOAD, firstKey, idToken, new DataApi.DataApiCallback() {
                @Override
                public void getChatsCompleted(String errorResponse, ArrayList<Chat> data) {
                    displayChats(errorResponse, data);
                }
            });
        }
    }

    /**
     * Runs on each chat response. It ends the loading state, updates the title, and either shows
     * the new page or reports the error. It sets the Next and Previous buttons that loadData hid.
     */
    public void displayChats(String errorResponse, ArrayList<Chat> data)
    {
        mIsLoading = false;
        mProgressBar.setVisibility(ProgressBar.GONE);
        setTitle(pageTitle + " (Page " + String.valueOf(pageNumber) + ")");

        if (errorResponse == null)
        {
            // An empty page keeps the old list on screen and only shows a toast.
            if(data.size()==0)
            {
                Toast.makeText(ChatActivity.this,"No more chats", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Replaces the list reference and builds a new adapter around it, so the adapter
                // and mChats again share one list.
                mChats = data;
                Log.d(TAG, "displayChats: " + mChats.toString());
                mAdapter = new ChatAdapter(ChatActivity.this, mChats, idToken, currentUser, mode, postKey);
                recyclerView.setAdapter(mAdapter);
            }

            // Next appears only for a full page. 25 chats gives 26 > 25, so the button is shown;
            // 24 gives 25, so it is not.
            if(data.size()+1>TOTAL_ITEM_EACH_LOAD)
            {
                btnNext.setVisibility(View.VISIBLE);
            }

            // Previous is offered on any page after the first, whatever the size of the result.
            if(pageNumber>1)
            {
                btnPrevious.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // On an error the list, the buttons and the cursors are left as they were; only the
            // title and progress bar changed above.
            Log.d(TAG, "[displayPosts] onErrorResponse: " + errorResponse);
            Toast.makeText(getApplicationContext(), "No data retrieved ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the views of one chat row, looked up once when the row is created so that binding does
     * not search again.
     */
    private static class ChatViewHolder extends RecyclerView.ViewHolder {

        public TextView authorView;
        public TextView timestampView;
        public TextView bodyView;
        public ImageView chatPhoto;
        public Button btnEdit;
        public Button btnDelete;

        public ChatViewHolder(View itemView) {
            super(itemView);

            authorView = itemView.findViewById(R.id.chat_author);
            timestampView = itemView.findViewById(R.id.chat_time);
            bodyView = itemView.findViewById(R.id.chat_body);
            chatPhoto = itemView.findViewById(R.id.chat_photo);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }

    /**
     * Binds chats to rows and handles per-row edit and delete. It uses its own DataApi with the
     * token, user, mode and post key given by the activity. Its list is the activity's list
     * object, so a removal here changes the activity's cursors too.
     */
    private static class ChatAdapter extends RecyclerView.Adapter<ChatViewHolder> {
        private Context mContext;
        private List<Chat> mChats = new ArrayList<>();
        DataApi dataApi = new DataApi();

        String idToken;
        User currentUser;
        private String mMode, mPostKey;

        /**
         * Keeps a reference to the given list, not a copy, which is why deletions are seen by the
         * activity.
         */
        public ChatAdapter(Context context, List<Chat> chats, String idToken, User currentUser, String mode, String postKey) {
            mContext = context;
            mChats = chats;

            this.idToken = idToken;
            this.currentUser = currentUser;
            this.mMode = mode;
            this.mPostKey = postKey;
        }

        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // The row is inflated with attachToRoot false, because RecyclerView attaches it
            // itself.
            View view = inflater.inflate(R.layout.item_chat, parent, false);

            return new ChatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ChatViewHolder holder, int position) {
            final Chat chat = mChats.get(position);
            holder.authorView.setText(chat.author);

            long timestamp = chat.timestamp;
            // A timestamp of 0 shows as blank rather than as a 1970 date.
            if (timestamp == 0)
            {
                holder.timestampView.setText("");
            }
            else
            {
                Date date = new Date(timestamp);
                SimpleDateFormat df2 = new SimpleDateFormat("MMM dd 'at' hh:mm a");
                holder.timestampView.setText(df2.format(date));
            }

            holder.bodyView.setText(chat.text);
            // Rows are recycled, so the icon is reset before Picasso loads this chat's photo.
            // Otherwise the previous chat's image could show.
            holder.chatPhoto.setImageResource(R.drawable.ic_action_account_circle_40);

            // setup image
            String url = "https://storage.googleapis.com/" + dataApi.getStorageName() + "/profile_photos%2F" +
                    chat.uid + "%2Fprofile_pic.png?alt=media";
            Picasso.with(holder.chatPhoto.getContext()).load(url).placeholder(R.drawable.ic_action_account_circle_40).into(holder.chatPhoto);

            holder.chatPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, TCViewProfile.class);
                    intent.putExtra("uid", chat.uid);
                    intent.putExtra("displayname", chat.author);
                    mContext.startActivity(intent);
                }
            });

            holder.authorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, TCViewProfile.class);
                    intent.putExtra("uid", chat.uid);
                    intent.putExtra("displayname", chat.author);
                    mContext.startActivity(intent);
                }
            });

            // check user's role before display edit & delete button
            String[] modList = mContext.getResources().getStringArray(R.array.mods);
            List<String> modUidList = Arrays.asList(modList);
            // The buttons show when the chat's uid matches the viewer's key, for example a
            // viewer's own message, or when the viewer's key is in the mods list.
            if (chat.uid.equals(currentUser.key) || modUidList.contains(currentUser.key))
            {
                // owner, mod
                holder.btnEdit.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.VISIBLE);
            }
            else
            {
                // Visibility is set in both branches because a recycled holder may still be
                // showing buttons from an earlier chat.
                holder.btnEdit.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
            }

            // handle button clicks
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a dialog with the current text filled in, allowing up to ten lines of
                    // input.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Update Chat");

                    final EditText input = new EditText(mContext);
                    input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    input.setMaxLines(10);

                    input.setText(chat.text);
                    builder.setView(input);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The dialog closes on OK even when the text is empty, so the empty
                            // case only shows a toast and sends nothing.
                            if (input.getText().toString().isEmpty())
                            {
                                Toast.makeText(mContext, "Please enter some text for the message", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The in-memory chat is changed first so that the same object, with
                            // its key, is sent in the update; a failed update gives the old text back.
                            final String oldText = chat.text;
                            chat.text = input.getText().toString();
                            String path = "chats/" + chat.key;
                            // In mode "1" the chat's own key goes under the post's comment node;
                            // otherwise it goes under "chats".
                            path = mMode.equals("1") ? "comics-comments/" + mPostKey + "/" + chat.key : path;
                            dataApi.updateChatWithCallback(mContext, path, chat, idToken, new DataApi.DataApiCallback() {
                                @Override
                                public void saveChatCompleted(String errorResponse) {
                                    if (errorResponse != null)
                                    {
                                        chat.text = oldText;
                                        Toast.makeText(mContext, "Error: " + errorResponse, Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    Toast.makeText(mContext, "Chat updated successfully", Toast.LENGTH_LONG).show();
                                    // Rebinds the rows so the edited text, already stored on the
                                    // chat object, is shown.
                                    notifyDataSetChanged();

                                }
                            });
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the dialog without touching the chat.
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This listener is attached only to the Yes button, so it always means the
                    // deletion was confirmed.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String path = "chats/" + chat.key;
                            // The same path rule as edit, so the node deleted is the one the chat
                            // was loaded from.
                            path = mMode.equals("1") ? "comics-comments/" + mPostKey + "/" + chat.key : path;
                            dataApi.deleteChatWithCallback(mContext, path, idToken, new DataApi.DataApiCallback() {
                                @Override
                                public void deleteChatCompleted(String errorResponse) {
                                    if (errorResponse != null)
                                    {
                                        Toast.makeText(mContext, "Error: " + errorResponse, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Removes the chat from the shared list and redraws at once,
                                    // even before any count update in mode "1".
                                    mChats.remove(chat);
                                    notifyDataSetChanged();

                                    // Only comments have a counter. It is read again from the
                                    // server and lowered, mirroring the increment in postChat.
                                    if (mMode.equals("1"))
                                    {
                                        // reduce the comments count by 1 when removing it.
                                        dataApi.getPostWithCallback(mContext, mPostKey, idToken, new DataApi.DataApiCallback() {
                                            @Override
                                            public void getPostCompleted(String errorResponse, Post post) {
                                                if (errorResponse != null) {
                                                    Toast.makeText(mContext, "Error: " + errorResponse, Toast.LENGTH_LONG).show();
                                                    return;
                                                }

                                                // For example, a server count of 8 becomes 7, and 7
                                                // is written to both locations.
                                                long commentCount = post.commentCount;
                                                commentCount = commentCount - 1;

                                                JSONObject postData = new JSONObject();
                                                try {
                                                    postData.put("commentCount", commentCount);
                                                } catch (JSONException ex){
                                                    Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
                                                    return;
                                                }

                                                // update comics-header first.
                                                String path = "comics-header/" + mPostKey + ".json";
                                                // The header is updated first; the poster's copy is
                                                // written only if that succeeds.
                                                dataApi.updateChildrenWithCallback(mContext, path, postData, idToken, new DataApi.DataApiCallback() {
                                                    @Override
                                                    public void updateChildrenCompleted(String errorResponse, String responseBody) {
                                                        if (errorResponse != null)
                                                        {
                                                            Toast.makeText(mContext, errorResponse, Toast.LENGTH_LONG).show();
                                                            return;
                                                        }

                                                        // update user-comics now...
                                                        String path = "user-comics/" + post.uid + "/" + mPostKey + ".json";
                                                        // Uses the uid in the fetched post, since the
                                                        // adapter never receives the poster's uid.
                                                        dataApi.updateChildrenWithCallback(mContext, path, postData, idToken, new DataApi.DataApiCallback() {
                                                            @Override
                                                            public void updateChildrenCompleted(String errorResponse, String responseBody) {
                                                                if (errorResponse != null)
                                                                {
                                                                    Toast.makeText(mContext, errorResponse, Toast.LENGTH_LONG).show();
                                                                    return;
                                                                }

                                                                // Success is shown only after both count writes
                                                                // complete; any failure stops the chain with its own
                                                                // toast.
                                                                Toast.makeText(mContext, "Chat deleted successfully", Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    else
                                    {
                                        Toast.makeText(mContext, "Chat deleted successfully", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Delete Chat");
                    builder.setMessage("Are you sure ?");
                    builder.setPositiveButton("Yes", dialogClickListener);
                    // No does nothing, and the dialog closes on its own.
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }
            });

        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so it follows deletions made in this adapter.
            return mChats.size();
        }
    }
}
