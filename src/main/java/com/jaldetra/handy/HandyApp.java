package com.jaldetra.handy;

import android.app.Application;

/**
 * Process-wide init: schedules the widget's periodic refresh as soon as the
 * process starts, even before the login screen has ever been opened.
 */
public class HandyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every process start, so scheduling is repeated each time the process is created.
        RefreshWorker.schedule(this);
    }
}
