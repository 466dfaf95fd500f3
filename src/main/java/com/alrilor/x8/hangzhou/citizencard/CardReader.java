/*
 * Drives a card reader reached through BaseReader. Each operation builds a fixed-layout command
 * frame, sends it with transCommand into the shared response buffer, and accepts the reply only
 * when its last two bytes are 0x90 0x00. It then hands back the payload that comes before those
 * two bytes. A negative transCommand result is returned unchanged, -2 marks rejected arguments and
 * -20 a bad reply status. Card operations first probe with a status frame, then either stop, power
 * the card on, or go straight to the real command, depending on the first reply byte. Key
 * installation mode 0 must run before modes 1 and 2, because only it sets sessionKey.
 */
package com.alrilor.x8.hangzhou.citizencard;

import android.content.Context;

import com.alrilor.x8.ble.lib.BaseErrorCode;
import com.alrilor.x8.ble.lib.BaseReader;
import com.alrilor.x8.ble.lib.ByteResult;
import com.alrilor.x8.ble.lib.JniTool;
import com.alrilor.x8.ble.lib.util.HexDump;
import com.alrilor.x8.ble.lib.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Holds one BaseReader per instance, and every method reuses the same response field, so calls on
 * one instance must not overlap.
 */
public class CardReader extends BaseErrorCode implements ICardReader {
    private BaseReader reader = null;
    /**
     * Default transCommand timeout for frames that are not tied to user input; openWithAddress
     * does not use it.
     */
    private long timeout = 5000;
    /**
     * Reallocated at responseSize bytes before every transCommand, so a reply never mixes with
     * bytes from an earlier command.
     */
    private byte[] response = null;
    private int responseSize = 512;//接口返回值缓存最大长度
    //终端密钥
    private byte[] sessionKey = null;
    /**
     * Opens the link with a fixed 10000 timeout, independent of the timeout field.
     */
    @Override
    public int openWithAddress(String address) {
        return reader.openWithAddress(address,10000);
    }


    @Override
    public void close() {
        reader.close();
    }

    /**
     * The reader is created here but not opened; openWithAddress must succeed before any command
     * is sent.
     */
    public CardReader(Context context){
        reader = new BaseReader(context);
    }


    @Override
    public boolean isOpened() {
        return reader.isOpened();
    }


    public static String GetBLELibVersion(){
        return "V0001";
    }
    /**
     * Turns keypad reply bytes into text: 0x30 to 0x39 become digits, 0x70 to 0x75 become key
     * names or a decimal point, and any other byte is dropped. For example, bytes 0x31 0x32 0x75
     * give "12Confirm ".
     */
    private String toKeyString(byte [] key){
        String str = "";
        for (int i = 0;i<key.length; i++) {
            int k = key[i] & 0xff;
            switch (k) {
                case 0x30:
                    str+="0";
                    break;
                case 0x31:
                    str+="1";
                    break;
                case 0x32:
                    str+="2";
                    break;
                case 0x33:
                    str+="3";
                    break;
                case 0x34:
                    str+="4";
                    break;
                case 0x35:
                    str+="5";
                    break;
                case 0x36:
                    str+="6";
                    break;
                case 0x37:
                    str+="7";
                    break;
                case 0x38:
                    str+="8";
                    break;
                case 0x39:
                    str+="9";
                    break;
                case 0x75://确认
                    str+="Confirm ";
                    break;
                case 0x71://功能键
                    str+="Function";
                    break;
                case 0x72://取消
                    str+="Cancel ";
                    break;
                case 0x70://退格
                    str+="Clear";
                    break;
                case 0x73://电源键
                    str+="Power";
                    break;
                case 0x74:
                    str+=".";//小数点
                    break;
            }
        }
        return str;
    }
    @Override
    public String getBatteryLevel(int timeoutMs) {
        return reader.getBatteryLevel(timeoutMs*1000);
    }

