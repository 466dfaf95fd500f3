/*
 * Stand-in for the hybrid app engine (not to be had): the page activity that hosts the modules. It
 * hands activity results and permission answers back to the module that asked.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class MDPageActivity extends Activity {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (MDModule.resultModule != null) {
            MDModule.resultModule.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != MDModule.REQUEST_PERMISSIONS || MDModule.permissionListener == null) return;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        // An empty answer is a request that was cancelled: nothing was granted.
        if (permissions.length > 0 && denied.isEmpty()) MDModule.permissionListener.onPermissionGranted();
        else MDModule.permissionListener.onPermissionDenied(denied.toArray(new String[0]));
        MDModule.permissionListener = null;
    }
}
