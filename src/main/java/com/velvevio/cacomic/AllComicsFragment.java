/*
 * Inflates a list screen and fills its ListView with AllComicsAdapter. A progress dialog is shown
 * while the adapter's query runs, and a toast reports an error if the load fails.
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

public class AllComicsFragment extends Fragment {

	private ListView listView1;
	private AllComicsAdapter allcomicsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_allcomics, container,
				false);
		listView1 = view.findViewById(R.id.listView1);

		allcomicsAdapter = new AllComicsAdapter(getActivity());
		allcomicsAdapter
				.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {

					// One dialog is created along with the listener and reused for each load the
					// adapter reports: onLoading shows it and onLoaded dismisses it.
					final ProgressDialog dialog1 = new ProgressDialog(
							getActivity());

					public void onLoading() {
						// Trigger any "loading" UI
						dialog1.setMessage("Loading...");
						dialog1.show();
					}

					public void onLoaded(List<ParseObject> objects, Exception e) {
						// Stop any "loading" UI and handle any exceptions
						dialog1.dismiss();
						// On error the dialog is still dismissed first, and the list keeps
						// whatever rows it already had.
						if (e != null) {
							Toast.makeText(getActivity(),
									"Error: " + e.getMessage(),
									Toast.LENGTH_LONG).show();
						}

					}
				});
		listView1.setAdapter(allcomicsAdapter);

		return view;
	}
	
	
}
