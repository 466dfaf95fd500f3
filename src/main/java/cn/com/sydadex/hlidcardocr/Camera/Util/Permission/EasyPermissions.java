/*
 * Checks, requests and dispatches runtime permissions. requestPermissions asks through
 * ActivityCompat under the given request code. The callbacks are reached only when the static
 * onRequestPermissionsResult here is called with the system's answer; it sorts that answer and
 * passes it to each PermissionCallbacks receiver.
 */
package cn.com.sydadex.hlidcardocr.Camera.Util.Permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限的检查、申请与结果分发
 */
public class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * True only if every listed permission is granted; with no permissions listed it also returns
     * true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param rationale 申请理由（此处直接由系统的权限对话框申请）
     */
    public static void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /** 把授权结果分为已授权和被拒绝两组，交给实现了PermissionCallbacks的接收者 */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Entries pair by index, so grantResults[i] answers permissions[i]; an empty answer, as
        // from an interrupted request, calls neither callback.
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        // Receivers that do not implement PermissionCallbacks are skipped; for a mixed answer the
        // granted callback runs before the denied one.
        for (Object receiver : receivers) {
            if (!(receiver instanceof PermissionCallbacks)) {
                continue;
            }
            if (!granted.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
            }
            if (!denied.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
        }
    }
}
