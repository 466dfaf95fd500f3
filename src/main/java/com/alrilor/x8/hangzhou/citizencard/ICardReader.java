/*
 * Declares the reader's operations: connecting by Bluetooth address, battery level, card number
 * and PIN entry, key loading, LCD and beeper control, Mifare block access, slot selection, CPU
 * card power and APDU exchange, MAC generation and device memory access. Most methods return an
 * int code, and data comes back through a ByteResult that the caller supplies.
 */
package com.alrilor.x8.hangzhou.citizencard;

import com.alrilor.x8.ble.lib.ByteResult;

/**
 * 杭州市民卡读卡器接口
 */
public interface ICardReader {
    /**
     * Takes only the address; unlike BleManager.openWithAddress, there is no timeout argument.
     */
    int openWithAddress(String address);
    void close();
    boolean isOpened();
    String getBatteryLevel(int timeoutMs);
    int icGetIDCardNum(byte timeout, ByteResult result);
    int icGetInputPass(byte pin_len, byte showtype, ByteResult result);
    int icGetEnPass(byte seconds, byte[] account, ByteResult result);
    int icLoadKey(byte key_mode, byte[] key_data);
    int icPassKeyValue(byte pin_len, ByteResult result);
    int icLcdClearScreen(byte screen_flag);
    int icShowInfo(byte screen_flag);
    int icDispInfo(byte line, byte start, String info);
    int icInstallKbKey(byte mode, byte[] newKey);
    int icAuthentication(byte type, byte block);
    int icReadMifare(byte block, ByteResult result);
    int icBeep(long iFrequence);
    int icSelectSlot(byte slot);
    int icCpuCardPowerOn(ByteResult atrResult);
    int icCpuCardPowerOff();
    int icCardInfo(byte cardType, ByteResult cardInfo);
    int icCpuCardAPDU(byte[] apduCmd, ByteResult apduResult);
    int icCreatMacData(byte[] macData, ByteResult macResult);
    int icReadDevice(int offset, int size, ByteResult readResult);
    int icWriteDevice(int offset, byte[] writeData);
}
