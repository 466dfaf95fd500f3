/*
 * Bridges web view calls to biometric screens in a separately installed app, whose package and
 * minimum version come from the "biometrics" config. Each public entry point first passes
 * validSdkPackage, which checks that app and reserves the single pending-callback slot, then
 * starts an activity under its own request code. onActivityResult routes the returned intent by
 * that code to a handler that turns its extras into a JSON success or error callback. The callback
 * field is the only shared state, so one operation runs at a time until callbackSuccess or
 * callbackError frees it.
 */
package com.pelronor.module.biometrics;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.pelronor.module.biometrics.Constants.*;

public class BiometricsModule extends MDModule {
    private static final String TAG = "BiometricsModule";

    /*错误码*/
    private static final String ERR_CODE_INVALID = "0";
    /**
     * ERR_CODE_FAIL covers most failures; ERR_CODE_NEED_UPDATE_SDK is sent when the biometric app
     * is missing or older than sdkVersionCode, and ERR_CODE_INVALID only when vein identification
     * finishes without a match.
     */
    private static final String ERR_CODE_FAIL = "1";
    private static final String ERR_CODE_NEED_UPDATE_SDK = "2";

    private static final String ERROR_MESSAGE_PARAM_FORMAT_ERROR = "请求参数格式错误！";
    private static final String ERROR_MESSAGE_EXCEPTION = "程序执行错误！";

    /*REQUEST_CODE*/
    private static final int REQUEST_CODE_FINGER_VEIN_IDENTIFY = 1000;
    private static final int REQUEST_CODE_FINGER_VEIN_ENROLL = 1001;
    private static final int REQUEST_CODE_FINGER_PRINT_ENROLL = 1002;

    /**
     * Holds the callback of the operation in progress, null when idle; result handlers report to
     * this field because onActivityResult receives no callback.
     */
    private volatile String callback = null;
    private final String veinCmnKey;
    private final String sdkPackage;
    private final int sdkVersionCode;


    public BiometricsModule(Context context, MDWebview webview) {
        super(context, webview);
        String config = MDModlueUtil.getThirdConfigInfo("biometrics", context);
        Map<String, String> configMap = MDGsonUtil.jsonToMap(config);
        veinCmnKey = configMap.get("veinCmnKey");
        sdkPackage = configMap.get("sdkPackage");
        // sdkVersionCode must be present and numeric, otherwise Integer.parseInt throws and the
        // module is not constructed; the other two values may be absent and are checked on each
        // call.
        sdkVersionCode = Integer.parseInt(configMap.get("sdkVersionCode"));
        Log.d(TAG, "BiometricsModule: 插件初始化");
    }

