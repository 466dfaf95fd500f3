/*
 * Sends cloud search, detail search and cloud reverse-geocoding requests through an asynchronous
 * HTTP client and hands the results to a single CloudListener. Each public request method sets
 * requestType and the token flag, then builds the URL. It appends phone info and a signature, plus
 * the auth token when enabled, and passes the URL to httpClient.get together with a b built on
 * this instance. f parses a JSON response according to the current requestType, and reportError
 * delivers an empty result with an error status. Lock a guards setting the listener and every
 * listener call.
 */
package com.baidu.platform.comjni.map.cloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.AsyncHttpClient;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.platform.comjni.util.AppMD5;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

// Request types: 10001 cloud search, 10002 detail search, 10003 cloud reverse geocoding
public class a implements ICloudCenter {
    protected final Lock a = new ReentrantLock();
    String h;
    private CloudListener listener;
    private boolean appendToken = true;
    private boolean appendSign = true;
    /**
     * requestType is read when a response or error is handled, so it reflects the most recently
     * started request.
     */
    private int requestType;
    private AsyncHttpClient httpClient = new AsyncHttpClient();
    Handler g = new Handler(Looper.getMainLooper());

    // Reports an error code to the listener with an empty result
    private void reportError(int status) {

        // Until a request has been started, requestType is 0, matches no case, and nothing is
        // reported.
        switch (requestType) {
            case 10001:
                CloudSearchResult cloudSearchResult = new CloudSearchResult();

                this.a.lock();
                try {
                    this.listener.onGetSearchResult(cloudSearchResult, status);
                } finally {
                    this.a.unlock();
                }
                break;
            case 10002:
                DetailSearchResult detailSearchResult = new DetailSearchResult();
                this.a.lock();
                try {
                    this.listener.onGetDetailSearchResult(detailSearchResult, status);
                } finally {
                    this.a.unlock();
                }
                break;
            case 10003:
                CloudRgcResult cloudRgcResult = new CloudRgcResult();

                this.a.lock();
                try {
                    this.listener.onGetCloudRgcResult(cloudRgcResult, status);
                } finally {
                    this.a.unlock();
                }
                break;
        }

    }

    /**
     * Lets code outside this class's private scope report a status through reportError.
     */
    static void access$6700(a center, int status) {
        center.reportError(status);
    }

    /**
     * True only when the caller is running on the main thread.
     */
    final boolean a() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private boolean sendRequest(String requestUrl) {

        // A null URL comes from an empty input or a missing token; no request is made, and false
        // is returned.
        if (requestUrl == null) {
            return false;
        }

        httpClient.get(requestUrl, new b(this));

        return true;
    }

    private String buildRequestUrl(String url) {
        // A null or empty URL returns null without notifying the listener.
        if (url == null || url.equals("")) return null;
        StringBuilder requestUrl = new StringBuilder(url);
        String authToken = HttpClient.getAuthToken();
        if (authToken == null) {
            // requestType must already be set so that the -4 status reaches the matching listener
            // callback.
            reportError(-4);
            return null;
        }

        if (this.appendToken) {
            requestUrl.append("&token=").append(AppMD5.encodeUrlParamsValue(authToken));
        }
        String result = requestUrl.toString();
        // Phone info is added before signing, so the signature covers it and the token.
        result += HttpClient.getPhoneInfo();
        if (this.appendSign) {
            // The signature is an MD5 over the URL's encoded query string; it is appended last, so
            // it is not part of the signed text.
            Uri.Builder builder = Uri.parse(result).buildUpon();
            Uri uri = builder.build();
            String params = uri.getEncodedQuery();
            result += "&sign=" + AppMD5.getSignMD5String(params);
        }
        return result;
    }

    final void f(String response) {

        JSONObject dataJson = null;
        try {
            // An unparseable response is printed and dropped, and the listener is not called.
            dataJson = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        switch (this.requestType) {
            case 10001:
                final CloudSearchResult cloudSearchResult = new CloudSearchResult();
                try {
                    // A parse failure still delivers the partly filled result together with
                    // whatever status it holds.
                    cloudSearchResult.parseFromJSON(dataJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.a.lock();
                try {
                    this.listener.onGetSearchResult(cloudSearchResult, cloudSearchResult.status);
                } finally {
                    this.a.unlock();
                }
                break;
            case 10002:
                final DetailSearchResult detailSearchResult = new DetailSearchResult();
                try {
                    detailSearchResult.parseFromJSON(dataJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.a.lock();
                try {
                    this.listener.onGetDetailSearchResult(detailSearchResult, detailSearchResult.status);
                } finally {
                    this.a.unlock();
                }
                break;
            case 10003:
                final CloudRgcResult cloudRgcResult = new CloudRgcResult();
                try {
                    cloudRgcResult.parseFromJSON(dataJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.a.lock();
                try {
                    this.listener.onGetCloudRgcResult(cloudRgcResult, cloudRgcResult.status);
                } finally {
                    this.a.unlock();
                }
                break;
        }

    }

    @Override
    public void a(CloudListener listener) {
        // Taking the lock keeps the listener from being replaced while a callback is running.
        this.a.lock();
        this.listener = listener;
        this.a.unlock();
    }

    @Override
    public boolean a(String url) {
        // Cloud search and detail search send no token; only reverse geocoding (c) sets
        // appendToken to true.
        this.requestType = 10001;
        this.appendToken = false;

        return this.sendRequest(this.buildRequestUrl(url));
    }

    @Override
    public boolean b(String url) {
        this.requestType = 10002;
        this.appendToken = false;

        return this.sendRequest(this.buildRequestUrl(url));
    }

    @Override
    public boolean c(String url) {
        this.requestType = 10003;
        this.appendToken = true;
        return this.sendRequest(this.buildRequestUrl(url));
    }
}
