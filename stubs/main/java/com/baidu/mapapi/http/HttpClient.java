/*
 * Stand-in for the Baidu map SDK (not to be had): the sign-in token and the phone's request
 * parameters. The token comes from the SDK's sign-in service, a plain stand-in here: signIn sets
 * it, and it is null until then.
 */
package com.baidu.mapapi.http;

import android.os.Build;

import com.baidu.platform.comjni.util.AppMD5;

public class HttpClient {
    private static volatile String authToken;

    /** What an HTTP request reports back. */
    public abstract static class ProtoResultCallback {
        public abstract void onSuccess(String response);

        public abstract void onFailed(int status);
    }

    /** The sign-in service's answer: the token of this app's session. */
    public static void signIn(String token) {
        authToken = token;
    }

    public static String getAuthToken() {
        return authToken;
    }

    public static String getPhoneInfo() {
        return "&os=android&sv=" + Build.VERSION.SDK_INT + "&mb=" + AppMD5.encodeUrlParamsValue(String.valueOf(Build.MODEL));
    }
}
