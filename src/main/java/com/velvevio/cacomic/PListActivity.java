/*
 * Shows one of three comic adapters at a time in a ListActivity, starting with all comics. All
 * three adapters are built in onCreate. Each show method reloads its adapter before setting it on
 * the list. New comics and tapped rows open ComposeActivity with request code 1, and a RESULT_OK
 * coming back reloads and shows all comics.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

public class PListActivity extends ListActivity {
	private MyComicsAdapter mycomicsAdapter;
	private FriendComicsAdapter friendcomicsAdapter; 
	private AllComicsAdapter allcomicsAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mycomicsAdapter = new MyComicsAdapter(this);
		friendcomicsAdapter = new FriendComicsAdapter(this);
		allcomicsAdapter = new AllComicsAdapter(this);
		
	    setListAdapter(allcomicsAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_comic_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case R.id.action_new:
				newComic();
				break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	  
	private void showAllComics() {
		allcomicsAdapter.loadObjects();
	    setListAdapter(allcomicsAdapter);
	}
  
	private void showMyComics() {
		mycomicsAdapter.loadObjects();
	    setListAdapter(mycomicsAdapter);
	}
	
	private void showFriendComics() {
		// Only a null friends list is refused with a toast; an empty list still loads the friends
		// adapter.
		List<?> myfriends = ParseUser.getCurrentUser().getList("friends");
		if (myfriends==null)
		{
			Toast.makeText(this, 
	                   "Sorry you don't have any Friends using this App", Toast.LENGTH_LONG).show();						
		}
	    else
	    {
			friendcomicsAdapter.loadObjects();
	    	setListAdapter(friendcomicsAdapter);
	    }
	}
  
	private void newComic() {
		Bundle info = new Bundle();
		info.putString("id","-1");
		Intent intent = new Intent(this, ComposeActivity.class);
		intent.putExtras(info);
	    startActivityForResult(intent, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The request code is not checked, so any RESULT_OK, from a new comic or a tapped one,
	    // reloads and shows all comics.
	    if (resultCode == Activity.RESULT_OK) {
	      showAllComics();
	    }
	  }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The comic is taken from whichever adapter is set when the row is tapped; only its object
		// id is passed on.
		ParseObject comic = (ParseObject) l.getAdapter().getItem(position);
		Log.d("facebook", "title=" + comic.getString("title"));
		Bundle info = new Bundle();
		info.putString("id",comic.getObjectId());
		Intent intent = new Intent(this, ComposeActivity.class);
		intent.putExtras(info);
	    startActivityForResult(intent, 1);
	}
}
