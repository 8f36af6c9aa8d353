package com.parse;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * STAND-IN for ParseUI's ParseImageView, which no registry serves: with only the members the app
 * calls. It fetches its file's bytes and shows them.
 */
public class ParseImageView extends ImageView {
    private ParseFile file;

    public ParseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParseFile(ParseFile file) {
        this.file = file;
    }

    public void loadInBackground(GetDataCallback callback) {
        file.getDataInBackground((data, e) -> {
            if (e == null) setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            callback.done(data, e);
        });
    }
}
