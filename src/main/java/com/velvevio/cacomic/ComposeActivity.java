package com.velvevio.cacomic;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvevio.cacomic.models.Post;
import com.velvevio.cacomic.service.DataApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The comic composer. Extras: "id" ("-1" for a new comic), "mode" ("offline" keeps the comic in
 * SQLite; "0" to "5" keep it online through DataApi, as drafts and published posts) and "post" (the
 * online comic opened from a list).
 *
 * The frames text holds a JSON array of frames, each an array of the stage's pieces with their
 * state: type, drawable by its name (a callout keeps its callout type), place, direction, text,
 * font, size, rotation, resize and matrix.
 */
public class ComposeActivity extends AppCompatActivity implements DataApi.DataApiCallback {
    static final int STAGE_WIDTH = 300;
    static final int STAGE_HEIGHT = 270;
    static final int VERSION_CODE = 1;

    StripView stripView;
    EditText txtTitle;
    EditText txtHashtag;
    Button btnSave;
    Button btnPublish;

    String id;
    String mode;
    Post post;
    Post pending;
    boolean publishing;
    DBTools dbTools;
    DataApi dataApi;
    SharedPreferences sharedPreferences;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose);
        txtTitle = findViewById(R.id.txtTitle);
        txtHashtag = findViewById(R.id.txtHashtag);
        btnSave = findViewById(R.id.btnSave);
        btnPublish = findViewById(R.id.btnPublish);

        stripView = new StripView(this, findViewById(R.id.toolbar), findViewById(R.id.toolbarResize),
                findViewById(R.id.toolbarRotate), findViewById(R.id.toolbarMove), STAGE_WIDTH, STAGE_HEIGHT);
        float scale = getResources().getDisplayMetrics().density;
        ((FrameLayout) findViewById(R.id.stage)).addView(stripView, new FrameLayout.LayoutParams(
                (int) (STAGE_WIDTH * scale + 0.5f), (int) (STAGE_HEIGHT * scale + 0.5f)));

        id = getIntent().getStringExtra("id");
        mode = getIntent().getStringExtra("mode");
        post = getIntent().getParcelableExtra("post");
        dbTools = new DBTools(this);
        dataApi = new DataApi();
        dataApi.setApiCallback(this);
        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        dialog = new ProgressDialog(this);

        if ("offline".equals(mode)) {
            btnPublish.setVisibility(View.GONE);
            if (!"-1".equals(id)) {
                HashMap<String, String> info = dbTools.getComicInfo(id);
                txtTitle.setText(info.get("title"));
                showFrames(info.get("frames"));
            }
        } else if (post != null) {
            txtTitle.setText(post.title);
            txtHashtag.setText(post.hashtag);
            dialog.setMessage("Opening comic...");
            dialog.show();
            dataApi.getPostBody(this, post, sharedPreferences.getString("idToken", null));
        }

        btnSave.setOnClickListener(v -> save());
        btnPublish.setOnClickListener(v -> publish());
    }

    /** The stage's pieces as the frames text. */
    String framesText() {
        JSONArray frame = new JSONArray();
        try {
            for (StripObject so : stripView.getStripObjects()) {
                if (so.getDeleted()) continue;
                JSONObject piece = new JSONObject();
                piece.put("type", so.getObjectType());
                if (so.getObjectType() == 4) {
                    piece.put("callout", so.getResourceID());
                } else if (so.getResourceID() != 0) {
                    piece.put("drawable", getResources().getResourceEntryName(so.getResourceID()));
                }
                piece.put("x", so.getX());
                piece.put("y", so.getY());
                piece.put("direction", so.getDirection());
                piece.put("text", so.getSpeechtext());
                piece.put("font", so.getFontname());
                piece.put("size", so.getFontsize());
                piece.put("rotate", so.getRotatevalue());
                piece.put("resize", so.getResizevalue());
                piece.put("matrix", so.getMatrix());
                frame.put(piece);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new JSONArray().put(frame).toString();
    }

    /** Puts the last frame of a frames text on the stage. */
    void showFrames(String frames) {
        if (frames == null || frames.isEmpty()) return;
        try {
            JSONArray all = new JSONArray(frames);
            JSONArray frame = all.getJSONArray(all.length() - 1);
            stripView.clear();
            for (int i = 0; i < frame.length(); i++) {
                JSONObject p = frame.getJSONObject(i);
                int type = p.getInt("type");
                if (type == 4) {
                    stripView.addCalloutAtPos(p.getInt("x"), p.getInt("y"), p.getString("text"), p.getInt("callout"),
                            p.getString("font"), (float) p.getDouble("size"));
                } else {
                    int drawable = getResources().getIdentifier(p.optString("drawable"), "drawable", getPackageName());
                    stripView.addAtPos(null, drawable, type, p.getInt("x"), p.getInt("y"), p.getInt("direction"), -1,
                            p.getInt("rotate"), (float) p.getDouble("resize"));
                }
                stripView.getStripObjects().get(i).setMatrix(p.getString("matrix"));
            }
        } catch (JSONException e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void save() {
        if ("offline".equals(mode)) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            HashMap<String, String> values = new HashMap<>();
            values.put("title", txtTitle.getText().toString());
            values.put("frames", framesText());
            values.put("createdAt", now);
            values.put("updatedAt", now);
            values.put("comicWidth", String.valueOf(STAGE_WIDTH));
            values.put("comicHeight", String.valueOf(STAGE_HEIGHT));
            values.put("versionCode", String.valueOf(VERSION_CODE));
            if ("-1".equals(id)) {
                dbTools.insertComic(values);
            } else {
                values.put("comicId", id);
                dbTools.updateComic(values);
            }
            Toast.makeText(this, "Comic saved", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Online: a draft of the current user; the user's own draft is saved over, anything else
        // becomes a new draft.
        publishing = false;
        pending = newPost();
        String draftKey = "5".equals(mode) && post != null ? post.key : null;
        dialog.setMessage("Saving draft...");
        dialog.show();
        dataApi.savePost(this, pending.uid, draftKey, pending, idToken());
    }

    /** Uploads the strip image, then writes comics-header, comics-body and user-comics. */
    private void publish() {
        publishing = true;
        pending = newPost();
        dialog.setMessage("Publishing...");
        dialog.show();
        dataApi.getAccessToken(this);
    }

    private Post newPost() {
        return new Post(sharedPreferences.getString("localId", null), sharedPreferences.getString("username", null),
                txtHashtag.getText().toString(), txtTitle.getText().toString(), framesText(),
                getResources().getDisplayMetrics().density, null, null, STAGE_WIDTH, STAGE_HEIGHT, VERSION_CODE, 1);
    }

    private String idToken() {
        return sharedPreferences.getString("idToken", null);
    }

    private byte[] stripImage() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, stripView.getWidth()), Math.max(1, stripView.getHeight()),
                Bitmap.Config.ARGB_8888);
        stripView.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Ends a save: true when error stopped it. */
    private boolean failed(String error) {
        if (error == null) return false;
        dialog.dismiss();
        Toast.makeText(this, "Error: " + error, Toast.LENGTH_LONG).show();
        return true;
    }

    private void done(String message) {
        dialog.dismiss();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void displayPostBody(String error, Post result) {
        dialog.dismiss();
        if (error != null) {
            Toast.makeText(this, "Error: " + error, Toast.LENGTH_LONG).show();
            return;
        }
        showFrames(result.body);
    }

    @Override
    public void savePostCompleted(String error, String key) {
        if (failed(error)) return;
        dataApi.saveComicsBody(this, key, pending, idToken());
    }

    @Override
    public void getAccessTokenCompleted(String error, String accessToken) {
        if (failed(error)) return;
        String path = "comicstrips/" + pending.uid + "/" + System.currentTimeMillis() + ".png";
        dataApi.uploadFile(this, stripImage(), path, accessToken, "comicstrip");
    }

    @Override
    public void uploadFileCompleted(String error, String downloadUrl) {
        if (failed(error)) return;
        pending.imageURL = downloadUrl;
        pending.comicstripURL = downloadUrl;
        dataApi.saveComicsHeader(this, pending, idToken());
    }

    @Override
    public void saveComicsHeaderCompleted(String error, String key) {
        if (failed(error)) return;
        dataApi.saveComicsBody(this, key, pending, idToken());
    }

    @Override
    public void saveComicsBodyCompleted(String error, String key) {
        if (failed(error)) return;
        if (publishing) {
            dataApi.saveUserComics(this, key, pending, idToken());
        } else {
            done("Draft saved");
        }
    }

    @Override
    public void saveUserComicsCompleted(String error, String key) {
        if (failed(error)) return;
        done("Comic published");
    }
}
