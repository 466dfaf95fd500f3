/*
 * Reads the card number and the holder's keypad PIN through a paired X8 reader and returns both as
 * one JSON string. Connecting, slot selection, the card-number read and PIN entry run in that
 * order and stop at the first failure. Every outcome comes back as a string rather than an
 * exception.
 */
package com.alrilor.example.x8.hangzhou.citizencard.demo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.alrilor.x8.ble.lib.ByteResult;
import com.alrilor.x8.hangzhou.citizencard.CardReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过已配对的X8蓝牙读卡器读取卡号和持卡人输入的密码
 */
public class CardOperate {
    /** 卡片未插好或读卡失败，需要重新插卡 */
    public static final String NEED_REBOOT_CODE = "10000";
    /**
     * Matched as a name prefix, so a bonded name such as X8_1608000123 also qualifies.
     */
    private static final String READER_NAME = "X8_1608";
    private static final byte READ_TIMEOUT = 5;
    private static final byte PIN_LENGTH = 6;
    private static final byte PIN_SHOW_TYPE = 1;

    private final Context mContext;

    public CardOperate(Context context) {
        mContext = context;
    }

    /**
     * @param slot 卡座号
     * @return 成功返回{"personno": 卡号, "Password": 密码}；需重新插卡返回"10000"；其它失败返回错误信息
     */
    public String connetBluetoothTobase(String slot) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return "蓝牙未开启";
        }
        BluetoothDevice device = null;
        // Only bonded devices are searched and the first name match wins, so an unpaired reader in
        // range is never found.
        for (BluetoothDevice bonded : adapter.getBondedDevices()) {
            if (bonded.getName() != null && bonded.getName().startsWith(READER_NAME)) {
                device = bonded;
                break;
            }
        }
        if (device == null) {
            return "未找到已配对的X8蓝牙读卡器";
        }

        CardReader cardReader = new CardReader(mContext);
        int result = cardReader.openWithAddress(device.getAddress());
        if (result != 0) {
            return "连接读卡器失败：" + result;
        }
        try {
            // A slot string that is not a number in -128..127 throws NumberFormatException, which
            // is caught below and returned as a message.
            result = cardReader.icSelectSlot(Byte.parseByte(slot));
            if (result != 0) {
                return "选择卡座失败：" + result;
            }
            ByteResult cardNum = new ByteResult();
            result = cardReader.icGetIDCardNum(READ_TIMEOUT, cardNum);
            // Only these two codes map to NEED_REBOOT_CODE; any other nonzero code gets the
            // generic read message.
            if (result == -20 || result == -21) {
                return NEED_REBOOT_CODE;
            }
            if (result != 0) {
                return "读取卡号失败：" + result;
            }
            ByteResult password = new ByteResult();
            result = cardReader.icGetInputPass(PIN_LENGTH, PIN_SHOW_TYPE, password);
            if (result != 0 || password.byteArr == null) {
                return "读取密码失败：" + result;
            }
            JSONObject json = new JSONObject();
            // The card number is trimmed of surrounding whitespace, while the PIN bytes are kept
            // exactly as decoded with the default charset.
            json.put("personno", new String(cardNum.byteArr).trim());
            json.put("Password", new String(password.byteArr));
            return json.toString();
        } catch (JSONException | NumberFormatException e) {
            return "读卡失败：" + e.getMessage();
        } finally {
            // Also runs after each early return inside the try, so the reader opened above is
            // released on every path.
            cardReader.close();
        }
    }
}
