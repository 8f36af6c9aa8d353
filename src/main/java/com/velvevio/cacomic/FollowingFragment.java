/*
 * Shows a list of users linked to one account. onCreate reads the saved session from the "config"
 * preferences, fetches the account chosen by getUid, and picks its following, followers or
 * blocking map according to the Intent's "mode" extra. Each key of that map is then fetched on its
 * own through UserApi. Every answer, success or failure, goes through
 * incrementDownloadTasksCompleted, which installs a fresh FollowingAdapter over the gathered users
 * and dismisses the progress dialog once the count reaches the map's size. The options menu adds a
 * search box that swaps in a filtered adapter on submit and restores the full list on close.
 */
package com.velvevio.cacomic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.UserApi;

import java.util.ArrayList;
import java.util.Map;

public class FollowingFragment extends ListFragment {

    String currentUid;
    String currentDisplayName;

    User currentUser;
    private User user;

    String idToken;

    private UserApi userApi;
    private ArrayList<User> users;
    private FollowingAdapter userAdapter;
    private ProgressDialog dialog;
    private SharedPreferences sharedPreferences;

    private static final String TAG = "FollowingFragment";
    /**
     * Kept by each instance. Reset at the start of each load and compared against TOTAL_TASKS
     * to tell when every per-user fetch has answered.
     */
    private int TASKS_COMPLETED = 0;
    private int TOTAL_TASKS = 0;

    // required empty public constructor!!
    public FollowingFragment() { }

     // get new instance instead of constructor
    public static FollowingFragment newInstance() {
        return new FollowingFragment();
    }

    /**
     * Returns the Intent's "uid" extra when present, so another account can be shown. Otherwise it
     * falls back to the saved "localId", which is the empty string when none is saved.
     */
    private String getUid() {
        // see if uid passed from Intent
        String uid = getActivity().getIntent().getStringExtra("uid");

        if (uid == null) {
            // use currently logged-in user
            SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
            uid = sp.getString("localId", "");
        }

        return uid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get user id from shared preferences
        sharedPreferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // Each of these is null when nothing was saved; idToken is passed unchanged to every fetch
        // below.
        currentUid = sharedPreferences.getString("localId", null);
        currentDisplayName = sharedPreferences.getString("username", null);
        idToken = sharedPreferences.getString("idToken", null);

        String userJson = sharedPreferences.getString("userJson", null);
        Gson gson = new Gson();
        // Gson returns null here when "userJson" was never saved.
        currentUser = gson.fromJson(userJson, User.class);

        // initialize ListView
        users = new ArrayList<>();
        userApi = new UserApi();
        // Shown before any request starts and dismissed on each path that ends the load: an error,
        // an empty list, or the last per-user answer.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Loading...");
        dialog.show();

        final String uid = getUid();
        // get User object with callback
        userApi.getUserWithCallback(getActivity(), uid, idToken, new UserApi.UserApiCallback() {

            @Override
            public void getUserCompleted(String error, User userObj) {

                // The screen was left before the answer came.
                if (getActivity() == null) return;

                if (error != null) {
                    dialog.dismiss();
                    Toast.makeText(getActivity(), "Error: " + error, Toast.LENGTH_LONG).show();
                    return;
                }

                // The same mode picks the map here and, in the inner callback, the flag set on
                // each fetched user. Any other value, or no extra at all, leaves the map null.
                String mode = getActivity().getIntent().getStringExtra("mode");
                Map<String, String> followingList = null;

                if ("following".equals(mode)) {
                    followingList = userObj.following;
                }
                else if ("followers".equals(mode)) {
                    followingList = userObj.followers;
                }
                else if ("blocking".equals(mode)) {
                    followingList = userObj.blocking;
                }
                // A missing or empty list keeps the adapter set below, which is backed by the
                // still-empty users list.
                if (followingList == null || followingList.size()==0) {
                    dialog.dismiss();
                    return;
                }


                // Reset before the loop so that a new load counts from zero. Example: three ids
                // set TOTAL_TASKS to 3, and whichever answer arrives third triggers
                // continueLoadingData.
                TASKS_COMPLETED = 0;
                TOTAL_TASKS = followingList.size();


                if (TOTAL_TASKS == 0) {
                    continueLoadingData();
                }


                // loop through listed user ids
                for (final String userid : followingList.keySet()) {

                    // get User object with callback
                    userApi.getUserWithCallback(getActivity(), userid, idToken, new UserApi.UserApiCallback() {

                        @Override
                        public void getUserCompleted(String error, User userObj) {

                            if (getActivity() == null) return;

                            // A user that could not be fetched is left out of the list.
                            if (error == null) {
                                // mode cannot be null here, because a null or unknown mode ends
                                // the load above. In "followers" mode neither flag is set.
                                if (mode.equals("following"))
                                    userObj.isFollowing = true;
                                else if (mode.equals("blocking"))
                                    userObj.isBlocking = true;

                                // add user to array
                                users.add(userObj);
                            }


                            // Counted on failure too, so one failed fetch still lets the load
                            // finish and dismiss the dialog.
                            incrementDownloadTasksCompleted();
                        }
                    });
                }

            }
        });

        // Installed at once over the still-empty list, so the ListFragment has an adapter while
        // the requests run; continueLoadingData later replaces it.
        userAdapter = new FollowingAdapter(getActivity(), users);

        // assign adapter to ListView
        setListAdapter(userAdapter);
    }

