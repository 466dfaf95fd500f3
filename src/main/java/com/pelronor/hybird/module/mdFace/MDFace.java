/*
 * Connects a web page to an ID-card scanner and a remote OCR service. authNetWork reads apiKey and
 * apiSecret from the module's "mdFace" config and requests a network license. startScan opens
 * IDCardScanActivity with detection settings; when it returns OK, onActivityResult passes the
 * captured image path to doOCR, which posts it and answers the page with the card fields as JSON.
 * Callback ids live in fields between these asynchronous steps, and only authNetWork fills the
 * credentials doOCR sends, so it must run first.
 */
package com.pelronor.hybird.module.mdFace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.megvii.idcard.sdk.IDCard;
import com.megvii.licensemanager.sdk.LicenseManager;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.mdFace.util.ConUtil;
import com.pelronor.hybird.module.mdFace.util.KeyUtil;
import com.pelronor.hybird.module.mdFace.util.Screen;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MDFace extends MDModule {

    /**
     * Request code that onActivityResult matches to recognise the scan activity's result.
     */
    private static final int INTO_IDCARDSCAN_PAGE = 100;
    /**
     * Shared by getJsonObj and doOCR's success handler; each replaces it, so it holds whichever
     * reply was built last.
     */
    private JSONObject resultObj = null;
    private String API_KEY = "";
    private String API_SECRET = "";
    /**
     * Passed to takeLicenseFromNetwork as a string, and set to "1" when the config has no
     * "duration" entry.
     */
    private String DURATION = "";
    /**
     * Set before initData runs so that initData's error reply and the later license result both
     * reach the page's auth callback.
     */
    private String authCallback;
    private String startScanCallback;
    /**
     * Scan quality scores kept as text from the last scan result and added to every successful OCR
     * reply; they stay "" until a scan returns.
     */
    private String clearStr = "", is_idcardStr = "", in_boundStr = "";
    private IDCard.IDCardQuality iCardQuality;

    public MDFace(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    /*
     *　读取mdFace模块的第三方配置信息
     */
    private void initData() {

        // A missing or empty config leaves the key and secret as they were. A config without
        // "apiKey" or "apiSecret" makes getString throw, which is only printed, so duration is not
        // read either.
        String mdFaceParams = MDModlueUtil.getThirdConfigInfo("mdFace", mContext);
        if (!TextUtils.isEmpty(mdFaceParams)) {
            try {
                JSONObject mdFaceObj = new JSONObject(mdFaceParams);
                API_KEY = mdFaceObj.getString("apiKey");
                API_SECRET = mdFaceObj.getString("apiSecret");
                DURATION = mdFaceObj.optString("duration", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (API_KEY == null || API_SECRET == null) {
            MDModlueUtil.log("apiKey以及apiSercet不能为空！");
            handleCallback(getJsonObj(false, -1, "apiKey以及apiSercet不能为空！"), authCallback);
            return;
        }
    }

    public void authNetWork(String params, String callback) {
        authCallback = callback;
        //初始化授权信息
        initData();
        LicenseManager licenseManager = new LicenseManager(mContext);
        String uuid = ConUtil.getUUIDString(mContext);
        long apiName = IDCard.getApiName();

        licenseManager.setAuthTimeBufferMillis(0);
        // The license answer arrives asynchronously. Success becomes code 0 and any failure code
        // -2 through authState, and the failure's int and byte details are dropped.
        licenseManager.takeLicenseFromNetwork(KeyUtil.CN_LICENSE_URL, uuid, API_KEY, API_SECRET, apiName, DURATION,
                new LicenseManager.TakeLicenseCallback() {
                    @Override
                    public void onSuccess() {
                        authState(true);
                    }

                    @Override
                    public void onFailed(int i, byte[] bytes) {
                        authState(false);
                    }

                });
    }

    /**
     * Replies go through handleCallback on the thread that delivered the license result, not
     * through the main-thread variant used for OCR.
     */
    private void authState(boolean authState) {
        if (authState) {
            handleCallback(getJsonObj(true, 0, "授权成功！"), authCallback);
        } else {
            handleCallback(getJsonObj(false, -2, "联网授权失败！请检查网络或找服务商"), authCallback);
        }
    }

    public void startScan(String params, String callback) {
        startScanCallback = callback;
        // isNull only logs an empty string and does not stop here; an empty string then makes new
        // JSONObject throw, which is printed, so no activity starts and no reply is sent.
        isNull(params);

        Screen.initialize(mContext);
        try {
            JSONObject scanConfigObj = new JSONObject(params);
            boolean isvertical = scanConfigObj.optBoolean("isvertical");
            boolean isClearShadow = scanConfigObj.optBoolean("isClearShadow");
            boolean isTextDetect = scanConfigObj.optBoolean("isTextDetect");
            boolean isDebug = scanConfigObj.optBoolean("isDebug");

            // Thresholds are read as strings and then parsed, so both "0.8" and 0.8 give 0.8f, and
            // an absent key gives 0.5f. A non-numeric value throws NumberFormatException, which
            // this catch does not cover.
            float bound = Float.parseFloat(scanConfigObj.optString("bound", "0.5"));
            float idcard = Float.parseFloat(scanConfigObj.optString("idcard", "0.5"));
            float clear = Float.parseFloat(scanConfigObj.optString("clear", "0.5"));

            Intent intent = new Intent(mContext, IDCardScanActivity.class);
            intent.putExtra("isvertical", isvertical);
            intent.putExtra("isClearShadow", isClearShadow);
            intent.putExtra("isTextDetect", isTextDetect);
            intent.putExtra("isDebug", isDebug);

            intent.putExtra("bound", bound);
            intent.putExtra("idcard", idcard);
            intent.putExtra("clear", clear);

            // The scan activity's answer comes back through onActivityResult under request code
            // 100.
            startActivityForResult(intent, INTO_IDCARDSCAN_PAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or any other result code sends nothing back to the page.
        if (requestCode == INTO_IDCARDSCAN_PAGE && resultCode == Activity.RESULT_OK) {
            iCardQuality = (IDCard.IDCardQuality) data.getSerializableExtra("iCardQuality");
            String path = data.getStringExtra("path");
            // 0.9f is used only when the activity left an extra unset, so an absent "clear"
            // becomes the text "0.9".
            clearStr = Float.toString(data.getFloatExtra("clear", 0.9f));
            is_idcardStr = Float.toString(data.getFloatExtra("is_idcard", 0.9f));
            in_boundStr = Float.toString(data.getFloatExtra("in_bound", 0.9f));
            doOCR(path);
        }
    }

    /**
     * 异步请求，执行OCR识别
     *
     * @param path 身份证图片文件路径
     */
    public void doOCR(String path) {
        // Adding a file that does not exist throws FileNotFoundException, which is answered with
        // code -2 before any request is sent.
        try {
            RequestParams params = new RequestParams();
            final File file = new File(path);
            params.put("api_key", API_KEY);
            params.put("api_secret", API_SECRET);
            params.put("image_file", file);
            // Asks the service for the legality scores that the front-side branch reads from the
            // "legality" object.
            params.put("legality", "1");

            AsyncHttpClient client = new AsyncHttpClient();
            // The request runs asynchronously. Each outcome replies through handleCallbackOnUi,
            // and each one deletes the image except the file-not-found path.
            client.post("https://api-cn.faceplusplus.com/cardpp/v1/ocridcard", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // Decoded with the platform default charset.
                        String resultStr = new String(responseBody);
                        // 只取返回结果中的第一张身份证
                        JSONObject cardJsonObject = new JSONObject(resultStr);
                        // Only the first card is read. A missing or empty "cards" array throws
                        // here, and the outer catch answers it as a failed recognition.
                        JSONObject idCardBean = cardJsonObject.getJSONArray("cards").getJSONObject(0);
                        String result;
                        String name;
                        String id_card_number;
                        String gender;
                        String race;
                        String birthday;
                        String side;
                        String address;
                        String officeAdress;
                        String useful_life;
                        resultObj = new JSONObject();

                        // Only the exact value "back" takes this branch; any other side, including
                        // a missing one, is read as the front, and a missing key on either side
                        // throws into the outer catch.
                        if ("back".equals(idCardBean.getString("side"))) {
                            officeAdress = idCardBean.getString("issued_by");
                            useful_life = idCardBean.getString("valid_date");
                            result = "officeAdress:  " + officeAdress + "\n" +
                                    "useful_life:  " + useful_life;

                            resultObj.put("status", true);
                            resultObj.put("code", 0);
                            resultObj.put("officeAdress", officeAdress);
                            resultObj.put("useful_life", useful_life);
                        } else {
                            address = idCardBean.getString("address");
                            birthday = idCardBean.getString("birthday");
                            gender = idCardBean.getString("gender");
                            id_card_number = idCardBean.getString("id_card_number");
                            name = idCardBean.getString("name");
                            race = idCardBean.getString("race");
                            side = idCardBean.getString("side");
                            // This lookup sits outside the inner try, so a reply without a
                            // "legality" object turns the whole result into the failure reply with
                            // code -1.
                            JSONObject legality = idCardBean.getJSONObject("legality");
                            float editedLegality;
                            float idPhotoLegality;
                            float photocopyLegality;
                            float screenLegality;
                            float tempIdPhotoLegality;
                            result = "name:  " + name + "\n" +
                                    "id_card_number:  " + id_card_number + "\n" +
                                    "gender:  " + gender + "\n" +
                                    "race:  " + race + "\n" +
                                    "birthday:  " + birthday + "\n" +
                                    "address:  " + address;

                            resultObj.put("status", true);
                            resultObj.put("code", 0);
                            resultObj.put("name", name);
                            resultObj.put("id_card_number", id_card_number);
                            resultObj.put("gender", gender);
                            resultObj.put("race", race);
                            resultObj.put("birthday", birthday);
                            resultObj.put("address", address);

                            // The five scores are parsed in order. The first missing or
                            // non-numeric one skips the rest and is swallowed, and the fields
                            // already put into resultObj stay.
                            try {
                                editedLegality = Float.parseFloat(legality.getString("Edited"));
                                idPhotoLegality = Float.parseFloat(legality.getString("ID Photo"));
                                photocopyLegality = Float.parseFloat(legality.getString("Photocopy"));
                                screenLegality = Float.parseFloat(legality.getString("Screen"));
                                tempIdPhotoLegality = Float.parseFloat(legality.getString("Temporary ID Photo"));
                                result += "\n\nedited:  " + editedLegality + "\n" +
                                        "ID_Photo:  " + idPhotoLegality + "\n" +
                                        "Photocopy:  " + photocopyLegality + "\n" +
                                        "Screen:  " + screenLegality + "\n" +
                                        "Temporary_ID_Photo:  " + tempIdPhotoLegality;

                            } catch (Exception e) {
                            }

                        }
                        // Added for both sides, together with the scan scores saved by the most
                        // recent onActivityResult.
                        resultObj.put("side", idCardBean.getString("side"));
                        resultObj.put("clearStr", clearStr);
                        resultObj.put("is_idcardStr", is_idcardStr);
                        resultObj.put("in_boundStr", in_boundStr);
                        handleCallbackOnUi(resultObj.toString(), startScanCallback);
                        // The image is deleted only after the reply has been handed off.
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        file.delete();
                        handleCallbackOnUi(getJsonObj(false, -1, "识别失败，请重新识别！"), startScanCallback);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                    // The body may be null when no response arrived, so it is logged only when
                    // present.
                    if (responseBody != null) {
                        Log.w("ceshi", "responseBody===" + new String(responseBody));
                    }
                    file.delete();
                    // Any HTTP failure gets the same code -1 reply as a response that could not be
                    // parsed.
                    handleCallbackOnUi(getJsonObj(false, -1, "识别失败，请重新识别！"), startScanCallback);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            handleCallbackOnUi(getJsonObj(false, -2, "文件未找到！"), startScanCallback);
        }

    }

    /**
     * Only logs; callers still go on with the empty value.
     */
    private void isNull(String params) {
        if (MDTextUtil.isEmpty(params)) {
            MDModlueUtil.log("参数不能为空！");
            return;
        }
    }

    /**
     * Builds the error and status reply; for example (false, -1, msg) gives
     * {"status":false,"code":-1,"msg":msg}. It also replaces resultObj.
     */
    private String getJsonObj(boolean status, int code, String msg) {
        resultObj = new JSONObject();
        try {
            resultObj.put("status", status);
            resultObj.put("code", code);
            resultObj.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultObj.toString();
    }

    /**
     * Builds a CallbackInfo with no error and runs it through excuteCallback on the current
     * thread; the auth replies use it.
     */
    public void handleCallback(String data, String callback) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        callbackInfo.data = data;
        callbackInfo.error = null;
        excuteCallback(callbackInfo);
    }

    /**
     * Same as handleCallback, but hands the reply to excuteCallbackOnMainThread; the replies sent
     * from the HTTP response handlers use it.
     */
    public void handleCallbackOnUi(String data, String callback) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        callbackInfo.data = data;
        callbackInfo.error = null;
        excuteCallbackOnMainThread(callbackInfo);
    }
}
