package com.velvevio.cacomic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FollowingActivityTest {

    @BeforeClass
    public static void cloud() {
        Cloud.start();
    }

    private static List<String> names(ListFragment f) {
        List<String> out = new ArrayList<>();
        ListView list = f.getListView();
        for (int i = 0; i < f.getListAdapter().getCount(); i++) {
            out.add(((TextView) f.getListAdapter().getView(i, null, list).findViewById(R.id.author)).getText().toString());
        }
        out.sort(null);
        return out;
    }

    @Test
    public void listsTheFollowedUsersWithSearch() {
        Cloud.Account a = Cloud.account("Gil"), b = Cloud.account("Hal"), me = Cloud.account("Ida");
        JsonObject following = new JsonObject();
        following.addProperty(a.uid, "Gil");
        following.addProperty(b.uid, "Hal");
        Cloud.db("PUT", "users/" + me.uid + "/following", me.idToken, following.toString());
        Cloud.logIn(me);

        FollowingActivity activity = Robolectric.buildActivity(FollowingActivity.class,
                new Intent().putExtra("mode", "following").putExtra("uid", me.uid)).setup().get();
        assertEquals("Following", activity.getTitle().toString());
        ListFragment f = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.followingFragment);
        Cloud.await(() -> f.getListAdapter().getCount() == 2);
        assertEquals(List.of("Gil", "Hal"), names(f));

        MenuBuilder menu = new MenuBuilder(activity);
        f.onCreateOptionsMenu(menu, activity.getMenuInflater());
        SearchView search = (SearchView) menu.findItem(R.id.menuSearch).getActionView();
        search.setQuery("ha", true);
        assertEquals(List.of("Hal"), names(f));
    }
}
