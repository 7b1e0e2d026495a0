package com.taltatia.mobile.tracker;

import android.app.Activity;
import android.app.Application;

/**
 * The application named in the manifest. SplashActivity asks it for the app open ad before the
 * main screen opens.
 */
public class MyApplication extends Application {

    public interface AppOpenAdCallback {
        void onComplete();
    }

    /**
     * The ad service serves no app open ad here, so the caller goes on at once.
     */
    public void showAppOpenAd(Activity activity, AppOpenAdCallback callback) {
        callback.onComplete();
    }
}
