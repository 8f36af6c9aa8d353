/*
 * Lists the custom images stored on the device for the author and image type named in the
 * launching intent's extras, and relays a choice back. The adapter gets this activity, the
 * "SelectPrefs" preferences and every extra. When a child screen answers request code 1 with
 * success, its data Intent becomes this screen's result and the screen closes, so the choice
 * passes on to whoever opened this list.
 */
package com.velvevio.cacomic;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The tags of one author's images (extras username, imageType), shown by CustomImageAdapterDetail;
 * the image chosen in a tag's list is handed back to the caller.
 */
public class CustomImageListDetail extends AppCompatActivity {
    private static final int CUSTOM_IMAGE_ACTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_image_list_others);
        Intent i = getIntent();
        setTitle(i.getStringExtra("username"));
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new CustomImageAdapterDetail(this,
                new DBTools(this).getAllCustomImagesByAuthor(i.getStringExtra("username"), i.getStringExtra("imageType")),
                this, getSharedPreferences("SelectPrefs", MODE_PRIVATE), i.getExtras()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or any other request code leaves this screen open, so the user can still pick
        // another image.
        if (requestCode == CUSTOM_IMAGE_ACTION && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
