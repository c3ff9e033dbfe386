package com.ralvavio.easylight.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Locale;

public class Utils {
    /** Buttons ignore taps closer than this. */
    private static final long CLICK_INTERVAL = 500;
    /** Streamed colour writes go out at most this often; below the mic loop's 100 ms. */
    private static final long SPACE_INTERVAL = 80;

    private static long sLastClickTime;
    private static long sLastSpaceTime;

    /** True when a tap follows the last accepted one within CLICK_INTERVAL. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - sLastClickTime < CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    /** True when a write follows the last accepted one within SPACE_INTERVAL: skip it. */
    public static synchronized boolean isFastDoubleSpace() {
        long now = SystemClock.elapsedRealtime();
        if (now - sLastSpaceTime < SPACE_INTERVAL) {
            return true;
        }
        sLastSpaceTime = now;
        return false;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** No name pattern is known for the lights, so any device that advertises a name counts. */
    public static boolean matchingDeviceName(String name) {
        return !TextUtils.isEmpty(name);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Milliseconds as "mm:ss". */
    public static String toTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** A 0..1 level as a whole percent, rounded so percent -> 0..255 -> percent keeps its value. */
    public static int ww2Int(double level) {
        return (int) Math.round(level * 100);
    }
}
