/*
 * Generic holder whose T is the payload type; both fields stay null until filled.
 */
package cn.com.sydadex.hlidcardocr.Network.Result;

/**
 * 服务器返回结果：resultType为"1"时成功，resultData为解析后的数据
 */
public class HLNetworkResult<T> {
    public String resultType;
    public T resultData;
}
