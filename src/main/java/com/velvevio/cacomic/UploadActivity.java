/*
 * Uploads a comic image with a caption and the user's name to a web endpoint as a form post. On
 * creation it reads the image path from the intent's "file" extra, re-encodes the picture as PNG
 * and holds it as Base64 text. The upload button checks the name, remembers it in the activity's
 * preferences and checks for a network, then hands the text to a background task. That task posts
 * the fields off the UI thread and shows the server's reply, leaving the upload button enabled
 * only when the reply reports an error.
 */
package com.velvevio.cacomic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadActivity extends Activity implements View.OnClickListener {
	TextView lblMessage;
	EditText txtName;
	EditText txtCaption;
	Button btnUpload;
	Button btnCancel;
	String saveImageBytes;
	String deviceID;
	SharedPreferences sp;
	String username;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.uploadscreen);

			lblMessage = findViewById(R.id.lblMessage);
			txtName = findViewById(R.id.txtName);
			txtCaption = findViewById(R.id.txtCaption);
			btnUpload = findViewById(R.id.btnUpload);
			btnCancel = findViewById(R.id.btnCancel);

			btnUpload.setOnClickListener(this);
			btnCancel.setOnClickListener(this);

			// The device's Android ID is sent with each upload as the deviceid field.
			deviceID = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// getPreferences is private to this activity, and the name saved on the last upload is
			// filled in here each time it opens.
			sp = getPreferences(Activity.MODE_PRIVATE);
			username = sp.getString("username", null);
			if (username != null)
				txtName.setText(username);

			// A missing extra or an undecodable file throws inside this try, which shows the error
			// toast and leaves saveImageBytes null.
			Bitmap saveBitmap = BitmapFactory.decodeFile(getIntent()
					.getExtras().getString("file"));

			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 100 does not change the output.
			saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytesOut);
			byte[] imageBytes = bytesOut.toByteArray();
			saveImageBytes = Base64.encodeBytes(imageBytes);

		}

		catch (Exception e) {
			Toast.makeText(this, "Error creating upload activity",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnUpload:

			try{
			if (txtName.getText().toString().equals(""))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Upload comic");
				builder.setMessage("Please enter your name");
				builder.setPositiveButton("Ok",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								
							}
						});
				AlertDialog ad = builder.create();
				ad.show();
			} else {

				SharedPreferences.Editor ed = sp.edit();
				ed.putString("username", txtName.getText().toString());
				// commit writes synchronously, so the name is stored before the upload starts.
				ed.commit();
				
				if (!isNetworkConnected()) {
					Toast.makeText(this, "There is no internet connection",
							Toast.LENGTH_LONG).show();
					lblMessage.setText("There is no internet connection");
				} else {

					// The Base64 image text is the task's only parameter; the caption and name are
					// read from the fields when the task runs.
					new performBackgroundTask().execute(saveImageBytes);
				}
			}
		
			}
			catch(Exception exx)
			{
				Toast.makeText(this, "Error in upload",
						Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.btnCancel:
			finish();
			break;
		}
	}

	private String startUpload(String imageByteArray, String status,
			String deviceid, String username) {

		// http post
		String responseText = "";

		// The four values go out as URL-encoded form fields, with the caption sent under the name
		// status.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("image", imageByteArray));
		nameValuePairs.add(new BasicNameValuePair("status", status));
		nameValuePairs.add(new BasicNameValuePair("deviceid", deviceid));
		nameValuePairs.add(new BasicNameValuePair("username", username));

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://www.comic-upload.example/cac/file/index");

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();

			// convert response to string

			responseText = inputStreamToString(is).toString();
			is.close();
			// A new client is made for every upload, and shutting down its connection manager
			// releases its connections.
			httpclient.getConnectionManager().shutdown();

			Log.e("devlog", "Error in upload " + responseText);
		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());

			// Called from a background thread, so the toast is posted to the UI thread
			final String errorText = "Error in upload " + e.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), errorText,
							Toast.LENGTH_LONG).show();
				}
			});
			// Failures return text starting with "Error ", which onPostExecute uses to tell a
			// failed upload from a successful one.
			responseText = "Error " + e.toString();
		}
		return responseText;

	}

	/**
	 * readLine drops line breaks, so a multi-line response comes back joined into one line.
	 */
	private StringBuilder inputStreamToString(InputStream is)
			throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		while ((line = rd.readLine()) != null) {
			total.append(line);
		}

		// Return full string
		return total;
	}

	private class performBackgroundTask extends
			AsyncTask<String, Void, Void> {

		/**
		 * The task is constructed in onClick on the UI thread, which is where this dialog gets
		 * built.
		 */
		private ProgressDialog dialog = new ProgressDialog(UploadActivity.this);
		private String result;

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Please wait while uploading...");
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {

				result = startUpload(params[0], txtCaption.getText()
						.toString(), deviceID, txtName.getText().toString());
			} catch (Exception e) {
				Log.d("devlog", "performBackgroundTask:doInBackground: "
						+ e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {

				dialog.dismiss();
				// This runs on the UI thread after doInBackground, so it may touch views; a null
				// result, left when doInBackground's catch ran, ends up in the catch below.
				Toast.makeText(getApplicationContext(), result,
						Toast.LENGTH_LONG).show();
				lblMessage.setText(result);
				// A failed upload keeps the button, so it can be tried again.
				btnUpload.setEnabled(result.startsWith("Error "));
			} catch (Exception e) {
				Log.d("devlog", "performBackgroundTask:onPostExecute: "
						+ e.getMessage());

				Toast.makeText(getApplicationContext(), e.getMessage(),
						Toast.LENGTH_LONG).show();
				lblMessage.setText(e.getMessage());

			}
		}
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Any active network counts as connected, and the upload server itself is not checked.
		if (ni == null) {
			return false;
		} else
			return true;
	}

}
