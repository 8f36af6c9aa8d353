/*
 * Downloads the single image named by the "url" extra in a background task and shows it in a
 * pinch-zoom view. An active network is checked both before the task starts and again inside the
 * download. Errors raised on the worker thread reach the user through toast(), which posts to the
 * UI thread. onPostExecute closes the progress dialog and sets the result as the view's bitmap.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ComicViewActivity extends Activity {

	ImageViewTouch mImage;

	private boolean isNetworkConnected() {
		 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo ni = cm.getActiveNetworkInfo();
		 if (ni == null) {
		  // There are no active networks.
		  return false;
		 } else
		  return true;
		 }

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.comicview);

		mImage = findViewById(R.id.image);

		if (!isNetworkConnected()){
			Toast.makeText(this, "There is no internet connection", Toast.LENGTH_LONG).show();
		}else {
			// doInBackground reads only args[1], the URL, from the two arguments passed here.
			new BackgroundTask().execute("0", getIntent().getExtras().getString("url"));
		}
	}

	private Bitmap downloadImage(String address) {
		Bitmap bitmap = null;
		
		if (!isNetworkConnected()){
			toast("There is no internet connection");
		}else {
			
			Log.d("comiclog", "downloadImage: " + address);
			
			try {
				URL url = new URL(address);

				URLConnection conn = url.openConnection();

				InputStream in = conn.getInputStream();
				// decodeStream returns null when the bytes are not a decodable image, and that
				// null is passed on as the result.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.d("comiclog", "error: " + e.getMessage());
				toast(e.getMessage());
			}

		}
		
		return bitmap;
	}

	/** Shows a toast from the task's worker thread, on the UI thread. */
	private void toast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ComicViewActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	private class BackgroundTask extends AsyncTask<String, Void, Bitmap> {
		private ProgressDialog dialog = new ProgressDialog(ComicViewActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Please wait while loading...");
			dialog.show();
		}

		// Call after onPreExecute method
		@Override
		protected Bitmap doInBackground(final String... args) {
			Bitmap bitmap = null;
			// downloadImage already catches its own exceptions and returns null, so this catch
			// only covers errors outside it.
			try {

				bitmap = downloadImage(args[1]);
			} catch (Exception ex) {
				toast("Error downloading image");
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			try {
				// The dialog is dismissed before the image is set, so it closes even if setting
				// the bitmap throws.
				dialog.dismiss();

				mImage.setImageBitmap(image);

				Toast.makeText(ComicViewActivity.this, "Use your fingers to Pinch Zoom and Move the image",
						Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				Toast.makeText(ComicViewActivity.this, "Error setting image",
						Toast.LENGTH_LONG).show();
			}
		}

	}
}
