/* Stand-in for the hybrid app engine (not to be had): a module's action to run once permissions are granted. */
package com.pelronor.hybird.md.engine.bridge;

public interface IPermission {
    void onPermissionGranted();
}
