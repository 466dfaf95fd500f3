/* Stand-in for the hybrid app engine (not to be had): the answer to a permission request. */
package com.pelronor.hybird.md.engine.util;

public class PermissionUtils {
    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }
}
