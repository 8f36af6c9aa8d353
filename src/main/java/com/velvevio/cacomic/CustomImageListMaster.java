/*
 * Lists every author other than "Me" who has stored images of the imageType given in the launch
 * extras, one row per author, and lets the user search them or swipe one away to delete all of
 * that author's images. Every list change goes through the same adapter by handing it a fresh
 * cursor from getAllItems or getSearchedItems. Deletion waits for a Yes in a confirmation dialog,
 * and No or cancel reloads the full list so the swiped row comes back. A result coming back from a
 * child activity started with CUSTOM_IMAGE_ACTION is tagged and handed on to this activity's
 * caller.
 */
package com.velvevio.cacomic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomImageListMaster extends AppCompatActivity {

    private static final String TAG = "CustomImageList";
    /**
     * Request code matched in onActivityResult; results under any other code are ignored here.
     */
    private static final int CUSTOM_IMAGE_ACTION = 1;

    private DBTools dbHelper;
    /**
     * Built once in onCreate; after that only its cursor is replaced through swapCursor, on
     * search, close, delete and swipe undo.
     */
    private CustomImageAdapterMaster mAdapter;
    private String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_image_list_others);
        dbHelper = new DBTools(this);
        // The launching intent must carry extras with "imageType", or this line and getAllItems
        // fail.
        Bundle b = getIntent().getExtras();
        SharedPreferences settings = getSharedPreferences("SelectPrefs", MODE_PRIVATE);
        // Holds the username last chosen for this image type, stored under a key like
        // "CustomImageAdapterMaster:X" for type X, or null when none is stored. This local hides
        // the field of the same name.
        String tag = settings.getString("CustomImageAdapterMaster" + ":" + b.getString("imageType"), null);

        Cursor cursor = getAllItems();
        mAdapter = new CustomImageAdapterMaster(this, cursor, this, settings, b);
        // The adapter receives the same preferences and extras, so it can read the same key.
        mAdapter.mode = "all";

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // Scroll to the previously selected author
        int k=0;
        // Walks the same cursor the adapter holds, counting rows until it reaches the stored
        // author. The author query groups by username, so at most one row matches. Example: with
        // authors A, B, C and B stored, B is row 1 and the list scrolls there with a 20 pixel
        // offset.
        while (cursor.moveToNext()) {
            String user = cursor.getString(cursor.getColumnIndex("username"));
            if (tag != null && tag.equals(user)) {
                mLayoutManager.scrollToPositionWithOffset(k, 20);
            }
            k++;
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Drag directions are 0 and swipe is left only, so rows can't be reordered and onMove is
        // never used.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CustomImageListMaster.this);

                // Set the dialog title
                builder.setTitle("Delete Custom Images");

                // Display a message on alert dialog
                builder.setMessage("Are you sure ?");

                // Set a positive button and its click listener on alert dialog
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row view's tag holds the author's username. If it is null, nothing
                        // is deleted.
                        if (viewHolder.itemView.getTag() != null) {
                            removeItem((String) viewHolder.itemView.getTag());
                        }
                    }
                });

                // Display a negative button on alert dialog
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // By the time the dialog shows, the swipe has already removed the row from
                        // view, so reloading the cursor puts it back.
                        mAdapter.swapCursor(getAllItems());
                    }
                });

                // Back or a tap outside brings the row back too.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mAdapter.swapCursor(getAllItems());
                    }
                });

                // Finally, make the alert dialog using builder
                AlertDialog dialog = builder.create();

                // Display the alert dialog on app interface
                dialog.show();

            }
        });

        itemTouchHelper.attachToRecyclerView(recyclerView);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the views and add it to the action bar
        getMenuInflater().inflate(R.menu.tcmainactivity_menu, menu);

        // Access SearchView
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();



        // Find close button and set click listener
        ImageView closeIcon = searchView.findViewById(R.id.search_close_btn);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("loaddata", "Search close button clicked");

                // Clears the search text box inside the SearchView as well as the query, then
                // shows all authors again.
                EditText editText = CustomImageListMaster.this.findViewById(R.id.search_src_text);
                editText.setText("");
                searchView.setQuery("", false);
                mAdapter.swapCursor(getAllItems());
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Clear focus from searchView to hide keyboard and cursor
                searchView.clearFocus();

                Log.i("loaddata", "onQueryTextSubmit");
                // Finds authors whose name contains the query, for example "ann" finds "Joanna".
                mAdapter.swapCursor(getSearchedItems(query));

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView, so the list is filtered only on
                // submit.
                return false;
            }
        });

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK this activity closes at once, passing the child's data to its own caller
        // with selectionType set to "addActions". Any other result leaves this list open.
        if (requestCode == CUSTOM_IMAGE_ACTION) {
            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                b.putString("selectionType", "addActions");
                // getExtras gives a copy, so the changed extras are put back.
                data.putExtras(b);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    // remove all images of an author
    private void removeItem(String username) {
        // Deletes the author's rows of every image type, not only the type shown here, then
        // reloads the list so the author disappears.
        dbHelper.deleteImagesByUsername(username);
        mAdapter.swapCursor(getAllItems());
    }

    private Cursor getAllItems() {
        // Read from the intent on each call, so every reload uses the type this activity was
        // launched with.
        String imageType = getIntent().getStringExtra("imageType");
        return dbHelper.getAllCustomImageAuthors(imageType);
    }

    private Cursor getSearchedItems(String keyword) {
        String imageType = getIntent().getStringExtra("imageType");
        return dbHelper.getSearchedCustomImageAuthors(imageType, keyword);
    }
}
