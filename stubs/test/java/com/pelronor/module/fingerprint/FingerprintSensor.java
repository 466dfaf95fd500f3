/*
 * Stand-in for the phone's fingerprint sensor (a device), on Robolectric's fingerprint shadow: the
 * hardware and the enrolled fingers are set here, and a touch or a system error reaches the app's
 * pending authentication as the system would deliver it (Robolectric does not report a cancel).
 */
package com.pelronor.module.fingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;

public class FingerprintSensor {
    private final ShadowFingerprintManager shadow;

    public FingerprintSensor(Context context, boolean hardware, int enrolledFingers) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, hardware);
        shadow = org.robolectric.shadow.api.Shadow.extract(context.getSystemService(FingerprintManager.class));
        shadow.setIsHardwareDetected(hardware);
        shadow.setDefaultFingerprints(enrolledFingers);
    }

    /** A touch with an enrolled finger, or with another one. */
    public void touch(boolean enrolled) {
        if (enrolled) shadow.authenticationSucceeds();
        else shadow.authenticationFails();
    }

    /** The system ends the pending authentication with an error (e.g. 7 lockout, 3 timeout). */
    public void error(int code, String message) throws Exception {
        pending().onAuthenticationError(code, message);
    }

    /** The user cancels (the app cancels its signal); the system then reports error 5. */
    public void cancel(Runnable userCancels) throws Exception {
        FingerprintManager.AuthenticationCallback callback = pending();
        userCancels.run();
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Fingerprint operation canceled.");
    }

    /** Whether an app's authentication is waiting for a touch. */
    public boolean waiting() throws Exception {
        return pending() != null;
    }

    private static FingerprintManager.AuthenticationCallback pending() throws Exception {
        Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        return (FingerprintManager.AuthenticationCallback) pending.get(null);
    }
}
