/*
 * Lists the .ttf fonts found in the root of the app's assets, drawing each row in its own
 * typeface, and returns the tapped font's name to the caller through setResult. loadList fills two
 * lists: allfonts keeps everything loaded, and fonts is what the adapter shows. The search button
 * rebuilds fonts. A query that parses as an integer picks one entry by its 1-based number, and any
 * other text keeps the fonts whose name contains it. The load-more handler copies allfonts back
 * into fonts and appends assets from a further offset.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FontListActivity extends Activity implements
        AdapterView.OnItemClickListener,
        View.OnClickListener{

    private SharedPreferences adPrefs;
    private String mode;

    ListView lstFonts;
    Button btnLoadMore;
    ImageButton btnSearch;
    EditText txtSearch;
    TextView txtHeader;
    MyAdapter adapter;
    /**
     * fonts backs the adapter, so every change to it needs notifyDataSetChanged. allfonts is only
     * ever appended to.
     */
    List<MyFont> fonts = null;
    List<MyFont> allfonts = null;

    /**
     * pageIndex is an offset into the raw asset listing, which counts every file, not only fonts.
     * count is the number the header shows.
     */
    int pageIndex = 0;
    int count = 0;

    // load font list
    private void loadList(int start) {
        AssetManager am = getAssets();
        try {
            String[] files = am.list("");

            count = 0;

            // get count
            for (int i = 0; i < files.length; i++) {
                if (files[i].endsWith(".ttf")) {
                    count++;
                }
            }

            // build the font list
            for (int i = start; i < files.length; i++) {

                // select ttf files
                if (files[i].endsWith(".ttf")) {

                    // Drops the ".ttf", and getView appends it again to load the typeface. fontID
                    // is the file's position in the asset listing, as text.
                    String fontname = files[i].substring(0, files[i].length() - 4);
                    fonts.add(new MyFont(String.valueOf(i), fontname));
                    allfonts.add(new MyFont(String.valueOf(i), fontname));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the layout
        setContentView(R.layout.fontlist);

        // Variable initializations
        lstFonts = findViewById(R.id.lstFonts);
        btnSearch = findViewById(R.id.btnSearch);
        txtSearch = findViewById(R.id.txtSearch);

        // A CopyOnWriteArrayList because the name filter in onClick removes entries while
        // iterating over this list. Its iterator walks a snapshot, so those removals do not throw
        // ConcurrentModificationException.
        fonts = new CopyOnWriteArrayList<MyFont>();
        allfonts = new ArrayList<MyFont>();

        // list header
        View hView = getLayoutInflater().inflate(R.layout.fontlist_header_row, null);
        txtHeader = hView.findViewById(R.id.txtHeader);

        // The header takes list position 0. That is why onItemClick subtracts one, while getView,
        // which gets the adapter's own positions, does not.
        lstFonts.addHeaderView(hView);
        adapter = new MyAdapter(FontListActivity.this, android.R.layout.simple_list_item_1, fonts);
        lstFonts.setAdapter(adapter);

        lstFonts.setOnItemClickListener(this);
        btnSearch.setOnClickListener(this);

        // This button is created in code and wired to onClick, which recognizes it by identity.
        btnLoadMore  = new Button(this);
        btnLoadMore.setText("Load 100 More");
        btnLoadMore.setOnClickListener(this);

        // load font list
        loadList(pageIndex);
        txtHeader.setText(String.valueOf(count) + " Fonts");

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
        // Keeps the soft keyboard hidden when the window gains focus, so the search box does not
        // open it on start.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // font list adapter
    private class MyAdapter extends ArrayAdapter<MyFont> {
        public MyAdapter(Context context, int textViewResourceId, List<MyFont> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // inflate row layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.fontlist_item_row, parent, false);

            // populate row
            TextView txtFontname = row.findViewById(R.id.txtFontname);

            String fontname = fonts.get(position).getFontname();
            txtFontname.setText(String.valueOf(position + 1) + ") " + fontname);
            // load typeface
            txtFontname.setTypeface(Typeface.createFromAsset(getAssets(), fontname + ".ttf"));

            return row;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if(position<1)   // ignore clicks on the header row
            return;

        Intent intent = new Intent();
        // Returns the chosen name under "fontname" with RESULT_OK and closes this screen.
        intent.putExtra("fontname", fonts.get(position - 1).getFontname());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * parseInt accepts a leading sign, so "-2" counts as numeric and then fails the range check in
     * onClick. An empty string or "12a" is not numeric.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {

        if (v == btnSearch) {

            // Cleared first so each branch below rebuilds the shown list from scratch.
            fonts.clear();

            // show search results here
            // check if the search string is a number

            if (isNumeric(txtSearch.getText().toString())) {
                int index = Integer.parseInt(txtSearch.getText().toString());

                // The number is 1-based against allfonts. Example: "3" shows allfonts.get(2),
                // while "0" or any number above allfonts.size() shows nothing.
                if (index <= allfonts.size() && index > 0) {
                    fonts.add(allfonts.get(index - 1));
                    adapter.notifyDataSetChanged();
                    count = 1;
                    txtHeader.setText(String.valueOf(count) + " Fonts");
                } else {
                    // The list was cleared above, so it and the header show no fonts.
                    adapter.notifyDataSetChanged();
                    count = 0;
                    txtHeader.setText(String.valueOf(count) + " Fonts");
                    Toast.makeText(this, "You didn't enter a valid Font No.", Toast.LENGTH_LONG).show();
                }
            } else {

                // set everything back to the full font list
                for (MyFont comic : allfonts) {
                    fonts.add(comic);
                }

                // filter by font name
                for (MyFont comic : fonts) {
                    if (!comic.getFontname().toLowerCase().contains(txtSearch.getText().toString().toLowerCase())) {
                        fonts.remove(comic);
                    }
                }

                adapter.notifyDataSetChanged();
                count = fonts.size();
                txtHeader.setText(String.valueOf(count) + " Fonts");

                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

                Toast.makeText(this, "Showing results from " + String.valueOf(allfonts.size()) + " entries", Toast.LENGTH_SHORT).show();
            }   // else
        }   // if button search
        else if (v == btnLoadMore) {

            // Refuses to load more once allfonts holds 500 or more entries; the toast reports the
            // current size.
            if (allfonts.size() >= 500) {
                Toast.makeText(this, "Cannot load more than " + String.valueOf(allfonts.size()) + " entries", Toast.LENGTH_SHORT).show();
                return;
            }

            fonts.clear();
            // add all fonts to the list
            for (MyFont comic : allfonts) {
                fonts.add(comic);
            }

            // clear the search text and keep the keyboard hidden
            txtSearch.setText("");
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Each press moves the start 100 entries further into the asset listing, and loadList
            // appends the .ttf files from there on to both lists.
            pageIndex += 100;
            loadList(pageIndex);
            adapter.notifyDataSetChanged();
            // count here is the .ttf total set by loadList, not fonts.size().
            txtHeader.setText(String.valueOf(count) + " Fonts");
        }
    }
}
