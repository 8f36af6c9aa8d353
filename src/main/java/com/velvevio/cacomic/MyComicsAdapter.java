/*
 * Lists the current user's comics, matched by the "user" pointer and newest first. Each comic is
 * bound to a row showing its image, author, short creation date, title and like count. The query
 * is built by a factory when the adapter loads. Each row has a button that opens ComposeActivity
 * on the comic in online mode. A like button checks ComicLikes for an earlier like by this user,
 * then increments and saves the comic's likes, and only then records the like.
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

public class MyComicsAdapter extends ParseQueryAdapter<ParseObject> {
	public MyComicsAdapter(Context context) {
	    // Only comics created by the current user, newest first
	    super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
	      // Runs on each load of the adapter, so it uses whoever is the current user at that time.
	      public ParseQuery<ParseObject> create() {
	        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Comic8");
	        query.whereEqualTo("user", ParseUser.getCurrentUser());
	        query.orderByDescending("createdAt");
	        return query;
	      }
	    });
	  }
	  
	  private String getDate(Date date)
	  {
		  SimpleDateFormat fmtOut = new SimpleDateFormat("MMM dd at HH:mm aa");
		  return fmtOut.format(date); 
	  }

	@Override
  	public View getItemView(final ParseObject object, View v, ViewGroup parent) {
	    // Only a null view is inflated; a recycled row is reused, so each field below is set again
	    // for the comic now shown.
	    if (v == null) {
	      v = View.inflate(getContext(), R.layout.item_list_allcomics, null);
	    }

	    // The base adapter handles the row first; the fields set after it decide what the row
	    // shows.
	    super.getItemView(object, v, parent);

	    ParseImageView comicImage = v.findViewById(R.id.icon);
	    ParseFile photoFile = object.getParseFile("image");
	    // Only a comic with an image file has it loaded in the background; the callback ignores
	    // the result.
	    if (photoFile != null) {
	    	comicImage.setParseFile(photoFile);
	    	comicImage.loadInBackground(new GetDataCallback() {
	    		public void done(byte[] data, com.parse.ParseException e) {
	    			}
	    		});
	    	}

	    TextView authorTextView = v.findViewById(R.id.text1);
	    authorTextView.setText(object.getString("author"));

	    TextView dateTextView = v.findViewById(R.id.text2);
	    // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so substring(4,16) keeps "MMM
	    // dd HH:mm".
	    dateTextView.setText(object.getCreatedAt().toString().substring(4,16));
	    
	    TextView titleTextView = v.findViewById(R.id.text4);
	    titleTextView.setText(object.getString("title"));
	    	    
        ImageButton btnView = v.findViewById(R.id.btnView);
        // Opens the editor on this comic by object id, in mode "online".
        btnView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       		    
    			Log.d("facebook", "title=" + object.getString("title"));
        		Bundle info = new Bundle();
        		info.putString("id",object.getObjectId());
        		info.putString("mode", "online");
        		Intent intent = new Intent(getContext(), ComposeActivity.class);
        		intent.putExtras(info);
        	    getContext().startActivity(intent);
    			
            }
        });

	    final TextView likesTextView = v.findViewById(R.id.text3);
	    // With zero likes the label is cleared, as a recycled row may hold another comic's count.
	    if (object.getInt("likes")>0)
	    	likesTextView.setText(String.valueOf(object.getInt("likes")) +" Likes");
	    else
	    	likesTextView.setText("");
	    
        final ImageButton btnLikes = v.findViewById(R.id.btnLikes);
        // Shown on every bind, since a recycled row may have it hidden by an earlier tap.
        btnLikes.setVisibility(View.VISIBLE);
        btnLikes.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
       		    // Hidden on the first tap, whatever the outcome, until the row is bound again.
       		    btnLikes.setVisibility(v.GONE);

                // Compares the stored "author" name, not the "user" pointer the query filtered on,
                // with the current username; on a match the like is refused with no server call.
                if (object.getString("author").equals(ParseUser.getCurrentUser().getUsername()))
                {
      			  
                    Toast.makeText(getContext(), 
                        	 "We know you like your own comic but that doesn't count :)", Toast.LENGTH_LONG).show();                                         
                }
                else
                {
  			    // An earlier like is a ComicLikes row with this user and this comic's id; any
  			    // match refuses the new one.
  			    ParseQuery<ParseObject> query = ParseQuery.getQuery("ComicLikes");
    		    query.whereEqualTo("user", ParseUser.getCurrentUser());	 
    		    query.whereEqualTo("comicid", object.getObjectId());
     		    query.findInBackground(new FindCallback<ParseObject>() {
     		        public void done(final List<ParseObject> localObjects, ParseException e) {
     		            if (e == null) {
     		            	if (localObjects.size()>0)
     		            	{               
	                            
	                            Toast.makeText(getContext(), 
	                                       "You have Already liked this comic", Toast.LENGTH_LONG).show();               
     		            	}
     		            	else
     		            	{
                                 
   			                // increment sends an add of 1 that the server applies to its stored
   			                // value; for example 0 likes become 1, and after the save the label
   			                // reads "1 Likes".
   			                object.increment("likes");
   			                object.saveInBackground(new SaveCallback() {
   			                public void done(ParseException e) {
   			                if (e == null) 
   			                {
   			                        // The like record is saved only after the count is saved, with
   			                        // no callback of its own; a failed count save writes no
   			                        // record.
   			                        ParseObject comicLikes = new ParseObject("ComicLikes");
   			                        comicLikes.put("user", ParseUser.getCurrentUser());
   			                        comicLikes.put("comicid", object.getObjectId());
   			                        comicLikes.saveInBackground();
   			                        likesTextView.setText(String.valueOf(object.getInt("likes")) +" Likes");
   			                        Toast.makeText(getContext(), 
   		                                   "You have liked this comic", Toast.LENGTH_LONG).show();
   			                } else
   		                    Toast.makeText(getContext(), 
   		                                   "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();

   			                };});
                          	}
     		            } else
                            
                           Toast.makeText(getContext(), 
                                   "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();

     		        }
     		    });
                }
            }
        });

	    return v;
	  }
}
