/* Stand-in for the biometrics SDK app's vein identification screen (see BiometricsApp). */
package com.pelronor.app.sbtbiometrics.vein;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelronor.app.sbtbiometrics.BiometricsApp;

import java.util.Arrays;

public class VeinIdentifyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Answers at once in onCreate and finishes, with no wait for the vein device.
        super.onCreate(savedInstanceState);
        if (BiometricsApp.BACK.equals(BiometricsApp.finger)) {
            finish(); // back: no result
            return;
        }
        Intent result = new Intent();
        if (BiometricsApp.finger == null) {
            result.putExtra("exitcode", BiometricsApp.EXIT_CODE_CANCELED);
        } else {
            String presented = BiometricsApp.template(getIntent().getStringExtra("cmnKey"), BiometricsApp.finger);
            int index = Arrays.asList(getIntent().getStringArrayExtra("templates")).indexOf(presented);
            result.putExtra("exitcode", BiometricsApp.EXIT_CODE_SUCCESS)
                    .putExtra("identifyResult", index < 0 ? new int[0] : new int[]{index});
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
