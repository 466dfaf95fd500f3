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
    private CloudListener c;
    private boolean d = true;
    private boolean e = true;
    private int b;
    private AsyncHttpClient f = new AsyncHttpClient();
    Handler g = new Handler(Looper.getMainLooper());

    // Reports an error code to the listener with an empty result
    private void a(int desc) {

        switch (b) {
            case 10001:
                CloudSearchResult cloudSearchResult = new CloudSearchResult();

                this.a.lock();
                try {
                    this.c.onGetSearchResult(cloudSearchResult, desc);
                } finally {
                    this.a.unlock();
                }
                break;
            case 10002:
                DetailSearchResult detailSearchResult = new DetailSearchResult();
                this.a.lock();
                try {
                    this.c.onGetDetailSearchResult(detailSearchResult, desc);
                } finally {
                    this.a.unlock();
                }
                break;
            case 10003:
                CloudRgcResult cloudRgcResult = new CloudRgcResult();

                this.a.lock();
                try {
                    this.c.onGetCloudRgcResult(cloudRgcResult, desc);
                } finally {
                    this.a.unlock();
                }
                break;
        }

    }

    static void access$6700(a center, int desc) {
        center.a(desc);
    }

    final boolean a() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private boolean d(String requestUrl) {

        if (requestUrl == null) {
            return false;
        }

        f.get(requestUrl, new b(this));

        return true;
    }

    private String e(String url) {
        if (url == null || url.equals("")) return null;
        StringBuilder requestUrl = new StringBuilder(url);
        String authToken = HttpClient.getAuthToken();
        if (authToken == null) {
            a(-4);
            return null;
        }

        if (this.d) {
            requestUrl.append("&token=").append(AppMD5.encodeUrlParamsValue(authToken));
        }
        String result = requestUrl.toString();
        result += HttpClient.getPhoneInfo();
        if (this.e) {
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
            dataJson = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        switch (this.b) {
            case 10001:
                final CloudSearchResult cloudSearchResult = new CloudSearchResult();
                try {
                    cloudSearchResult.parseFromJSON(dataJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.a.lock();
                try {
                    this.c.onGetSearchResult(cloudSearchResult, cloudSearchResult.status);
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
                    this.c.onGetDetailSearchResult(detailSearchResult, detailSearchResult.status);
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
                    this.c.onGetCloudRgcResult(cloudRgcResult, cloudRgcResult.status);
                } finally {
                    this.a.unlock();
                }
                break;
        }

    }

    @Override
    public void a(CloudListener listener) {
        this.a.lock();
        this.c = listener;
        this.a.unlock();
    }

    @Override
    public boolean a(String url) {
        this.b = 10001;
        this.d = false;

        return this.d(this.e(url));
    }

    @Override
    public boolean b(String url) {
        this.b = 10002;
        this.d = false;

        return this.d(this.e(url));
    }

    @Override
    public boolean c(String url) {
        this.b = 10003;
        this.d = true;
        return this.d(this.e(url));
    }
}
