/*
 * Hands out one shared instance of each database manager, each created on first request with the
 * application context stored by init. init must therefore run before any getter, because a manager
 * is built with whatever mContext holds at that moment. All getters synchronize on the same class
 * object, so creating one manager briefly blocks creation of the others.
 */
package com.ralvavio.easylight.db;

import android.content.Context;

public class DaoUtils {
    private static DIYModeMannger mDIYModeMannger;
    private static DIYColorMannger mDIYColorMannger;
    private static BleDeviceManager mBleDeviceManager;
    private static BleGroupManager mBleGroupManager;
    private static SceneManager mSceneManager;
    /**
     * Kept static so the application context set in init stays available to every lazily built
     * manager.
     */
    public static Context mContext;

    public static void init(Context aContext){
        mContext = aContext.getApplicationContext();
    }


    public static DIYModeMannger getDIYModeManngerInstance(){
        // The outer null check avoids locking once the manager exists; the inner one stops a
        // thread that waited on the lock from building a second instance.
        if(mDIYModeMannger == null){
            synchronized (DaoManager.class){
                if(mDIYModeMannger==null){
                    mDIYModeMannger = new DIYModeMannger(mContext);
                }
            }
        }
            return mDIYModeMannger;
    }


    public static DIYColorMannger getDIYColorManngerInstance(){
        if(mDIYColorMannger == null){
            synchronized (DaoManager.class){
                if(mDIYColorMannger==null){
                    mDIYColorMannger = new DIYColorMannger(mContext);
                }
            }
        }
        return mDIYColorMannger;
    }

    public static BleDeviceManager getBleDeviceManagerInstance(){
        if (mBleDeviceManager == null){
            synchronized (DaoManager.class){
                if(mBleDeviceManager == null){
                    mBleDeviceManager = new BleDeviceManager(mContext);
                }
            }
        }
        return mBleDeviceManager;
    }


    public static BleGroupManager getBleGroupManagerInstance(){

        if(mBleGroupManager == null){
            synchronized (DaoManager.class){
                if(mBleGroupManager == null){
                    mBleGroupManager = new BleGroupManager(mContext);
                }
            }
        }
        return mBleGroupManager;

    }

    public static SceneManager getmSceneManagerInstance(){
        if(mSceneManager == null){
            synchronized (DaoManager.class){
                if(mSceneManager == null){
                    mSceneManager = new SceneManager(mContext);
                }
            }
        }
        return mSceneManager;
    }

}
