package com.velvevio.cacomic;

import android.app.Application;

/**
 * The app's Application: it keeps itself at hand for code that has no Context of its own
 * (DataApi.getStorageName reads the app's settings through it).
 */
public class CacomicApplication extends Application {
    public static CacomicApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
