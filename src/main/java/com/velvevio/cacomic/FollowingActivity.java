/*
 * Sets the screen title from the "mode" extra, which may be "following", "followers" or
 * "blocking", and enables the Up button in the action bar. Any other mode keeps the default title.
 * The extra must be present, since equals is called on it directly.
 */
package com.velvevio.cacomic;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class FollowingActivity  extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_following);
            String mode = getIntent().getStringExtra("mode");
            if (mode.equals("following")){
                setTitle("Following");
            } else if (mode.equals("followers")){
                setTitle("Followers");
            } else if (mode.equals("blocking")){
                setTitle("Blocking");
            }

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
}
