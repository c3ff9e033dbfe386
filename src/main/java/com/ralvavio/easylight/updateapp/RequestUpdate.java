/*
 * requestUpdate starts a background thread that reads the version from the URL in the system
 * property, or from the default. It then posts a success message carrying the version, or a
 * failure message, to a handler on the main looper. The handler's callback shows the dialog on
 * success and only logs on failure. The network work thus stays off the main thread, and the
 * dialog is built on it. Each call starts its own thread and request.
 */
package com.ralvavio.easylight.updateapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.utils.Constants;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server for the newest version name (its plain-text body) and, when it differs
 * from the installed one, tells the user in a dialog. A failed request shows nothing.
 */
public class RequestUpdate {
    private static final String TAG = RequestUpdate.class.getSimpleName();
    /** System property that points the check at another server; Constants.UPDATE_APP_URL otherwise. */
    public static final String URL_PROPERTY = "easylight.update.url";
    /**
     * Applied to both connecting and reading, so each of those stages gives up after 10000 ms.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Activity mActivity;
    private final Handler mHandler;

    public RequestUpdate(Activity activity) {
        mActivity = activity;
        // Bound to the main looper, so messages from the worker thread are handled on the UI
        // thread whichever thread built this object.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == Constants.MSG_REQUEST_SUCCESS) {
                    showUpdateDialog((String) msg.obj);
                } else {
                    LogUtils.i(TAG, "update request failed");
                }
                return true;
            }
        });
    }

    /**
     * Fetches the version off the main thread; the answer comes back through the handler.
     */
    public void requestUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String version = fetchVersion(System.getProperty(URL_PROPERTY, Constants.UPDATE_APP_URL));
                    mHandler.obtainMessage(Constants.MSG_REQUEST_SUCCESS, version).sendToTarget();
                } catch (IOException e) {
                    mHandler.obtainMessage(Constants.MSG_REQUEST_FAILED).sendToTarget();
                }
            }
        }).start();
    }

    private String fetchVersion(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            // Any status but 200 counts as a failure; for example, a 404 throws "HTTP 404".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with newlines and the result is trimmed, so a body of
                    // "1.2.0\n" yields "1.2.0", while a multi-line body keeps its inner newlines.
                    body.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            String version = body.toString().trim();
            if (version.isEmpty()) {
                throw new IOException("no version in the answer");
            }
            return version;
        } finally {
            // Runs after success or any exception, so the connection is released either way.
            connection.disconnect();
        }
    }

    /**
     * Runs on the main thread through the handler. The version must equal the installed name
     * exactly, so any difference, older or newer, shows the dialog.
     */
    private void showUpdateDialog(String version) {
        // The list screen may have finished (no Bluetooth LE) before the answer came.
        if (mActivity.isFinishing() || version.equals(Utils.getVersionName(mActivity))) {
            return;
        }
        // The OK button has no action of its own; it only closes the dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.update_title)
                .setMessage(mActivity.getString(R.string.update_new_version, version))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
