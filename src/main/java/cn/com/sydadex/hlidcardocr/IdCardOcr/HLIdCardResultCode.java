/*
 * Result codes passed to the OCR callbacks and replace listener; the photograph widget shows a
 * toast for each network failure value.
 */
package cn.com.sydadex.hlidcardocr.IdCardOcr;

public enum HLIdCardResultCode {

    /**
     * 成功
     */
    SUCCEED,
    /**
     * 失败
     */
    FAILED,
    /**
     * 退出
     */
    EXIT,
    /**
     * 解析服务器数据失败
     */
    PARSE_SERVER_DATA_FAILED,
    /**
     * 网络不可用
     */
    NETWORK_DISCONNECTED,
    /**
     * 连接服务器异常
     */
    CONNECT_SERVER_FAILED,
    /**
     * 服务器处理异常
     */
    SERVER_ERROR
}
