/*
 * Shows the comics of the current user's friends in a list, first making sure the user has a
 * "friends" list. If that list is already set, a FriendComicsAdapter is built at once. If not,
 * getFriendUsers asks Facebook for the user's friends, finds the app users whose facebookId
 * matches, stores them as "friends" and then builds the adapter. setProgressUI adds a loading
 * dialog and an error toast to that adapter, so it must run after the field is assigned.
 */
package com.velvevio.cacomic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class FriendComicsFragment extends Fragment {
	  private FriendComicsAdapter friendcomicsAdapter; 
	  private ListView listView1;
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_allcomics,
				container, false);
		listView1 = (ListView) v.findViewById(R.id.listView1);
	    	// The comic is taken by position from whichever adapter is attached when the row is
	    	// tapped; the bundle carries only its id, with no mode.
	    	listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		Adapter adapter = (Adapter) parent.getAdapter();
	    		ParseObject object = (ParseObject) adapter.getItem(position);
	    		Log.d("facebook", "title=" + object.getString("title"));
	    		Bundle info = new Bundle();
	    		info.putString("id",object.getObjectId());
	    		Intent intent = new Intent(getActivity(), ComposeActivity.class);
	    		intent.putExtras(info);
	    	    startActivity(intent);
	    	}});

	    // A null list means friends were never fetched; an empty but non-null list still builds
	    // the adapter and runs its query.
	    List<?> myfriends = ParseUser.getCurrentUser().getList("friends");
	    if (myfriends==null)
	    	getFriendUsers();
		else
		{
			friendcomicsAdapter = new FriendComicsAdapter(getActivity());
	  		setProgressUI();
		    listView1.setAdapter(friendcomicsAdapter);
		}
		    	 
		return v;
	}
	  
    private void setProgressUI() {

  	  // One dialog belongs to this listener and is reused for every load: shown when a query
  	  // starts, dismissed when it ends, with a toast only if the query failed.
  	  friendcomicsAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
  			final ProgressDialog dialog1 = new ProgressDialog(getActivity());

			@Override
			public void onLoading() {
				dialog1.setMessage("Loading...");
	          	  dialog1.show();
			}

			@Override
			public void onLoaded(List<ParseObject> objects, Exception e) {
				dialog1.dismiss();
				 if (e != null) {
		          	   Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		            }
			}

		  });
    }
  
    // Fetches the Facebook friends and stores the matching app users as "friends"
    private void getFriendUsers()
    {
	    // The dialog is dismissed on every exit: in the user lookup callback, on a null friends
	    // list and in both catch blocks.
	    final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Getting Friends list...");
	    dialog.show();
	    try 
	    {
			// Asks Facebook for the friends of the session's user; the callback runs when that
			// request ends.
			Request.executeMyFriendsRequestAsync(ParseFacebookUtils.getSession(), 
					  new Request.GraphUserListCallback() {
					      public void onCompleted(List<GraphUser> friends, Response response) {
								try{
									        if (friends!=null)
								        	{
								        	    // Collects each friend's Facebook id; for example,
								        	    // three friends give three ids, and only app users
								        	    // whose facebookId is one of them come back from the
								        	    // query below.
								        	    List<String> FBUserIds = new ArrayList<String>();
											    
											    for (GraphUser friend : friends) {
											    	FBUserIds.add(friend.getId());
									        	    Log.d("facebook", "friend " + friend.getName());
								        	    }
				
				           			            ParseQuery<ParseUser> query = ParseUser.getQuery();
				           			            query.whereContainedIn("facebookId", FBUserIds);
				           			            query.findInBackground(new FindCallback<ParseUser>() {
				           			            	public void done(List<ParseUser> parseusers, ParseException e) {
				           			            		dialog.dismiss();
				           			            		if (e==null)
				           			            		{
				           			            			// Sets the matched users on the local current-user
				           			            			// object, with no save issued here. The list is read
				           			            			// back to choose between building the adapter and
				           			            			// telling the user that no friends use the app.
				           			            			ParseUser.getCurrentUser().put("friends",parseusers);
				           			            			List<?> myfriends = ParseUser.getCurrentUser().getList("friends");
				           			            			if (myfriends!=null && !myfriends.isEmpty())
				           			        			    {                                           
					           			            			// Built only now, after "friends" is set, because
					           			            			// the adapter's query reads that list.
					           			            			friendcomicsAdapter = new FriendComicsAdapter(getActivity());
				           			        		  			setProgressUI();
				           			        				listView1.setAdapter(friendcomicsAdapter);				           			        				
				           			        			   
				           			        			}
				           			        			else
				           			        			{
				                            
				           			        				Toast.makeText(getActivity(), 
				           			        						"You don't have any Facebook friends using this App", Toast.LENGTH_LONG).show();                                         
				           			        			}
				           			            		} else {
						                                Toast.makeText(getActivity(), 
						                                        "Error: " + e.getMessage(), Toast.LENGTH_LONG).show(); 
				           			            			
				           			            			}}
				           			            });   
								        		}
								        	else
								        	{
								        		// The request failed or gave no list.
								        		dialog.dismiss();
								        		Toast.makeText(getActivity(), 
			           			        			"You don't have any Facebook friends using this App", Toast.LENGTH_LONG).show();
								        	}
								        	}
								catch (Exception e) {
									// An exception while handling the friends gives the same
									// message as having no matching friends.
									dialog.dismiss();
									Toast.makeText(getActivity(), 
			           			        			"You don't have any Facebook friends using this App", Toast.LENGTH_LONG).show();                                         

								}
				 				            		
					      }
					    }
					  ); 
			
	    }
	    catch (Exception e) {
			// An exception while starting the request ends the same way.
			dialog.dismiss();
			Toast.makeText(getActivity(), 
	        			"You don't have any Facebook friends using this App", Toast.LENGTH_LONG).show();                                         

		}
	    
    }
  
}
