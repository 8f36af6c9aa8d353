/*
 * Lists the comics stored locally through DBTools and opens ComposeActivity in "offline" mode,
 * either for a tapped row or for a new comic. Rows come from a SimpleAdapter that maps each map's
 * "comicId" and "title" keys onto the row layout's views. Both launch paths use the same request
 * code, so onActivityResult rebuilds the adapter from the database whenever a compose screen
 * returns.
 */
package com.velvevio.cacomic;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NewMainActivity extends ListActivity {

    private static final int SHOW_SUB_ACTIVITY_ONE = 1;
    /**
     * Built at field initialisation with this activity as its context, so one DBTools serves both
     * the first load and each reload.
     */
    DBTools dbTools = new DBTools(this);
    TextView comicId;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_main);

        ArrayList<HashMap<String, String>> userList = dbTools.getAllComics();
        // The click listener is set whatever the list holds, so a comic saved from an empty list
        // opens when its row is tapped.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The id is read back from the row's comicId text view, which the adapter filled
                // from the "comicId" key, rather than looked up by position.
                comicId = view.findViewById(R.id.comicId);
                String comicIdVal = comicId.getText().toString();
                Intent objIntent = new Intent(getApplication(),ComposeActivity.class);
                objIntent.putExtra("id", comicIdVal);
                objIntent.putExtra("mode", "offline");
                startActivityForResult(objIntent, NewMainActivity.SHOW_SUB_ACTIVITY_ONE);

            }
        });
        // The adapter is set only when the database returns at least one comic. With none, the
        // list gets no adapter here.
        if(userList.size()!=0){
            ListAdapter adapter = new SimpleAdapter( NewMainActivity.this, userList, R.layout.new_comic_entry,
                    new String[] { "comicId","title"}, new int[] {R.id.comicId, R.id.title});
            setListAdapter(adapter);
        }
    }

    public void showAddContact(View view) {
        Intent objIntent = new Intent(getApplication(), ComposeActivity.class);
        // "-1" is sent where a row tap sends a stored comic id.
        objIntent.putExtra("id", "-1");
        objIntent.putExtra("mode", "offline");
        startActivityForResult(objIntent, NewMainActivity.SHOW_SUB_ACTIVITY_ONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // resultCode is not checked, so the list is reloaded even when the compose screen was
        // cancelled.
        switch (requestCode) {
            case (SHOW_SUB_ACTIVITY_ONE) :
                ArrayList<HashMap<String, String>> userList = dbTools.getAllComics();
                ListAdapter adapter = new SimpleAdapter( NewMainActivity.this, userList, R.layout.new_comic_entry,
                        new String[] { "comicId","title"}, new int[] {R.id.comicId, R.id.title});
                setListAdapter(adapter);
        }
    }
}
