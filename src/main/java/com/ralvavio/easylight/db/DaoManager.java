package com.ralvavio.easylight.db;

import android.content.Context;

import com.ralvavio.easylight.bean.DaoMaster;
import com.ralvavio.easylight.bean.DaoSession;

/**
 * Opens the app database once and keeps one DaoSession for the whole process, so every manager
 * shares its connection and its identity scope (a row read twice is the same object).
 */
public class DaoManager {
    private static final String DB_NAME = "easylight.db";
    private static DaoManager sInstance;

    private final DaoSession mDaoSession;

    private DaoManager(Context context) {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, DB_NAME) {
        };
        mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    /** Same lock as DaoUtils, so the managers and this instance are built one at a time. */
    public static DaoManager getInstance(Context context) {
        synchronized (DaoManager.class) {
            if (sInstance == null) {
                sInstance = new DaoManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }
}
