/*
 * Runs each HTTP request on its own new thread and reports the result to the listener on that
 * thread, not on the caller's. GET and POST both go through request. A body is sent as UTF-8 JSON,
 * and the whole reply is read as UTF-8. Only status 200 counts as success. Any other status, a
 * timeout or any exception becomes onError, carrying the exception's string.
 */
package com.velbetor.tfsdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 网络请求工具，每个请求在子线程中执行，结果通过HttpCallbackListener回调
 */
class TFSdkNetworkUtils {

    public interface HttpCallbackListener {
        void onFinish(String response);

        void onError(String error);
    }

    /**
     * With no headers and no body this sends a bare GET and never opens an output stream.
     */
    public static void httpGetRequestAsync(final String url, final HttpCallbackListener listener) {
        request("GET", url, null, null, listener);
    }

    public static void httpPostRequestAsync(final String url, final Map<String, String> headers, final String body, final HttpCallbackListener listener) {
        request("POST", url, headers, body, listener);
    }

    private static void request(final String method, final String url, final Map<String, String> headers, final String body, final HttpCallbackListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                String response = null;
                String error;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // Ten seconds for connecting and ten for each read; exceeding either throws,
                    // which ends in onError.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (headers != null) {
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    // A null body sends nothing. An empty string still opens the output stream and
                    // writes zero bytes.
                    if (body != null) {
                        connection.setDoOutput(true);
                        // This is set after the caller's headers, so it replaces any Content-Type
                        // they passed.
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    // Any status but 200 is a failure, including 201 or 204. For example, a 500
                    // produces the error text "java.lang.IllegalStateException: http code 500".
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("http code " + code);
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, len);
                    }
                    in.close();
                    response = bytes.toString("UTF-8");
                    // error is assigned here on success and in catch on failure, so it is always
                    // set below; null means success.
                    error = null;
                } catch (Exception e) {
                    error = String.valueOf(e);
                } finally {
                    // connection is still null if building the URL or openConnection threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                //回调放在try之外，调用方抛出的异常不会变成第二次回调
                if (error == null) {
                    listener.onFinish(response);
                } else {
                    listener.onError(error);
                }
            }
        }).start();
    }
}
