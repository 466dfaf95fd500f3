/*
 * Two string fields, null until set, which their getters return unchanged.
 */
package cn.com.sydadex.hlidcardocr.Network.Param;

/**
 * 身份证识别请求参数（公开字段与getter由HLNetworkUtils反射转为JSON）
 */
public class HLIdCardOcrParam {
    public String image;
    public String timeoutSec;

    public String getImage() {
        return image;
    }

    public String getTimeoutSec() {
        return timeoutSec;
    }
}
