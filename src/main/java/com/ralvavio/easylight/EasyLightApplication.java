package com.ralvavio.easylight;

import android.app.Application;

import com.ralvavio.easylight.db.DaoUtils;

/**
 * The app's start: opens the database that every manager in db/ works on.
 */
public class EasyLightApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DaoUtils.init(this);
    }
}
