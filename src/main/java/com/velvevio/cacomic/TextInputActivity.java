/*
 * Caption editor that returns text plus a font choice to the activity that launched it. onCreate
 * fills the box from the "text" extra and shows the font and size last saved in the "FontPrefs2"
 * preferences. The user can pick a font through FontListActivity, pick a size from a list, or
 * apply one of two presets. OK returns the caption, font and size, echoes the position extras and
 * saves the font choice; Cancel returns RESULT_CANCELED with no data.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TextInputActivity extends Activity implements View.OnClickListener {
    EditText txtCaption;
    Button btnOK;
    Button btnCancel;
    Button btnFont;
    Button btnSize;
    Button btnComicFont;
    Button btnMemeFont;
    TextView lblMessage;
	SharedPreferences prefs;
    /**
     * Defaults used until onCreate overwrites both from the saved preferences.
     */
    String fontname = "Comic";
    float fontsize = 14;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textinputscreen);
        lblMessage = findViewById(R.id.lblMessage);
        txtCaption = findViewById(R.id.txtCaption);
        btnOK = findViewById(R.id.btnOK);
        btnCancel = findViewById(R.id.btnCancel);
        btnFont = findViewById(R.id.btnFont);
        btnSize = findViewById(R.id.btnSize);
        btnComicFont = findViewById(R.id.btnComicFont);
        btnMemeFont = findViewById(R.id.btnMemeFont);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnFont.setOnClickListener(this);
        btnSize.setOnClickListener(this);
        btnComicFont.setOnClickListener(this);
        btnMemeFont.setOnClickListener(this);
	    prefs = getSharedPreferences("FontPrefs2", MODE_PRIVATE);
        fontname = prefs.getString("fontname", "Comic");
        // The font file is the asset named fontname plus ".ttf", e.g. "Impact" loads "Impact.ttf".
        Typeface tf = Typeface.createFromAsset(getAssets(), fontname + ".ttf");
        txtCaption.setTypeface(tf);
        fontsize = prefs.getFloat("fontsize", 14);
	    // The edit box is drawn at a fixed 20sp; fontsize is only shown in the label and returned,
	    // not applied here.
	    txtCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	    lblMessage.setText(fontname + " - " + String.valueOf(fontsize) + "pt");
        Intent i = getIntent();
        String s = i.getStringExtra("text");
        txtCaption.setText(s);
	}
	
public void onClick(View v) {
	switch (v.getId()) {
		case R.id.btnOK:
			Bundle bundle = new Bundle();
			bundle.putString("speechtext", txtCaption.getText().toString());
			bundle.putFloat("fontsize", fontsize);
			bundle.putString("fontname", fontname);
			// index, fixedpos, x and y are echoed unchanged from the launching intent, with
			// defaults -1, false, 0 and 0.
			bundle.putInt("index", getIntent().getIntExtra("index", -1));
			bundle.putBoolean("fixedpos", getIntent().getBooleanExtra("fixedpos", false));
			bundle.putInt("x", getIntent().getIntExtra("x", 0));
			bundle.putInt("y", getIntent().getIntExtra("y", 0));
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("fontname", fontname);
			editor.putFloat("fontsize", fontsize);
			// commit writes synchronously, so the choice is saved before finish.
			editor.commit();
			finish();
			break;
		case R.id.btnCancel:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.btnFont:
		    intent = new Intent(this, FontListActivity.class);
		    // Request code 0 is the one onActivityResult checks for.
		    startActivityForResult(intent, 0);
			break;
		case R.id.btnSize:
		    showSizeList();
		    break;
		case R.id.btnComicFont:
		    // Each preset sets both name and size, e.g. the second gives "Impact - 22.0pt".
		    fontname = "Comic";
		    fontsize = 14;
            Typeface tf1 = Typeface.createFromAsset(getAssets(), fontname + ".ttf");
            txtCaption.setTypeface(tf1);
		    lblMessage.setText(fontname + " - " + String.valueOf(fontsize) + "pt");
		    break;
		case R.id.btnMemeFont:
		    fontname = "Impact";
		    fontsize = 22;
            Typeface tf2 = Typeface.createFromAsset(getAssets(), fontname + ".ttf");
            txtCaption.setTypeface(tf2);
		    lblMessage.setText(fontname + " - " + String.valueOf(fontsize) + "pt");
		    break;
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only the font name changes; the current size is kept.
	if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
		fontname = data.getStringExtra("fontname");
	    Typeface tf = Typeface.createFromAsset(getAssets(), fontname + ".ttf");
	    txtCaption.setTypeface(tf);
	    lblMessage.setText(fontname + " - " + String.valueOf(fontsize) + "pt");
	}
}

private void showSizeList() {
	// Forty entries labelled 11 to 50; list index i maps to size i + 11, e.g. index 9 gives 20.
	CharSequence[] items = new CharSequence[40];
	for (int i = 0; i < items.length; i++)
		items[i] = String.valueOf(i + 11);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Select Size");
    builder.setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
        	fontsize = item + 11;
        	lblMessage.setText(fontname + " - " + String.valueOf(fontsize) + "pt");
        }
    });
    AlertDialog alert = builder.create();
    alert.show();
}
}
