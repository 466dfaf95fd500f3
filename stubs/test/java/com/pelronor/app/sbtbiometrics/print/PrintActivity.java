/* Stand-in for the biometrics SDK app's fingerprint capture screen (see BiometricsApp). */
package com.pelronor.app.sbtbiometrics.print;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelronor.app.sbtbiometrics.BiometricsApp;

public class PrintActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Answers at once, without waiting for a finger on the device.
        super.onCreate(savedInstanceState);
        if (BiometricsApp.finger == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("fingerStr", BiometricsApp.template("print", BiometricsApp.finger)));
        }
        finish();
    }
}
