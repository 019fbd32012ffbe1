// Stand-in of the host SDK's HTTP helper: a real request off the main thread, answered on the main thread.
package com.renvanex.ymnsdk.action;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHelper {
    private static final int GET = 1;
    /** The code given to onError when no answer came. */
    private static final int NO_ANSWER = -1;
    private final Handler mainHandler;
    private int method;

    public HttpHelper(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /** 1 for GET, with the query in the URL; anything else POSTs the params as a form. */
    public void setMethod(int method) {
        this.method = method;
    }

    public void createHttpRequest(final String url, final String params, final HttpListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = NO_ANSWER;
                String body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (method != GET) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(params.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    body = e.toString();
                }
                final int status = code;
                final String answer = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status >= 200 && status < 300) {
                            listener.onComplete(answer);
                        } else {
                            listener.onError(status, answer);
                        }
                    }
                });
            }
        }).start();
    }
}
