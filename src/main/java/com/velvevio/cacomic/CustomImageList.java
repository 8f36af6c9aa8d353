package com.velvevio.cacomic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;

/**
 * The images of one list, shown by CustomImageAdapter, which hands a tapped image back to the
 * caller. Extras: mode "2" lists an author's images under a tag (username, tag); otherwise the
 * user's own ("Me") images linked to linkedImage. imageType, imageUrl (the image to highlight) and
 * linkedImage go with every mode. Import adds a picked image under a tag as one of "Me"; search
 * takes a '#' prefix of an image's name or an author.
 */
public class CustomImageList extends AppCompatActivity implements CustomImageTagDialog.CustomImageTagDialogListener {
    private static final int PICK_IMAGE = 1;
    private static final int LINKED_IMAGES = 2;

    private DBTools dbHelper;
    private CustomImageAdapter mAdapter;
    private byte[] picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_image_list);
        dbHelper = new DBTools(this);
        SharedPreferences prefs = getSharedPreferences("SelectPrefs", MODE_PRIVATE);
        mAdapter = new CustomImageAdapter(this, getAllItems(), this, prefs, getIntent().getExtras());
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        findViewById(R.id.btnImport).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE));
    }

    private Cursor getAllItems() {
        Intent i = getIntent();
        if ("2".equals(i.getStringExtra("mode"))) {
            return dbHelper.getAllImagesByUsernameAndTag(i.getStringExtra("username"), i.getStringExtra("tag"),
                    i.getStringExtra("imageType"));
        }
        return dbHelper.getAllImagesByUsername("Me", i.getStringExtra("imageType"), i.getStringExtra("linkedImage"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tcmainactivity_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                mAdapter.swapCursor(dbHelper.getSearchedImages(
                        getIntent().getStringExtra("imageType"), getIntent().getStringExtra("linkedImage"), query));
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text, by hand or with the close button, shows all images again.
                if (newText.isEmpty()) mAdapter.swapCursor(getAllItems());
                return false;
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == PICK_IMAGE) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                picked = TCEditProfile.getBytesFromInputStream(in);
            } catch (Exception e) {
                return;
            }
            new CustomImageTagDialog().show(getSupportFragmentManager(), "tag");
        } else if (requestCode == LINKED_IMAGES) {
            mAdapter.swapCursor(getAllItems());
        }
    }

    /** Stores the picked image as one of "Me", named '#' + tag + a number. */
    @Override
    public void applyTag(String tag) {
        String linkedImage = getIntent().getStringExtra("linkedImage");
        dbHelper.insertImage(picked, "#" + tag + System.currentTimeMillis(), "private",
                getIntent().getStringExtra("imageType"), "", "Me", tag, linkedImage == null ? "" : linkedImage);
        mAdapter.swapCursor(getAllItems());
    }
}
