/*
 * Feeds a list with the comics that have at least one like, most liked first, binding each one's
 * image, author, creation time, title and like count into a row view. Each row's view button opens
 * the comic in ComposeActivity by its object id. Its like button lets each user like a comic at
 * most once: it checks ComicLikes for an existing record and bumps the comic's counter. Only after
 * that save succeeds does it write the ComicLikes record and update the row.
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

public class TopComicsAdapter extends ParseQueryAdapter<ParseObject> {
	public TopComicsAdapter(Context context) {
		// Only comics with at least one like, most liked first
		super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
			public ParseQuery<ParseObject> create() {
				ParseQuery query = new ParseQuery("Comic8");
				query.whereGreaterThan("likes", 0);
				query.orderByDescending("likes");
				return query;
			}
		});
	}

	@Override
	public View getItemView(final ParseObject object, View v, ViewGroup parent) {
		// The list reuses rows, so a row is inflated only when none is offered for recycling; the
		// texts and buttons below are set again because a reused row still carries the previous
		// comic's values.
		if (v == null) {
			// S set the layout
			v = View.inflate(getContext(), R.layout.item_list_allcomics, null);
			// E set the layout
		}

		super.getItemView(object, v, parent);

		// S get Image
		ParseImageView comicImage = v.findViewById(R.id.icon);
		ParseFile photoFile = object.getParseFile("image");
		if (photoFile != null) {
			comicImage.setParseFile(photoFile);
			// The image downloads asynchronously, and the empty callback means nothing further
			// happens when it arrives or fails.
			comicImage.loadInBackground(new GetDataCallback() {
				public void done(byte[] data, ParseException e) {
					// nothing to do
				}
			});

		}
		// E get Image

		// S get text1 (author)
		TextView authorTextView = v.findViewById(R.id.text1);
		authorTextView.setText(object.getString("author"));
		// E get text1 (author)

		// S get text2 (date)
		TextView dateTextView = v.findViewById(R.id.text2);

		// Date.toString starts with a three-letter weekday and a space. Characters 4 to 15
		// therefore keep the month, day and hour:minute, dropping the seconds, time zone and year.
		dateTextView.setText(object.getCreatedAt().toString().substring(4, 16));
		// E get text2 (date)

		// S get text4
		TextView titleTextView = v.findViewById(R.id.text4);
		titleTextView.setText(object.getString("title"));
		// E get text4

		// S btnViewClick
		ImageButton btnView = v.findViewById(R.id.btnView);
		btnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// S view activity

				Log.d("facebook", "title=" + object.getString("title"));
				Bundle info = new Bundle();
				// ComposeActivity is handed only the object id and the mode "online", not the
				// comic itself.
				info.putString("id", object.getObjectId());
				info.putString("mode", "online");

				Intent intent = new Intent(getContext(), ComposeActivity.class);
				intent.putExtras(info);
				getContext().startActivity(intent);
				// E view activity

			}
		});
		// E btnViewClick

		// S get likes
		final TextView likesTextView = v.findViewById(R.id.text3);

		if (object.getInt("likes") > 0) {
			likesTextView.setText(String.valueOf(object.getInt("likes"))
					+ " Likes");
		} else {
			likesTextView.setText("");
		}
		// E get likes

		// S btnlikesClick
		final ImageButton btnLikes = v.findViewById(R.id.btnLikes);
		btnLikes.setVisibility(View.VISIBLE);
		btnLikes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hiding the button at once stops repeated taps from starting more like checks
				// during the network round trip. The setVisibility(VISIBLE) call above shows it
				// again whenever the row is rebound.
				btnLikes.setVisibility(View.GONE);

				// The author string is compared with the current user's name, so users cannot like
				// their own comics; this needs a logged-in user.
				if (object.getString("author").equals(
						ParseUser.getCurrentUser().getUsername()))
				// my own comic
				{
					Toast.makeText(
							getContext(),
							"We know you like your own comic but that doesn't count :)",
							Toast.LENGTH_LONG).show();
				} else {
					ParseQuery<ParseObject> query = ParseQuery
							.getQuery("ComicLikes");
					// A ComicLikes record pairs a user with a comic id, and any match means this
					// user has liked the comic before.
					query.whereEqualTo("user", ParseUser.getCurrentUser());
					query.whereEqualTo("comicid", object.getObjectId());
					query.findInBackground(new FindCallback<ParseObject>() {

						@Override
						public void done(List<ParseObject> likes,
								ParseException e) {
							if (e == null) {
								if (likes.size() > 0) {
									Toast.makeText(getContext(),
											"You have Already liked this comic",
											Toast.LENGTH_LONG).show();
								} else {

									// increment is sent as an atomic counter change on save, so
									// likes from different users add up rather than overwrite each
									// other.
									object.increment("likes");
									object.saveInBackground(new SaveCallback() {

										@Override
										public void done(ParseException e) {
											if (e == null) {
												// The like record is written only after the counter
												// save succeeds, so a failed counter update leaves
												// no record behind; this record's own save has no
												// callback.
												ParseObject comicLikes = new ParseObject(
														"ComicLikes");
												comicLikes.put("user",
														ParseUser
																.getCurrentUser());
												comicLikes.put("comicid",
														object.getObjectId());
												comicLikes.saveInBackground();
												// The local object already holds the incremented
												// value, so the row shows the new count without a
												// refetch.
												likesTextView.setText(String
														.valueOf(object
																.getInt("likes"))
														+ " Likes");
												Toast.makeText(
														getContext(),
														"You have liked this comic",
														Toast.LENGTH_LONG)
														.show();
											} else {
												Toast.makeText(
														getContext(),
														"Error:"
																+ e.getMessage(),
														Toast.LENGTH_LONG)
														.show();
											}
										}
									});
								}

							} else {
								Toast.makeText(getContext(),
										"Error:" + e.getMessage(),
										Toast.LENGTH_LONG).show();
							}
						}
					});
				}

			}
		});
		// E btnlikesClick
		return v;
	}

	private String getDate(Date originalDate) {
		SimpleDateFormat fmtOut = new SimpleDateFormat("MMM dd at HH:mm aa");
		return fmtOut.format(originalDate);
	}
}
