package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void eachButtonStartsItsScreen() {
        Welcome w = Robolectric.buildActivity(Welcome.class).setup().get();
        int[] lists = {R.id.btnRecentComics, R.id.btnMyComics, R.id.btnFollowing, R.id.btnMyDrafts};
        String[] modes = {"1", "2", "3", "5"};
        for (int i = 0; i < lists.length; i++) {
            w.findViewById(lists[i]).performClick();
            Intent list = shadowOf(w).getNextStartedActivity();
            assertEquals(TCMainActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(modes[i], list.getStringExtra("mode"));
        }
        w.findViewById(R.id.btnChatRoom).performClick();
        Intent chat = shadowOf(w).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("0", chat.getStringExtra("mode"));
        w.findViewById(R.id.btnMyProfile).performClick();
        Intent profile = shadowOf(w).getNextStartedActivity();
        assertEquals(TCViewProfile.class.getName(), profile.getComponent().getClassName());
        assertNull(profile.getStringExtra("uid"));
    }
}
