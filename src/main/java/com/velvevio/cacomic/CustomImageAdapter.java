/*
 * Shows the rows of a database cursor as image cards in a RecyclerView, each with its decoded blob
 * image, author, tag and order, and lets the user pick one to return to the calling activity. A
 * plain tap stores the row's image URL in SharedPreferences, puts the row's fields in a result
 * intent and finishes the activity. A long tap starts a support action mode that shows checkboxes,
 * and checked ids collect in selectedIds in tap order. The mode's menu then deletes those ids or
 * writes their tap order as new positions. After that, getAllItems rebuilds the cursor from the
 * activity's intent extras and swapCursor puts it in place. Ending the mode empties the selection
 * and rebinds every row so the boxes are hidden again.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CustomImageAdapter extends RecyclerView.Adapter<CustomImageAdapter.CustomImageViewHolder> {
    private Context mContext;
    private Cursor mCursor;
    private AppCompatActivity mActivity;
    /**
     * Created in onCreateViewHolder, so the action-mode callback and getAllItems can use it only
     * after at least one holder exists, which holds whenever a row could have been long-pressed.
     */
    private DBTools dbHelper;
    /**
     * Request code passed to startActivityForResult when the add-actions button opens a nested
     * CustomImageList, so the result comes back to mActivity under this code.
     */
    private static final int CUSTOM_IMAGE_ACTION = 2;
    SharedPreferences prefs;
    private static final String TAG = "CustomImageAdapter";
    /**
     * Ids of checked rows in the order they were checked; in the sort action an id's index plus
     * one becomes its new position, and the list is cleared when the action mode ends.
     */
    private List<Integer> selectedIds;
    /**
     * Non-null only while the selection mode is active; binding uses it to show or hide
     * checkboxes, and the long-click listener uses it to avoid starting a second mode.
     */
    private ActionMode mActionMode;
    Bundle bundle;
    /**
     * The row whose URL equals this value gets the highlighted background; null when the bundle
     * has no "imageUrl", so no row is highlighted.
     */
    private String selectedImageUrl;

    public CustomImageAdapter(Context context, Cursor cursor, AppCompatActivity activity, SharedPreferences prefs, Bundle bundle) {
        mContext = context;
        mCursor = cursor;
        mActivity = activity;
        this.prefs = prefs;
        this.bundle = bundle;
        this.selectedImageUrl = bundle.getString("imageUrl");
        selectedIds = new ArrayList<>();
        // Assigns the public field declared further down; only the log line in onBindViewHolder
        // reads it, while the tap listener reads "mode" from the bundle again.
        mode = bundle.getString("mode");
    }

    @Override
    public CustomImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // A new DBTools replaces the previous one each time a holder is created.
        dbHelper = new DBTools(mActivity);
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_adapter_item2, parent, false);
        return new CustomImageViewHolder(view);
    }

    /**
     * Inserts the bitmap into the device media store under the given title and wraps the returned
     * URI string in a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage, String title) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, title, null);
        return Uri.parse(path);
    }

    /**
     * The menu inflated here acts on selectedIds; each handled action reloads the cursor and
     * finishes the mode, which in turn calls onDestroyActionMode.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.custom_image_list, menu);
            mode.setTitle("Choose your items");

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so the one inflated in
            // onCreateActionMode stays as it is.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.deleteBtn:
                    // An empty selection shows a toast and returns without finish, so the mode
                    // stays open for the user to check items.
                    if(selectedIds.size() == 0){
                        Toast.makeText(mContext,"Please select the items to Delete",Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    else {
                        for (Integer selectedId : selectedIds) {
                            dbHelper.deleteImage(selectedId);
                        }
                    }
                    // swapCursor closes the old cursor before the new one is used; finish then
                    // ends the mode and clears the selection.
                    swapCursor(getAllItems());
                    mode.finish();
                    return true;
                case R.id.sortBtn:
                    if(selectedIds.size() == 0){
                        Toast.makeText(mContext,"Please select the items to Sort",Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    else {
                        // Positions follow the order in which boxes were checked: ids checked as
                        // 7, 3, 9 receive positions 1, 2 and 3.
                        for (int i = 0; i < selectedIds.size(); i++) {
                            dbHelper.sort(selectedIds.get(i), i + 1);
                        }
                    }
                    swapCursor(getAllItems());
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(TAG, "onDestroyActionMode called");
            // mActionMode is cleared before notifyDataSetChanged so that rows bound afterwards
            // hide their checkboxes; the selection is then emptied for the next mode.
            mActionMode = null;
            notifyDataSetChanged();
            selectedIds.clear();
        }
    };

    public String mode;

    @Override
    public void onBindViewHolder(CustomImageViewHolder holder, int position) {
        // A position the cursor cannot reach leaves the holder showing whatever it was last bound
        // to.
        if (!mCursor.moveToPosition(position)) {
            return;
        }
        // Any exception while reading columns or filling views is caught below and only logged, so
        // a bad row stays partly bound instead of stopping the list.
        try {
            int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
            final String imageURL = mCursor.getString(mCursor.getColumnIndex("imageurl"));
            final String imageType = mCursor.getString(mCursor.getColumnIndex("imagetype"));
            final String postAuthor = mCursor.getString(mCursor.getColumnIndex("username"));
            final byte[] imageBitmapBytes = mCursor.getBlob(mCursor.getColumnIndex("imagename"));
            final String linkedImage = mCursor.getString(mCursor.getColumnIndex("linkedimage"));
            final String tag = mCursor.getString(mCursor.getColumnIndex("tag"));
            // The stored position is shown as its absolute value, so -4 appears as "Order: 4".
            final int order = Math.abs(mCursor.getInt(mCursor.getColumnIndex("position")));

            Log.d(TAG, "onBindViewHolder: "+"mode="+mode+", "+"imageType="+imageType+", "+"linkedImage="+linkedImage);
            // The add-actions button appears only for image type "13" rows with an empty linked
            // image; a null type or linked image throws here and is caught below.
            if(imageType.equals("13") && linkedImage.equals("")) {
                holder.btnAddActions.setVisibility(View.VISIBLE);
            }
            else{
                holder.btnAddActions.setVisibility(View.GONE);
            }
            // decodeByteArray returns null for bytes it cannot decode, which leaves the ImageView
            // without an image.
            Bitmap ownerImageBitmap = BitmapFactory.decodeByteArray(imageBitmapBytes, 0, imageBitmapBytes.length);

            if(imageType.equals("10")) {
            }
            else if(imageType.equals("13")) {
            }
            holder.image.setImageBitmap(ownerImageBitmap);
            holder.postAuthor.setText("Added by: "+postAuthor);
            holder.order.setText("Order: "+order);
            holder.hashtag.setText(tag);

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so the URL is stored before the activity
                    // finishes; the key is this adapter's TAG, a colon and the bundle's mode.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(TAG+":"+bundle.getString("mode"), imageURL);
                    editor.commit();

                    Bundle b = new Bundle();
                    b.putString("imageURL", imageURL);
                    b.putString("imageType", imageType);
                    b.putInt("id", id);
                    b.putString("username", postAuthor);
                    b.putString("linkedImage", linkedImage);
                    // The caller receives the row's id, URL, type, author and linked image, plus
                    // selectionType "selectImage", with RESULT_OK.
                    b.putString("selectionType", "selectImage");

                    Intent returnIntent = new Intent();
                    returnIntent.putExtras(b);
                    mActivity.setResult(Activity.RESULT_OK,returnIntent);
                    mActivity.finish();
                }
            });

            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // While a mode is already running, the long press is not consumed; otherwise
                    // the mode starts and every row rebinds to show its checkbox.
                    if(mActionMode != null){
                        return false;
                    }
                    mActionMode = mActivity.startSupportActionMode(mActionModeCallback);
                    notifyDataSetChanged();
                    return true;
                }
            });

            // Checkboxes are shown only while the selection mode is active.
            if (mActionMode == null) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                // A row bound again keeps the mark of an id that is still selected.
                holder.checkBox.setChecked(selectedIds.contains(id));
            }

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    // A checked row shows its place in the selection: checking a third box shows
                    // "Order: 3". Unchecking removes the id by value, because of the Integer cast,
                    // and restores the stored order.
                    if (checked) {
                        selectedIds.add(id);
                        holder.order.setText("Order: "+selectedIds.size());
                    } else {
                        selectedIds.remove((Integer) id);
                        holder.order.setText("Order: "+order);
                    }
                    mActionMode.setTitle(selectedIds.size() + " items selected");
                }
            });


            // The row's database id is kept on the item view as its tag.
            holder.itemView.setTag(id);

            holder.btnAddActions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "CustomImageAdapter:btnAddActions:imageType="+imageType+",username="+postAuthor);
                    // Opens the list again in mode "1" with this row's URL as linkedImage and an
                    // empty imageUrl.
                    Intent intent = new Intent(mActivity, CustomImageList.class);
                    intent.putExtra("imageType",imageType);
                    intent.putExtra("imageUrl","");
                    intent.putExtra("linkedImage",imageURL);
                    intent.putExtra("mode","1");
                    mActivity.startActivityForResult(intent, CUSTOM_IMAGE_ACTION);

                }
            });

            // Marks the row whose URL matches the one passed in the bundle.
            if(selectedImageUrl != null && selectedImageUrl.equals(imageURL)){
                holder.view.setBackgroundColor(Color.argb(100,255,160,0)); //orange
            }
            else{
                holder.view.setBackgroundColor(Color.argb(100,250,240,188)); //yellow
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
     * Closes the old cursor before replacing it, so callers must not keep using a cursor they
     * passed in earlier; passing null skips the refresh.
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
        TextView postAuthor;
        TextView hashtag;
        View view;
        Button btnAddActions;
        CheckBox checkBox;
        TextView order;

        public CustomImageViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            postAuthor = view.findViewById(R.id.post_author);
            hashtag = view.findViewById(R.id.hashtag);
            btnAddActions = view.findViewById(R.id.btnAddActions);
            checkBox = view.findViewById(R.id.checkbox);
            order = view.findViewById(R.id.order);
            this.view = view;
            // CENTER_INSIDE shrinks large images to fit with their aspect ratio kept and never
            // enlarges small ones.
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        }
    }

    /**
     * Reads the activity's launch intent rather than the constructor bundle, and a missing "mode"
     * extra throws at mode.equals. Mode "2" queries by username and tag, mode "3" by user "Me" and
     * linked image, and any other mode looks up the author and tag of imageUrl.
     */
    private Cursor getAllItems() {
        String mode = mActivity.getIntent().getStringExtra("mode");
        String imageType = mActivity.getIntent().getStringExtra("imageType");
        String imageUrl = mActivity.getIntent().getStringExtra("imageUrl");
        String linkedImage = mActivity.getIntent().getStringExtra("linkedImage");

        if(mode.equals("2")){
            String userName = mActivity.getIntent().getStringExtra("username");
            String tag = mActivity.getIntent().getStringExtra("tag");
            return dbHelper.getAllImagesByUsernameAndTag(userName, tag, imageType);
        }
        else if(mode.equals("3")){
            return dbHelper.getAllImagesByUsername("Me", imageType, linkedImage);
        }
        else{
            String username = dbHelper.getImageUsername(imageUrl);
            String tag = dbHelper.getImageTag(imageUrl);

            // An author of "Me" gets the same query as mode "3", another author that has a tag
            // gets the author-and-tag query, and anything else falls back to getAllImages filtered
            // by type, URL and linked image.
            if(username != null && username.equals("Me")){
                return dbHelper.getAllImagesByUsername("Me", imageType, linkedImage);
            }
            else if(username != null && tag != null){
                return dbHelper.getAllImagesByUsernameAndTag(username, tag, imageType);
            }
            else{
                return dbHelper.getAllImages(imageType, imageUrl, linkedImage);
            }
        }
    }

    /**
     * Divides by the screen density: 90 px at density 3.0 gives 30 dp.
     */
    public float convertPxToDp(Context context, float px) {
        float dp = px / context.getResources().getDisplayMetrics().density;
        return dp;
    }

    /**
     * Multiplies by the screen density: 30 dp at density 2.0 gives 60 px.
     */
    public float convertDpToPx(Context context, float dp) {
        float px = dp * context.getResources().getDisplayMetrics().density;
        return px;
    }
}
