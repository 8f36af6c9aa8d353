/*
 * Loads one page of comics from a JSON endpoint chosen by the "album" extra, turns its "data"
 * array into ComicItem objects and shows them through LazyAdapter. The network read runs in
 * performBackgroundTask's worker thread; parsing and all view changes happen in onPostExecute on
 * the UI thread. The response's "paging" object supplies previous and next URLs. The paging
 * buttons fetch these by building a new list and adapter and running the same task again. Tapping
 * a row opens ComicViewActivity with that comic's source URL.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicListActivity extends Activity implements
		AdapterView.OnItemClickListener {

	ListView list;
	LazyAdapter adapter;
	List<ComicItem> comics = null;

	Button btnPrevious;
	Button btnNext;

	String previousURL = null;
	String nextURL = null;
	
	/**
	 * Only checks that an active network exists, not whether it can actually reach the server.
	 */
	private boolean isNetworkConnected() {
		 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo ni = cm.getActiveNetworkInfo();
		 if (ni == null) {
		  // There are no active networks.
		  return false;
		 } else
		  return true;
		 }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainlist);

		list = findViewById(R.id.list);
		
		Button b = findViewById(R.id.button1);
		b.setOnClickListener(listener);

		btnPrevious = findViewById(R.id.btnPrevious);
		btnPrevious.setOnClickListener(listener);

		btnNext = findViewById(R.id.btnNext);
		btnNext.setOnClickListener(listener);

		comics = new CopyOnWriteArrayList<ComicItem>();
		adapter = new LazyAdapter(this, comics);
		
		if (!isNetworkConnected()){
			Toast.makeText(this, "There is no internet connection", Toast.LENGTH_LONG).show();
		}else {
			// The image cache is emptied before the first page loads, so rows fetch their pictures
			// again.
			adapter.imageLoader.clearCache();
			
			String url;
			

			// The launching intent must carry extras with an "album" string; "1" selects the first
			// list and any other value selects the second.
			if (getIntent().getExtras().getString("album").equals("1"))
				url = "http://comics.example/cac/file/list";
			else
				url = "http://comics.example/cac/file/list2";
			
			new performBackgroundTask().execute(url);
		}
	}

	@Override
	public void onDestroy() {
		// Stops the image loader's thread and detaches the adapter so the list stops asking it for
		// rows.
		adapter.imageLoader.stopThread();
		list.setAdapter(null);
		super.onDestroy();
	}

	public View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View arg0) {

			switch (arg0.getId()) {

			case R.id.btnPrevious:
				// previousURL keeps the last value read from a page; when a later page has no
				// previous link, the button is hidden rather than the URL being cleared.
				if (previousURL != null) {
					// The new list and adapter are built before the fetch, but the ListView keeps
					// showing the old adapter until onPostExecute attaches the new one.
					comics = new CopyOnWriteArrayList<ComicItem>();
					adapter = new LazyAdapter(ComicListActivity.this, comics);
					
					new performBackgroundTask().execute(previousURL);
				}
				break;

			case R.id.btnNext:
				if (nextURL != null) {
					comics = new CopyOnWriteArrayList<ComicItem>();
					adapter = new LazyAdapter(ComicListActivity.this, comics);
					
					new performBackgroundTask().execute(nextURL);
				}
				break;

			case R.id.button1:

				// Clearing the cache and notifying the adapter makes the visible rows redraw and
				// load their images again.
				adapter.imageLoader.clearCache();
				adapter.notifyDataSetChanged();

				break;

			}
		}
	};

	/**
	 * Parses a timestamp with a numeric zone offset, such as "+0000", and rewrites it as
	 * abbreviated month, day, year and 24-hour time.
	 */
	private String getDate(String dateString) {
		SimpleDateFormat fmt = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		Date date = null;

		try {
		    date = fmt.parse(dateString);
		} catch (ParseException pe) {
			pe.printStackTrace();
		    
		}

		SimpleDateFormat fmtOut = new SimpleDateFormat("MMM dd, yyyy HH:mm");
		return fmtOut.format(date);

	}

	private class performBackgroundTask extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog = new ProgressDialog(ComicListActivity.this);
		private JSONObject json = null;

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Please wait while loading...");
			dialog.show();
		}

		// Call after onPreExecute method
		@Override
		protected Void doInBackground(final String... args) {

			JSONParser jParser = new JSONParser();
			json = jParser.getJSONFromUrl(args[0]);

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			try {

				JSONArray comicsArr = null;
				// A response holding an "error" object shows its message and stops; when there is
				// no such object, getJSONObject throws and the empty catch lets parsing go on.
				try {
					JSONObject error = json.getJSONObject("error");
					Toast.makeText(ComicListActivity.this, error.getString("message"), Toast.LENGTH_LONG).show();
					dialog.dismiss();
					return;
				}catch (Exception ex){};
				
				// The "previous" and "next" links are read in separate try blocks, so a page that
				// has only one of them still shows that button.
				try {
					JSONObject paging = json.getJSONObject("paging");
					previousURL = paging.getString("previous");
					btnPrevious.setVisibility(View.VISIBLE);
					Log.d("comiclog", previousURL);
				}catch (Exception ex){
					btnPrevious.setVisibility(View.INVISIBLE);
					Log.d("comiclog", ex.getLocalizedMessage());
				}
				
				try {
					JSONObject paging = json.getJSONObject("paging");
					nextURL = paging.getString("next");
					btnNext.setVisibility(View.VISIBLE);
					Log.d("comiclog", nextURL);
				}catch (Exception ex) {
					btnNext.setVisibility(View.INVISIBLE);
					Log.d("comiclog", ex.getLocalizedMessage());
				}

				// A missing "data" array throws a JSONException, caught below, so the dialog still
				// closes and an empty list is attached.
				comicsArr = json.getJSONArray("data");

				for (int i = 0; i < comicsArr.length(); i++) {
					JSONObject c = comicsArr.getJSONObject(i);

					// Storing each json item in variable
					try {
						ComicItem comic = new ComicItem();

						comic.setId(c.getString("id"));
						
						Log.d("facebook", "name=" + c.getString("name"));

						
						// The part before the first dash becomes the title, and the second part,
						// minus its first four characters, becomes the name. For example,
						// "Cats-123 Dogs" gives the title "Cats" and the name "Dogs". A second
						// part shorter than four characters throws, and that comic is skipped.
						String[] namearr = c.getString("name").split("-");
							
						if (namearr.length > 0)
							comic.setTitle(namearr[0]);
						
						if (namearr.length > 1)
							comic.setName(namearr[1].substring(4));

						comic.setPicture(c.getString("picture"));
						comic.setSource(c.getString("source"));
						comic.setHeight(c.getString("height"));
						comic.setWidth(c.getString("width"));
						comic.setLink(c.getString("link"));
						comic.setIcon(c.getString("icon"));
						comic.setCreated_time(getDate(c.getString("created_time")));

						if (c.has("likes")) {
							JSONArray likesArr = c.getJSONObject("likes")
									.getJSONArray("data");
							// The like list is created only when at least one like exists, so a
							// comic with no likes keeps a null list and its likes are never set.
							if (likesArr.length() > 0)
								comic.likeitems = new CopyOnWriteArrayList<LikeItem>();
							
							for (int j = 0; j < likesArr.length(); j++) {
								JSONObject d1 = likesArr.getJSONObject(j);
								LikeItem likeitem = new LikeItem();
								likeitem.setName(d1.getString("name"));
								likeitem.setId(d1.getString("id"));
								comic.likeitems.add(likeitem);
								Log.d("facebook", "likeitems=" + comic.likeitems.size());
								
							}

						}
						
						if (comic.likeitems != null)
							comic.setLikes(String.valueOf(comic.likeitems.size()));
						
						// adding comic to comic list
						comics.add(comic);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			dialog.dismiss();

			// The adapter is attached only after parsing, so the list view asks for rows once the
			// whole page has been read.
			list.setAdapter(adapter);

			// Click event for single list row
			list.setOnItemClickListener(ComicListActivity.this);

		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// The tapped comic's full picture is shown on its own screen.
		Intent intent = new Intent(this, ComicViewActivity.class);
		intent.putExtra("url", ((ComicItem) arg0.getItemAtPosition(arg2)).getSource());
		startActivity(intent);
	}

}
