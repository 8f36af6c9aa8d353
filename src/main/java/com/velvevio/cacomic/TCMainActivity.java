/*
 * Shows a paged list of posts for the category given by the "mode" intent extra. onCreate reads
 * the stored token, hooks this activity up as the callback for DataApi and UserApi, and requests
 * the current user. getUserCompleted then picks the page title and the uid key from the mode,
 * builds the adapter, wires the paging buttons and starts the first load through loadData4. Each
 * page of posts arrives in displayPosts, which replaces mPosts and rebuilds the adapter. The
 * action-bar search runs loadData4b. pageNumber and pageTitle are static, so every instance of
 * this activity shares them.
 */
package com.velvevio.cacomic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvevio.cacomic.models.FBSignInResponse;
import com.velvevio.cacomic.models.LookupUserResponse;
import com.velvevio.cacomic.models.Post;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.DataApi;
import com.velvevio.cacomic.service.UserApi;

import java.util.ArrayList;

public class TCMainActivity extends AppCompatActivity
implements DataApi.DataApiCallback,UserApi.UserApiCallback {

    private static final String TAG = TCMainActivity.class.getSimpleName();
    /**
     * Page size sent with every request; displayPosts also compares the number fetched against it
     * to decide whether another page may exist.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 25;
    private RecyclerView recyclerView;
    private long endTime;
    private SharedPreferences sharedPreferences;
    private boolean mIsLoading;
    /**
     * lastKey and firstKey hold the keys of the last and first shown posts and anchor the requests
     * for the neighbouring pages.
     */
    private String idToken, username,lastKey,firstKey;
    private DataApi dataApi;
    private UserApi userApi;
    private User user;
    private ProgressBar mProgressBar;
    private static int pageNumber;
    private static String pageTitle;
    private Button btnNext,btnPrevious;
    private RecyclerViewAdapter mAdapter;
    private ArrayList<Post> mPosts = new ArrayList<Post>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_main);
        // The "config" preferences hold idToken, username and localId; getUid and getAccessToken
        // read the same file.
        sharedPreferences = TCMainActivity.this.getSharedPreferences("config", MODE_PRIVATE);
        idToken = sharedPreferences.getString("idToken",null);
        username = sharedPreferences.getString("username",null);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        recyclerView = findViewById(R.id.recyclerView);
        mProgressBar = findViewById(R.id.progressbar);
        dataApi = new DataApi();
        dataApi.setApiCallback(this);
        userApi = new UserApi();
        userApi.setApiCallback(this);
        user = new User();
        final String localUID = getUid();
        // The rest of the setup (adapter, paging buttons, first load) happens in getUserCompleted,
        // so mAdapter stays null until that callback runs.
        userApi.getUser(this,localUID,idToken);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("id", "-1");
                bundle.putString("mode", "0");
                Intent newIntent = new Intent(TCMainActivity.this, ComposeActivity.class);
                newIntent.putExtras(bundle);
                startActivity(newIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tcmainactivity_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView)searchItem.getActionView();
        // search_close_btn is the SearchView's own close button; this listener takes over its
        // click and only empties the query text.
        ImageView searchClose = searchView.findViewById(R.id.search_close_btn);
        searchClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Log.i("loaddata","Search close button clicked");
                EditText searchEditText = findViewById(R.id.search_src_text);
                searchEditText.setText("");
                searchView.setQuery("",false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                Log.i("loaddata","onQueryTextSubmit");
                // Every submitted search restarts at page 1, because paging 1 leaves pageNumber
                // unchanged in loadData4b.
                pageNumber = 1;
                mIsLoading = true;
                mProgressBar.setVisibility(View.VISIBLE);
                loadData4b(1, query, user);
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }

    /** Searching */
    private void loadData4b(final int paging, final String query, final User user) {
        Log.i("loadData","paging: " + paging + ",pageNumber: " + pageNumber+ ",mPosts:" + mPosts.size());

        btnNext.setVisibility(View.INVISIBLE);
        btnPrevious.setVisibility(View.INVISIBLE);
        recyclerView.removeAllViews();
        // Paging codes match loadData4: 2 adds one to pageNumber and 3 subtracts one. The hashtag
        // request takes no anchor key, so only the counter changes.
        if(paging == 2){
            pageNumber += 1;
        }else if(paging == 3){
            pageNumber -= 1;
        }

        // A hashtag lists the posts that carry it; any other text filters the shown posts by author.
        if (query.startsWith("#")) {
            // The rows shown are cleared, so a hashtag with no post leaves an empty list.
            mPosts.clear();
            mAdapter.notifyDataSetChanged();
            dataApi.getPostsByHashtag(this, query, TOTAL_ITEM_EACH_LOAD, idToken);
        } else {
            mIsLoading = false;
            mProgressBar.setVisibility(View.GONE);
            // No request is made here, so the progress bar is hidden at once. The adapter's Filter
            // matches the text against the rows it already holds.
            mAdapter.getFilter().filter(query);
        }
    }

    /** display by category */
    private void loadData4(final int paging, final String uid) {
        Log.i("loadData","paging: " + paging + ",pageNumber: " + pageNumber+ ",mPosts:" + mPosts.size());

        btnNext.setVisibility(View.INVISIBLE);
        btnPrevious.setVisibility(View.INVISIBLE);
        recyclerView.removeAllViews();
        // The anchors are read before the request. On an empty list they keep their previous
        // values; lastKey starts as "" from getUserCompleted.
        if(mPosts.size()>0) {
            lastKey = mPosts.get(mPosts.size() - 1).key;
            firstKey = mPosts.get(0).key;
        }
        String category = getIntent().getStringExtra("mode");

        // Paging 1 sends a null anchor to get the first page. btnPrevious calls this with 2, which
        // raises pageNumber and anchors after the last post. btnNext calls it with 3, which lowers
        // pageNumber and anchors at the first post.
        if(paging == 1){
            dataApi.getPosts(this,uid,category,paging,TOTAL_ITEM_EACH_LOAD,null,idToken);
        }else if(paging == 2){
            pageNumber += 1;
        dataApi.getPosts(this,uid,category,paging,TOTAL_ITEM_EACH_LOAD,lastKey,idToken);
        }else if(paging == 3){
            pageNumber -= 1;
            dataApi.getPosts(this,uid,category,paging,TOTAL_ITEM_EACH_LOAD,firstKey,idToken);
        }

    }

    /**
     * Stores an anchor key and empties mPosts for paging 2 or 3, without requesting anything;
     * paging 3 stores the first post's key, also in lastKey.
     */
    private void loadData4a(final int paging, final User user) {
        Log.i("loaddata","paging: " + paging);

        btnNext.setVisibility(View.INVISIBLE);
        btnPrevious.setVisibility(View.INVISIBLE);

        if(paging == 2) {
            if(mPosts.size()>0) {
                lastKey = mPosts.get(mPosts.size()-1).key;
                mPosts.clear();
            }else {
                Toast.makeText(this, "No more comics", Toast.LENGTH_SHORT).show();
            }
        }else if (paging == 3){
            if(mPosts.size()>0) {
                lastKey = mPosts.get(0).key;
                mPosts.clear();
            }else {
                Toast.makeText(this, "No more comics", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns "" when no localId is stored. getAccessToken below does the same for idToken, while
     * onCreate defaults idToken to null.
     */
    public String getUid(){
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        return sp.getString("localId","");
    }

    public String getAccessToken(){
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        return sp.getString("idToken","");
    }

    @Override
    public void getAccessTokenCompleted(String error, String result) {

    }

    @Override
    public void loginCompleted(String error, FBSignInResponse response) {

    }

    @Override
    public void registerCompleted(String error,FBSignInResponse response) {

    }

    @Override
    public void displayPosts(String error, ArrayList<Post> result) {
        // Counted before the adapter drops blocked authors' posts from this same list: the paging
        // button below goes by the posts fetched.
        int fetched = result.size();
        ArrayList<Post> postArrayList = result;
        // The fetched list becomes mPosts, so the next loadData4 call takes its anchor keys from
        // this page.
        mPosts = postArrayList;
        mIsLoading = false;
        mProgressBar.setVisibility(View.GONE);
        // The title is set before the error check, so it shows the page number even when the load
        // fails.
        setTitle(pageTitle + " (Page " + String.valueOf(pageNumber)  + ")");
        if (error == null) {
            Log.d(TAG, "displayPosts: " + result.toString());
            // An empty page builds no new adapter; only the toast reports it.
            if(result.size() == 0){
                Toast.makeText(this,"No more comics",Toast.LENGTH_SHORT).show();
            }else {
                mAdapter = new RecyclerViewAdapter(this,this, mPosts);
                recyclerView.setAdapter(mAdapter);
            }
            // With 25 posts fetched, 26 > 25 and btnPrevious shows; with 24 it stays hidden, as
            // loadData4 left it.
            if(fetched+1 > TOTAL_ITEM_EACH_LOAD){
                btnPrevious.setVisibility(View.VISIBLE);
            }
            // btnNext shows only above page 1, since it steps the page number back down.
            if(pageNumber > 1) {
                btnNext.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d(TAG, "[displayPosts] onErrorResponse: " + error);
            Toast.makeText(getApplicationContext(), "No data retrieved " , Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void displayPostBody(String error,Post result) {

    }

    @Override
    public void savePostCompleted(String error, String key) {

    }

    @Override
    public void saveComicsHeaderCompleted(String error, String key) {

    }

    @Override
    public void updateChildrenCompleted(String error, String result) {

    }

    @Override
    public void saveComicsBodyCompleted(String error, String key) {

    }

    @Override
    public void uploadCustomImageCompleted(String error, String downloadFlag, String id) {

    }

    @Override
    public void uploadFileCompleted(String error, String downloadUrl) {

    }

    @Override
    public void saveUserCompleted(String result) {

    }

    @Override
    public void getUserCompleted(String error, User user) {
        // user.key is the default key, used by modes 3 and 1. Modes 5 and 2 use the stored uid and
        // mode 4 the "uid" extra. An unlisted mode keeps this key and the previous static
        // pageTitle.
        String key = error == null ? user.key : null;
        String category = getIntent().getStringExtra("mode");
        // The "mode" extra must be present; when it is missing, category is null and this call
        // throws a NullPointerException.
        if(category.equals("5")) { //My Drafts
            key = getUid();
            pageTitle = "My Drafts";
        }else if(category.equals("4")) { //show more
            pageTitle = "Show More";
            key = getIntent().getStringExtra("uid");
        }else if(category.equals("3")) { //Following
            pageTitle = "Following";
        }else if(category.equals("2")) { //My Comics
            key = getUid();
            pageTitle = "My Comics";
        }else if(category.equals("1")) { //Recent Comics
            pageTitle = "Recent Comics";
        }
        setTitle(pageTitle);

        if (error == null) {
            mIsLoading = false;
            mProgressBar.setVisibility(View.GONE);
            // pageNumber still holds its old static value here. It is reset to 1 further down, and
            // displayPosts then sets the title again.
            setTitle(pageTitle + " (Page " + String.valueOf(pageNumber)  + ")");

            // A final copy is needed so the anonymous click listeners can capture the key.
            final String localUID = key;
            btnPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsLoading = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    loadData4(2, localUID);
                }
            });
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsLoading = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    loadData4(3, localUID);
                }
            });

            // The adapter is built on the current mPosts, usually empty, so the list has an
            // adapter before any page arrives; displayPosts replaces it.
            mAdapter = new RecyclerViewAdapter(this,this, mPosts);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            mIsLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);
            lastKey = "";
            pageNumber = 1;
            // Mode 3 loads through loadData3 with the stored uid rather than the key chosen above.
            // Modes 5, 4, 2 and 1 page through loadData4 with that key. Any other mode uses
            // endless scrolling instead.
            if (category.equals("3")) {
                loadData3();
            } else if (category.equals("5") || category.equals("4") || category.equals("2") || category.equals("1")) {
                loadData4(1, key); //Pagination
            }else {
                loadData();
                recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager) {
                    @Override
                    public void onLoadMore(int current_page) {
                        // mIsLoading stops a second load from starting while one is still running;
                        // it is cleared when displayPosts or the search path finishes.
                        if (!mIsLoading) {
                            mIsLoading = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                            loadData2();
                        }
                    }
                });
            }
        } else {
            Toast.makeText(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void saveUserComicsCompleted(String error, String key) {

    }

    @Override
    public void lookupCompleted(String error, LookupUserResponse response){

    }

/** Following */
    private void loadData3() {
        // Following loads the first page of the current mode using the stored uid.
        loadData4(1, getUid());
    }

    private void loadData2() {

    }

    private void loadData() {

    }

}
