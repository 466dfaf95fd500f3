/*
 * Static helpers for a separate payment app: startPay launches its cashier through an implicit
 * intent and expects the result in the caller's onActivityResult, installYHSIPay copies an APK
 * from wgt resources into the app's private files directory and opens the system installer, and
 * checkInstall asks PackageManager whether a fixed package is present. The methods share no state;
 * their call order is left to the caller.
 */
package com.pelronor.sipay.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class YHSiPay {

    /**
     * Request code the caller must match in onActivityResult to recognise the cashier result.
     */
    private static final int REQUESTCODE_SIPAY = 1;

    /**
     * 直接启动 医保支付独立版收银台
     *
     * @param activity
     * @param orderInfo
     */
    public static void startPay(Activity activity, String orderInfo) {
        startPay(activity, orderInfo, null);
    }


    /**
     * 直接启动 医保支付独立版收银台
     *
     * @param activity 当前调起页面。 注意：要在onActivityResult()接收返回结果，并根据resultCode和data进行判断处理
     * @param orderInfo  订单数据
     * @param userInfo   第三方用户信息（不传入可为空值）
     */
    public static void startPay(Activity activity, String orderInfo, String userInfo) {
        Intent intent = new Intent();
        intent.setAction("com.pelronor.sipay");
        intent.putExtra("orderInfo", orderInfo);
        // The userInfo extra is left out entirely when null or empty, so the receiving activity
        // sees it as absent.
        if (!TextUtils.isEmpty(userInfo)) {
            intent.putExtra("userInfo", userInfo);
        }
        // If no activity handles the action, Android throws ActivityNotFoundException, which this
        // method does not catch.
        activity.startActivityForResult(intent, REQUESTCODE_SIPAY);
    }


    /**
     * 将wgt资源中的安装包复制到应用文件目录，并启动安装程序
     *
     * @param context
     * @return 是否已启动安装程序
     */
    public static boolean installYHSIPay(Context context) {
        boolean isInstall = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            String assetsFileUrl = "wgt://YHSIPay.apk";

            is = MDModlueUtil.getPathStream(assetsFileUrl, context);
            String dataPaths = context.getFilesDir().getAbsolutePath();
            if (dataPaths == null) {
                return isInstall;
            }
            File f = new File(dataPaths + File.separator +
                    "YHSIPay" + ".apk");
            // Any earlier copy is removed so the file is rewritten; openFileOutput writes into
            // getFilesDir, the same directory f points to.
            if (f.exists()) {
                f.delete();
            }

            fos = context.openFileOutput("YHSIPay" + ".apk", Context.MODE_PRIVATE);

            byte[] buffer = new byte[1024];
            int len = -1;
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte APK is written as
            // 1024, 1024 and 452 bytes.
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            // Both streams are closed before the installer is launched so the file is complete
            // when read; the finally block closes them again.
            fos.close();
            is.close();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // 由于没有在Activity环境下启动Activity,设置下面的标签
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判断版本是否在7.0以上

                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", f);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                Uri apkUri = Uri.fromFile(f);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // NEW_TASK is required because the context passed in may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            //执行安装程序
            context.startActivity(intent);

            // True means only that the installer was launched, not that installation finished.
            isInstall = true;
        } catch (Exception e) {
            // Any failure, including a null stream from getPathStream, an I/O error or no
            // installer activity, leaves the result false.
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }

        return isInstall;
    }


    public static boolean checkInstall(Context context) {
        boolean installed = false;
        PackageInfo packageInfo = null;
        try {
            // NameNotFoundException leaves packageInfo null, which makes the method return false.
            packageInfo = context.getPackageManager()
                    .getPackageInfo("com.pelronor.yinhaipay",
                            0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            installed = true;
        }

        return installed;
    }
}
