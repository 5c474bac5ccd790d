/*
 * Runs one HTTP exchange on a background thread through ThreadUtils.runAsync, then posts the
 * result to the main looper. There the optional progress dialog is dismissed and the callback
 * called. get() sends no body, while send() with a body makes a form POST, which HttpPostRequest
 * relies on. Errors never reach callers as exceptions, because fetch folds them into "".
 */
package app.browser.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.core.base.util.ThreadUtils;
import app.ui.dialog.DialogBuilder;
import common.log.Logger;
import mark.vib.R;

/**
 * One GET to a server, off the main thread; the reply's text ("" when it failed) goes to the
 * callback on the main thread. With setShowProgress(true) a "please wait" dialog shows meanwhile.
 */
public class HttpRequest {

    /** Receives the reply's text. */
    public interface Callback {
        /**
         * Always called on the main thread, with "" for any failure.
         */
        void onResult(String reply);
    }

    private final Context context;
    private Callback callback;
    private boolean showProgress;

    public HttpRequest(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void get(String url) {
        send(url, null);
    }

    /** Sends the request (a POST of the form body when it is not null). */
    void send(String url, String formBody) {
        // The dialog is created and shown on the calling thread before the work starts, so with
        // showProgress set, send must be called from the main thread.
        DialogBuilder progress = showProgress
                ? DialogBuilder.create(context).setProgressMessage(R.string.a0h) : null;
        if (progress != null) {
            progress.show();
        }
        ThreadUtils.runAsync(() -> {
            String reply = fetch(url, formBody);
            // A Handler on the main looper brings the result back, so the callback may touch
            // views.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (progress != null) {
                    progress.dismiss();
                }
                if (callback != null) {
                    callback.onResult(reply);
                }
            });
        });
    }

    /** The reply's text, or "" when the server could not be reached or refused the request. */
    static String fetch(String url, String formBody) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 15000 ms: up to 15 seconds to connect, and 15 more for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (formBody != null) {
                // Enabling output makes HttpURLConnection send a POST carrying the written body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(formBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status but 200, such as 204 or 404, gives the same "" as a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KiB at a time until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                // The whole reply is decoded as UTF-8, whatever charset the server declares.
                return text.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.debug(e);
            return "";
        }
    }
}
