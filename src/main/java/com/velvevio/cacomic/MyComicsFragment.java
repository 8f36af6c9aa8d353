/*
 * Shows the current user's comics in a list through a MyComicsAdapter. The load listener is
 * attached before the adapter is set on the list, so a progress dialog covers each query from its
 * start and a toast reports a failed one.
 */
package com.velvevio.cacomic;

import android.app.ProgressDialog;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

import java.util.List;

public class MyComicsFragment extends Fragment {
	  private MyComicsAdapter mycomicsAdapter;
	  private ListView listView1;
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_allcomics,
				container, false);
		listView1 = v.findViewById(R.id.listView1);

		
    	mycomicsAdapter = new MyComicsAdapter(getActivity());
  		mycomicsAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
  			// This one dialog is shown at the start of each load and dismissed when it ends,
  			// whether or not the load failed.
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
   
	    listView1.setAdapter(mycomicsAdapter);
		    	 
		return v;
	}
}
