package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    private static ChatActivity open(Intent intent) {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Cloud.await(() -> chat.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return chat;
    }

    private static void post(ChatActivity chat, String text) {
        int before = count(chat);
        ((EditText) chat.findViewById(R.id.field_chat_text)).setText(text);
        chat.findViewById(R.id.button_post_chat).performClick();
        Cloud.await(() -> count(chat) == before + 1 && chat.findViewById(R.id.progressbar).getVisibility() == View.GONE);
    }

    private static int count(ChatActivity chat) {
        return ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void chatRoomPostEditAndDelete() {
        Cloud.Account me = Cloud.account("Uma");
        Cloud.logIn(me);
        ChatActivity chat = open(new Intent().putExtra("mode", "0"));
        assertEquals(View.GONE, chat.findViewById(R.id.post_author_layout).getVisibility());

        chat.findViewById(R.id.button_post_chat).performClick();
        assertEquals("Please enter some text for the message", ShadowToast.getTextOfLatestToast());
        post(chat, "Hello room");
        View row = TCMainActivityTest.row(chat, 0);
        assertEquals("Hello room", TCMainActivityTest.text(row, R.id.chat_body));
        assertEquals("Uma", TCMainActivityTest.text(row, R.id.chat_author));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnEdit).getVisibility());

        JsonObject chats = Cloud.db("GET", "chats", me.idToken, null).getAsJsonObject();
        String key = null;
        for (String k : chats.keySet()) {
            if (chats.getAsJsonObject(k).get("text").getAsString().equals("Hello room")) key = k;
        }
        String path = "chats/" + key + "/text";

        row.findViewById(R.id.btnEdit).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("Hello again");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cloud.await(() -> "Chat updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Hello again", Cloud.db("GET", path, me.idToken, null).getAsString());
        assertEquals("Hello again", TCMainActivityTest.text(TCMainActivityTest.row(chat, 0), R.id.chat_body));

        int before = count(chat);
        row.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cloud.await(() -> "Chat deleted successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Cloud.db("GET", path, me.idToken, null).isJsonNull());
        assertEquals(before - 1, count(chat));
    }

    @Test
    public void onlyTheAuthorOrAModeratorMayEditOrDelete() {
        Cloud.Account author = Cloud.account("Val");
        Cloud.logIn(author);
        post(open(new Intent().putExtra("mode", "0")), "Val was here");

        Cloud.logIn(Cloud.account("Wes"));
        View row = TCMainActivityTest.row(open(new Intent().putExtra("mode", "0")), 0);
        assertEquals("Val was here", TCMainActivityTest.text(row, R.id.chat_body));
        assertEquals(View.GONE, row.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btnDelete).getVisibility());

        Cloud.logIn(Cloud.account("Mod", "moderator@mail.example", Cloud.MODERATOR, true));
        row = TCMainActivityTest.row(open(new Intent().putExtra("mode", "0")), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnDelete).getVisibility());
    }

    @Test
    public void comicCommentsKeepTheCommentCountInStep() {
        Cloud.Account author = Cloud.account("Xan");
        String key = Cloud.publish(author, "Xan's strip", "");
        Cloud.Account me = Cloud.account("Yul");
        Cloud.logIn(me);
        Intent comments = new Intent().putExtra("mode", "1").putExtra("postKey", key).putExtra("postUid", author.uid)
                .putExtra("postAuthor", "Xan").putExtra("postTitle", "Xan's strip").putExtra("postTimestamp", 0L);
        ChatActivity chat = open(comments);
        assertEquals("Xan's strip", ((android.widget.TextView) chat.findViewById(R.id.post_title)).getText().toString());
        post(chat, "Nice one");
        assertEquals(1, Cloud.db("GET", "comics-header/" + key + "/commentCount", me.idToken, null).getAsInt());
        assertEquals(1, Cloud.db("GET", "user-comics/" + author.uid + "/" + key + "/commentCount", me.idToken, null).getAsInt());

        TCMainActivityTest.row(chat, 0).findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cloud.await(() -> "Chat deleted successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Cloud.db("GET", "user-comics/" + author.uid + "/" + key + "/commentCount", me.idToken, null).getAsInt());
        assertFalse(Cloud.db("GET", "comics-comments/" + key, me.idToken, null).isJsonObject());
    }
}
