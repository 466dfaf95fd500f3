/*
 * Stand-in for the biometrics SDK app (a vein and fingerprint device app: not rebuilt). It installs
 * under a package at a version code; its activities answer from the finger the user presents and
 * from the templates the caller hands in. A template is derived from the command key and the finger.
 */
package com.pelronor.app.sbtbiometrics;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.pelronor.app.sbtbiometrics.print.PrintActivity;
import com.pelronor.app.sbtbiometrics.vein.VeinEnrollActivity;
import com.pelronor.app.sbtbiometrics.vein.VeinIdentifyActivity;
import com.pelronor.hybird.md.engine.EngineHost;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class BiometricsApp {
    public static final int EXIT_CODE_SUCCESS = 0, EXIT_CODE_CANCELED = -18;
    /** The finger the user puts on the device; null: the user cancels; BACK: the user leaves with back. */
    public static String finger = "finger-1";
    public static final String BACK = "back";

    public static void install(Context context, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(info);
        for (Class<?> app : new Class<?>[]{VeinIdentifyActivity.class, VeinEnrollActivity.class, PrintActivity.class}) {
            EngineHost.APPS.put(app.getName(), app.asSubclass(android.app.Activity.class));
        }
    }

    public static String template(String key, String finger) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((key + ":" + finger).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