    /**
     * synchronized on the fragment, so the increment and the equality check act as one step.
     * Because the check uses ==, it fires once, on the answer that brings the count up to the
     * total.
     */
    public synchronized void incrementDownloadTasksCompleted() {
        TASKS_COMPLETED++;
        Log.d(TAG, "incrementDownloadTasksCompleted: completed count = " + TASKS_COMPLETED);

        // update dialog message
        dialog.setMessage("Fetching " + TASKS_COMPLETED + " of " + TOTAL_TASKS + " users");

        // check if all tasks completed
        if (TASKS_COMPLETED == TOTAL_TASKS) {
            continueLoadingData();
        }
    }

    /**
     * Builds a new adapter over users, which also replaces a filtered adapter left by a search.
     */
    private void continueLoadingData() {
        userAdapter = new FollowingAdapter(getActivity(), users);
        // assign adapter to ListView
        setListAdapter(userAdapter);

        dialog.dismiss();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asks for onCreateOptionsMenu to be called so the search action appears; the list view
        // itself comes from ListFragment.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_comic_list, menu);

        // get reference to searchView widget
        MenuItem searchMenu =  menu.findItem(R.id.menuSearch);
        SearchView searchView = (SearchView) searchMenu.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // A user matches when the username or the location contains the query, ignoring
                // case and skipping null fields. Example: "ann" matches username "Joanne" or
                // location "Savannah". The filtered adapter stays until the search box closes.
                ArrayList<User> filteredUsers = new ArrayList<>();

                for (User users : users) {
                    // check for null
                    if (
                            (users.username != null && users.username.toLowerCase().contains(s.toLowerCase())) ||
                                    (users.location != null && users.location.toLowerCase().contains(s.toLowerCase()))
                    )
                    {
                        filteredUsers.add(users);
                    }
                }

                userAdapter = new FollowingAdapter(getActivity(), filteredUsers);
                // assign adapter to ListView
                setListAdapter(userAdapter);
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone does not filter; only submit does.
                return false;
            }
        });

        // refresh the ListView when the user closes the SearchView
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Puts back the adapter over the full users list. Returning false lets the
                // SearchView clear and collapse as usual.
                userAdapter = new FollowingAdapter(getActivity(), users);
                // assign adapter to ListView
                setListAdapter(userAdapter);
                return false;
            }
        });
    }
}