    //获取卡号
    @Override
    public int icGetIDCardNum(byte timeout,ByteResult result){
        // Sends three fixed frames in order, each with a timeout of abs(timeout)*1000+3000, so
        // timeout 5 gives 8000. The first two replies are checked only for a negative length. Only
        // the third reply must end in 0x90 0x00, and its preceding bytes become result.byteArr.
        byte[] keyPower = new byte[12];
        keyPower[0]=(byte)0x50;
        keyPower[5]=(byte)0xD1;
        keyPower[6]=(byte)0x03;
        keyPower[7]=(byte)0x86;
        keyPower[8]=(byte)0x05;
        keyPower[10]=(byte)0x80;
        keyPower[11]=(byte)0x80;
        byte[] cardPow = new byte[9];
        cardPow[0]=29;
        cardPow[6]=8;
        cardPow[7]=1;
        cardPow[8]=8;
        byte[] cardPin = new byte[5];
        cardPin[1]= (byte)0x36;
        cardPin[4]=8;
        response = new byte[responseSize];
        // A 1-based caller that passes a negative timeout still gets a positive wait, because of
        // Math.abs.
        int result1= reader.transCommand(keyPower,keyPower.length,response,Math.abs(timeout)*1000+3000);
        if( result1 < 0 ) return result1;
        response = new byte[responseSize];
        int result2= reader.transCommand(cardPow,cardPow.length,response,Math.abs(timeout)*1000+3000);
        if( result2 < 0 ) return result2;
        response = new byte[responseSize];
        int result3= reader.transCommand(cardPin,cardPin.length,response,Math.abs(timeout)*1000+3000);
        if( result3 < 0 ) return result3;
        // Replies shorter than two bytes are not checked before this indexing, so a result of 0 or
        // 1 would throw rather than return -20.
        if((response[result3-2]&0xff) != 0x90  || response[result3 - 1] != 0x00)  return -20;
        byte[] inputRecvString =new byte[result3-2];
        System.arraycopy(response,0,inputRecvString,0,result3 - 2);
        result.byteArr = inputRecvString;
        return 0;
    }

