/*
 * Sends JSON POST requests to an app server and reports the outcome on the main thread. postAsync
 * builds the URL and runs the whole HTTP exchange on a static cached thread pool that every
 * instance shares. It then posts the result through a Handler bound to the main looper. readAll
 * drains whichever response stream the status code selects, and errorMessage pulls a message out
 * of an error body. Each instance holds only its default host and its handler.
 */
package com.aliyun.auikits.aiagent.service;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.auikits.aiagent.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ARTCAICallServiceImpl implements IARTCAICallService {

    /**
     * Posts JSON to the app server off the main thread and answers on the main thread.
     */
    public static class AppServerService {
        /**
         * A cached pool starts a new thread whenever none is idle, so concurrent requests run side
         * by side instead of waiting for one another.
         */
        private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
        /**
         * Bound to the main looper, so callbacks run on the main thread whichever pool thread
         * finished the request.
         */
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        /**
         * Default host, used when postAsync is given a null host.
         */
        private final String mHost;

        public AppServerService(String host) {
            this.mHost = host;
        }

        /**
         * The response body's JSON goes to onSuccess. An HTTP error status gives onFail with that
         * status and the body's "message" when it has one; an I/O or JSON failure gives onFail
         * with -1.
         */
        public void postAsync(String host, String path, Map<String, String> headers, JSONObject body,
                              IARTCAICallServiceCallback callback) {
            // A non-null host argument overrides mHost. The path is appended directly with no
            // separator added, so it must supply its own leading slash when the host lacks a
            // trailing one.
            String url = (host != null ? host : mHost) + path;
            sExecutor.execute(() -> {
                int code = -1;
                String msg;
                // Non-null only when a 2xx body parsed as a JSON object; the main-thread step uses
                // this to choose onSuccess over onFail.
                JSONObject result = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    // Connecting and reading each give up after 10 seconds; the resulting
                    // IOException is reported as a -1 failure.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    // Set before the caller's headers, so a caller-supplied Content-Type replaces
                    // this one.
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // Closing the output stream finishes the request body before getResponseCode
                    // waits for the reply; body must be non-null.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    code = connection.getResponseCode();
                    boolean ok = code >= 200 && code < 300;
                    // A 2xx status reads the normal stream and any other status reads the error
                    // stream, which can be null and then reads as an empty string.
                    msg = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                    if (ok) {
                        // A 2xx body that is not a JSON object, an empty body included, throws
                        // JSONException and is reported as a -1 failure.
                        result = new JSONObject(msg);
                    } else {
                        // On a non-2xx status, code keeps the HTTP status and the raw body is
                        // replaced by its message field when it has one.
                        msg = errorMessage(msg);
                    }
                } catch (IOException | JSONException e) {
                    Logger.e("postAsync " + url + " failed: " + e.getMessage());
                    // Resets code even when a status was already read, so a 200 whose body fails
                    // to parse reaches onFail with -1, not 200.
                    code = -1;
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of passing null on.
                    msg = String.valueOf(e.getMessage());
                }
                // Copied into final locals so the lambda posted to the main thread can capture
                // them.
                final int failCode = code;
                final String failMsg = msg;
                final JSONObject response = result;
                mMainHandler.post(() -> {
                    // With a null callback the request still runs and its result is dropped here.
                    if (callback == null) {
                        return;
                    }
                    if (response != null) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFail(failCode, failMsg);
                    }
                });
            });
        }

        /**
         * Reads the stream into memory in 4096-byte chunks, decodes it as UTF-8 and closes it; a
         * null stream, which getErrorStream can return, reads as an empty string.
         */
        private static String readAll(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        }

        /**
         * Falls back to the raw body when the "message" key is absent or the body is not a JSON
         * object; an empty body fails to parse and comes back empty.
         */
        private static String errorMessage(String body) {
            try {
                return new JSONObject(body).optString("message", body);
            } catch (JSONException e) {
                return body;
            }
        }
    }
}
