/*
 * Stand-in for the medical-insurance pay app (package com.pelronor.yinhaipay), a billing service:
 * not rebuilt. Installed at a version code, its cashier activity answers the com.pelronor.sipay
 * action and always reports the order unpaid (payResultCode 3).
 */
package com.pelronor.yinhaipay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.EngineHost;

public class PayApp extends Activity {
    public static final String PACKAGE = "com.pelronor.yinhaipay";
    public static final String ACTION = "com.pelronor.sipay";
    public static final int UNPAID = 3;
    /** The extras of the last order the cashier was given. */
    public static Bundle lastOrder;

    public static void install(Context context, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.versionName = versionCode / 10 + "." + versionCode % 10 + ".0";
        shadowOf(context.getPackageManager()).installPackage(info);
        EngineHost.APPS.put(ACTION, PayApp.class);
    }

    protected int payResultCode() {
        return UNPAID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastOrder = getIntent().getExtras();
        setResult(RESULT_OK, new Intent().putExtra("payResultCode", payResultCode()));
        finish();
    }
}
