/*
 * Shows a screen with two buttons, both tinted the same colour. The continue button opens a store
 * listing through a market URI. The no-thanks button opens ComposeActivity and closes this screen.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class BuyActivity extends Activity implements View.OnClickListener {
	Button continueButton;
	Button nothanksButton;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buyscreen);

		this.continueButton = this.findViewById(R.id.startButton);
		this.nothanksButton = this.findViewById(R.id.nothanksButton);

		this.continueButton.setOnClickListener(this);
		this.nothanksButton.setOnClickListener(this);

		// MULTIPLY blends the colour with the existing background drawable, so its shading stays
		// while it is tinted.
		this.continueButton.getBackground().setColorFilter(0xFFFFCC00, PorterDuff.Mode.MULTIPLY);
		this.nothanksButton.getBackground().setColorFilter(0xFFFFCC00, PorterDuff.Mode.MULTIPLY);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.startButton:
			// If no installed app handles the market scheme, startActivity throws, and the catch
			// turns that into a toast.
			try {
				String url = "market://details?id=si.modula.android.instantheartrate";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} catch (Exception ex) {
				Toast.makeText(
						this,
						"Unable to open link, Please enable your internet connection",
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.nothanksButton:
			Intent mainIntent = new Intent(this, ComposeActivity.class);
			startActivity(mainIntent);
			// Finishing removes this screen from the back stack, so going back from
			// ComposeActivity does not return here.
			this.finish();
			break;
		}
	}
}
