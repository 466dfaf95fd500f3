/*
 * Acts as the SDK's single entry point. Its setters write static configuration into HLNetworkUtils
 * (certificate alias, service URL list, logging, timeout) and store the prompt texts. The start
 * methods launch the capture activities with those prompts and flags as intent extras and remember
 * the caller's callback. Those activities later call the *Complete methods, which forward results
 * to the stored callback. compareTwoFacePhotos goes to the network directly through a lazily
 * created HLNetworkUtils. The URL list must be set before either flow starts, and the certificate
 * name before ID card recognition.
 */
package cn.com.sydadex.hlidcardocr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;

import cn.com.sydadex.hlidcardocr.Camera.Activity.HLBannerActivity;
import cn.com.sydadex.hlidcardocr.Camera.Activity.HLCertificatePhotographActivity;
import cn.com.sydadex.hlidcardocr.Camera.Activity.HLNormalPhotographActivity;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardOcrCallBack;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardOcrInformation;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardResultCode;
import cn.com.sydadex.hlidcardocr.Network.HLNetworkUtils;
import cn.com.sydadex.hlidcardocr.Network.Result.HLNetworkResult;
import cn.com.sydadex.hlidcardocr.Network.Util.HLStringUtil;

import java.util.ArrayList;

/**
 * 身份证识别SDK功能入口
 * <p>
 * 1、调用startIdCardOcr方法前先setIpAndPort或setIpAndPortList和setCerFileName两个方法，否则接口将不能使用
 * 2、调用startTakeFacePhoto方法前先调用setIpAndPort或setIpAndPortList方法，否则接口将不能使用
 * 3、可调用setLogEnable和setTimeout设置打印日志和超时时间
 * 4、startIdCardOcr和startTakeFacePhoto在执行完毕后回调用户指定的回调函数告知结果或用户取消
 * <p>
 */

public class HLIdCardOcr {
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static           HLIdCardOcr       singletonInstance;
    /**
     * Created on the first compareTwoFacePhotos call from the application context and reused by
     * later calls.
     */
    private                  HLNetworkUtils    mNetworkUtils;
    /**
     * Only one callback is held; each start call replaces it, so results of an earlier flow that
     * is still running go to the newer callback.
     */
    private HLIdCardOcrCallBack mCallBack;
    /**
     * These default prompts are sent with each launch; the setters replace them, turning null into
     * "".
     */
    private String mIdCardFrontTip = "拍摄身份证正面";
    private String mIdCardBackTip = "拍摄身份证反面";
    private String mFaceTip = "请将人脸对准圆框";


