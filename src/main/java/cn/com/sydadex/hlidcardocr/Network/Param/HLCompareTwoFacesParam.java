/*
 * Three string fields, each null until assigned; the getters return them unchanged, and the class
 * does no checking or conversion.
 */
package cn.com.sydadex.hlidcardocr.Network.Param;

/**
 * 两张人脸比对请求参数（公开字段与getter由HLNetworkUtils反射转为JSON）
 */
public class HLCompareTwoFacesParam {
    public String image1Value;
    public String image2Value;
    public String timeoutSec;

    public String getImage1Value() {
        return image1Value;
    }

    public String getImage2Value() {
        return image2Value;
    }

    public String getTimeoutSec() {
        return timeoutSec;
    }
}
