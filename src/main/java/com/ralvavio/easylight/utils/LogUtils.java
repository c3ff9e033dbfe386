/*
 * Routes log messages to a single shared Slog instance tagged "easylight" that writes to logcat.
 * Each method forwards its messages only while isOpen is true, and isOpen starts false, so nothing
 * is logged unless it is switched on.
 */
package com.ralvavio.easylight.utils;

public class LogUtils {
    static boolean isOpen = false;

    static Slog sSlog = Slog.get().setTag("easylight").addType(new Slog.LogcatType());

    public static void i(String... msg) {
        if (isOpen) {
            sSlog._i(1, 0, msg);
        }
    }

    public static void w(String... msg) {
        if (isOpen) {
            sSlog._w(1, 0, msg);
        }
    }

    public static void d(String... msg) {
        if (isOpen) {
            sSlog._d(1, 0, msg);
        }
    }

    public static void e(String... msg) {
        if (isOpen) {
            sSlog._e(1, 0, msg);
        }
    }
}
