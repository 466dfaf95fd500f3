/*
 * Stand-in for the Megvii licence manager SDK (not to be had) and the licence server behind it.
 * The server stand-in always refuses: takeLicenseFromNetwork answers onFailed and no licence is
 * ever held.
 */
package com.megvii.licensemanager.sdk;

import android.content.Context;

public class LicenseManager {
    /** The refusal's code, as the licence server answers an unknown key. */
    public static final int ERROR_REFUSED = 403;

    private final Context context;
    private long authTimeBufferMillis;

    public interface TakeLicenseCallback {
        void onSuccess();

        void onFailed(int code, byte[] response);
    }

    public LicenseManager(Context context) {
        this.context = context;
    }

    public void setAuthTimeBufferMillis(long millis) {
        authTimeBufferMillis = millis;
    }

    public void takeLicenseFromNetwork(String url, String uuid, String apiKey, String apiSecret, long apiName,
                                       String duration, TakeLicenseCallback callback) {
        callback.onFailed(ERROR_REFUSED, ("licence refused for " + uuid).getBytes());
    }
}
