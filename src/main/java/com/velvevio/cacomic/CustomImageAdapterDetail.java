/*
 * Lists the tags and image counts of one author and image type from a cursor, with the type and
 * author taken from the activity's launch intent. Tapping a row stores its tag in
 * SharedPreferences under a key built from "CustomImageAdapterDetail:", the type and the username,
 * then opens CustomImageList in mode "2" for that author and tag. The constructor reads the same
 * key pattern, built from the bundle's values, to highlight the tag chosen last.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

public class CustomImageAdapterDetail extends RecyclerView.Adapter<CustomImageAdapterDetail.CustomImageViewHolder> {
    private Context mContext;
    private Cursor mCursor;
    private Activity mActivity;
    private DBTools dbHelper;
    /**
     * Request code for the CustomImageList opened on a tap.
     */
    private static final int CUSTOM_IMAGE_ACTION = 1;
    SharedPreferences prefs;
    /**
     * Log output appears under the same tag as CustomImageAdapter.
     */
    private static final String TAG = "CustomImageAdapter";
    Bundle bundle;
    /**
     * Tag chosen last for this type and author, or null when nothing is stored, in which case no
     * row is highlighted.
     */
    private String selectedTag;

    public CustomImageAdapterDetail(Context context, Cursor cursor, Activity activity, SharedPreferences prefs, Bundle bundle) {
        mContext = context;
        mCursor = cursor;
        mActivity = activity;
        this.prefs = prefs;
        this.bundle = bundle;
        this.selectedTag = prefs.getString("CustomImageAdapterDetail:"+bundle.getString("imageType")+":"+bundle.getString("username"), null);
    }

    @Override
    public CustomImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only getAllItems uses this helper.
        dbHelper = new DBTools(mActivity);
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_adapter_detail_item, parent, false);
        return new CustomImageViewHolder(view);
    }

    public String mode;

    @Override
    public void onBindViewHolder(CustomImageViewHolder holder, int position) {
        // A position the cursor cannot reach leaves the holder showing its previous content.
        if (!mCursor.moveToPosition(position)) {
            return;
        }
        try {
            //IMPORTANT: How to see how the cursor looks like? $ADB shell, $sqlite3 /data/data/PACKAGENAME/databases/DBNAME.db
            Log.i(TAG, "columns="+Arrays.toString(mCursor.getColumnNames()));
            // The cursor must supply "tag" and "count" columns; a missing one throws and is caught
            // below.
            final String tag = mCursor.getString(mCursor.getColumnIndex("tag"));
            final int count = mCursor.getInt(mCursor.getColumnIndex("count"));
            // Unlike the tag and count, these come from the launching intent, so every row shares
            // them.
            final String imageType = mActivity.getIntent().getStringExtra("imageType");
            final String username = mActivity.getIntent().getStringExtra("username");

            holder.tag.setText("Title: "+ tag);
            holder.count.setText("Image Count: "+String.valueOf(count));

            holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so the choice is stored before the next list
                    // starts.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("CustomImageAdapterDetail:"+imageType+":"+username, tag);
                    editor.commit();

                    Intent intent = new Intent(mActivity, CustomImageList.class);
                    // These extras with mode "2" are the ones CustomImageAdapter.getAllItems reads
                    // for its username-and-tag query.
                    intent.putExtra("username",username);
                    intent.putExtra("tag",tag);
                    intent.putExtra("imageType",imageType);
                    intent.putExtra("mode","2");
                    mActivity.startActivityForResult(intent, CUSTOM_IMAGE_ACTION);
                }
            });

            // The row's tag string is kept on the item view as its tag.
            holder.itemView.setTag(tag);

            // Only the row matching the stored tag is highlighted; all others get the plain
            // background.
            if(selectedTag != null && selectedTag.equals(tag)){
                holder.cardView.setBackgroundColor(Color.argb(100,255,160,0)); //orange
            }
            else{
                holder.cardView.setBackgroundColor(Color.argb(100,250,240,188)); //yellow
            }
        }
        catch(Exception e){
            Log.d(TAG, "onBindViewHolder: "+e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // Row count comes straight from the current cursor.
        return mCursor.getCount();
    }

    /**
     * Closes the old cursor before replacing it; passing null skips the refresh.
     */
    public void swapCursor(Cursor newCursor) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = newCursor;
        if (newCursor != null) {
            notifyDataSetChanged();
        }
    }

    public class CustomImageViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        LinearLayout parentLayout;
        TextView tag;
        TextView count;
        public CardView cardView;

        public CustomImageViewHolder(View view) {
            super(view);
            parentLayout = view.findViewById(R.id.parent_layout);
            tag = view.findViewById(R.id.tag);
            count = view.findViewById(R.id.count);
            cardView = view.findViewById(R.id.card_view);
        }
    }

    /**
     * Queries the authors for the intent's image type through DBTools.
     */
    private Cursor getAllItems() {
        String imageType = mActivity.getIntent().getStringExtra("imageType");
        String linkedImage = mActivity.getIntent().getStringExtra("linkedImage");

        return dbHelper.getAllCustomImageAuthors(imageType);
    }

}
