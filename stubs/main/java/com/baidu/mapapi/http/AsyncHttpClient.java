/* Stand-in for the Baidu map SDK (not to be had): an asynchronous HTTP GET. */
package com.baidu.mapapi.http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpClient {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public void get(String url, HttpClient.ProtoResultCallback callback) {
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    callback.onFailed(status);
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    callback.onSuccess(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                callback.onFailed(-1);
            }
        });
    }
}
