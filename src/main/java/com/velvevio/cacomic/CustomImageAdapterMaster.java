/*
 * Lists the authors and image counts for one image type from a cursor, with the type taken from
 * the constructor bundle. Tapping an author stores the name in SharedPreferences under
 * "CustomImageAdapterMaster:" plus the type, then opens CustomImageListDetail with that author and
 * type. The constructor reads the same key to highlight the author picked last. The "username" and
 * "imageType" extras sent are the ones CustomImageAdapterDetail reads from its activity's intent.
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

public class CustomImageAdapterMaster extends RecyclerView.Adapter<CustomImageAdapterMaster.CustomImageViewHolder> {
    private Context mContext;
    private Cursor mCursor;
    private Activity mActivity;
    private DBTools dbHelper;
    /**
     * Request code for the CustomImageListDetail opened on a tap.
     */
    private static final int CUSTOM_IMAGE_ACTION = 1;
    SharedPreferences prefs;
    private static final String TAG = "CustomImageAdapter";
    /**
     * Author picked last for this image type, or null when nothing is stored, in which case no row
     * is highlighted.
     */
    private String selectedUsername;
    Bundle bundle;

    public CustomImageAdapterMaster(Context context, Cursor cursor, Activity activity, SharedPreferences prefs, Bundle bundle) {
        mContext = context;
        mCursor = cursor;
        mActivity = activity;
        this.prefs = prefs;
        this.bundle = bundle;
        this.selectedUsername = prefs.getString("CustomImageAdapterMaster:"+bundle.getString("imageType"), null);
    }

    @Override
    public CustomImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only getAllItems uses this helper.
        dbHelper = new DBTools(mActivity);
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_adapter_master_item, parent, false);
        return new CustomImageViewHolder(view);
    }

    public String mode;

    @Override
    public void onBindViewHolder(CustomImageViewHolder holder, int position) {
        // A position the cursor cannot reach leaves the holder showing its previous content.
        if (!mCursor.moveToPosition(position)) {
            return;
        }
        // Any exception while reading columns or filling views is caught below and only logged.
        try {
            //IMPORTANT: How to see how the cursor looks like? $ADB shell, $sqlite3 /data/data/PACKAGENAME/databases/DBNAME.db
            Log.i(TAG, "columns="+Arrays.toString(mCursor.getColumnNames()));
            final String postAuthor = mCursor.getString(mCursor.getColumnIndex("username"));
            // The count is read as a string and shown exactly as stored.
            final String postCount = mCursor.getString(mCursor.getColumnIndex("post_count"));
            // The type comes from the constructor bundle, the same value used to build the
            // preference key.
            final String imageType = bundle.getString("imageType");
            holder.postAuthor.setText("Added by: "+postAuthor);
            holder.postCount.setText("Image Count: "+postCount);

            holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so the chosen author is stored before the
                    // detail list opens.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("CustomImageAdapterMaster:"+imageType, postAuthor);
                    editor.commit();

                    Intent intent = new Intent(mActivity, CustomImageListDetail.class);
                    intent.putExtra("username",postAuthor);
                    intent.putExtra("imageType",imageType);
                    mActivity.startActivityForResult(intent, CUSTOM_IMAGE_ACTION);
                }
            });

            // The author's name is kept on the item view as its tag.
            holder.itemView.setTag(postAuthor);

            // Only the row matching the stored author is highlighted; all others get the plain
            // background.
            if(selectedUsername != null && selectedUsername.equals(postAuthor)){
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
        TextView postAuthor;
        TextView postCount;
        public CardView cardView;

        public CustomImageViewHolder(View view) {
            super(view);
            parentLayout = view.findViewById(R.id.parent_layout);
            postAuthor = view.findViewById(R.id.post_author);
            postCount = view.findViewById(R.id.post_count);
            cardView = view.findViewById(R.id.card_view);
        }
    }

    /**
     * Queries the authors for the intent's image type through DBTools.
     */
    private Cursor getAllItems() {
        String imageType = mActivity.getIntent().getStringExtra("imageType");

        return dbHelper.getAllCustomImageAuthors(imageType);
    }

}
