package com.velvevio.cacomic;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * The app's Application: it keeps itself at hand for code that has no Context of its own
 * (DataApi.getStorageName reads the app's settings through it), and connects the Parse screens to
 * the Parse server named in the app's settings, with an automatic anonymous user as the current user.
 */
public class CacomicApplication extends Application {
    public static CacomicApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ParseObject.registerSubclass(WallImage.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseUser.enableAutomaticUser();
        // The screens query by the current user, which must exist on the server for that.
        ParseUser.getCurrentUser().saveInBackground();
    }
}
