/*
 * Connects two web-page calls, turning Bluetooth on and reading a card, to native Android code,
 * and replies to the page through callback IDs. Each call first asks for coarse and fine location
 * permissions. If they are denied, a dialog is shown and a 404 reply goes to the callback ID
 * stored in allCallback. Opening Bluetooth answers at once if the adapter is already on. Otherwise
 * it registers a state-change receiver, enables the adapter off the main thread, and answers when
 * the receiver sees STATE_ON or when enabling fails. The receiver is shared state, and clean()
 * unregisters it before a new one is registered, after success or failure, and on module release.
 */
package com.pelronor.hybird.module.card;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.pelronor.hybird.md.engine.bridge.IPermission;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.card.goldpac.X8CardReader;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CardReaderModule extends MDModule {

    private static final String TAG = "CardReaderModule";
    private static final String ERROR_MESSAGE_BLUETOOTH_ENABLE_FAIL = "打开蓝牙功能失败";
    private static final String ERROR_MESSAGE_BLE_UNSUPPORTED = "该手机设备不支持连接蓝牙读卡器";
    private static final String ERROR_MESSAGE_EXCEPTION = "程序执行错误！";

    /**
     * Non-null only while a call waits for Bluetooth to turn on; clean() resets it so the same
     * receiver is never unregistered twice, which Android rejects with an exception.
     */
    private BluetoothBroadcastReceiver receiver = null;  // 蓝牙状态变更广播接收器
    private JSONObject resultObj;
    /**
     * Callback ID of the latest openBluetooth or readCard call, used only for the
     * permission-denied reply, so with overlapping calls that reply reaches the newest one.
     */
    private String allCallback;

    private String permissionMsg ="定位权限";

    public CardReaderModule(Context context, MDWebview mWebview) {
        super(context, mWebview);
    }

    /**
     * 插件释放时清理注册的广播接收器
     */
    @Override
    public void clean() {
        // The null check lets clean() run repeatedly, e.g. from onPostExecute after the receiver
        // has already removed itself.
        if (receiver != null) {
            Log.i(TAG, "clean: 注销蓝牙状态变更广播接收器");
            mContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }
    public void initPermison(IPermission iPermission){
        // Granted runs the caller's action; denied replies with code 404 through
        // handleCallbackOnUi instead of callbackError.
        setPermiss(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                iPermission.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                showPermissionDialog(permissionMsg,"");
                handleCallbackOnUi(getJsonObj(404, "未授权", ""),allCallback);
            }
        });
    }
    /**
     * Builds the reply text and also stores it in resultObj; "result" is left out when empty, so
     * getJsonObj(404, "未授权", "") yields only code and msg.
     */
    private String getJsonObj(int code, String msg, String result) {
        resultObj = new JSONObject();
        try {
            resultObj.put("code", code);
            resultObj.put("msg", msg);
            if (!MDTextUtil.isEmpty(result)) {
                resultObj.put("result", result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultObj.toString();
    }

    public void handleCallbackOnUi(String data, String callbackId) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = data;
        callbackInfo.error = null;
        excuteCallbackOnMainThread(callbackInfo);
    }
    /**
     * 打开蓝牙
     * 待确认是否需要返回一个蓝牙开启成功结果（如果用户手动开启则会出现蓝牙状态变更事件）
     */
    public void openBluetooth(String param, String callback) {
        allCallback=callback;
        initPermison(new IPermission() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onPermissionGranted() {
                try {
                    Map<String, String> params = MDGsonUtil.jsonToMap(param);
                    final boolean ble = "true".equals(params.get("ble"));

                    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // getDefaultAdapter returns null on devices without Bluetooth; the
                    // NullPointerException here is caught below and reported with the generic
                    // error message.
                    if (bluetoothAdapter.isEnabled()) {
                        // 请求后蓝牙已经开启，再次确认手机是否支持连接蓝牙读卡器
                        if (ble && !isBleSupport()) {
                            callbackError(callback, ERROR_MESSAGE_BLE_UNSUPPORTED);
                            return;
                        }

                        callbackSuccess(callback, Collections.emptyMap());
                        return;

                    }

                    // 复位蓝牙广播接收器
                    clean();
                    receiver = new BluetoothBroadcastReceiver(ble, callback);
                    mContext.registerReceiver(
                            receiver,
                            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                    );

                    // 异步执行打开蓝牙操作
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            return bluetoothAdapter.enable();
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // A refused request leaves no state change to wait for, so the
                            // receiver is removed and failure is reported here.
                            if (!result) {
                                clean();
                                callbackError(callback, ERROR_MESSAGE_BLUETOOTH_ENABLE_FAIL);
                            }
                        }
                    }.execute();

                } catch (RuntimeException e) {
                    Log.e(TAG, "openBluetooth: 程序执行错误", e);
                    callbackError(callback, ERROR_MESSAGE_EXCEPTION);
                }

            }
        });


    }

    private boolean isBleSupport() {
        Log.d(TAG, "isBleSupport: 当前系统版本号" + Build.VERSION.SDK_INT);
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 蓝牙状态变更广播接收器
     */
    public class BluetoothBroadcastReceiver extends BroadcastReceiver {
        private final boolean ble;
        private final String callback;

        public BluetoothBroadcastReceiver(boolean ble, String callback) {
            this.ble = ble;
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // States other than STATE_ON, such as STATE_TURNING_ON, are ignored, so the receiver
            // stays registered until Bluetooth is fully on.
            int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
            if (state == BluetoothAdapter.STATE_ON) {
                // 监听到蓝牙开启事件，注销广播接收器
                clean();
                // 蓝牙开启时，校验是否支持连接蓝牙读卡器
                if (ble && !isBleSupport()) {
                    callbackError(callback, ERROR_MESSAGE_BLE_UNSUPPORTED);
                    return;
                }

                callbackSuccess(callback, Collections.emptyMap());
            }
        }
    }

    /**
     * 读取卡片信息
     */
    public void readCard(String param, final String callback) {
        allCallback=callback;
        initPermison(new IPermission() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onPermissionGranted() {

                try {
                    Map<String, String> params = MDGsonUtil.jsonToMap(param);
                    String type = params.get("type");
                    // Null when the parameter JSON has no "type" key.
                    if (type == null) {
                        Log.e(TAG, "readCard: 未指定读卡器类型");
                        callbackError(callback, "未指定读卡器类型");

                    } else if ("x8".equals(type)) {
                        // Reads the X8 card synchronously on the current thread and sends the card
                        // info serialized by Gson.
                        callbackSuccess(callback, new X8CardReader(mContext).readCardInfo());

                    } else {
                        // 读卡器类型不支持
                        Log.e(TAG, "readCard: 读卡器设备类型不支持: " + type);
                        callbackError(callback, "读卡器设备类型不支持");
                    }

                } catch (IllegalStateException e) {
                    Log.e(TAG, "readCard: 读卡错误", e);
                    callbackError(callback, e.getMessage());

                } catch (RuntimeException e) {
                    Log.e(TAG, "readCard: 程序执行错误", e);
                    callbackError(callback, ERROR_MESSAGE_EXCEPTION);
                }

            }
        });


    }

    /**
     * The reply data is the Gson JSON of result and the error is null; an empty map is sent as
     * "{}".
     */
    private void callbackSuccess(String callback, Object result) {
        excuteCallback(callback, MDGsonUtil.getInstance().toJson(result), null);
    }

    /**
     * The reply data is null and the error is JSON such as {"message":"读卡器设备类型不支持"}.
     */
    private void callbackError(String callback, String err) {
        excuteCallback(callback, null, MDGsonUtil.getInstance().toJson(Collections.singletonMap("message", err)));
    }
}
