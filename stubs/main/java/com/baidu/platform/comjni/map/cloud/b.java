/*
 * Stand-in for the Baidu map SDK (not to be had): the response handler that a hands to the HTTP
 * client. A reply is parsed and reported on the main thread; a failure reports its status.
 */
package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

public class b extends HttpClient.ProtoResultCallback {
    private final a center;

    public b(a center) {
        this.center = center;
    }

    @Override
    public void onSuccess(String response) {
        if (center.a()) {
            center.f(response);
        } else {
            center.g.post(() -> center.f(response));
        }
    }

    @Override
    public void onFailed(int status) {
        center.g.post(() -> a.access$6700(center, status));
    }
}
