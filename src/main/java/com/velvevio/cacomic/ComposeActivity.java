/*
 * Builds a comic on a StripView stage one frame at a time: earlier frames sit as JSON in frames,
 * the stage is always the last frame, and allFrames joins both whenever the comic is saved,
 * exported or drawn. On open, a frames text from SQLite, a Parse "Comic8" object or DataApi's post
 * body goes through showFrames. Saving branches on mode into a SQLite insert or update, a Parse
 * save, or a chain of DataApi calls whose callbacks each hand on to the next call. That chain
 * shares pending and publishing, so both are set before its first call, and any failing step ends
 * it through failed.
 */
package com.velvevio.cacomic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.velvevio.cacomic.models.Post;
import com.velvevio.cacomic.service.DataApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The comic composer. Extras: "id" ("-1" or none for a new comic, or the Parse object id of a comic),
 * "mode" ("offline" keeps the comic in SQLite; "0" to "5" keep it online through DataApi, as drafts
 * and published posts; "online", or no mode, keep it on Parse as a "Comic8" object) and "post" (the
 * DataApi comic opened from a list).
 *
 * The frames text holds a JSON array of frames, each an array of the stage's pieces with their
 * state: type, drawable by its name in Common's catalogue (a callout keeps its callout type, a
 * custom image its name, link and row), place, direction, text, font, size, rotation, resize and
 * matrix. The stage holds the last frame; "Next frame" keeps it and goes on from it (StripView
 * counts people for three frames at most).
 */
public class ComposeActivity extends AppCompatActivity implements DataApi.DataApiCallback {
    /**
     * Stage size in dp; onCreate scales it by display density, so with density 2 the view is
     * (int)(300*2+0.5) = 600 by 540 pixels. Both numbers are also stored with each saved comic.
     */
    static final int STAGE_WIDTH = 300;
    static final int STAGE_HEIGHT = 270;
    /**
     * Stored with each offline comic and each Post.
     */
    static final int VERSION_CODE = 1;
    /**
     * The Next frame check refuses when kept frames plus the stage would reach this: with 0 or 1
     * kept frames it goes on, with 2 kept (2+1 >= 3) it stops, so a comic has three frames at
     * most.
     */
    static final int MAX_FRAMES = 3;
    /**
     * Request codes for startActivityForResult; onActivityResult picks its branch by them.
     */
    static final int SELECT_ART = 1;
    static final int TEXT = 2;
    static final int CUSTOM_IMAGE = 3;
    static final int EXPORT = 4;

    StripView stripView;
    EditText txtTitle;
    EditText txtHashtag;
    Button btnSave;
    Button btnPublish;

    Panel toolbar;
    Panel toolbarResize;
    Panel toolbarRotate;
    Panel toolbarMove;
    /** The frames before the one on the stage. */
    JSONArray frames = new JSONArray();

    /**
     * "-1" marks a new comic; any other value is a SQLite row id or a Parse object id, depending
     * on mode.
     */
    String id;
    String mode;
    Post post;
    /**
     * The Post built by save or publish; every DataApi callback in the chain reads this same
     * object.
     */
    Post pending;
    /**
     * Set only after a Parse comic has been opened; saveOnParse saves over it only when it belongs
     * to the current user.
     */
    ParseObject parseComic;
    /**
     * Read in saveComicsBodyCompleted: true goes on to saveUserComics, false ends as a saved
     * draft.
     */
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

        // frame() turns resource ids into names through Common.idMap, so the map must be loaded
        // before anything is saved.
        if (Common.idMap == null) Common.loadIdMap();
        toolbar = findViewById(R.id.toolbar);
        toolbarResize = findViewById(R.id.toolbarResize);
        toolbarRotate = findViewById(R.id.toolbarRotate);
        toolbarMove = findViewById(R.id.toolbarMove);
        // The toolbars are passed into the StripView, so they have to be looked up before the
        // stage is made.
        stripView = newStage();
        float scale = getResources().getDisplayMetrics().density;
        ((FrameLayout) findViewById(R.id.stage)).addView(stripView, new FrameLayout.LayoutParams(
                (int) (STAGE_WIDTH * scale + 0.5f), (int) (STAGE_HEIGHT * scale + 0.5f)));

