/*
 * One singleton that POSTs JSON bodies. post reads the server base URL on the calling thread. It
 * then hands the rest to the shared pool: open the connection, write the body, and read the reply
 * only when the status is 200. A reply is parsed on the worker, and the listener is called later
 * on the main thread through mainHandler. A non-200 status and any exception both become a text
 * message for onErrorResponse. reportdata serializes the event maps to a JSON array and posts it
 * to /report.
 */
package com.cyvonor.mutantbox.net;

import android.os.Handler;
import android.os.Looper;

import com.cyvonor.mutantbox.FGSDK;
import com.cyvonor.mutantbox.R;
import com.cyvonor.mutantbox.intf.net.HttpListener;
import com.cyvonor.mutantbox.utils.JsonUtil;
import com.cyvonor.mutantbox.utils.ThreadManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * POSTs JSON to the SDK server named by R.string.mutantbox_server, on the shared pool. The reply,
 * or the failure, is handed to the listener on the main thread.
 */
public class HttpRequest {
    private static final HttpRequest instance = new HttpRequest();
    /**
     * Bound to the main looper, so callbacks run there whatever thread read the reply; under
     * Robolectric's paused looper they run only when a test idles it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpRequest getInstances() {
        return instance;
    }

    // 事件上报
    public void reportdata(List<Map<String, Object>> datas, HttpListener listener) {
        // For example one map {event=level_up} becomes [{"event":"level_up"}].
        post("/report", JsonUtil.objetcToJson(datas), listener);
    }

    public void post(final String path, final String body, final HttpListener listener) {
        // Read before the hand-off; with no FGSDK context this throws to the caller and no
        // callback is ever made.
        final String server = FGSDK.getInstances().getContext().getString(R.string.mutantbox_server);
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The path, such as /pay, is appended to the base URL as written.
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
                    // Connect and read each fail after 10 s; the SocketTimeoutException is caught
                    // below and reported.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Needed to get an output stream; the body is written and closed before
                    // getResponseCode, which then sends the request.
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    // Every status other than 200, 201 and 204 included, is an error, and the body
                    // is not read; for example "http 404".
                    if (code != HttpURLConnection.HTTP_OK) {
                        deliverError("http " + code, listener);
                        return;
                    }
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        // Copies in 4 KB chunks until read returns -1 at end of stream.
                        while ((read = in.read(buffer)) != -1) {
                            reply.write(buffer, 0, read);
                        }
                    }
                    // The reply must be one JSON object; an array or an empty body throws
                    // JSONException, which is reported through the error path.
                    final JSONObject json = new JSONObject(reply.toString("UTF-8"));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(json);
                        }
                    });
                } catch (Exception e) {
                    // For example "ConnectException: " followed by the exception's message when no
                    // server is listening.
                    deliverError(e.getClass().getSimpleName() + ": " + e.getMessage(), listener);
                }
            }
        });
    }

    private void deliverError(final String msg, final HttpListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onErrorResponse(msg);
            }
        });
    }
}
