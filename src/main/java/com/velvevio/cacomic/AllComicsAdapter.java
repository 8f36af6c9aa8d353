/*
 * Lists every "Comic8" record, newest first, and binds each record's image, author, creation time,
 * title and like count into a recycled row view. The row's view button opens ComposeActivity with
 * the record's object id in "online" mode. The like button first queries "ComicLikes" for a record
 * with the current user and this comic's id. Only when none exists does it increment and save the
 * comic's "likes", then write the "ComicLikes" record and refresh the row's count. The likes label
 * and the like button's visibility are reset on each bind, because rows are reused for other
 * comics.
 */
package com.velvevio.cacomic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AllComicsAdapter extends ParseQueryAdapter<ParseObject> {

	/**
	 * The factory returns a fresh query whenever the adapter loads, and ordering on createdAt
	 * descending puts the newest comic at position 0.
	 */
	public AllComicsAdapter(Context context) {
		// Query all comics, newest first
		super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
			public ParseQuery<ParseObject> create() {
				ParseQuery query = new ParseQuery("Comic8");
				query.orderByDescending("createdAt");
				return query;
			}
		});
	}
	
	/**
	 * Formats a date as abbreviated month, day, 24-hour time and an AM/PM marker, in the default
	 * locale.
	 */
	private String getDate(Date date) {
		SimpleDateFormat fmtOut = new SimpleDateFormat("MMM dd at HH:mm aa");
		return fmtOut.format(date);
		
	}


	@Override
	public View getItemView(ParseObject object, View v, ViewGroup parent) {
		if (v == null) {
			v = View.inflate(getContext(), R.layout.item_list_allcomics, null);
		}
		
		// The base class is given the inflated or recycled view; its return value is ignored and
		// the same view is filled in below.
		super.getItemView(object, v, parent);

		// Do additional configuration before returning the View.
		ParseImageView comicImage = v.findViewById(R.id.icon);
		
		ParseFile photoFile = object.getParseFile("image");

		// With no "image" file on the record, the image loading step is skipped.
		if (photoFile != null) {
			comicImage.setParseFile(photoFile);
			comicImage.loadInBackground(new GetDataCallback() {
				public void done(byte[] data, ParseException e) {
					// nothing to do
				}
			});
		}
		
		TextView authorTextView = v.findViewById(R.id.text1);
		authorTextView.setText(object.getString("author"));
		
		TextView dateTextView = v.findViewById(R.id.text2);
		
		// Date.toString() starts with a three-letter weekday and a space, so characters 4 to 15
		// keep the month, day, hours and minutes and drop the seconds, zone and year.
		dateTextView.setText(object.getCreatedAt().toString().substring(4, 16));
		
		
		TextView titleTextView = v.findViewById(R.id.text4);
		titleTextView.setText(object.getString("title"));
		
		
		ImageButton btnView = v.findViewById(R.id.btnView);
		
		btnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("facebook", "title=" + object.getString("title"));
				Bundle extras = new Bundle();
				// ComposeActivity receives only the object id and the "online" mode, not the
				// record itself.
				extras.putString("id", object.getObjectId());
				extras.putString("mode", "online");

				Intent i = new Intent(getContext(), ComposeActivity.class);
				i.putExtras(extras);
				getContext().startActivity(i);
				
			}
		});
		
		final TextView likesTextView = v.findViewById(R.id.text3);
		// A missing "likes" key reads as 0, and zero clears a label left by a recycled row.
		if (object.getInt("likes") > 0)
			likesTextView.setText(String.valueOf(object.getInt("likes")) + " Likes");
		else
			likesTextView.setText("");
		
		
		final ImageButton btnLikes = v.findViewById(R.id.btnLikes);
		// A recycled row may still have the button hidden by a tap on another comic.
		btnLikes.setVisibility(View.VISIBLE);
		btnLikes.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				
				// The button is hidden at the first tap, before any check, so one row cannot send
				// a second like while the query is pending. It stays hidden until the row is bound again.
				btnLikes.setVisibility(View.GONE);

				// The comic's "author" string is compared with the current user's username, and
				// the button stays hidden after the toast.
				if (object.getString("author").equals(ParseUser.getCurrentUser().getUsername())){
					Toast.makeText(getContext(), "We know you like your own comic but that doesn't count :)", Toast.LENGTH_LONG).show();
					return;
				}

				ParseQuery<ParseObject> query = ParseQuery.getQuery("ComicLikes");
				query.whereEqualTo("user", ParseUser.getCurrentUser());
				query.whereEqualTo("comicid", object.getObjectId());
					
				query.findInBackground(new FindCallback<ParseObject>() {
					public void done(List<ParseObject> results, ParseException e) {
						if (e == null) {
							// Any existing match for this user and comic means a like was already
							// recorded, so nothing is incremented.
							if (results.size() > 0) {
									Toast.makeText(getContext(), "You have Already liked this comic", Toast.LENGTH_LONG).show();
							} else {
								// The increment is applied locally and then saved, and the
								// "ComicLikes" record is written only after that save succeeds, so
								// a failed save leaves no like record behind.
								object.increment("likes");
								object.saveInBackground(new SaveCallback(){
									
									@Override
									public void done(ParseException e) {
										if (e == null) {
											ParseObject likesObject = new ParseObject("ComicLikes");
											likesObject.put("user",
													ParseUser.getCurrentUser());
											likesObject.put("comicid", object.getObjectId());
											likesObject.saveInBackground();
											
											// Reads the already incremented local value rather
											// than querying the server again.
											likesTextView.setText(String.valueOf(object.getInt("likes")) + " Likes");
											
											Toast.makeText(getContext(), "You have liked this comic", Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(getContext(), "Error1:" + e.getMessage(), Toast.LENGTH_LONG).show();
										}
									}
									
								});
									
								}
							} else {
								Toast.makeText(getContext(), "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
						});
			
			}
		});
		return v;
	}

}
