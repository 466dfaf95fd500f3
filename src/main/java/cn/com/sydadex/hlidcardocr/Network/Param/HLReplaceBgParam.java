/*
 * Two nullable strings with plain getters and no validation.
 */
package cn.com.sydadex.hlidcardocr.Network.Param;

/**
 * 人像照背景替换请求参数（公开字段与getter由HLNetworkUtils反射转为JSON）
 */
public class HLReplaceBgParam {
    public String image;
    public String timeoutSec;

    public String getImage() {
        return image;
    }

    public String getTimeoutSec() {
        return timeoutSec;
    }
}
