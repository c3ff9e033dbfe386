package com.ralvavio.easylight.utils;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logging façade with pluggable outputs. Each line is prefixed with the location of the code that
 * logged it.
 * <p>
 * The two ints of _i/_w/_d/_e: {@code depth} is the number of wrapper frames between that code and
 * Slog (LogUtils passes 1 to skip itself); {@code trace} is how many further frames of the calling
 * chain to append (0 = none).
 * <p>
 * One shared instance exists from the start with the tag "Slog" and logcat output, so the static
 * {@link #i(String...)} works before anything has configured it.
 */
public class Slog {

    /** Where a log line goes. */
    public interface Type {
        void println(int priority, String tag, String msg);
    }

    public static class LogcatType implements Type {
        @Override
        public void println(int priority, String tag, String msg) {
            Log.println(priority, tag, msg);
        }
    }

    private static final Slog sSlog = new Slog();

    private volatile String mTag = "Slog";
    private final List<Type> mTypes = new CopyOnWriteArrayList<>();
    private boolean mDefaultType = true;

    private Slog() {
        mTypes.add(new LogcatType());
    }

    public static Slog get() {
        return sSlog;
    }

    public Slog setTag(String tag) {
        mTag = tag;
        return this;
    }

    /** The first type added replaces the default logcat output. */
    public synchronized Slog addType(Type type) {
        if (mDefaultType) {
            mTypes.clear();
            mDefaultType = false;
        }
        mTypes.add(type);
        return this;
    }

    public void _i(int depth, int trace, String... msg) {
        print(Log.INFO, depth, trace, msg);
    }

    public void _w(int depth, int trace, String... msg) {
        print(Log.WARN, depth, trace, msg);
    }

    public void _d(int depth, int trace, String... msg) {
        print(Log.DEBUG, depth, trace, msg);
    }

    public void _e(int depth, int trace, String... msg) {
        print(Log.ERROR, depth, trace, msg);
    }

    public static void i(String... msg) {
        sSlog.print(Log.INFO, 0, 0, msg);
    }

    /** Must be called straight from a public log method: frame 2 is then that method's caller. */
    private void print(int priority, int depth, int trace, String[] msg) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int first = 2 + depth;
        if (first < stack.length) {
            sb.append(location(stack[first])).append(' ');
        }
        if (msg != null) {
            for (int i = 0; i < msg.length; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(msg[i]);
            }
        }
        for (int i = first + 1; i <= first + trace && i < stack.length; i++) {
            sb.append("\n\tat ").append(location(stack[i]));
        }
        String line = sb.toString();
        for (Type type : mTypes) {
            type.println(priority, mTag, line);
        }
    }

    private static String location(StackTraceElement e) {
        String cls = e.getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName()
                + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
    }
}
