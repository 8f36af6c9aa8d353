/*
 * A menu screen that wires six buttons to one click handler. The four list buttons open
 * TCMainActivity with a string "mode" extra, the chat button opens ChatActivity with mode "0", and
 * the profile button opens TCViewProfile with no extras. This screen never finishes itself, so
 * pressing back from any of them returns here.
 */
package com.velvevio.cacomic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The hub after login: the comic lists (TCMainActivity modes "1" Recent Comics, "2" My Comics, "3"
 * Following, "5" My Drafts), the chat room and the user's own profile.
 */
public class Welcome extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // Every id here needs a matching case in onClick, or its button does nothing when pressed.
        int[] buttons = {R.id.btnRecentComics, R.id.btnMyComics, R.id.btnFollowing, R.id.btnMyDrafts,
                R.id.btnChatRoom, R.id.btnMyProfile};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The mode travels as a String, so the opened list receives text such as "5", not a
        // number.
        switch (v.getId()) {
            case R.id.btnRecentComics:
                startActivity(new Intent(this, TCMainActivity.class).putExtra("mode", "1"));
                break;
            case R.id.btnMyComics:
                startActivity(new Intent(this, TCMainActivity.class).putExtra("mode", "2"));
                break;
            case R.id.btnFollowing:
                startActivity(new Intent(this, TCMainActivity.class).putExtra("mode", "3"));
                break;
            case R.id.btnMyDrafts:
                startActivity(new Intent(this, TCMainActivity.class).putExtra("mode", "5"));
                break;
            case R.id.btnChatRoom:
                // any mode but "1" (comic comments) is the chat room
                startActivity(new Intent(this, ChatActivity.class).putExtra("mode", "0"));
                break;
            case R.id.btnMyProfile:
                startActivity(new Intent(this, TCViewProfile.class));
                break;
        }
    }
}