        id = getIntent().getStringExtra("id");
        if (id == null) id = "-1"; // a missing "id" is a new comic
        mode = getIntent().getStringExtra("mode");
        post = getIntent().getParcelableExtra("post");
        dbTools = new DBTools(this);
        dataApi = new DataApi();
        dataApi.setApiCallback(this);
        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        dialog = new ProgressDialog(this);

        // Offline is checked first, and the post branch is only reached for a mode other than
        // "offline", "online" or none, so a post extra is ignored in the other modes.
        if ("offline".equals(mode)) {
            btnPublish.setVisibility(View.GONE);
            if (!"-1".equals(id)) {
                HashMap<String, String> info = dbTools.getComicInfo(id);
                txtTitle.setText(info.get("title"));
                showFrames(info.get("frames"));
            }
        } else if (onParse()) {
            btnPublish.setVisibility(View.GONE);
            if (!"-1".equals(id)) {
                dialog.setMessage("Opening comic...");
                dialog.show();
                // The dialog is dismissed on both outcomes; on failure the stage stays empty and
                // parseComic stays null, so a later save makes a new comic.
                ParseQuery.getQuery("Comic8").getInBackground(id, (comic, e) -> {
                    dialog.dismiss();
                    if (e != null) {
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    parseComic = comic;
                    txtTitle.setText(comic.getString("title"));
                    showFrames(comic.getString("frames"));
                });
            }
        } else if (post != null) {
            txtTitle.setText(post.title);
            txtHashtag.setText(post.hashtag);
            dialog.setMessage("Opening comic...");
            dialog.show();
            // The body arrives in displayPostBody, which dismisses the dialog and opens the
            // frames.
            dataApi.getPostBody(this, post, sharedPreferences.getString("idToken", null));
        }

        btnSave.setOnClickListener(v -> save());
        btnPublish.setOnClickListener(v -> publish());
        setUpTools();
    }

    private boolean onParse() {
        return mode == null || mode.equals("online");
    }

    private StripView newStage() {
        return new StripView(this, toolbar, toolbarResize, toolbarRotate, toolbarMove, STAGE_WIDTH, STAGE_HEIGHT);
    }

    private void setUpTools() {
        findViewById(R.id.btnCharacter).setOnClickListener(v -> selectArt(SelectionRecyclerViewAdapter.CHARACTERS, 0));
        findViewById(R.id.btnBackground).setOnClickListener(v -> selectArt(SelectionRecyclerViewAdapter.BACKGROUNDS, 0));
        findViewById(R.id.btnArt).setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Add art")
                .setItems(new String[]{"Objects", "Memes", "Effects", "Faces"}, (d, which) ->
                        selectArt(SelectionRecyclerViewAdapter.OBJECTS + which, 0)).show());
        findViewById(R.id.btnCallout).setOnClickListener(v ->
                startActivityForResult(new Intent(this, TextInputActivity.class), TEXT));
        findViewById(R.id.btnMyImages).setOnClickListener(v -> startActivityForResult(new Intent(this, CustomImageList.class)
                .putExtra("mode", "3").putExtra("imageType", "10").putExtra("imageUrl", "").putExtra("linkedImage", ""), CUSTOM_IMAGE));
        findViewById(R.id.btnOtherImages).setOnClickListener(v -> startActivityForResult(
                new Intent(this, CustomImageListMaster.class).putExtra("imageType", "10"), CUSTOM_IMAGE));

