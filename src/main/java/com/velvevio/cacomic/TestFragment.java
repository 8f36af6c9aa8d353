/*
 * Lists posts in a ListFragment through TestAdapter, loading either one user's posts or the latest
 * 100 overall. onCreate reads the current user's node once, then reads the chosen posts once,
 * marks posts by followed authors and fills the shared posts list the adapter shows. The search
 * menu builds a new adapter over matching posts on submit and one over the full list on close;
 * each new adapter starts its own interstitial and ad counter.
 */
package com.velvevio.cacomic;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.velvevio.cacomic.models.Post;
import com.velvevio.cacomic.models.User;

import java.util.ArrayList;

public class TestFragment extends ListFragment {
    /**
     * Full result of the load; the adapter sorts this same list in place when it refreshes.
     */
    private ArrayList<Post> posts;
    /**
     * Replaced on each search submit and search close.
     */
    private TestAdapter postAdapter;
    private ValueEventListener postListener;
    private ArrayAdapter<Post> plantAdapter;
    private Post post;
    /**
     * Current user's node from the first read, used while marking posts; null when the node is
     * absent.
     */
    private User user;
    private ProgressDialog dialog;

    /**
     * Requires a signed-in Firebase user.
     */
    public String getUid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public static TestFragment newInstance() {
        TestFragment mFragment = new TestFragment();
        return mFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turns on onCreateOptionsMenu so the search item is added.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        posts = new ArrayList<>();

        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // A "uid" extra on the hosting activity's intent limits the list to that user's entries
        // under user-posts; without it, the last 100 children of posts in key order are read.
        String intentUid = getActivity().getIntent().getStringExtra("uid");
        Query recentPostsQuery;
        if (intentUid != null) {
            recentPostsQuery = mDatabase.child("user-posts").child(intentUid);
        } else {
            recentPostsQuery = mDatabase.child("posts").limitToLast(100);
        }
        // The dialog is dismissed only when the posts arrive.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Loading...");
        dialog.show();

        final Query finalRecentPostsQuery = recentPostsQuery;
        // The user is read first, so the following map is known before posts are marked; both the
        // posts read and the adapter start inside this callback.
        mDatabase.child("users").child(getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Get user value
                        user = dataSnapshot.getValue(User.class);
                        postListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                dialog.dismiss();
                                // Each child becomes a Post with its database key copied to
                                // post.key, which the adapter uses for star paths and screen
                                // extras.
                                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                                    Post post = postSnapshot.getValue(Post.class);
                                    post.key = postSnapshot.getKey();
                                    // Example: if the user's following map holds the key "u1",
                                    // every post whose uid is "u1" is marked as followed.
                                    if (user != null && user.following.containsKey(post.uid)) {
                                        post.isFollowing = true;
                                    }
                                    posts.add(post);
                                }
                                // Uses the adapter created just after this listener was
                                // registered; the result arrives in a later callback.
                                postAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        };
                        // A single read, so later database changes do not reach the list.
                        finalRecentPostsQuery.addListenerForSingleValueEvent(postListener);
                        postAdapter = new TestAdapter(getActivity(), posts);
                        setListAdapter(postAdapter);
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.activity_comic_list, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menuSearch).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Matches case-insensitively on the title, or on the author when present; for
                // example, "cat" matches a title "Catnap", and an empty query matches every post.
                ArrayList<Post> dummyPosts = new ArrayList<>();
                for (Post post : posts) {
                    if ((post.title.toLowerCase().contains(query.toLowerCase()) || (post.author != null && post.author.toLowerCase().contains(query.toLowerCase())))) {
                        dummyPosts.add(post);
                    }
                }
                // A fresh adapter over the matches replaces the list's adapter; posts is left as
                // is, though the matched Post objects are shared with it.
                postAdapter = new TestAdapter(getActivity(), dummyPosts);
                setListAdapter(postAdapter);
                // Returning false lets the SearchView run its default submit handling.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Typing does not filter; only submitting does.
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing search builds a new adapter over the full posts list.
                postAdapter = new TestAdapter(getActivity(), posts);
                setListAdapter(postAdapter);
                return false;
            }
        });
    }
}
