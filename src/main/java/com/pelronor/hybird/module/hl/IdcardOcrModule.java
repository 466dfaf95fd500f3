/*
 * Connects a web page to the HLIdCardOcr SDK and keeps the captured images between calls. init
 * configures the SDK singleton with a certificate file name and a server list. idCardOcr and
 * takeFacePhoto start capture flows, and their asynchronous callbacks store the resulting bitmaps
 * in the four fields. faceCompare and getImage later read those fields. faceCompare therefore
 * needs a successful takeFacePhoto first, and it also needs a front-side idCardOcr unless a base64
 * image is passed. Every entry point answers through its JS callback id, with a Gson-serialized
 * payload on success or a message/code map on failure.
 */
package com.pelronor.hybird.module.hl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import cn.com.sydadex.hlidcardocr.HLIdCardOcr;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardOcrCallBack;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardOcrInformation;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardResultCode;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class IdcardOcrModule extends MDModule {

    private static final String TAG = "IdcardOcrModule";
    /**
     * Used for parameter-parsing and unexpected runtime failures; SDK failures report the result
     * code's enum name instead.
     */
    private static final String ERROR_CODE = "ERROR";
    /**
     * Reported when an operation needs an image that has not been captured yet or has been
     * cleared.
     */
    private static final String NOT_FOUND_CODE = "NOT_FOUND";
    private static final String ERROR_MESSAGE_PARAM_FORMAT_ERROR = "请求参数格式错误！";
    private static final String ERROR_MESSAGE_EXCEPTION = "程序执行错误！";

    /**
     * Each field holds the image from the latest successful capture of its kind. A later success
     * overwrites it, and a failed capture leaves the previous image in place.
     */
    private Bitmap idcardFrontBitmap = null;
    private Bitmap idcardBackBitmap = null;
    private Bitmap photoBitmap = null;
    private Bitmap faceBitmap = null;

    public IdcardOcrModule(Context context, MDWebview mWebview) {
        super(context, mWebview);
        Log.d(TAG, "IdcardOcrModule: 插件初始化");
    }

    /**
     * Expects params to map "serverList" to the text of a JSON array, e.g.
     * "[\"host1:port\",\"host2:port\"]". That text is parsed with org.json into the list handed to
     * the SDK.
     */
    public void init(String params, String callback) {
        try {
            Map<String, String> paramsMap = MDGsonUtil.jsonToMap(params);
            JSONArray serverListJsonArray = new JSONArray(new JSONTokener(paramsMap.get("serverList")));
            ArrayList<String> serverList = new ArrayList<>(serverListJsonArray.length());
            for (int i = 0; i < serverListJsonArray.length(); i++) {
                serverList.add(serverListJsonArray.getString(i));
            }
            String certificateFile = paramsMap.get("cerFile");
            // A missing or empty cerFile falls back to the built-in default name.
            if (certificateFile == null || certificateFile.isEmpty()) {
                certificateFile = "kmbiowebyh";
            }
            HLIdCardOcr.getInstance()
                    .setCerFileName(certificateFile)
                    .setIpAndPortList(serverList)
                    .setLogEnable(true);
            // An empty map serializes to {}, so the page receives an empty object on success.
            callbackSuccess(callback, Collections.emptyMap());
        } catch (JSONException e) {
            Log.e(TAG, "init: 请求参数格式错误", e);
            callbackError(callback, ERROR_CODE, ERROR_MESSAGE_PARAM_FORMAT_ERROR);
        } catch (RuntimeException e) {
            Log.e(TAG, "init: 程序执行错误", e);
            callbackError(callback, ERROR_CODE, ERROR_MESSAGE_EXCEPTION);
        }
    }

    /**
     * Only drops the references. After this, getImage reports NOT_FOUND for every type, and
     * faceCompare fails until new captures succeed.
     */
    public void clear(String params, String callback) {
        try {
            idcardFrontBitmap = null;
            idcardBackBitmap = null;
            photoBitmap = null;
            faceBitmap = null;
            callbackSuccess(callback, Collections.emptyMap());
        } catch (RuntimeException e) {
            Log.e(TAG, "clear: 程序执行错误", e);
            callbackError(callback, ERROR_CODE, ERROR_MESSAGE_EXCEPTION);
        }
    }

    public void idCardOcr(String params, String callback) {
        try {
            Map<String, String> paramsMap = MDGsonUtil.jsonToMap(params);
            // Matches "true" in any letter case. Anything else, including a missing key, selects
            // the back side.
            boolean isFront = "true".equalsIgnoreCase(paramsMap.get("frontSide"));
            HLIdCardOcr.getInstance().startIdCardOcr(mContext, isFront, false, new HLIdCardOcrCallBackAdapter() {
                @Override
                public void idCardFrontOcrComplete(HLIdCardResultCode resultCode, HLIdCardOcrInformation idCardOcrInformation, Bitmap bitmap, Uri uri) {
                    // On success the side's bitmap is stored and the SDK's recognized fields are
                    // serialized and returned. On failure the result code's name serves as both
                    // code and message.
                    if (resultCode == HLIdCardResultCode.SUCCEED) {
                        idcardFrontBitmap = bitmap;
                        callbackSuccess(callback, idCardOcrInformation);
                    } else {
                        callbackError(callback, resultCode.name(), resultCode.name());
                    }
                }

                @Override
                public void idCardBackOcrComplete(HLIdCardResultCode resultCode, HLIdCardOcrInformation idCardOcrInformation, Bitmap bitmap, Uri uri) {
                    if (resultCode == HLIdCardResultCode.SUCCEED) {
                        idcardBackBitmap = bitmap;
                        callbackSuccess(callback, idCardOcrInformation);
                    } else {
                        callbackError(callback, resultCode.name(), resultCode.name());
                    }
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "idCardOcr: 程序执行错误", e);
            callbackError(callback, ERROR_CODE, ERROR_MESSAGE_EXCEPTION);
        }
    }

    /**
     * params is not read. The capture produces two images, and both are stored only on success.
     */
    public void takeFacePhoto(String params, String callback) {
        try {
            HLIdCardOcr.getInstance().startTakeFacePhoto(mContext, 1, false, true, new HLIdCardOcrCallBackAdapter() {
                @Override
                public void facePhotoComplete(HLIdCardResultCode resultCode, Bitmap image, Uri bestImagePath, Bitmap bestImage) {
                    if (resultCode == HLIdCardResultCode.SUCCEED) {
                        // The full image becomes the type "3" image for getImage. The best image
                        // becomes faceBitmap, which is what faceCompare compares against.
                        photoBitmap = image;
                        faceBitmap = bestImage;
                        callbackSuccess(callback, Collections.emptyMap());
                    } else {
                        callbackError(callback, resultCode.name(), resultCode.name());
                    }
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "takeFacePhoto: 程序执行错误", e);
            callbackError(callback, ERROR_CODE, ERROR_MESSAGE_EXCEPTION);
        }
    }

    public void faceCompare(String params, String callback) {
        try {
            Map<String, String> paramsMap = MDGsonUtil.jsonToMap(params);
            String base64Image = paramsMap.get("base64");
            // The captured face is checked first, so a missing face is reported even when no
            // comparison target exists either.
            if (faceBitmap == null) {
                callbackError(callback, NOT_FOUND_CODE, "未采集人像照片");
                return;
            }
            Bitmap target;
            // A non-empty base64 parameter takes priority over the stored front-side ID image as
            // the comparison target.
            if (base64Image != null && !base64Image.isEmpty()) {
                // Base64.decode throws IllegalArgumentException on malformed input, which is
                // caught by the RuntimeException handler below.
                target = transformToBitmap(base64Image);
            } else if (idcardFrontBitmap != null) {
                target = idcardFrontBitmap;
            } else {
                callbackError(callback, NOT_FOUND_CODE, "未采集身份证正面照片");
                return;
            }
            HLIdCardOcr.getInstance().compareTwoFacePhotos(mContext, target, faceBitmap, new HLIdCardOcrCallBackAdapter() {
                @Override
                public void faceCompareComplete(HLIdCardResultCode resultCode, float similar) {
                    if (resultCode == HLIdCardResultCode.SUCCEED) {
                        // The similarity score goes back as a single-key object, e.g.
                        // {"value":0.87}.
                        callbackSuccess(callback, Collections.singletonMap("value", similar));
                    } else {
                        callbackError(callback, resultCode.name(), resultCode.name());
                    }
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "faceCompare: 程序执行错误", e);
            callbackError(callback, ERROR_CODE, ERROR_MESSAGE_EXCEPTION);
        }
    }

    public void getImage(String params, String callback) {
        try {
            Map<String, String> paramsMap = MDGsonUtil.jsonToMap(params);
            Bitmap bitmap;
            String type = paramsMap.get("type");
            // Type selects the image: "1" front side, "2" back side, "3" full photo. Any other
            // value, including a missing one, selects the best face image.
            if ("1".equals(type)) {
                bitmap = idcardFrontBitmap;
            } else if ("2".equals(type)) {
                bitmap = idcardBackBitmap;
            } else if ("3".equals(type)) {
                bitmap = photoBitmap;
            } else {
                bitmap = faceBitmap;
            }
            if (bitmap == null) {
                callbackError(callback, NOT_FOUND_CODE, "指定照片未拍摄");
            } else {
                // The chosen bitmap is returned JPEG-encoded as base64 under the key "base64".
                callbackSuccess(callback, Collections.singletonMap("base64", transformFromBitmap(bitmap)));
            }
        } catch (IOException e) {
            Log.e(TAG, "getImage: 程序执行错误", e);
            callbackError(callback, ERROR_CODE, ERROR_MESSAGE_EXCEPTION);
        } catch (RuntimeException e) {
            Log.e(TAG, "getImage: 程序执行错误", e);
            callbackError(callback, ERROR_CODE, ERROR_MESSAGE_EXCEPTION);
        }
    }

    /**
     * Compresses at JPEG quality 75. The finally-close on the stream is what makes the method
     * declare IOException.
     */
    private String transformFromBitmap(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.flush();
            // Base64.DEFAULT wraps the output with line breaks, so the page receives multi-line
            // base64 text.
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private Bitmap transformToBitmap(String data) {
        byte[] buffer = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    }

    /**
     * The serialized object is passed as data with a null error, which is what marks the call as a
     * success.
     */
    private void callbackSuccess(String callback, Object object) {
        excuteCallback(callback, MDGsonUtil.getInstance().toJson(object), null);
    }

    /**
     * Builds the error payload with keys "message" and "code" and passes it as the error argument
     * with null data.
     */
    private void callbackError(String callback, String code, String message) {
        Map<String, String> error = new HashMap<>();
        error.put("message", message);
        error.put("code", code);
        excuteCallback(callback, null, MDGsonUtil.getInstance().toJson(error));
    }

    /**
     * All SDK callbacks are no-ops here, so each call site overrides only the callback its flow is
     * expected to deliver and the rest are ignored.
     */
    private static class HLIdCardOcrCallBackAdapter implements HLIdCardOcrCallBack {

        @Override
        public void idCardFrontOcrComplete(HLIdCardResultCode resultCode, HLIdCardOcrInformation idCardOcrInformation, Bitmap bitmap, Uri uri) {

        }

        @Override
        public void idCardBackOcrComplete(HLIdCardResultCode resultCode, HLIdCardOcrInformation idCardOcrInformation, Bitmap bitmap, Uri uri) {

        }

        @Override
        public void facePhotoComplete(HLIdCardResultCode resultCode, Bitmap image, Uri bestImagePath, Bitmap bestImage) {

        }

        @Override
        public void faceCompareComplete(HLIdCardResultCode resultCode, float similar) {

        }
    }
}
