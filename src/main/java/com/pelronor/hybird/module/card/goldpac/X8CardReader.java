/*
 * Reads a card through the X8 device's CardOperate and turns its JSON reply into a CardInfo with a
 * trimmed person number. Every failure in readCardInfo reaches the caller as an
 * IllegalStateException carrying a message meant for display.
 */
package com.pelronor.hybird.module.card.goldpac;

import android.content.Context;
import android.util.Log;

import com.alrilor.example.x8.hangzhou.citizencard.demo.CardOperate;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.module.card.ICardReader;
import com.pelronor.hybird.module.card.dto.CardInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 金邦达X8读卡设备<br>
 */
public class X8CardReader implements ICardReader {

    private static final String TAG = "X8CardReader";

    public static final String TYPE = "x8";

    /**
     * 需要重新插卡
     */
    public static final String NEED_REBOOT_CODE = "10000";

    private static final Pattern PERSON_NO_PATTERN = Pattern.compile("[a-zA-Z0-9]+");

    private final CardOperate cardOperate;

    public X8CardReader(Context context) {
        cardOperate = new CardOperate(context);
    }

    @Override
    public CardInfo readCardInfo() {
        Log.i(TAG, "readCardInfo: 读卡开始");
        String result = null;
        try {

            result = cardOperate.connetBluetoothTobase("0");
            Log.d(TAG, "readCardInfo: 读卡返回");

            // A reply that does not start with '{' is the device's error text and becomes the
            // exception message. The code 10000 is swapped for a readable prompt, and a null reply
            // gives an exception with no message.
            if (result == null || !result.startsWith("{")) {//读卡失败返回文字信息
                if (NEED_REBOOT_CODE.equals(result)) {//重新插卡
                    result = "读卡失败，请重插卡";
                }

                throw new IllegalStateException(result);
            }

            // 统一字段名为小写的password
            result = result.replaceAll("Password", "password");

            Log.d(TAG, "readCardInfo: 替换Password");

            CardInfo cardInfo = MDGsonUtil.getInstance().fromJson(result, CardInfo.class);

            // 只保留用户编号中第一段字母数字字符
            Matcher matcher = PERSON_NO_PATTERN.matcher(cardInfo.getPersonno());
            // Keeps only the first run of letters and digits, e.g. "AB123-45" becomes "AB123". If
            // there is no such run, the value is left as read.
            if (matcher.find()) {
                cardInfo.setPersonno(matcher.group());
            }

            return cardInfo;
        } catch (IllegalStateException e) {
            // Rethrown unchanged so the device's own message is not replaced by the generic one
            // below. This clause must stay before the RuntimeException clause, because
            // IllegalStateException is a RuntimeException.
            throw e;
        } catch (RuntimeException e) {
            // Other runtime failures, such as malformed JSON or a null person number reaching the
            // matcher, become the generic reinsert-card message, with the cause attached.
            throw new IllegalStateException("读卡失败，请重插卡", e);
        }

    }

}