    //密码输入
    @Override
    public int icGetInputPass(byte pin_len,byte showtype,ByteResult result){
        // Builds an 8-byte frame: the 5-byte header, whose last byte 3 counts the three bytes
        // after it, then showtype twice, then pin_len. The wait grows with the PIN length, so
        // pin_len 6 gives 6*1000+3000 = 9000.
        if( result == null || pin_len <= 0 || showtype <= 0 )
            return -2;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
        try {
            byte[] head = {(byte) 0xff, 0x70, (byte) 0xf1, 0x02,3};
            baos.write(head);// 写入包头
            baos.write(showtype);
            baos.write(showtype);
            baos.write(pin_len);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] lcdInputpssCmd = baos.toByteArray();
        response = new byte[responseSize];
        int result2= reader.transCommand(lcdInputpssCmd,lcdInputpssCmd.length,response,Math.abs(pin_len)*1000+3000);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)  return -20;
        byte[] inputRecvString =new byte[result2-2];
        System.arraycopy(response,0,inputRecvString,0,result2 - 2);
        // An empty payload leaves result.byteArr as it was, so callers should clear it before the
        // call if they need to detect that case.
        if(inputRecvString.length > 0){
            // The key bytes are mapped through toKeyString and stored as the bytes of that text,
            // not as the raw key codes.
            result.byteArr = toKeyString(inputRecvString).getBytes();
        }
        return 0;
    }

    /*
    * 整型转为4字节（高位在前）
    * */
    public static byte[] intToBytes( int value )
    {
        // Big-endian split: 300 gives 0x00 0x00 0x01 0x2C. icReadDevice and icWriteDevice use it
        // for offsets and chunk lengths.
        byte[] src = new byte[4];
        src[0] =  (byte) ((value>>24) & 0xFF);
        src[1] =  (byte) ((value>>16) & 0xFF);
        src[2] =  (byte) ((value>>8) & 0xFF);
        src[3] =  (byte) (value & 0xFF);
        return src;
    }

    //装载密钥
    @Override
    public int icLoadKey(byte key_mode,byte [] key_data){
        // Only key modes 0 and 4 are accepted. Mode 0 puts 0x00 and mode 4 puts 0x01 into byte 3
        // of the load frame.
        if (key_mode != 0 && key_mode != 4  ) return  -2;
        byte[] loadKeyCmd = {(byte)0xff,(byte)0x82,0x00,0x00,0x06,0,0,0,0,0,0};
        response = new byte[responseSize];
        // Status probe: a first reply byte of 0x00 returns -21, 0x01 powers the card on before
        // loading, 0x02 goes straight on, and anything else returns -20.
        int result1= reader.transCommand(statusCommand,statusCommand.length,response,timeout);
        if( result1 < 0 ) return result1;
        if((response[result1-2]&0xff) == 0x90) {
            if (response[result1 - 1] != 0x00) return -20;
            if (response[0] == 0x00) {
                return -21;
            } else if (response[0] == 0x01) {
                response = new byte[responseSize];
                int result2 = reader.transCommand(powerOnCommand, powerOnCommand.length, response, timeout);
                if (result2 < 0) return result2;
                if ((response[result2 - 2] & 0xff) != 0x90 || response[result2 - 1] != 0x00) return -20;
            } else if (response[0] != 0x02) {
                return -20;
            }
        }else{
            return -20;
        }
        if(key_mode == 0)
            loadKeyCmd[3]=0x00;
        else if(key_mode == 4)
            loadKeyCmd[3]=0x01;
        // Copies exactly six bytes of key_data into bytes 5 to 10. A shorter array throws
        // ArrayIndexOutOfBoundsException, and bytes beyond six are ignored.
        System.arraycopy(key_data,0,loadKeyCmd,5,6);
        response = new byte[responseSize];
        int result2= reader.transCommand(loadKeyCmd,loadKeyCmd.length,response,timeout);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90)  return -20;
        if (response[result2 - 1] != 0x00) return -20;
        return 0;
    }

    //按键密码输入
    @Override
    public int  icPassKeyValue(byte pin_len,ByteResult result){
        // Same frame and timeout rule as icGetInputPass, except that header byte 3 is 0x00 and
        // both display bytes are fixed at 1. The reply is converted with toKeyString in the same
        // way.
        if( result == null || pin_len <= 0 )
            return -2;
        byte[] inputpssCmd = {(byte)0xff,0x70,(byte)0xf1,0x00,3};
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
        try {
            baos.write(inputpssCmd, 0, 5);// 写入包头
            baos.write(1);
            baos.write(1);
            baos.write(pin_len);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] lcdInputpssCmd = baos.toByteArray();
        response = new byte[responseSize];
        int result2= reader.transCommand(lcdInputpssCmd,lcdInputpssCmd.length,response,Math.abs(pin_len)*1000+3000);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)  return -20;
        byte[] inputRecvString =new byte[result2-2];
        System.arraycopy(response,0,inputRecvString,0,result2 - 2);
        if(inputRecvString.length > 0){
            result.byteArr = toKeyString(inputRecvString).getBytes();
        }
        return 0;
    }

    //加密密码输入：键盘输入的密码与账号组成PIN块，用icInstallKbKey装载的密钥加密
    @Override
    public int icGetEnPass(byte seconds, byte[] account, ByteResult result){
        // Header byte 3 is 0x01; the length byte counts seconds and the account bytes. The reply
        // payload is handed back as the bytes of its hex text, as icCreatMacData does.
        if( result == null || account == null )
            return -2;
        byte[] head = {(byte) 0xff, 0x70, (byte) 0xf1, 0x01, (byte) (account.length + 1), seconds};
        byte[] enPassCmd = new byte[head.length + account.length];
        System.arraycopy(head, 0, enPassCmd, 0, head.length);
        System.arraycopy(account, 0, enPassCmd, head.length, account.length);
        response = new byte[responseSize];
        int result2= reader.transCommand(enPassCmd,enPassCmd.length,response,Math.abs(seconds)*1000+3000);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)  return -20;
        result.byteArr = HexDump.toHexString(response, 0, result2 - 2).getBytes();
        return 0;
    }

    /**
     * Six-byte frame whose last byte is overwritten with screen_flag. It differs from icShowInfo
     * only in header byte 3 (0x00 here, 0x04 there).
     */
    @Override
    public int icLcdClearScreen(byte screen_flag){
        byte[] clearScreenCmd = {(byte)0xff,0x70,(byte)0xf2,0x00,0x01,(byte)0xff};
        clearScreenCmd[clearScreenCmd.length-1] = screen_flag;
        response = new byte[responseSize];
        int result2= reader.transCommand(clearScreenCmd,clearScreenCmd.length,response,timeout);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)  return -20;
        return 0;
    }
    @Override
    public int icShowInfo(byte screen_flag){
        byte[] showInfoCmd = {(byte)0xff,0x70,(byte)0xf2,0x04,0x01,(byte)0xff};
        showInfoCmd[showInfoCmd.length-1] = screen_flag;
        response = new byte[responseSize];
        int result2= reader.transCommand(showInfoCmd,showInfoCmd.length,response,timeout);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)  return -20;
        return 0;
    }
    /**
     * Rejects text when info.length()+start exceeds 16, so start 10 allows at most 6 characters.
     * Each character's code point goes through HexUtil.toHex with width 4, "0000" is appended, and
     * the hex string becomes the data bytes.
     */
    @Override
    public int icDispInfo(byte line, byte start, String info){
        if(info.length()+start>16) return -2;
        byte[] dispInfoCmd = {(byte)0xff,0x70,(byte)0xf2,0x01};
        char[] data = info.toCharArray();
        String hexString="";
        for (int i=0; i < data.length; i++) {
            hexString += HexUtil.toHex(info.codePointAt(i),4);
        }
        hexString +="0000";
        byte[] datasource = HexDump.hexStringToByteArray(hexString);
        // The frame is the 4-byte header, a length byte, line, start and two zero bytes, then the
        // data. That is why it has 9 bytes more than the data and why the length byte adds 4.
        byte[] datadest =  new byte[datasource.length+9];
        System.arraycopy(dispInfoCmd,0,datadest,0,dispInfoCmd.length);
        datadest[4] = (byte) (datasource.length+4);
        datadest[5] = line;
        datadest[6] = start;
        datadest[7] = 0;
        datadest[8] = 0;
        System.arraycopy(datasource, 0, datadest, 9, datasource.length);
        response = new byte[responseSize];
        int result2= reader.transCommand(datadest,datadest.length,response,timeout);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)  return -20;
        return 0;
    }

    /**
     * Mode must be 0, 1 or 2, and newKey must be non-empty, otherwise -2. If JniTool.InitIds
     * reports -1, nothing is sent and -22 is returned.
     */
    @Override
    public int icInstallKbKey(byte mode,byte[] newKey) {
        if((mode == 0 || mode == 1 || mode == 2 ) == false || newKey == null || newKey.length == 0)  return -2;
        int keyLength = newKey.length;
        byte[] Cmd = {(byte)0xff,0x70, (byte)0xf3,0x00, 0x00,0x00,0x00, 0x01, 0x00};
        byte[] Cmd_1 = {(byte)0xff,0x70, (byte)0xf3,0x00, 0x00,0x01,0x00, (byte)0x81, 0x00, 0x01,0x00};
        byte[] Cmd_2 = {(byte)0xff,0x70, (byte)0xf3,0x00, 0x00,0x02,0x00, (byte)0x81, 0x00, 0x01,0x00};
        byte[] Cmd_3 = {(byte)0xff,0x70, (byte)0xf3,0x00, 0x00,0x02,0x00, (byte)0x81, 0x05, 0x01,0x00};
        byte[] _key =  new byte[keyLength];
        if(JniTool.InitIds() == -1) return -22;
        // Mode 0 makes two exchanges. It first sends the key as given, then sends it again after
        // dcDes processes it with itself as key, and only after both succeed is it stored in
        // sessionKey.
        if(mode== 0x00){
            byte[]sendKey = new byte[8+keyLength];
            // Only the first 8 template bytes are copied, so the key starts at byte 8, and the
            // length byte keyLength+3 covers the three bytes from byte 5. A 16-byte key gives 19.
            Cmd[4]=(byte) (keyLength+3);
            System.arraycopy(Cmd,0,sendKey,0,8);
            System.arraycopy(newKey,0,sendKey,8,keyLength);
            response = new byte[responseSize];
            int result2= reader.transCommand(sendKey,sendKey.length,response,timeout);
            if( result2 < 0 ) return result2;
            if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)  return -20;

            //第二步
            ByteResult sourceKey = new ByteResult();
            sourceKey.byteArr = newKey;
            ByteResult result = new ByteResult();
            result.byteArr= _key;
            JniTool.dcDes(sourceKey,sourceKey,(byte)keyLength,result,(byte)0x01);
            newKey = sourceKey.byteArr;
            _key  = result.byteArr;
            byte[]sendKey1 = new byte[10+keyLength];
            // Ten header bytes precede the processed key, and keyLength+5 counts the five header
            // bytes after the length byte plus the key. A 16-byte key gives 21 and a 26-byte
            // frame.
            Cmd_1[4]=(byte) (keyLength+5);
            System.arraycopy(Cmd_1,0,sendKey1,0,10);
            System.arraycopy(_key,0,sendKey1,10,keyLength);
            response = new byte[responseSize];
            int result1= reader.transCommand(sendKey1,sendKey1.length,response,timeout);
            if( result1 < 0 ) return result1;
            if((response[result1-2]&0xff) != 0x90  || response[result1 - 1] != 0x00)  return -20;
            // Assigned only after the second reply is accepted, so a failed install leaves any
            // earlier sessionKey in place.
            sessionKey = newKey;
        }else if(mode== 0x01) {
            if (sessionKey == null) return -20;
            ByteResult sourceKey = new ByteResult();
            sourceKey.byteArr = sessionKey;
            ByteResult sourceNewKey = new ByteResult();
            sourceNewKey.byteArr = newKey;
            ByteResult result = new ByteResult();
            result.byteArr = _key;
            JniTool.dcDes(sourceKey, sourceNewKey, (byte) keyLength, result, (byte) 0x01);
            newKey = sourceNewKey.byteArr;
            _key = result.byteArr;
            byte[] sendKey1 = new byte[10 + keyLength];
            Cmd_2[4] = (byte) (keyLength + 5);
            System.arraycopy(Cmd_2, 0, sendKey1, 0, 10);
            System.arraycopy(_key, 0, sendKey1, 10, keyLength);
            response = new byte[responseSize];
            int result1 = reader.transCommand(sendKey1, sendKey1.length, response, timeout);
            if (result1 < 0) return result1;
            if ((response[result1 - 2] & 0xff) != 0x90 || response[result1 - 1] != 0x00) return -20;
        }else if(mode== 0x02) {
            if (sessionKey == null) return -20;
            ByteResult sourceKey = new ByteResult();
            sourceKey.byteArr = sessionKey;
            ByteResult sourceNewKey = new ByteResult();
            sourceNewKey.byteArr = newKey;
            ByteResult result = new ByteResult();
            result.byteArr = _key;
            JniTool.dcDes(sourceKey, sourceNewKey, (byte) keyLength, result, (byte) 0x01);
            newKey = sourceNewKey.byteArr;
            _key = result.byteArr;
            byte[] sendKey1 = new byte[10 + keyLength];
            Cmd_3[4] = (byte) (keyLength + 5);
            System.arraycopy(Cmd_3, 0, sendKey1, 0, 10);
            System.arraycopy(_key, 0, sendKey1, 10, keyLength);
            response = new byte[responseSize];
            int result1 = reader.transCommand(sendKey1, sendKey1.length, response, timeout);
            if (result1 < 0) return result1;
            if ((response[result1 - 2] & 0xff) != 0x90 || response[result1 - 1] != 0x00) return -20;
        }




        return 0;
    }


    /**
     * Byte 7 carries block*4, so block 3 gives 12. The byte cast wraps for block 64 and above. The
     * card is probed with statusCommand, and powered on when needed, before the authentication
     * frame is sent.
     */
    @Override
    public int icAuthentication(byte type, byte block) {
        byte[] auth_auth = { (byte)0xff,(byte)0x86,0x00,0x00,0x05,0x01,0x00,0x00,0x00,0x00 };

        auth_auth[7] = (byte)(block*4);
        // 密钥类型：4 为 0x61，其余为 0x60
        if (type == 0x04)
            auth_auth[8] = 0x61;
        else
            auth_auth[8] = 0x60;
        response = new byte[responseSize];
        int result1= reader.transCommand(statusCommand,statusCommand.length,response,timeout);
        if( result1 < 0 ) return result1;
        if((response[result1-2]&0xff) == 0x90) {
            if (response[result1 - 1] != 0x00) return -20;
            // The probe reply's first byte decides the path: 0x00 returns -21, 0x01 powers on
            // first, 0x02 authenticates directly, and any other value returns -20.
            if (response[0] == 0x00) {
                return -21;
            } else if (response[0] == 0x01) {
                response = new byte[responseSize];
                int result2 = reader.transCommand(powerOnCommand, powerOnCommand.length, response, timeout);
                if (result2 < 0) return result2;
                if ((response[result2 - 2] & 0xff) != 0x90 || response[result2 - 1] != 0x00) return -20;
            } else if (response[0] != 0x02) {
                return -20;
            }
        }else{
            return -20;
        }

        response = new byte[responseSize];

        int result2= reader.transCommand(auth_auth,auth_auth.length,response,timeout);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)  return -20;
        return 0;
    }

    /**
     * Reads one block: byte 3 of the read frame is set to block, and the last byte 16 is the
     * length requested. Unlike the other card paths, this uses its own status and power-on frames,
     * whose last two bytes are 0x01 0x01.
     */
    @Override
    public int icReadMifare(byte block, ByteResult result) {
        byte[] readCmd = {(byte)0xff,(byte)0xb0,0,0,16};
        byte[] auto_readerStatusCmd = {(byte)0xff,0x70,4,0x00,0x02,0x01,0x01};
        byte[] auto_ActiveStatusCmd = {(byte)0xff,0x70,0x02,0x00,0x02,0x01,0x01};
        readCmd[3] = block;
        response = new byte[responseSize];
        int result1= reader.transCommand(auto_readerStatusCmd,auto_readerStatusCmd.length,response,timeout);
        if( result1 < 0 ) return result1;
        int dataLen;
        if((response[result1-2]&0xff) == 0x90) {
            if (response[result1 - 1] != 0x00) return -20;
            if (response[0] == 0x00) {
                return -21;
            } else if (response[0] == 0x01) {
                response = new byte[responseSize];
                int result2 = reader.transCommand(auto_ActiveStatusCmd, auto_ActiveStatusCmd.length, response, timeout);
                if (result2 < 0) return result2;
                if ((response[result2 - 2] & 0xff) != 0x90 || response[result2 - 1] != 0x00) return -20;
                response = new byte[responseSize];
                int result3 = reader.transCommand(readCmd, readCmd.length, response, timeout);
                if (result3 < 0) return result3;
                if ((response[result3 - 2] & 0xff) != 0x90 || response[result3 - 1] != 0x00) return -20;
                dataLen = result3 - 2;
            } else if (response[0] == 0x02) {
                response = new byte[responseSize];
                int result3 = reader.transCommand(readCmd, readCmd.length, response, timeout);
                if (result3 < 0) return result3;
                if ((response[result3 - 2] & 0xff) != 0x90 || response[result3 - 1] != 0x00) return -20;
                dataLen = result3 - 2;
            } else {
                return -20;
            }
        }else{
            return -20;
        }

        byte[] inputRecvString =new byte[dataLen];
        System.arraycopy(response,0,inputRecvString,0,dataLen);
        result.byteArr = inputRecvString;
        return 0;
    }

    /**
     * The duration byte is iFrequence/250 with a floor of 1. For example, 1000 gives 4 and 100
     * gives 1. Values of 64000 and above wrap in the byte cast (64000 gives 256, which becomes 0).
     */
    @Override
    public int icBeep(long iFrequence) {
        byte[] beepCommand = {(byte)0xff,0x70,0x00,0x00,0x04,(byte)0xfd,(byte)0xfe,0x00,0};
        int time = (int) iFrequence/250;
        if (time == 0) time = 1;
        beepCommand[beepCommand.length-1]=(byte)time;
        response = new byte[responseSize];
        int result2= reader.transCommand(beepCommand,beepCommand.length,response,timeout);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)
            return -20;
        return 0;
    }

    /**
     * Shared status, power-on and power-off frames that differ only in byte 2. Several methods
     * send them unchanged, so writing into them would alter every later probe.
     */
    byte[] statusCommand = {(byte)0xff,0x70,0x04,0x00,0x02,0x00,0x02};
    byte[] powerOnCommand = {(byte)0xff,0x70,0x02,0x00,0x02,0x00,0x02};
    byte[] powerOffCommand = {(byte)0xff,0x70,0x03,0x00,0x02,0x00,0x02};

    /**
     * Only slots 0, 1 and 2 are accepted. The slot number replaces the last byte of a fresh frame
     * built on each call.
     */
    @Override
    public int icSelectSlot(byte slot) {
        if( (slot == 0x01 || slot == 0x02 || slot == 0x00) == false )
            return -2;
        byte[] activeStatusCmd = {(byte)0xff,0x70,0x05,0x00,0x02,0x00,0x01};
        activeStatusCmd[activeStatusCmd.length - 1] = slot;
        response = new byte[responseSize];
        int result2= reader.transCommand(activeStatusCmd,activeStatusCmd.length,response,timeout);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)
            return -20;
        return 0;
    }

    /**
     * Sends the shared power-on frame and returns the reply without its two status bytes in
     * atrResult.
     */
    @Override
    public int icCpuCardPowerOn(ByteResult atrResult) {
        response = new byte[responseSize];
        int result2= reader.transCommand(powerOnCommand,powerOnCommand.length,response,timeout);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)
            return -20;
        byte[] inputRecvString =new byte[result2-2];
        System.arraycopy(response,0,inputRecvString,0,result2 - 2);
        atrResult.byteArr = inputRecvString;
        return 0;
    }

    @Override
    public int icCpuCardPowerOff() {
        response = new byte[responseSize];
        int result2= reader.transCommand(powerOffCommand,powerOffCommand.length,response,timeout);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)
            return -20;
        return 0;
    }

    /**
     * cardType must be 0 or 1. After the status probe, a first byte of 0x00 returns -21. A first
     * byte of 0x01 returns -21 for type 0, but for type 1 powers the card on and then queries it.
     * A first byte of 0x02 queries directly.
     */
    @Override
    public int icCardInfo(byte cardType, ByteResult cardInfo) {
        if( cardInfo == null || !(cardType == 0x00 || cardType == 0x01)  )
            return -2;
        byte[] cardInfoCmd = {(byte)0xff,0x70,(byte)0x06,0x01,0x01};
        response = new byte[responseSize];
        int result1= reader.transCommand(statusCommand,statusCommand.length,response,timeout);
        if( result1 < 0 ) return result1;
        if((response[result1-2]&0xff) == 0x90) {
            if (response[result1 - 1] != 0x00) return -20;
            if (response[0] == 0x00) {
                return -21;
            } else if (response[0] == 0x01) {
                if(cardType == 0x00 ) return -21;
                else if(cardType == 0x01 ){
                    response = new byte[responseSize];
                    int result2 = reader.transCommand(powerOnCommand, powerOnCommand.length, response, timeout);
                    if (result2 < 0) return result2;
                    if ((response[result2 - 2] & 0xff) != 0x90 ) return -20;
                    if (response[result2 - 1] != 0x00) return -20;

                    response = new byte[responseSize];
                    int result3 = reader.transCommand(cardInfoCmd, cardInfoCmd.length, response, timeout);
                    if (result3 < 0) return result3;
                    if ((response[result3 - 2] & 0xff) != 0x90 ) return -20;
                    if (response[result3 - 1] != 0x00) return -20;
                    byte[] inputRecvString =new byte[result3-2];
                    System.arraycopy(response,0,inputRecvString,0,result3 - 2);
                    cardInfo.byteArr = inputRecvString;
                }
            } else if (response[0] == 0x02) {
                response = new byte[responseSize];
                int result3 = reader.transCommand(cardInfoCmd, cardInfoCmd.length, response, timeout);
                if (result3 < 0) return result3;
                if ((response[result3 - 2] & 0xff) != 0x90 ) return -20;
                if (response[result3 - 1] != 0x00) return -20;
                byte[] inputRecvString =new byte[result3-2];
                System.arraycopy(response,0,inputRecvString,0,result3 - 2);
                cardInfo.byteArr = inputRecvString;
            }
        }else{
            return -20;
        }

        return 0;
    }

    /**
     * Sends the caller's bytes as they are and checks neither length nor status. The whole reply,
     * including its trailing status bytes, is returned, so the caller must check them.
     */
    @Override
    public int icCpuCardAPDU(byte[] apduCmd, ByteResult apduResult) {
        if( apduCmd == null || apduCmd.length==0 || apduResult == null )
            return -2;
        response = new byte[responseSize];
        int result2= reader.transCommand(apduCmd,apduCmd.length,response,timeout);
        if( result2 < 0 ) return result2;
        byte[] inputRecvString =new byte[result2];
        System.arraycopy(response,0,inputRecvString,0,result2);
        apduResult.byteArr = inputRecvString;
        return 0;
    }

    /**
     * Byte 4 is the data length plus 2, covering bytes 5 and 6, and byte 6 is the data length
     * itself. Sixteen bytes of data give 18 and 16. Both are single bytes, so lengths above 253
     * wrap.
     */
    @Override
    public int icCreatMacData(byte[] macData, ByteResult macResult) {
        if( macData == null || macData.length==0 || macResult == null )
            return -2;
        byte[] generateMacCmd = {(byte)0xff,0x70,0x08,0x00,0x02,0x07,0x00};
        generateMacCmd[4] = (byte)(macData.length+2);
        generateMacCmd[6] = (byte)(macData.length);
        byte[] srcData =  new byte[generateMacCmd.length+macData.length];
        System.arraycopy(generateMacCmd,0,srcData,0,generateMacCmd.length);
        System.arraycopy(macData,0,srcData,generateMacCmd.length,macData.length);

        response = new byte[responseSize];
        int result2= reader.transCommand(srcData,srcData.length,response,timeout);
        if( result2 < 0 ) return result2;
        if((response[result2-2]&0xff) != 0x90  || response[result2 - 1] != 0x00)
            return -20;
        byte[] inputRecvString =new byte[result2-2];
        System.arraycopy(response,0,inputRecvString,0,result2 - 2);
        macResult.byteArr = inputRecvString;
        // The reply payload is replaced by the bytes of its HexDump.toHexString text, so callers
        // receive hex characters rather than raw bytes.
        macResult.byteArr= HexDump.toHexString(macResult.byteArr).getBytes();
        return 0;
    }

    /**
     * Reads size bytes from offset in chunks of at most 250. For example, 600 bytes go as 250, 250
     * and 100 at offset, offset+250 and offset+500. Each chunk's payload is collected as hex and
     * converted back to bytes at the end.
     */
    @Override
    public int icReadDevice(int offset, int size, ByteResult readResult) {
        if( offset <0  || size <=0 || readResult == null )
            return -2;
        byte[] readMemoryCmd = {(byte)0xff,0x70,(byte)0xf4,0x01,0x08,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        StringBuffer stringBuffer = new StringBuffer();
        int sellen = 0;
        while(size > 0){
            if(size > 250){
                sellen = 250;
            }else
                sellen = size;

            // Offset and chunk length go big-endian into bytes 5 to 8 and 9 to 12. Length byte 4
            // stays 0x08, because a read frame carries no data.
            byte[] offsetbuff = intToBytes(offset);
            readMemoryCmd[5]=offsetbuff[0];
            readMemoryCmd[6]=offsetbuff[1];
            readMemoryCmd[7]=offsetbuff[2];
            readMemoryCmd[8]=offsetbuff[3];
            offsetbuff = intToBytes(sellen);
            readMemoryCmd[9]=offsetbuff[0];
            readMemoryCmd[10]=offsetbuff[1];
            readMemoryCmd[11]=offsetbuff[2];
            readMemoryCmd[12]=offsetbuff[3];

            // A fresh copy is sent on every pass, so the frame handed to transCommand is never the
            // array that the next pass overwrites.
            byte[] cmd= new byte[readMemoryCmd.length];
            System.arraycopy(readMemoryCmd,0,cmd,0,readMemoryCmd.length);
            response = new byte[responseSize];
            int result2= reader.transCommand(cmd,cmd.length,response,timeout);
            if( result2 < 0 ) return result2;
            if(((response[result2 - 2] & 0xff) != 0x90 ) ||  response[result2 - 1] != 0x00)
                return -20;
            // Takes the first sellen bytes of the reply as that chunk's data.
            stringBuffer.append(HexDump.toHexString(response,0,sellen));
            offset += sellen;
            size -= sellen;
        }
        // Nothing is assigned if any chunk fails, because every failure returns before this line.
        readResult.byteArr = HexDump.hexStringToByteArray(stringBuffer.toString());
        return 0;
    }

    /**
     * Writes writeData at offset in chunks of at most 247. For example, 300 bytes go as 247 at
     * offset and 53 at offset+247. Each frame is the 13-byte header followed by that chunk.
     */
    @Override
    public int icWriteDevice(int offset, byte[] writeData) {
        if( offset < 0  || writeData == null || writeData.length== 0)
            return -2;
        byte[] writeMemoryCmd = {(byte)0xff,0x70,(byte)0xf4,0x02,0x08,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        int sellen = 0;
        int headerLen =writeMemoryCmd.length;
        int offlen = 0;
        int size = writeData.length;
        while (size>0){
            if(size > 247){
                sellen = 247;
            }else
                sellen = size;
            // The length byte counts the 8 address and length bytes and the chunk. A full chunk
            // gives 255, which still fits in an unsigned byte.
            writeMemoryCmd[4] = (byte)(sellen+8);
            byte[] offsetbuff = intToBytes(offset);
            writeMemoryCmd[5]=offsetbuff[0];
            writeMemoryCmd[6]=offsetbuff[1];
            writeMemoryCmd[7]=offsetbuff[2];
            writeMemoryCmd[8]=offsetbuff[3];
            offsetbuff = intToBytes(sellen);
            writeMemoryCmd[9]=offsetbuff[0];
            writeMemoryCmd[10]=offsetbuff[1];
            writeMemoryCmd[11]=offsetbuff[2];
            writeMemoryCmd[12]=offsetbuff[3];
            byte[] cmd= new byte[headerLen+sellen];
            System.arraycopy(writeMemoryCmd,0,cmd,0,writeMemoryCmd.length);
            // offlen walks through writeData while offset walks through device memory, and both
            // advance by the same sellen after each accepted reply.
            System.arraycopy(writeData,offlen,cmd,writeMemoryCmd.length,sellen);
            response = new byte[responseSize];
            int result2= reader.transCommand(cmd,cmd.length,response,timeout);
            if( result2 < 0 ) return result2;
            if(((response[result2 -2 ]& 0xff) != 0x90) ||  response[result2 - 1] != 0x00)
                return -20;
            offlen += sellen;
            size -= sellen;
            offset += sellen;
        }
        return 0;
    }
}
