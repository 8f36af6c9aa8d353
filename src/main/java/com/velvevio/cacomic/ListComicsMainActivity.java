/*
 * Hosts three comic lists as action bar tabs, each tab putting its own fragment into the
 * container. A menu action opens ComposeActivity for a new comic.
 */
package com.velvevio.cacomic;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.parse.ParseUser;

public class ListComicsMainActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_comics);
		
		ActionBar actionbar = getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		actionbar.setTitle("Online Comics");

		ActionBar.Tab allcomicsTab = actionbar.newTab().setText("All Comics");
		ActionBar.Tab mycomicsTab = actionbar.newTab().setText("By Me");
		ActionBar.Tab topcomicsTab = actionbar.newTab().setText("Most Liked");
		
		Fragment allcomicsFragment = new AllComicsFragment();
		Fragment mycomicsFragment = new MyComicsFragment();
		Fragment topcomicsFragment = new TopComicsFragment();
				
		// Each listener keeps one fragment instance, so a tab shows the same fragment object every
		// time it is picked.
		allcomicsTab.setTabListener(new MyTabsListener(allcomicsFragment));
		mycomicsTab.setTabListener(new MyTabsListener(mycomicsFragment));
		topcomicsTab.setTabListener(new MyTabsListener(topcomicsFragment));
		
		// The first tab added becomes the selected one, so Most Liked opens first even though it
		// is created last.
		actionbar.addTab(topcomicsTab);		
		actionbar.addTab(allcomicsTab);
		actionbar.addTab(mycomicsTab);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_comic_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only action_new is handled here; every item, handled or not, then goes to the base
	    // class, whose result is returned.
	    switch (item.getItemId()) {
	    case R.id.action_new:
	    	newComic();
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	  
	private void logout() {
        ParseUser.logOut();
        finish();
	}
  
	private void newComic() {
		Bundle info = new Bundle();
		// A new comic gets the id "-1" where the list rows pass a comic's object id, and mode
		// "online" as the rows do.
		info.putString("id","-1");
		info.putString("mode", "online");
		Intent intent = new Intent(this, ComposeActivity.class);
		intent.putExtras(info);
	    startActivity(intent);
	}
	
	class MyTabsListener implements ActionBar.TabListener {
		public Fragment fragment;
		
		public MyTabsListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		      // The framework passes this transaction in, and no commit is called here; replace
		      // removes whatever fragment the container held.
		      ft.replace(R.id.fragmentContainer, fragment);
			
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		}
		
	}

}
