/*
 * Stand-in for the hybrid app engine (not to be had): the base of every module. Its context is the
 * engine's page activity (MDPageActivity) and its web view the page; callbacks go to the page on the
 * main thread, activities start from the page and their results come back to the module.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.ArrayList;
import java.util.List;

public class MDModule {
    static final int REQUEST_PERMISSIONS = 0x4D44;
    /** The module that gets the page activity's next result. */
    static MDModule resultModule;
    static PermissionUtils.OnPermissionListener permissionListener;

    protected Context mContext;
    protected MDWebview mdWebview;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MDModule(Context context, MDWebview webview) {
        mContext = context;
        mdWebview = webview;
    }

    public void excuteCallback(String callbackId, String data, String error) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mdWebview.callback(callbackId, data, error);
        } else {
            mainHandler.post(() -> mdWebview.callback(callbackId, data, error));
        }
    }

    public void excuteCallback(CallbackInfo info) {
        excuteCallback(info.callbackId, info.data, info.error);
    }

    public void excuteCallbackOnMainThread(CallbackInfo info) {
        mainHandler.post(() -> mdWebview.callback(info.callbackId, info.data, info.error));
    }

    public void registerAcitvityForResult(MDModule module) {
        resultModule = module;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        registerAcitvityForResult(this);
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Called by the engine when the module is released. */
    public void clean() {
    }

    /** Runs the listener at once when every permission is held; otherwise asks the user through the page. */
    public void setPermiss(String[] permissions, PermissionUtils.OnPermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        permissionListener = listener;
        ((Activity) mContext).requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    /** Tells the user that a permission is needed and offers the app's settings page. */
    public void showPermissionDialog(String permissionName, String message) {
        new AlertDialog.Builder(mContext)
                .setTitle("权限申请")
                .setMessage(message == null || message.isEmpty()
                        ? "请在设置中开启" + permissionName + "，以便正常使用该功能" : message)
                .setPositiveButton("去设置", (dialog, which) -> mContext.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", mContext.getPackageName(), null))))
                .setNegativeButton("取消", null)
                .show();
    }
}