    /**
     * 指静脉认证
     */
    public void veinIdentify(String param, String callback) {
        // validSdkPackage runs first and reserves the slot, so every later failure goes through
        // callbackError with this same callback, which releases it. Blank values fall back after
        // trimming: a timeout of " 5000 " becomes 5000 and a missing one 30000, while a
        // non-numeric one throws NumberFormatException into the RuntimeException branch.
        try {
            if (!validSdkPackage(callback)) return;
            Map<String, String> paramMap = MDGsonUtil.jsonToMap(param);
            String securityLevel = Utils.ifBlank(paramMap.get(PARAM_SECURITY_LEVEL), DEFAULT_SECURITY_LEVEL);
            int timeout = Integer.parseInt(Utils.ifBlank(paramMap.get(PARAM_TIMEOUT), DEFAULT_TIMEOUT));
            // The templates value is parsed again as a JSON string array; a blank value becomes
            // "[]" and is rejected as empty below.
            List<String> templates = MDGsonUtil.getInstance().fromJson(Utils.ifBlank(paramMap.get(PARAM_TEMPLATES), "[]"), new TypeToken<List<String>>() {
            }.getType());
            if (veinCmnKey == null || veinCmnKey.isEmpty()) {
                callbackError(callback, ERR_CODE_FAIL, "未提供命令串");
                return;
            }
            if (templates.isEmpty()) {
                callbackError(callback, ERR_CODE_FAIL, "未提供参照串");
                return;
            }
            startActivityForResult(
                    new Intent().setComponent(new ComponentName(sdkPackage, "com.pelronor.app.sbtbiometrics.vein.VeinIdentifyActivity"))
                            .putExtra(KEY_TEMPLATES, templates.toArray(new String[templates.size()]))
                            .putExtra(KEY_CMN_KEY, veinCmnKey)
                            .putExtra(KEY_SECURITY_LEVEL, securityLevel)
                            .putExtra(KEY_TIMEOUT, timeout),
                    REQUEST_CODE_FINGER_VEIN_IDENTIFY);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "veinIdentify: 参数格式错误: " + param, e);
            callbackError(callback, ERR_CODE_FAIL, ERROR_MESSAGE_PARAM_FORMAT_ERROR);
        } catch (RuntimeException e) {
            Log.e(TAG, "veinIdentify: 程序执行错误", e);
            callbackError(callback, ERR_CODE_FAIL, ERROR_MESSAGE_EXCEPTION);
        }
    }

    /**
     * 指静脉注册
     */
    public void vernEnroll(String param, String callback) {
        // Same flow as veinIdentify, but enrollment sends only the command key and timeout.
        try {
            if (!validSdkPackage(callback)) return;
            Map<String, String> paramMap = MDGsonUtil.jsonToMap(param);
            int timeout = Integer.parseInt(Utils.ifBlank(paramMap.get(PARAM_TIMEOUT), DEFAULT_TIMEOUT));
            if (veinCmnKey == null || veinCmnKey.isEmpty()) {
                callbackError(callback, ERR_CODE_FAIL, "未提供命令串");
                return;
            }
            startActivityForResult(new Intent()
                            .setComponent(new ComponentName(sdkPackage, "com.pelronor.app.sbtbiometrics.vein.VeinEnrollActivity"))
                            .putExtra(KEY_CMN_KEY, veinCmnKey)
                            .putExtra(KEY_TIMEOUT, timeout),
                    REQUEST_CODE_FINGER_VEIN_ENROLL);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "vernEnroll: 参数格式错误: " + param, e);
            callbackError(callback, ERR_CODE_FAIL, ERROR_MESSAGE_PARAM_FORMAT_ERROR);
        } catch (RuntimeException e) {
            Log.e(TAG, "vernEnroll: 程序执行错误", e);
            callbackError(callback, ERR_CODE_FAIL, ERROR_MESSAGE_EXCEPTION);
        }
    }

    /**
     * 指纹注册
     */
    public void printEnroll(String param, String callback) {
        try {
            if (!validSdkPackage(callback)) return;
            // Nothing beyond the component goes on the intent, and the outcome is judged by
            // resultCode in onFingerPrintEnrollReturn.
            startActivityForResult(new Intent()
                            .setComponent(new ComponentName(sdkPackage, "com.pelronor.app.sbtbiometrics.print.PrintActivity")),
                    REQUEST_CODE_FINGER_PRINT_ENROLL);
        } catch (RuntimeException e) {
            Log.e(TAG, "printEnroll: 程序执行错误", e);
            callbackError(callback, ERR_CODE_FAIL, ERROR_MESSAGE_EXCEPTION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen left with back returns no data: that is the user cancelling.
        if (data == null) data = new Intent().putExtra(RESULT_EXIT_CODE, EXIT_CODE_CANCELED);
        // Request codes not listed are ignored. With the substituted intent, a vein screen closed
        // by back gets the cancel text from getMsg.
        switch (requestCode) {
            case REQUEST_CODE_FINGER_VEIN_IDENTIFY:
                onFingerVeinReturn(data);
                break;
            case REQUEST_CODE_FINGER_VEIN_ENROLL:
                onFingerVeinEnrollReturn(data);
                break;
            case REQUEST_CODE_FINGER_PRINT_ENROLL:
                onFingerPrintEnrollReturn(resultCode, data);
                break;
        }
    }

    private void onFingerVeinReturn(Intent data) {
        int[] identifyResult = data.getIntArrayExtra(RESULT_IDENTIFY_RESULT);
        int exitCode = data.getIntExtra(RESULT_EXIT_CODE, EXIT_CODE_FAIL);
        // A missing exit code counts as EXIT_CODE_FAIL. Success needs exit code 0 and a non-empty
        // identifyResult array; an empty or absent array is reported as no match with
        // ERR_CODE_INVALID. Other codes are described by getMsg, e.g. -18 yields the cancel text.
        if (exitCode == EXIT_CODE_SUCCESS) {
            if (identifyResult != null && identifyResult.length != 0) {
                callbackSuccess(callback, Collections.emptyMap());
            } else {
                callbackError(callback, ERR_CODE_INVALID, "认证失败，信息不匹配");
            }
        } else {
            callbackError(callback, ERR_CODE_FAIL, "认证失败，" + getMsg(exitCode));
        }
    }

    private void onFingerVeinEnrollReturn(Intent data) {
        String template = data.getStringExtra(RESULT_TEMPLATE);
        int exitCode = data.getIntExtra(RESULT_EXIT_CODE, EXIT_CODE_FAIL);
        // The template is returned as {"template": value} only when the exit code is 0 and the
        // string is non-empty; exit code 0 with an empty template reaches the else branch, where
        // getMsg(0) supplies its text.
        if (exitCode == EXIT_CODE_SUCCESS && template != null && !template.isEmpty()) {
            callbackSuccess(callback, Collections.singletonMap(RESULT_TEMPLATE, template));
        } else {
            callbackError(callback, ERR_CODE_FAIL, "采集失败，" + getMsg(exitCode));
        }
    }

    private void onFingerPrintEnrollReturn(int resultCode, Intent data) {
        // Any result other than RESULT_OK is reported as a user cancel; RESULT_OK with no data
        // gets the empty intent and so the missing-feature error.
        if (resultCode == Activity.RESULT_OK) {
            // 把返回的特征值fingerStr返回给前端
            String fingerStr = data.getStringExtra(RESULT_FINGER_STR);
            if (fingerStr != null && !fingerStr.isEmpty()) {
                callbackSuccess(callback, Collections.singletonMap(RESULT_FINGER_STR, fingerStr));
            } else {
                callbackError(callback, ERR_CODE_FAIL, "指纹识别失败：未提取到指纹特征值");
            }
        } else {
            callbackError(callback, ERR_CODE_FAIL, "采集失败：用户取消操作");
        }
    }

    private boolean validSdkPackage(String callback) {
        // Checks run in order: config, installation and version, then the busy slot, so only a
        // call that passes everything is stored for the result handlers.
        if (sdkPackage == null || sdkPackage.isEmpty()) {
            Log.e(TAG, "validPackageParam: 未设置生物识别插件信息，sdkPackage=" + sdkPackage);
            callbackError(callback, ERR_CODE_FAIL, "未设置生物识别插件信息");
            return false;
        }
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(sdkPackage, 0);
            int curVersionCode = packageInfo.versionCode;
            // Versions compare numerically: an installed 5 against a required 7 is refused with
            // ERR_CODE_NEED_UPDATE_SDK, while 7 or higher passes.
            if (curVersionCode < sdkVersionCode) {
                Log.i(TAG, "validPackageParam: 生物识别插件" + sdkPackage + "版本过旧（" + curVersionCode + " < " + sdkVersionCode + "）");
                callbackError(callback, ERR_CODE_NEED_UPDATE_SDK, "生物识别插件需要升级");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "validPackageParam: 生物识别插件" + sdkPackage + "未安装", e);
            callbackError(callback, ERR_CODE_NEED_UPDATE_SDK, "未发现生物识别插件，请安装");
            return false;
        }
        if (this.callback != null) {
            Log.i(TAG, "validPackageParam: 上一操作还未结束");
            callbackError(callback, ERR_CODE_FAIL, "上一操作还未结束");
            return false;
        }
        this.callback = callback;
        return true;
    }

    private void callbackSuccess(String callback, Object successData) {
        // The slot is cleared before the callback is sent; Gson serializes the data, so
        // Collections.emptyMap() arrives as "{}" in the first argument with the error argument
        // null.
        this.callback = null;
        excuteCallback(callback, MDGsonUtil.getInstance().toJson(successData), null);
    }

    private void callbackError(String callback, String errCode, String errMsg) {
        // Only the pending operation's own callback releases the slot; a call refused as busy
        // leaves it held.
        if (this.callback == callback) this.callback = null;
        // Errors go in the second argument as a JSON object with string fields code and message,
        // e.g. {"code":"2","message":...}, with the success argument null.
        Map<String, String> error = new HashMap<>();
        error.put("code", errCode);
        error.put("message", errMsg);
        excuteCallback(callback, null, MDGsonUtil.getInstance().toJson(error));
    }
}