        findViewById(R.id.btnPose).setOnClickListener(v -> {
            // Only type 1 pieces, the ones added as characters in onActivityResult, can change
            // pose; the selected resource id is passed on as the sub-type.
            if (stripView.getSelectedObjectType() == 1) {
                selectArt(SelectionRecyclerViewAdapter.POSES, stripView.getSelectedResourceID());
            }
        });
        findViewById(R.id.btnEditText).setOnClickListener(v -> {
            // Type 4 is a callout. The text editor gets its index and fixedpos, so the TEXT result
            // replaces that callout in place at its x and y.
            if (stripView.getSelectedObjectType() != 4) return;
            StripObject callout = stripView.getSelectedObject();
            startActivityForResult(new Intent(this, TextInputActivity.class).putExtra("text", callout.getSpeechtext().trim())
                    .putExtra("index", stripView.getSelectedID() - 1).putExtra("fixedpos", true)
                    .putExtra("x", callout.getX()).putExtra("y", callout.getY()), TEXT);
        });
        findViewById(R.id.btnMove).setOnClickListener(v -> {
            // getSelectedID is one higher than the index that selectObject and getStripObjects
            // take, hence the minus one here and at the text edit.
            stripView.selectObject(stripView.getSelectedID() - 1);
            show(toolbarMove);
        });
        findViewById(R.id.btnMoveDone).setOnClickListener(v -> stripView.releaseObject());
        SeekBar seekResize = findViewById(R.id.seekResize);
        findViewById(R.id.btnResize).setOnClickListener(v -> {
            seekResize.setProgress((int) stripView.getResizeValue());
            show(toolbarResize);
        });
        // Resizing never goes below 10, even with the bar at 0.
        seekResize.setOnSeekBarChangeListener(changes(p -> stripView.resize(Math.max(10, p), Math.max(10, p))));
        SeekBar seekRotate = findViewById(R.id.seekRotate);
        findViewById(R.id.btnRotate).setOnClickListener(v -> {
            seekRotate.setProgress(stripView.getRotateValue());
            show(toolbarRotate);
        });
        seekRotate.setOnSeekBarChangeListener(changes(p -> stripView.rotate(p)));
        findViewById(R.id.btnFlip).setOnClickListener(v -> stripView.flip());
        findViewById(R.id.btnFront).setOnClickListener(v -> stripView.bringToFront());
        // Sending back and deleting also drop the selection, so no toolbar acts on a piece that
        // has moved or gone.
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            stripView.sendToBack();
            stripView.releaseObject();
        });
        findViewById(R.id.btnDelete).setOnClickListener(v -> {
            stripView.remove();
            stripView.releaseObject();
        });

        findViewById(R.id.btnUndo).setOnClickListener(v -> stripView.undo());
        findViewById(R.id.btnRedo).setOnClickListener(v -> stripView.redo());
        findViewById(R.id.btnNextFrame).setOnClickListener(v -> {
            // Frames after the stage are counted as kept frames plus one.
            if (frames.length() + 1 >= MAX_FRAMES) {
                Toast.makeText(this, "A comic has at most " + MAX_FRAMES + " frames", Toast.LENGTH_SHORT).show();
                return;
            }
            // The stage is stored before it is emptied, so the kept frame holds its pieces as they
            // stood.
            frames.put(frame(stripView));
            stripView.removeAll();
            stripView.releaseObject();
        });
        findViewById(R.id.btnExport).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ExportImage.class), EXPORT));
    }

    private void selectArt(int type, int subType) {
        startActivityForResult(new Intent(this, TCSelectActivity.class).putExtra("selectionType", type)
                .putExtra("selectionSubType", subType), SELECT_ART);
    }

    /** Shows one of the selected piece's extra toolbars, keeping the main one. */
    private void show(Panel panel) {
        // Each extra toolbar is shown only when it is the one asked for; the other two are hidden.
        toolbarResize.setVisibility(panel == toolbarResize ? View.VISIBLE : View.GONE);
        toolbarRotate.setVisibility(panel == toolbarRotate ? View.VISIBLE : View.GONE);
        toolbarMove.setVisibility(panel == toolbarMove ? View.VISIBLE : View.GONE);
    }

    private interface Progress {
        void changed(int progress);
    }

    /**
     * Only drags by the user reach the stage; the setProgress calls made when a toolbar opens
     * report fromUser false, so loading the current value does not resize or rotate the piece
     * again.
     */
    private static SeekBar.OnSeekBarChangeListener changes(Progress progress) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) progress.changed(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result changes nothing, and the stage is not redrawn.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == SELECT_ART) {
            int drawable = data.getIntExtra("drawable", 0);
            // CHARACTERS, POSES and BACKGROUNDS each have their own action; every other selection
            // type, such as objects, memes, effects and faces, is added as a type 2 piece.
            switch (data.getIntExtra("selectionType", 0)) {
                case SelectionRecyclerViewAdapter.CHARACTERS:
                    stripView.add(drawable, 1);
                    break;
                case SelectionRecyclerViewAdapter.POSES:
                    stripView.setAction(drawable);
                    break;
                case SelectionRecyclerViewAdapter.BACKGROUNDS:
                    stripView.setMovingBackground(drawable);
                    break;
                default:
                    stripView.add(drawable, 2);
            }
        } else if (requestCode == TEXT) {
            // An index of -1 means a new callout with callout type 0; otherwise the edited callout
            // keeps its own type, read from its resource id.
            int index = data.getIntExtra("index", -1);
            int calloutType = index == -1 ? 0 : stripView.getStripObjects().get(index).getResourceID();
            stripView.addCallout(index, data.getStringExtra("speechtext"), calloutType, data.getStringExtra("fontname"),
                    data.getFloatExtra("fontsize", 14), data.getBooleanExtra("fixedpos", false),
                    data.getIntExtra("x", 0), data.getIntExtra("y", 0));
        } else if (requestCode == CUSTOM_IMAGE) {
            String url = data.getStringExtra("imageURL");
            // A custom image is placed 20 dp from the stage's top-left corner, e.g. 60 px at
            // density 3.
            int margin = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
            // imageType arrives as text and is parsed here; a missing or non-numeric value throws.
            stripView.addImageAtPos(dbTools.getImage(url), data.getIntExtra("id", 0), Integer.parseInt(data.getStringExtra("imageType")),
                    margin, margin, 1, -1, 0, 100f, url, data.getStringExtra("linkedImage"));
        } else if (requestCode == EXPORT) {
            export(data);
        }
        stripView.invalidate();
    }

    /** Writes the strip (PNG, frames side by side) or the frames (animated GIF) into the chosen folder. */
    private void export(Intent choice) {
        boolean gif = "gif".equals(choice.getStringExtra("save_type"));
        File folder = Environment.getExternalStoragePublicDirectory(choice.getStringExtra("save_location"));
        File file = new File(folder, choice.getStringExtra("filename") + (gif ? ".gif" : ".png"));
        // allFrames always ends with the stage, so there is at least one frame and the GIF encoder
        // is always created before finishEncoding.
        JSONArray all = allFrames();
        try {
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                if (gif) {
                    GifEncoder encoder = null;
                    // One delay, taken from the chosen label, is used for every frame.
                    ImageOptions options = new ImageOptions().setDelay(delayMillis(choice.getStringExtra("frame_delay")), TimeUnit.MILLISECONDS);
                    for (int i = 0; i < all.length(); i++) {
                        Bitmap frame = render(all.getJSONArray(i));
                        // The GIF takes the size of the first frame; each frame comes from a new
                        // stage of the same size.
                        if (encoder == null) encoder = new GifEncoder(out, frame.getWidth(), frame.getHeight(), 0);
                        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
                        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                        encoder.addImage(pixels, frame.getWidth(), options);
                    }
                    encoder.finishEncoding();
                } else {
                    strip(all).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            Toast.makeText(this, "Saved " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException | JSONException e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** ExportImage's delay labels: "0", "500 ms", "1 second", "2 seconds", "3 seconds". */
    static long delayMillis(String label) {
        // "500 ms" gives 500, "2 seconds" gives 2 * 1000 = 2000, and "0" has no unit and gives 0.
        String[] parts = label.split(" ");
        long n = Long.parseLong(parts[0]);
        return parts.length > 1 && parts[1].startsWith("second") ? n * 1000 : n;
    }

    /** Draws one frame on a stage of its own. */
    private Bitmap render(JSONArray frame) throws JSONException {
        // A separate stage is used so the live stage, its selection and its undo history are left
        // untouched.
        StripView stage = newStage();
        showFrame(stage, frame);
        Bitmap bitmap = Bitmap.createBitmap(stage.getWidth(), stage.getHeight(), Bitmap.Config.ARGB_8888);
        stage.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The frames text: the kept frames and the stage. */
    String framesText() {
        return allFrames().toString();
    }

    private JSONArray allFrames() {
        try {
            // Copying frames through its text keeps put from adding the stage to the kept frames
            // themselves.
            return new JSONArray(frames.toString()).put(frame(stripView));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pieces of a stage with their state. */
    private JSONArray frame(StripView stage) {
        JSONArray frame = new JSONArray();
        try {
            for (StripObject so : stage.getStripObjects()) {
                // Pieces flagged deleted are left out of the stored frame.
                if (so.getDeleted()) continue;
                JSONObject piece = new JSONObject();
                int type = so.getObjectType();
                piece.put("type", type);
                // A callout keeps its callout type, custom image types 10 to 13 keep their row id,
                // and every other piece is stored by drawable name, which showFrame maps back
                // through drawableNamed.
                if (type == 4) {
                    piece.put("callout", so.getResourceID());
                } else if (type >= 10 && type <= 13) {
                    piece.put("id", so.getResourceID());
                } else {
                    piece.put("drawable", Common.idMap.get(so.getResourceID()));
                }
                piece.put("x", so.getX());
                piece.put("y", so.getY());
                piece.put("direction", so.getDirection());
                // For custom images, the speech text and font name hold the image link and the
                // linked image; showFrame reads them back from "text" and "font".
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
        return frame;
    }

    /** Opens a frames text: its last frame on the stage, the others kept. */
    void showFrames(String text) {
        // A null or empty text leaves the stage and the kept frames as they are.
        if (text == null || text.isEmpty()) return;
        try {
            // An empty array fails on getJSONArray(-1) below and ends in the error toast.
            JSONArray all = new JSONArray(text);
            frames = new JSONArray();
            for (int i = 0; i < all.length() - 1; i++) frames.put(all.getJSONArray(i));
            showFrame(stripView, all.getJSONArray(all.length() - 1));
            // removeAll is called once for each kept frame, as if those frames had been made with
            // Next frame, so the stage sees the same number of calls.
            for (int i = 0; i < frames.length(); i++) stripView.removeAll();
        } catch (JSONException e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showFrame(StripView stage, JSONArray frame) throws JSONException {
        // The stage is cleared first, so the i-th piece added below is the i-th strip object that
        // receives its matrix.
        stage.clear();
        for (int i = 0; i < frame.length(); i++) {
            JSONObject p = frame.getJSONObject(i);
            int type = p.getInt("type");
            int x = p.getInt("x"), y = p.getInt("y"), rotate = p.getInt("rotate");
            float resize = (float) p.getDouble("resize");
            if (type == 4) {
                stage.addCalloutAtPos(x, y, p.getString("text"), p.getInt("callout"), p.getString("font"), (float) p.getDouble("size"));
            } else if (type >= 10 && type <= 13) {
                String url = p.getString("text");
                stage.addImageAtPos(dbTools.getImage(url), p.getInt("id"), type, x, y, p.getInt("direction"), -1, rotate, resize,
                        url, p.getString("font"));
            } else {
                stage.addAtPos(null, SelectionRecyclerViewAdapter.drawableNamed(p.getString("drawable")), type, x, y,
                        p.getInt("direction"), -1, rotate, resize);
            }
            stage.getStripObjects().get(i).setMatrix(p.getString("matrix"));
        }
        // Undo history is cleared so undo cannot take back the pieces just loaded.
        stage.clearUndoHistory();
    }

    private void save() {
        if ("offline".equals(mode)) {
            // The same local timestamp goes into both createdAt and updatedAt.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            HashMap<String, String> values = new HashMap<>();
            values.put("title", txtTitle.getText().toString());
            values.put("frames", framesText());
            values.put("createdAt", now);
            values.put("updatedAt", now);
            values.put("comicWidth", String.valueOf(STAGE_WIDTH));
            values.put("comicHeight", String.valueOf(STAGE_HEIGHT));
            values.put("versionCode", String.valueOf(VERSION_CODE));
            // A new comic gets a row; an existing one is updated through its comicId.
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
        if (onParse()) {
            saveOnParse();
            return;
        }
        // Online: a draft of the current user; the user's own draft is saved over, anything else
        // becomes a new draft.
        publishing = false;
        pending = newPost();
        // The opened post's key is passed only in mode "5"; in every other case the key is null.
        String draftKey = "5".equals(mode) && post != null ? post.key : null;
        dialog.setMessage("Saving draft...");
        dialog.show();
        // The answer arrives in savePostCompleted, which goes on to saveComicsBody.
        dataApi.savePost(this, pending.uid, draftKey, pending, idToken());
    }

    /**
     * Saves the comic as a "Comic8" object: the user's own comic in place, anything else as a new
     * one. The automatic user is saved first, so that its name is the comic's author.
     */
    private void saveOnParse() {
        dialog.setMessage("Saving comic...");
        dialog.show();
        ParseUser user = ParseUser.getCurrentUser();
        // The comic is saved only once the user save has succeeded; a failure ends here with a
        // toast.
        user.saveInBackground(userError -> {
            if (failed(userError == null ? null : userError.getMessage())) return;
            // Ownership is decided by comparing object ids, so a comic with no user is never saved
            // over.
            boolean mine = parseComic != null && parseComic.getParseUser("user") != null
                    && user.getObjectId().equals(parseComic.getParseUser("user").getObjectId());
            ParseObject comic = mine ? parseComic : new ParseObject("Comic8");
            // Likes start at 0 only on a new comic, so saving over an own comic keeps its count.
            if (!mine) comic.put("likes", 0);
            comic.put("title", txtTitle.getText().toString());
            comic.put("author", user.getUsername());
            comic.put("user", user);
            // The strip image is drawn again from every frame on each save.
            comic.put("image", new ParseFile("comic.png", stripImage()));
            comic.put("frames", framesText());
            comic.saveInBackground(e -> {
                if (!failed(e == null ? null : e.getMessage())) done("Comic saved");
            });
        });
    }

    /** Uploads the strip image, then writes comics-header, comics-body and user-comics. */
    private void publish() {
        // Set before the first call, because saveComicsBodyCompleted reads it to choose the last
        // step.
        publishing = true;
        pending = newPost();
        dialog.setMessage("Publishing...");
        dialog.show();
        // The chain goes on in getAccessTokenCompleted, then uploadFileCompleted,
        // saveComicsHeaderCompleted, saveComicsBodyCompleted and saveUserComicsCompleted.
        dataApi.getAccessToken(this);
    }

    private Post newPost() {
        // The frame count is the kept frames plus the stage, e.g. 2 kept frames give 3.
        return new Post(sharedPreferences.getString("localId", null), sharedPreferences.getString("username", null),
                txtHashtag.getText().toString(), txtTitle.getText().toString(), framesText(),
                getResources().getDisplayMetrics().density, null, null, STAGE_WIDTH, STAGE_HEIGHT, VERSION_CODE,
                frames.length() + 1);
    }

    private String idToken() {
        return sharedPreferences.getString("idToken", null);
    }

    private byte[] stripImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            strip(allFrames()).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The frames side by side. */
    private Bitmap strip(JSONArray all) throws JSONException {
        Bitmap strip = null;
        for (int i = 0; i < all.length(); i++) {
            Bitmap frame = render(all.getJSONArray(i));
            // The strip is as wide as one frame times the frame count, e.g. 3 frames of 600 px
            // give 1800 px, and as tall as one frame.
            if (strip == null) strip = Bitmap.createBitmap(frame.getWidth() * all.length(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(strip).drawBitmap(frame, frame.getWidth() * i, 0, null);
        }
        return strip;
    }

    /** Ends a save: true when error stopped it. */
    private boolean failed(String error) {
        // A null error lets the chain go on; any message dismisses the dialog, shows the error and
        // stops the chain.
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
        // The draft chain joins the publish chain here, so both end in saveComicsBodyCompleted,
        // where publishing tells them apart.
        dataApi.saveComicsBody(this, key, pending, idToken());
    }

    @Override
    public void getAccessTokenCompleted(String error, String accessToken) {
        if (failed(error)) return;
        // The upload path holds the user's uid and the current time in milliseconds, so each
        // publish gets its own file name.
        String path = "comicstrips/" + pending.uid + "/" + System.currentTimeMillis() + ".png";
        dataApi.uploadFile(this, stripImage(), path, accessToken, "comicstrip");
    }

    @Override
    public void uploadFileCompleted(String error, String downloadUrl) {
        if (failed(error)) return;
        // The same uploaded link is used for both the image and the comic strip fields of the
        // post.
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
