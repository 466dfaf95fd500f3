/*
 * Sends identity-card OCR, portrait background replacement and two-face comparison requests to a
 * SOAP web service, then turns the replies into result objects for a caller's listener. Each
 * public method fills a parameter object and passes it to doWebService with a function id and its
 * own parser. On a background thread, doWebService checks the device network, picks a reachable
 * server URL, serializes the parameters into JSON by reflection, encrypts them and posts them.
 * dealResultData decrypts the reply and hands the plain JSON to that parser, which reads
 * resultType and fills the result by reflection. Static fields hold configuration and the last
 * reachable URL, which every instance shares.
 */
package cn.com.sydadex.hlidcardocr.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardOcrInformation;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardResultCode;
import cn.com.sydadex.hlidcardocr.Network.Enc.HLAesUtils;
import cn.com.sydadex.hlidcardocr.Network.Enc.HLRsaUtils;
import cn.com.sydadex.hlidcardocr.Network.Param.HLCompareTwoFacesParam;
import cn.com.sydadex.hlidcardocr.Network.Param.HLIdCardOcrParam;
import cn.com.sydadex.hlidcardocr.Network.Param.HLReplaceBgParam;
import cn.com.sydadex.hlidcardocr.Network.Result.HLNetworkResult;
import cn.com.sydadex.hlidcardocr.Network.Result.HLReplaceBgResult;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class HLNetworkUtils {

    private HLRsaUtils mRsaUtils;
    private HLAesUtils mAesUtils;
    private Context mContext;

    private static final String HL_NAME_SPACE = "http://webservice.facewebservice.example/";
    private static final String HL_ALGORITHM = "AES/ECB/NoPadding";
    /**
     * Read twice: when an instance is built, to name the .cer file, and on every request as
     * publicKeyAlias. It must be set before construction to keep the two in step.
     */
    public static String HL_ALIAS = "";
    public static boolean HL_LOGCAT = false;
    /**
     * Seconds. It is sent to the server as timeoutSec and, multiplied by 1000, used as the SOAP
     * transport timeout, so the default 20 gives 20000 ms.
     */
    public static int TimeOut = 20;
    /**
     * Candidate server URLs, tried in list order when the cached URL does not answer; entries must
     * be non-null because equals is called on each.
     */
    public static ArrayList<String> HL_URL_ARRAY = new ArrayList<>();
    /**
     * Last URL that answered the probe. It is static, so all instances share it and the next
     * request tries it first.
     */
    public static String HL_CONNECTED_URL = "";

    public HLNetworkUtils(Context context) {
        // The certificate file name is fixed here from HL_ALIAS; changing HL_ALIAS later changes
        // the alias sent but not the certificate loaded.
        mRsaUtils = new HLRsaUtils(context, HL_ALIAS + ".cer");
        mAesUtils = new HLAesUtils();
        mContext = context;
    }

    public void idCardOcr(String image, final SoapListener<HLIdCardOcrInformation> soapListener) {
        HLIdCardOcrParam param = new HLIdCardOcrParam();
        param.image = image;
        param.timeoutSec = String.valueOf(TimeOut);
        // The anonymous parser runs only after a reply has arrived and been decrypted; every
        // earlier failure goes straight to soapListener.
        doWebService("29", param, new ResultAnalyzeListener() {
            @Override
            public void onGetResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    HLNetworkResult<HLIdCardOcrInformation> networkResult = new HLNetworkResult<>();
                    networkResult.resultType = getJsonObjectStringByKey(jsonObject, "resultType");
                    networkResult.resultData = new HLIdCardOcrInformation();
                    boolean success = false;
                    // getJsonObjectStringByKey returns "" for a missing key, so equals never sees
                    // null and a reply without resultType counts as failure.
                    if (networkResult.resultType.equals("1")) {
                        success = true;
                        // setObjectValue throws JSONException when the reply's "result" entry is
                        // missing or not a JSON object. That lands in the catch below as
                        // PARSE_SERVER_DATA_FAILED rather than FAILED.
                        if (!setObjectValue(result, networkResult.resultData)) {
                            success = false;
                        }
                    }
                    if (success) {
                        // The parts are joined only when all three are non-empty. For birthYear
                        // "1990", birthMonth "01" and birthDay "02" the result is "1990-01-02";
                        // otherwise birthday keeps whatever setObjectValue gave it.
                        if (networkResult.resultData.birthYear.length() > 0
                                && networkResult.resultData.birthMonth.length() > 0
                                && networkResult.resultData.birthDay.length() > 0) {
                            networkResult.resultData.birthday
                                    = networkResult.resultData.birthYear
                                    + "-" + networkResult.resultData.birthMonth
                                    + "-" + networkResult.resultData.birthDay;
                        }
                        log("身份证识别成功！");
                        if (soapListener != null) {
                            soapListener.onSuccess(networkResult);
                        } else {
                            // Without a listener the raw reply is logged instead, and only when
                            // HL_LOGCAT is on.
                            log(result);
                        }
                    }
                    else {
                        log(result);
                        if (soapListener != null) {
                            soapListener.onFailure(HLIdCardResultCode.FAILED, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    log(e.getMessage());
                    if (soapListener != null) {
                        soapListener.onFailure(HLIdCardResultCode.PARSE_SERVER_DATA_FAILED, null);
                    }
                }
            }
        }, soapListener);
    }

    public void replaceBg(String image, final SoapListener<HLReplaceBgResult> soapListener) {
        HLReplaceBgParam param = new HLReplaceBgParam();
        param.image = image;
        param.timeoutSec = String.valueOf(TimeOut);
        // Same parsing as idCardOcr, with function id "31" and no post-processing of the filled
        // result.
        doWebService("31", param, new ResultAnalyzeListener() {
            @Override
            public void onGetResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    HLNetworkResult<HLReplaceBgResult> networkResult = new HLNetworkResult<>();
                    networkResult.resultType = getJsonObjectStringByKey(jsonObject, "resultType");
                    networkResult.resultData = new HLReplaceBgResult();
                    boolean success = false;
                    if (networkResult.resultType.equals("1")) {
                        success = true;
                        if (!setObjectValue(result, networkResult.resultData)) {
                            success = false;
                        }
                    }
                    if (success) {
                        log("人像照处理请求成功！");
                        if (soapListener != null) {
                            soapListener.onSuccess(networkResult);
                        }
                    }
                    else {
                        log(result);
                        if (soapListener != null) {
                            soapListener.onFailure(HLIdCardResultCode.FAILED, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    log(e.getMessage());
                    if (soapListener != null) {
                        soapListener.onFailure(HLIdCardResultCode.PARSE_SERVER_DATA_FAILED, null);
                    }
                }
            }
        }, soapListener);
    }

    public void compareTwoFaces(String image1Value, String image2Value, final SoapListener<String> soapListener) {
        // Null or empty images fail here synchronously on the caller's thread, before any network
        // check or background work.
        if (image1Value == null || image1Value.length() == 0
                || image2Value == null || image2Value.length() == 0) {
            log("至少有一张照片为空");
            if (soapListener != null) {
                soapListener.onFailure(HLIdCardResultCode.FAILED, null);
            }
            return;
        }
        HLCompareTwoFacesParam param = new HLCompareTwoFacesParam();
        param.image1Value = image1Value;
        param.image2Value = image2Value;
        param.timeoutSec = String.valueOf(TimeOut);
        doWebService("37", param, new ResultAnalyzeListener() {
            @Override
            public void onGetResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    HLNetworkResult<String> networkResult = new HLNetworkResult<String>();
                    networkResult.resultType = getJsonObjectStringByKey(jsonObject, "resultType");
                    boolean success = false;
                    if (networkResult.resultType.equals("1")) {
                        success = true;
                        // The "result" entry is kept as the raw string, not parsed into fields, so
                        // onSuccess receives exactly what the server put there.
                        networkResult.resultData = getJsonObjectStringByKey(jsonObject, "result");
                    }
                    if (success) {
                        log("比对两张人脸成功！");
                        if (soapListener != null) {
                            soapListener.onSuccess(networkResult);
                        }
                    }
                    else {
                        log(result);
                        if (soapListener != null) {
                            soapListener.onFailure(HLIdCardResultCode.FAILED, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    log(e.getMessage());
                    if (soapListener != null) {
                        soapListener.onFailure(HLIdCardResultCode.PARSE_SERVER_DATA_FAILED, null);
                    }
                }
            }
        }, soapListener);
    }

    /**
     * soapListener is raw so any SoapListener type fits. Every failure path below calls onFailure
     * and returns, so the parser runs at most once and never after a failure callback.
     */
    private void doWebService(final String fnId, final Object param, final ResultAnalyzeListener resultAnalyzeListener, final SoapListener soapListener) {
        // AsyncTask.execute uses the serial executor, so requests from all instances run one after
        // another on a background thread. Every callback is delivered on that thread, not the UI
        // thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkConnected(mContext)) {
                    if (soapListener != null) {
                        soapListener.onFailure(HLIdCardResultCode.NETWORK_DISCONNECTED, null);
                    }
                    log("网络不可用");
                    return;
                }
                String connectedUrl = null;
                // The cached URL is probed again on each request. If it fails, the loop below
                // skips it, and the first URL that answers replaces it in HL_CONNECTED_URL.
                if (HLNetworkUtils.HL_CONNECTED_URL != null && HLNetworkUtils.HL_CONNECTED_URL.length() > 0 && isConnected(HLNetworkUtils.HL_CONNECTED_URL)) {
                    connectedUrl = HLNetworkUtils.HL_CONNECTED_URL;
                }
                if (connectedUrl == null && HLNetworkUtils.HL_URL_ARRAY != null) {
                    for (String url: HLNetworkUtils.HL_URL_ARRAY) {
                        if (url.equals(HLNetworkUtils.HL_CONNECTED_URL)) {
                            continue;
                        }
                        if (isConnected(url)) {
                            connectedUrl = url;
                            HLNetworkUtils.HL_CONNECTED_URL = url;
                            break;
                        }
                    }
                }
                // Reached when no URL answered, including when the list is empty or null.
                if (connectedUrl == null) {
                    log("所有服务器地址都无法连接");
                    if (soapListener != null) {
                        soapListener.onFailure(HLIdCardResultCode.CONNECT_SERVER_FAILED, null);
                    }
                    return;
                }
                // The message is AES-encrypted with a random key, which is sent RSA-encrypted alongside it
                String inputMsg = getInputMsgJsonString(fnId, param);
                // Base64.DEFAULT wraps long output with newline characters, and these become part
                // of the text that is encrypted.
                inputMsg = Base64.encodeToString(inputMsg.getBytes(), Base64.DEFAULT);
                // A fresh random key is made per request. The same passWord is RSA-encrypted into
                // the envelope, so both uses must come from this single value.
                String passWord = mAesUtils.getRandomKey();
                inputMsg = mAesUtils.encrypt(inputMsg, passWord);
                SoapObject soapObject = new SoapObject(HL_NAME_SPACE, "getBusinessEnc");
                addPro(soapObject, "publicKeyAlias", HL_ALIAS);
                addPro(soapObject, "encryptedPasswdByPublicKey", mRsaUtils.encryptByPublicKey(passWord));
                addPro(soapObject, "encryptedInputMsg", inputMsg);
                addPro(soapObject, "AESCipherAlgorithm", HL_ALGORITHM);
                // SOAP 1.1 envelope without .NET-style encoding; the call below passes a null
                // SOAPAction.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                envelope.dotNet = false;
                envelope.bodyOut = soapObject;
                HttpTransportSE httpTransportSE = new HttpTransportSE(connectedUrl, HLNetworkUtils.TimeOut * 1000);
                try {
                    // Any transport exception, including a timeout, is reported as
                    // CONNECT_SERVER_FAILED.
                    httpTransportSE.call(null, envelope);
                } catch (Exception e) {
                    e.printStackTrace();
                    log(e.getMessage());
                    if (soapListener != null) {
                        soapListener.onFailure(HLIdCardResultCode.CONNECT_SERVER_FAILED, null);
                    }
                    return;
                }
                dealResultData(envelope, resultAnalyzeListener, soapListener);
            }
        });
    }

    /**
     * Runs on the background thread started by doWebService and finishes by handing the decrypted
     * text to the request's parser.
     */
    private void dealResultData(SoapSerializationEnvelope envelope, ResultAnalyzeListener resultAnalyzeListener, SoapListener soapListener) {
        String bodyStr = "";
        if (envelope.bodyIn != null) {
            bodyStr = envelope.bodyIn.toString();
            // A fault is detected by looking for the text "SoapFault" in the body's string form.
            if (bodyStr.contains("SoapFault")) {
                log(bodyStr);
                if (soapListener != null) {
                    soapListener.onFailure(HLIdCardResultCode.SERVER_ERROR, null);
                }
                return;
            }
        }
        else {
            log("服务器返回数据为空");
            if (soapListener != null) {
                soapListener.onFailure(HLIdCardResultCode.PARSE_SERVER_DATA_FAILED, null);
            }
            return;
        }
        SoapObject webResponse = (SoapObject)envelope.bodyIn;
        // The reply must carry at least two properties: the first an encrypted AES key and the
        // second the AES-encrypted output message. Any extra properties are ignored.
        if (webResponse.getPropertyCount() < 2) {
            log("服务器返回数据有误：\n" + webResponse.toString());
            if (soapListener != null) {
                soapListener.onFailure(HLIdCardResultCode.SERVER_ERROR, null);
            }
            return;
        }
        String passWord = webResponse.getProperty(0).toString();
        String outputMsg = webResponse.getProperty(1).toString();
        // The AES key is recovered with mRsaUtils.decryptByPublicKey before it can decrypt the
        // message.
        passWord = mRsaUtils.decryptByPublicKey(passWord);
        outputMsg = mAesUtils.decrypt(outputMsg, passWord);
        if (resultAnalyzeListener != null) {
            resultAnalyzeListener.onGetResult(outputMsg);
        }
    }

    /**
     * Opens a request to the URL with a 2-second connect timeout and treats only HTTP 200 as
     * reachable; any other code, a bad URL or an I/O error returns false. No read timeout is set,
     * so the wait after connecting follows the platform default.
     */
    private boolean isConnected(String url) {
        HttpURLConnection connection = null;
        boolean isConnected = false;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setConnectTimeout(2 * 1000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                isConnected = true;
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return isConnected;
    }

    /**
     * Each property is tagged with the service namespace so the server can match it by qualified
     * name.
     */
    private void addPro(SoapObject soapObject, String key, String value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setNamespace(HL_NAME_SPACE);
        propertyInfo.setName(key);
        propertyInfo.setValue(value);
        soapObject.addProperty(propertyInfo);
    }

    private String getJsonObjectStringByKey(JSONObject jsonObject, String key) {
        // Returns "" for a null object, an empty or null key, or a missing key. A present value of
        // any JSON type comes back in its string form from getString.
        if (jsonObject == null || key == null || key.length() == 0 || !jsonObject.has(key)) {
            return "";
        }
        try {
            return jsonObject.getString(key);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * For a param whose public fields image and timeoutSec read as "abc" and "20", the result is
     * {"fnId":"29","inputMsg":{"data":{"image":"abc","timeoutSec":"20"}}}; key order is not
     * guaranteed.
     */
    private String getInputMsgJsonString(String fnId, Object param) {
        JSONObject paramJson = objectToJSONObject(param);
        JSONObject jsonObject = new JSONObject();
        JSONObject inputMsgJson = new JSONObject();
        try {
            inputMsgJson.put("data", paramJson);
            jsonObject.put("fnId", fnId);
            jsonObject.put("inputMsg", inputMsgJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Keys come from public field names, but values come from matching getters. A field without a
     * getX method yields null and is therefore dropped. Any non-String value is treated as a
     * nested object and converted recursively.
     */
    private JSONObject objectToJSONObject(Object object) {
        String[] keyNames = getFieldName(object);
        JSONObject jsonObject = new JSONObject();
        for (String key: keyNames) {
            Object value = getFieldValueByName(key, object);
            try {
                // A null value leaves the key out.
                if (value == null || value instanceof String) {
                    jsonObject.put(key, value);
                }
                else {
                    JSONObject child = objectToJSONObject(value);
                    jsonObject.put(key, child);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Returns true even when no field matched; only null or empty input returns false. The reply's
     * "result" entry is itself JSON text and is parsed a second time here.
     */
    private boolean setObjectValue(String result, Object object) throws JSONException {
        if (result == null || result.length() == 0 || object == null) {
            return false;
        }
        JSONObject jsonObject = new JSONObject(result);
        String resultData = getJsonObjectStringByKey(jsonObject, "result");
        JSONObject resultDataJObject = new JSONObject(resultData);

        String[] keyNames = getFieldName(object);
        if (keyNames != null) {
            for (String key: keyNames) {
                // Keys absent from the reply leave the field at its initial value.
                if (resultDataJObject.has(key)) {
                    setFieldValueByName(object, key, resultDataJObject.get(key));
                }
            }
        }
        return true;
    }

    private String[] getFieldName(Object object) {
        if (object == null) {
            return null;
        }
        // getFields lists public fields only, including inherited ones, in no fixed order.
        Field[] fields = object.getClass().getFields();
        String[] fieldNames = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fieldNames[i] = fields[i].getName();
        }
        return fieldNames;
    }

    private Object getFieldValueByName(String fieldName, Object object) {
        if (object == null || fieldName == null || fieldName.length() == 0) {
            return null;
        }
        try {
            // The getter name is "get" plus the field name with its first letter capitalized, so
            // birthYear becomes getBirthYear.
            String firstLetter = fieldName.substring(0,1).toUpperCase();
            String getter = "get" + firstLetter + fieldName.substring(1);
            Method method = object.getClass().getMethod(getter, new Class[]{});
            Object value = method.invoke(object, new Object[]{});
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void setFieldValueByName(Object object, String fieldName, Object value) {
        try {
            String firstLetter = fieldName.substring(0,1).toUpperCase();
            String setter = "set" + firstLetter + fieldName.substring(1);
            // The setter is looked up by the value's exact runtime class, so a JSON number or
            // boolean matches only a setter taking that wrapper type, not a String one. When no
            // setter matches, the exception is printed and the field is left as it was.
            Method method = object.getClass().getMethod(setter, new Class[]{value.getClass()});
            method.invoke(object, new Object[]{value});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to logcat with tag HL_DEBUG only while HL_LOGCAT is true.
     */
    private void log(String str) {
        if (HLNetworkUtils.HL_LOGCAT) {
            Log.d("HL_DEBUG", str);
        }
    }

    /**
     * With a null context the check is skipped by returning true, leaving reachability to the URL
     * probes.
     */
    private boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            return mNetworkInfo != null && mNetworkInfo.isConnected();
        }
        return true;
    }

    /**
     * Every failure path here passes null for the exception; only the result code tells what
     * failed.
     */
    public interface SoapListener<T> {
        void onSuccess(HLNetworkResult<T> networkResult);
        void onFailure(HLIdCardResultCode resultCode, @Nullable Exception e);
    }

    /**
     * Parses one decrypted reply string; each public method supplies its own implementation.
     */
    private interface ResultAnalyzeListener {
        void onGetResult(String result);
    }
}
