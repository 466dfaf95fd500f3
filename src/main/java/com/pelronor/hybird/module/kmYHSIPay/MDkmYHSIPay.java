/*
 * Starts an external payment app by intent action and relays its outcome to the web page. pay
 * first checks that the app is installed and that its versionCode equals the version-code in the
 * bundled update.xml. If either check fails, it asks the user to install or upgrade and stops.
 * Otherwise it sends orderInfo, userInfo and authenticationInfo to the app with request code
 * MSG_FUN_PAY. onActivityResult turns the returned result into a {"code": n} JSON and sends it to
 * the callback id that pay stored in payCallback, so pay must run before a result arrives.
 */
package com.pelronor.hybird.module.kmYHSIPay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.sipay.plugin.YHSiPay;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MDkmYHSIPay extends MDModule {
    /**
     * Overwritten by every pay call, so only the most recent caller receives the payment result.
     */
    private String payCallback;
    private String PinganCallback;

    public MDkmYHSIPay(Context context, MDWebview webview) {
        super(context, webview);
    }

    private static final String TAG_PARAMS_DATA = "data";

    //处理调用支付的结果标识
    private static final int MSG_FUN_PAY = 1;

    //返回成功标识
    public static final int RESULT_SUCCESS = 2;
    //返回失败标识
    public static final int RESULT_FAILED = 3;
    //返回用户取消标识
    public static final int RESULT_USER_CANCEL = 1;

    private static final String CALLBACK_START_PAY = "uexYHSIPay.cbStartPay";

    private static final int VERSION_CODE_BASIC = 10;

    //调起支付插件
    public void pay(String data, String callbackFunction) {
        // Empty data is only logged; the page's callback is never invoked.
        if (TextUtils.isEmpty(data)) {
            MDModlueUtil.log("参数不能为空");
            return;
        }
        // The callback id is stored before the install checks, so it is already set even when the
        // install prompt ends this call.
        this.payCallback = callbackFunction;

        if (!YHSiPay.checkInstall(mContext)) {
            // The install prompt ends this call, and payment does not resume after installation,
            // so the page must call pay again.
            instalApk("完成支付需要安装支付插件,确认安装？");
            return;
        }
        UpdateVo updateVo;
        try {
            updateVo = readUpdateXmlFile();
            // Exact equality is required, so any difference from update.xml, older or newer,
            // triggers the upgrade prompt.
            if (getYHSIPayCode(mContext) != updateVo.getVersionCode()) {
                instalApk("完成支付需要升级插件,确认升级？");
                return;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            JSONObject dataJson = new JSONObject(data);

            // optString returns "" for a missing key, so the emptiness checks below also cover
            // absent fields. Either being empty ends the call without a callback.
            String userInfoJson = dataJson.optString("userInfo");
            String orderInfoJson = dataJson.optString("orderInfo");
            JSONObject authenticationInfo = dataJson.optJSONObject("authenticationInfo");
            if(TextUtils.isEmpty(orderInfoJson)) {
                return;
            }
            if(TextUtils.isEmpty(userInfoJson)) {
                return;
            }
            registerAcitvityForResult(this);

            Intent intent = new Intent();
//            设置Action为我们在服务提供方清单文件中指定的项
            intent.setAction("com.pelronor.sipay");
//            发送参数
            intent.putExtra("orderInfo",orderInfoJson);
            if (!TextUtils.isEmpty(userInfoJson)) {
                intent.putExtra("userInfo",userInfoJson);
            }
            // authenticationInfo is forwarded as JSON text, unlike the two string fields, which
            // are passed as read.
            intent.putExtra("authenticationInfo",authenticationInfo.toString());
            registerAcitvityForResult(this);
            // The request code MSG_FUN_PAY is what onActivityResult matches to recognise this
            // payment's result.
            startActivityForResult(intent, MSG_FUN_PAY);
        } catch (Exception e) {
            return;
        }
        return;
    }

    /**
     * Scans the installed packages for com.pelronor.yinhaipay. Returns its versionCode, or
     * VERSION_CODE_BASIC (10) if it is not found. A toast with the version name appears on every
     * call when found.
     */
    public int getYHSIPayCode(Context cx) {
        int version = VERSION_CODE_BASIC;
        List<PackageInfo> pinfo = cx.getPackageManager().getInstalledPackages(0);
        PackageInfo info = null;
        // Stops at the first package whose name matches.
        for (PackageInfo package_ : pinfo) {
            if ("com.pelronor.yinhaipay".equals(package_.packageName)) {
                info = package_;
                break;
            }
        }
        if (info != null) {
            version = info.versionCode;
            Toast.makeText(mContext, "最新版本：" + info.versionName, Toast.LENGTH_SHORT).show();
        }
        return version;
    }

    /**
     * Confirming hands off to YHSiPay.installYHSIPay; cancelling only dismisses the dialog.
     * Neither choice retries the payment.
     */
    private void instalApk(String connent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(connent);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                YHSiPay.installYHSIPay(mContext);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //解析结果
        if(requestCode == MSG_FUN_PAY && resultCode == Activity.RESULT_OK) {
            // Known codes pass through unchanged (2 success, 3 failure, 1 user cancel); any other
            // value becomes 0. A missing extra reads as 0 from getInt, so it is also reported as
            // {"code":0}.
            int payResultCode = data.getExtras().getInt("payResultCode");
            int code = RESULT_FAILED;
            JSONObject json = new JSONObject();
            switch(payResultCode) {
                case RESULT_SUCCESS:
                    code = RESULT_SUCCESS;
                    break;
                case RESULT_FAILED:
                    code = RESULT_FAILED;
                    break;
                case RESULT_USER_CANCEL:
                    code = RESULT_USER_CANCEL;
                    break;
                default:
                    code = 0;
                    break;
            }
            try {
                json.put("code",code);
                handleCallbackOnUi(payCallback, json.toString(),null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (resultCode == 10 && requestCode == MSG_FUN_PAY) {
            int code = data.getIntExtra("code",RESULT_FAILED);
            try {
                JSONObject json = new JSONObject();
                json.put("code",code);
                handleCallbackOnUi(payCallback, json.toString(),null);
            } catch (Exception e) {

            }

        } else if (requestCode == MSG_FUN_PAY && resultCode == Activity.RESULT_CANCELED) {
            // 用户在支付插件中返回，按用户取消处理
            handleCallbackOnUi(payCallback, "{\"code\":" + RESULT_USER_CANCEL + "}", null);
        }
    }

    /**
     * Shows the text in a dialog whose two buttons both just dismiss it.
     */
    public void showPayResult(String content){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext); //实例化一个AlertDialog.Builder对话框
        //设置对话框的内容
        builder.setMessage(content);
        //设置对话框的确定按钮及对话框按钮事件
        builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); //关闭对话框
            }
        });
        //设置取消按钮事件，当用户选择取消按钮时调用
        builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); //关闭对话框
            }
        });
        AlertDialog dialog = builder.create(); //实例化一个AlertDialog对象
        dialog.show(); //显示该对话框
    }

    /**
     * 解析 update.xml 文件
     * @return 解析得到的更新信息
     * @throws XmlPullParserException
     */
    public UpdateVo readUpdateXmlFile() throws XmlPullParserException {
        UpdateVo updateVo = new UpdateVo();
        String updateUrl = "wgt://update.xml";
        try {
            updateUrl = MDModlueUtil.getRealWgtPath(updateUrl);
            InputStream inputStream = MDModlueUtil
                    .getPathStream(updateUrl, mContext);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    // nextText reads the element's text content. version-code and force go through
                    // Integer.parseInt, so non-numeric text there throws NumberFormatException out
                    // of this method. Unrecognised tags are ignored.
                    case XmlPullParser.START_TAG:
                        if ("version-code".equals(parser.getName())) {
                            String versionCode = parser.nextText();
                            updateVo.setVersionCode(Integer
                                    .parseInt(versionCode));
                        } else if ("version-name".equals(parser.getName())) {
                            String versionName = parser.nextText();
                            updateVo.setVersionName(versionName);
                        } else if ("force".equals(parser.getName())) {
                            String force = parser.nextText();
                            updateVo.setForce(Integer.parseInt(force));
                        } else if ("url".equals(parser.getName())) {
                            String url = parser.nextText();
                            updateVo.setUrl(url);
                        } else if ("description".equals(parser.getName())) {
                            String description = parser.nextText();
                            updateVo.setDescription(description);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            inputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return updateVo;
    }

    /**
     * Success callers pass null for the error.
     */
    public void handleCallbackOnUi(String callbackFunction, String data, String error) {
        // Every call in this class passes null for the error, so results always travel as data.
        CallbackInfo info = new CallbackInfo();
        info.callbackId = callbackFunction;
        info.data = data;
        info.error = error;
        excuteCallback(info);
    }


}
