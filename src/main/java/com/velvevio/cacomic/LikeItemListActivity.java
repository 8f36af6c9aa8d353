/*
 * Shows the LikeItem list passed in the intent extra "likeitems", with a header such as "5 Likes"
 * taken from its size. The adapter's image loader has its cache cleared before the list is
 * attached, and its thread is stopped on destroy before the adapter is detached.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class LikeItemListActivity extends Activity {
	LikeItemLazyAdapter adapter; 
	ListView list;
	TextView text;
	List<LikeItem> likeitems = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainlistlikeitem);
        text=findViewById(R.id.text);
        list=findViewById(R.id.list);
 	    likeitems = (List<LikeItem>)getIntent().getExtras().getSerializable("likeitems");
 	    text.setText(String.valueOf(likeitems.size()) + " Likes");
 	    Log.d("facebook", "likeitems3=" + likeitems.size());
        adapter=new LikeItemLazyAdapter(this, likeitems);
        adapter.imageLoader.clearCache();
        list.setAdapter(adapter);
    
    }
    
    @Override
    public void onDestroy()
    {
        adapter.imageLoader.stopThread();
        list.setAdapter(null);
        super.onDestroy();
    }
    
}
