package com.velvevio.cacomic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.parse.ParseTesting;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app's Application in the tests (robolectric.properties): Robolectric grants no manifest
 * permissions, and Parse's static state is dropped between tests.
 */
public class TestCacomicApplication extends CacomicApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseTesting.destroy();
    }
}
