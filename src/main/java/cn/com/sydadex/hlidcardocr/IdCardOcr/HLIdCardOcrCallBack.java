package cn.com.sydadex.hlidcardocr.IdCardOcr;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Receives the OCR flow's results. Every method gets an HLIdCardResultCode first, so
 * implementations should check it before using the remaining arguments.
 */
public interface HLIdCardOcrCallBack {

    /**
     * 身份证正面识别完毕
     *
     * @param idCardOcrInformation 身份证信息
     * @param fullImage            全图
     * @param resultCode           结果码
     */
    void idCardFrontOcrComplete(HLIdCardResultCode resultCode, HLIdCardOcrInformation idCardOcrInformation, Bitmap fullImage,
                                Uri fullImageUri);

    /**
     * 身份证背面识别完毕
     *
     * @param idCardOcrInformation 身份证信息
     * @param fullImage            全图
     * @param resultCode           结果码
     */
    void idCardBackOcrComplete(HLIdCardResultCode resultCode, HLIdCardOcrInformation idCardOcrInformation, Bitmap fullImage,
                               Uri fullImageUri);

    /**
     * 人像照片获取完毕
     *
     * @param normalPhoto 普通照片
     * @param cutHeadPhoto 方正头像
     * @param normalPhotoUri 普通照片uri
     * @param resultCode 结果码
     */
    void facePhotoComplete(HLIdCardResultCode resultCode, Bitmap normalPhoto, Uri normalPhotoUri, Bitmap cutHeadPhoto);

    /**
     * 人脸比对完成
     */
    void faceCompareComplete(HLIdCardResultCode resultCode, float similarity);
}