    private HLIdCardOcr() { }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static HLIdCardOcr getInstance() {
        if (singletonInstance == null) {
            synchronized (HLIdCardOcr.class) {
                if (singletonInstance == null) {
                    singletonInstance = new HLIdCardOcr();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * (必须调用)设置证书名
     *
     * @param cerFileName 证书名称
     */
    public HLIdCardOcr setCerFileName(String cerFileName) {
        // A null or empty name leaves the previously set alias unchanged.
        if (cerFileName == null || cerFileName.length() == 0) {
            return this;
        }

        // The alias is the name with ".cer" removed, e.g. "server.cer" becomes "server"; replace
        // removes every occurrence, not only the suffix.
        HLNetworkUtils.HL_ALIAS = cerFileName.replace(".cer", "");

        return this;
    }

    /**
     * (必须调用)设置识别接口的URL，格式为：ip:port
     *
     * @param ipAndPort 识别接口URL，格式为：ip:port
     */
    public HLIdCardOcr setIpAndPort(String ipAndPort) {
        // A null or empty string falls through to setIpAndPortList(null), which clears all
        // configured URLs rather than keeping the old ones.
        if (ipAndPort != null && ipAndPort.length() > 0) {
            ArrayList<String> ipAndPortList = new ArrayList<>();
            ipAndPortList.add(ipAndPort);

            return setIpAndPortList(ipAndPortList);
        }

        return setIpAndPortList(null);
    }

    /**
     * (必须调用) 设置识别接口的URL列表，格式为：ip:port
     *
     * @param ipAndPortList 识别接口URL列表，格式为：ip:port
     */
    public HLIdCardOcr setIpAndPortList(ArrayList<String> ipAndPortList) {
        // The connected URL and the list are reset first, so each call replaces the configuration
        // instead of appending, and a null list leaves no URLs.
        HLNetworkUtils.HL_CONNECTED_URL = "";
        HLNetworkUtils.HL_URL_ARRAY.clear();

        if (ipAndPortList == null) {
            return this;
        }

        for (String ipAndPort : ipAndPortList) {
            HLNetworkUtils.HL_URL_ARRAY.add("http://" + ipAndPort + "/HlDfsFaceWebService2/services/YhApi?wsdl");
        }

        return this;
    }

    /**
     * 启动身份证识别
     *
     * @param context                应用的上下文
     * @param isFront                是身份证正面还是反面识别
     * @param shouldSavePhotoToAlbum 是否需要将拍摄的照片保存到相册中，true将会在相册目录下按日期新建文件夹将照片保存进去，false将使用默认目录，默认目录可以手动删除或被系统删除，如果需要保存请自行保存Bitmap或Uri
     * @param callBack               结果回调
     */
    public void startIdCardOcr(Context context, boolean isFront, boolean shouldSavePhotoToAlbum, HLIdCardOcrCallBack callBack) {
        // With a null context nothing starts, and the callback is neither stored nor called.
        if (context != null) {
            Intent intent = new Intent(context.getApplicationContext(), HLCertificatePhotographActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Booleans travel as 1/0 ints, matching the int extras the activities read.
            intent.putExtra(HLCertificatePhotographActivity.SHOULD_SAVE_PHOTO_KEY, shouldSavePhotoToAlbum ? 1 : 0);
            intent.putExtra(HLCertificatePhotographActivity.IS_FRONT_KEY, isFront ? 1 : 0);
            // Only the prompt for the chosen side is sent, under that side's key.
            intent.putExtra(isFront ? HLCertificatePhotographActivity.TIP_FRONT_KEY : HLCertificatePhotographActivity.TIP_BACK_KEY, isFront ? mIdCardFrontTip : mIdCardBackTip);

            context.startActivity(intent);
            // Replaces any earlier callback; the *Complete methods report to this one.
            mCallBack = callBack;
        }
    }

    /**
     * 启动用户拍摄人脸大图
     *
     * @param context         应用的上下文
     * @param cameraType      前置摄像头或后置摄像头，值为Camera.CameraInfo.CAMERA_FACING_FRONT或Camera.CameraInfo.CAMERA_FACING_BACK
     * @param saveTheShotPhoto 是否需要将拍摄的照片保存到内部存储文件夹中，true会在内部存储的hl文件夹下以时间命名照片名，false使用系统的默认目录，默认目录可以手动删除或被系统删除，如果需要保存请自行保存Bitmap或Uri
     * @param dealTheShotPhoto 是否需要对拍摄的照片进行压缩，true会对图片进行压缩处理，并且宽高比例为3:4
     * @param callBack        结果回调
     */
    public void startTakeFacePhoto(Context context, int cameraType, boolean saveTheShotPhoto, boolean dealTheShotPhoto, HLIdCardOcrCallBack callBack) {
        if (context != null) {
            // The face flow opens the banner screen first, which relays these same extras to
            // HLNormalPhotographActivity.
            Intent intent = new Intent(context.getApplicationContext(), HLBannerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra(HLNormalPhotographActivity.CAMERA_TYPE_KEY, cameraType);
            intent.putExtra(HLNormalPhotographActivity.SHOULD_SAVE_PHOTO_KEY, saveTheShotPhoto ? 1 : 0);
            intent.putExtra(HLNormalPhotographActivity.SHOULD_DEAL_PHOTO_KEY, dealTheShotPhoto ? 1 : 0);
            intent.putExtra(HLNormalPhotographActivity.TIP_FACE_KEY, mFaceTip);

            context.startActivity(intent);
            mCallBack = callBack;
        }
    }

    /**
     * 对比两张人脸照片
     *
     * @param context 应用的上下文
     * @param face1   用于对比的第一张图片
     * @param face2   用于对比的第二张图片
     * @param callBack 结果回调
     */
    public void compareTwoFacePhotos(Context context, Bitmap face1, Bitmap face2, HLIdCardOcrCallBack callBack) {
        // A null context fails at once with score 0 and creates no network helper.
        if (context == null) {
            if (callBack != null) {
                callBack.faceCompareComplete(HLIdCardResultCode.FAILED, 0);
            }
            return;
        }

        if (mNetworkUtils == null) {
            mNetworkUtils = new HLNetworkUtils(context.getApplicationContext());
        }

        // Both bitmaps are encoded as Base64 at quality 80 before being sent.
        mNetworkUtils.compareTwoFaces(HLStringUtil.bitmap2Base64(face1, 80), HLStringUtil.bitmap2Base64(face2, 80), new HLNetworkUtils.SoapListener<String>() {

            @Override
            public void onSuccess(HLNetworkResult<String> result) {
                if (callBack != null) {
                    // The service returns the similarity as text, which is parsed into the float
                    // score.
                    callBack.faceCompareComplete(HLIdCardResultCode.SUCCEED, Float.parseFloat(result.resultData));
                }
            }

            @Override
            public void onFailure(HLIdCardResultCode resultCode, @Nullable Exception ex) {
                if (callBack != null) {
                    // The failure keeps the network layer's result code and reports a score of 0.
                    callBack.faceCompareComplete(resultCode, 0);
                }
            }
        });
    }

    /**
     * 设置身份证正面扫描的提示语句
     * @param idCardFrontTip 提示语句
     * @return HLIdCardOcr本身
     */
    public HLIdCardOcr setIdCardFrontTip(String idCardFrontTip) {
        // Null becomes "", so the launched activity always receives a non-null prompt.
        this.mIdCardFrontTip = idCardFrontTip == null ? "" : idCardFrontTip;
        return this;
    }

    /**
     * 设置身份证反面扫描的提示语句
     * @param idCardBackTip 提示语句
     * @return HLIdCardOcr本身
     */
    public HLIdCardOcr setIdCardBackTip(String idCardBackTip) {
        this.mIdCardBackTip = idCardBackTip == null ? "" : idCardBackTip;
        return this;
    }

    /**
     * 设置拍摄人脸扫描的提示语句
     * @param faceTip 提示语句
     * @return HLIdCardOcr本身
     */
    public HLIdCardOcr setFaceTip(String faceTip) {
        this.mFaceTip = faceTip == null ? "" : faceTip;
        return this;
    }

    /**
     * 设置打印日志功能
     *
     * @param enable true为开，false为关
     */
    public HLIdCardOcr setLogEnable(boolean enable) {
        // A static flag, so it affects every later request, not just this instance.
        HLNetworkUtils.HL_LOGCAT = enable;
        return this;
    }

    /**
     * 设置访问接口的超时限制，单位为毫秒
     *
     * @param timeOutMillis 超时限时间，单位为毫秒
     */
    public HLIdCardOcr setTimeout(int timeOutMillis) {
        // Stored in milliseconds in a static field read by later network calls.
        HLNetworkUtils.TimeOut = timeOutMillis;
        return this;
    }

    /**
     * SDK功能 回调匹配，此处为回调中合成身份证，属于内部调用，请勿使用
     *
     * @param resultCode
     * @param information
     * @param standardPhoto 裁剪后的身份证，图片较大，用户建议自己剪裁
     * @param idCardUri 身份证的Uri，建议使用此Uri
     */
    public void idCardFrontOcrComplete(HLIdCardResultCode resultCode, HLIdCardOcrInformation information, Bitmap standardPhoto, Uri idCardUri) {
        // Results are dropped when no start call has stored a callback.
        if (mCallBack != null) {
            mCallBack.idCardFrontOcrComplete(resultCode, information, standardPhoto, idCardUri);
        }
    }

    /**
     * SDK功能 回调匹配，此处为回调中合成身份证，属于内部调用，请勿使用
     *
     * @param resultCode
     * @param information
     * @param backOfIdCard 裁剪后的身份证，图片较大，用户建议自己剪裁
     * @param idCardUri 身份证的Uri，建议使用此Uri
     */
    public void idCardBackOcrComplete(HLIdCardResultCode resultCode, HLIdCardOcrInformation information, Bitmap backOfIdCard, Uri idCardUri) {
        if (mCallBack != null) {
            mCallBack.idCardBackOcrComplete(resultCode, information, backOfIdCard, idCardUri);
        }
    }

    /**
     * SDK功能 回调匹配，此处为拍摄人脸照片的回调，属于内部调用，请勿使用
     *
     * @param resultCode
     * @param facePhoto
     * @param facePhotoUri 拍摄的照片的Uri
     * @param standardFacePhoto 拍摄的照片经过压缩和图像处理的Bitmap
     */
    public void takeFaceComplete(HLIdCardResultCode resultCode, Bitmap facePhoto, Uri facePhotoUri, Bitmap standardFacePhoto) {
        // HLBannerActivity also calls this with EXIT and three nulls when Back is pressed, before
        // any photo exists.
        if (mCallBack != null) {
            mCallBack.facePhotoComplete(resultCode, facePhoto, facePhotoUri, standardFacePhoto);
        }
    }
}
