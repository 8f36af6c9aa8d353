/*
 * Shows the top-comics list by inflating the list layout and attaching a TopComicsAdapter. It
 * hooks the adapter's query loads so a progress dialog covers each load and any query error
 * appears as a toast.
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

public class TopComicsFragment extends Fragment {

	private TopComicsAdapter topcomicsAdapter;
	private ListView listView1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_allcomics, parent, false);
		listView1 = view.findViewById(R.id.listView1);

		topcomicsAdapter = new TopComicsAdapter(getActivity());
		topcomicsAdapter
				.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
					// One dialog belongs to the listener and is reused for every load. It is shown
					// in onLoading and dismissed in onLoaded whether or not the query failed.
					final ProgressDialog dialog1 = new ProgressDialog(
							getActivity());

					public void onLoading() {
						// Trigger any "loading" UI

						dialog1.setMessage("Loading...");
						dialog1.show();

					}

					public void onLoaded(List<ParseObject> objects, Exception e) {
						// Execute any post-loading logic, hide "loading" UI
						dialog1.dismiss();
						if (e != null) {
							// There was some error.
							Toast.makeText(getActivity(),
									"Error: " + e.getMessage(),
									Toast.LENGTH_LONG).show();
							return;
						}
					}
				});

		listView1.setAdapter(topcomicsAdapter);

		return view;
	}

}
