package com.aldevo.appcontrol;

import android.app.Application;
import android.content.Context;

/** The app's Application: it hands its context to the static helpers. */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
