/*
 * Three public strings with setters; each stays null until set, and a setter stores its argument
 * as given.
 */
package cn.com.sydadex.hlidcardocr.Network.Result;

/**
 * 人像照背景替换结果：resultFlag为"1"时成功，resultImage为处理后图片的Base64
 */
public class HLReplaceBgResult {
    public String resultFlag;
    public String resultImage;
    public String resultMsg;

    public void setResultFlag(String resultFlag) {
        this.resultFlag = resultFlag;
    }

    public void setResultImage(String resultImage) {
        this.resultImage = resultImage;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
