/*
 * Drives a Bluetooth LE card reader from one screen. A menu item starts a timed LE scan whose
 * results fill a device list held by DialogUtils, and confirming a device in that dialog stops the
 * scan and opens the reader by its address. Four radio tabs switch between panels of buttons. Each
 * button handler parses its inputs, if any, then clamps or validates them, checks that the reader
 * is open, calls one CardReader method and passes the returned code to checkResult for a toast.
 * Results that come back in a ByteResult are written to the panel's output field only when the
 * code is 0, and lifecycle hooks ask for Bluetooth on resume and stop scanning and close the
 * reader on destroy.
 */
package com.alrilor.example.x8.hangzhou.citizencard.demo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alrilor.x8.ble.lib.BaseErrorCode;
import com.alrilor.x8.ble.lib.ByteResult;
import com.alrilor.x8.ble.lib.util.HexDump;
import com.alrilor.x8.hangzhou.citizencard.CardReader;
import com.pelronor.mdmodule.R;

public class MainActivity extends Activity {

    /**
     * Time from currentTimeMillis of the last back press that showed the exit hint. The starting
     * value of 0 means the first press is always outside the 2000 ms window.
     */
    private long exitTime = 0;
    private BleUtils mBleUtils;
    /**
     * One reader connection shared by every button handler. It is opened from the dialog's
     * onPositive callback and closed before each new scan and in onDestroy.
     */
    private CardReader mCardReader;

    /**
     * Address of the device last confirmed in the dialog, stored whether or not openWithAddress
     * succeeded.
     */
    private String cacheAddress;

    /**
     * Holds the map of scanned devices and the selection dialog. Its callbacks stop the scan, and
     * onPositive also opens the reader.
     */
    private DialogUtils mDialogUtils;
    /**
     * 更新界面
     */
    private Handler mHandler = new Handler() {
        // Built in a field initializer without an explicit Looper, so it binds to the thread that
        // constructs the activity, which is the main thread. The dispatchMessage override only
        // defers to the superclass.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
        }
    };

    /**
     * Called for each advertisement seen while scanning. The device map is keyed by address, so
     * repeated reports from one device replace its entry instead of adding duplicates.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(android.bluetooth.BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            mDialogUtils.getDeviceMap().put(device.getAddress(), device);
            // The list refresh is posted through mHandler, so the dialog is redrawn on the main
            // thread rather than on the thread that delivers scan results.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialogUtils.refresh();
                }
            });
        }
    };

    /**
     * Tab selector whose checked button decides which of the four panels (card, RFID, LCD, keypad)
     * is visible.
     */
    RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x8_demo);
        //获取到RadioGroup控件的引用
        radioGroup = (RadioGroup) findViewById(R.id.rg_tab);
        //给RadioGroup添加一个选中改变的监听
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            //RadioGroup的OnCheckedChangeListener方法需要重写，RadioGroup设置完监听后，RadioButton改变的时候就会调用下面的方法
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch shows exactly one panel and hides the other three. An id that
                // matches no branch leaves visibility unchanged.
                if (checkedId == R.id.rb_tab_card) {
                    findViewById(R.id.ll_card).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_rfid).setVisibility(View.GONE);
                    findViewById(R.id.ll_lcd).setVisibility(View.GONE);
                    findViewById(R.id.ll_keypad).setVisibility(View.GONE);
                } else if (checkedId == R.id.rb_tab_rfid) {
                    findViewById(R.id.ll_rfid).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_card).setVisibility(View.GONE);
                    findViewById(R.id.ll_lcd).setVisibility(View.GONE);
                    findViewById(R.id.ll_keypad).setVisibility(View.GONE);
                }else if (checkedId == R.id.rb_tab_lcd) {
                    findViewById(R.id.ll_lcd).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_card).setVisibility(View.GONE);
                    findViewById(R.id.ll_rfid).setVisibility(View.GONE);
                    findViewById(R.id.ll_keypad).setVisibility(View.GONE);
                }else if (checkedId == R.id.rb_tab_keypad) {
                    findViewById(R.id.ll_keypad).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_lcd).setVisibility(View.GONE);
                    findViewById(R.id.ll_card).setVisibility(View.GONE);
                    findViewById(R.id.ll_rfid).setVisibility(View.GONE);
                }
            }
        });
        // 检查设备是否支持BLE
        // 初始化
        mBleUtils = new BleUtils(this);
        // When initBLE returns false, a not-supported toast is shown and finish is called.
        if (!mBleUtils.initBLE()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.ble_not_supported),
                    Toast.LENGTH_SHORT).show();
            finish();
        }

        // Every hardware call below is guarded by isConnected, which asks this instance isOpened.
        // The dialog's onPositive is the only place here that opens it.
        mCardReader = new CardReader(this);

        mDialogUtils = new DialogUtils(this, new DialogUtils.IDialogCallback() {
            @Override
            public void onPositive(BluetoothDevice showDevice) {
                // Confirming with no device chosen only shows a hint and returns before
                // stopLeDevice, so the scan keeps running.
                if (showDevice == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.select_reader_first), Toast.LENGTH_SHORT).show();
                    return;
                }
                //会10秒后自动停止
                mBleUtils.stopLeDevice(mLeScanCallback);
                int result = mCardReader.openWithAddress(showDevice.getAddress());
                // Each listed open error code maps to its own toast. Any unlisted code falls
                // through to the generic connect_failed message.
                switch (result) {
                    case BaseErrorCode.OPEN_ERROR_SUCCESS:
                        showToast(getString(R.string.reader_connected));
                        break;
                    case BaseErrorCode.OPEN_ERROR_TIMEOUT:
                        showToast(getString(R.string.connect_timeout));
                        break;
                    case BaseErrorCode.OPEN_ERROR_INVALID_ADDRESS:
                        showToast(getString(R.string.invalid_address));
                        break;
                    case BaseErrorCode.OPEN_ERROR_INIT:
                        showToast(getString(R.string.bluetooth_init_failed));
                        break;
                    case BaseErrorCode.OPEN_ERROR_BLUETOOTH_OFF:
                        showToast(getString(R.string.bluetooth_off));
                        break;
                    case BaseErrorCode.OPEN_ERROR_GET_REMOTE_DEVICE:
                        showToast(getString(R.string.get_remote_device_failed));
                        break;
                    case BaseErrorCode.OPEN_ERROR_REQUEST_CONNECT:
                        showToast(getString(R.string.request_connect_failed));
                        break;
                    case BaseErrorCode.OPEN_ERROR_REQUEST_FINDSERVICE:
                        showToast(getString(R.string.reader_service_not_found));
                        break;
                    default:
                        showToast(getString(R.string.connect_failed));
                        break;
                }
                cacheAddress = showDevice.getAddress();
            }

            // Picking an entry in the list also stops the scan, so the list stops growing once a
            // device is chosen.
            @Override
            public void onItemSelected(BluetoothDevice device) {
                //会10秒后自动停止
                mBleUtils.stopLeDevice(mLeScanCallback);
            }

            @Override
            public void onCancel() {
                // Dismissing the dialog stops the scan as well.
                mBleUtils.stopLeDevice(mLeScanCallback);
            }
        });


        // Each control is looked up after setContentView, because findViewById finds nothing
        // before the layout is set.
        bt_beep = (Button) findViewById(R.id.bt_beep);
        et_beep = (EditText) findViewById(R.id.et_beep);
        bt_beep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str_second = et_beep.getText().toString();
                // Empty or non-numeric input keeps the 1000 default, and values below 1000 are
                // raised to 1000. For example, "500" becomes 1000 and "3000" stays 3000. There is
                // no upper bound before icBeep.
                int second = 1000;
                try {
                    second = Integer.parseInt(str_second);
                } catch (NumberFormatException expectation) {
                }
                if (second < 1000) {
                    second = 1000;
                }
                if (isConnected()) {
                    int result = mCardReader.icBeep(second);
                    checkResult(result);
                }
            }
        });

        bt_authKey = (Button) findViewById(R.id.bt_auth_key);
        et_authKey = (EditText) findViewById(R.id.et_auth_key);
        bt_authKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str_address = et_authKey.getText().toString();
                // A parse failure leaves 0, and anything above 0x0f (15) resets to 0. So "16" is
                // sent as 0 and "7" as 7, while the first icAuthentication argument is fixed at
                // 0x00.
                int address = 0;
                try {
                    address = Integer.parseInt(str_address);
                } catch (NumberFormatException expectation) {
                }
                if (address > 0x0f) {
                    address = 0;
                }
                if (isConnected()) {
                    int result = mCardReader.icAuthentication((byte) 0x00, (byte) address);
                    checkResult(result);
                }
            }
        });

        bt_attr = (Button) findViewById(R.id.bt_attr);
        et_attr = (EditText) findViewById(R.id.et_attr);
        bt_attr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    // A fresh ByteResult is filled by icCardInfo. Its byteArr is hex-dumped into
                    // the field only when the call returns 0, and then checkResult shows the toast
                    // for the same code.
                    ByteResult attr = new ByteResult();
                    int result = mCardReader.icCardInfo((byte) 0x01, attr);
                    if (result == 0) {
                        et_attr.setText(HexDump.toHexString(attr.byteArr));
                    }
                    checkResult(result);
                }
            }
        });

        bt_get_ID_Num = (Button) findViewById(R.id.bt_get_id_num);
        et_ID_Num = (EditText) findViewById(R.id.et_id_num);
        bt_get_ID_Num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    ByteResult id_num = new ByteResult();
                    // Same pattern as the attribute button, with 0x0A as the first argument to
                    // icGetIDCardNum.
                    int result = mCardReader.icGetIDCardNum((byte) 0x0A, id_num);
                    if (result == 0) {
                        et_ID_Num.setText(HexDump.toHexString(id_num.byteArr));
                    }
                    checkResult(result);
                }
            }
        });

        bt_selectSlot = (Button) findViewById(R.id.bt_select_slot);
        rg_selectSlot = (RadioGroup) findViewById(R.id.rg_select_slot);
        bt_selectSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rg_id = rg_selectSlot.getCheckedRadioButtonId();
                // 2 is the fallback when neither rb_slot_0 nor rb_slot_1 is checked, including the
                // -1 that getCheckedRadioButtonId returns for no selection. The two ifs are
                // independent, but at most one id can match.
                byte cardType = 2;
                if (rg_id == R.id.rb_slot_0) {
                    cardType = 0;
                }
                if (rg_id == R.id.rb_slot_1) {
                    cardType = 1;
                }
                if (isConnected()) {
                    int result = mCardReader.icSelectSlot(cardType);
                    checkResult(result);
                }
            }
        });

        bt_loadKey = (Button) findViewById(R.id.bt_load_key);
        et_loadKey = (EditText) findViewById(R.id.et_load_key);
        rg_loadKey = (RadioGroup) findViewById(R.id.rg_load_key);
        bt_loadKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hex = et_loadKey.getText().toString();
                // Hex is validated before the connection check, so malformed input shows
                // invalid_hex even while no reader is open.
                if (!checkHexString(hex)) {
                    showToast(getString(R.string.invalid_hex));
                    return;
                }
                int checkRadioId = rg_loadKey.getCheckedRadioButtonId();
                // Key A and no selection both give mode 0x00, and key B gives 0x04.
                byte mode = 0x00;
                if (checkRadioId == R.id.rb_key_a) {
                    mode = 0x00;
                } else if (checkRadioId == R.id.rb_key_b) {
                    mode = 0x04;
                }
                if (isConnected()) {
                    // Only non-empty, even-length strings of hex digits reach
                    // hexStringToByteArray, because checkHexString returned early otherwise.
                    byte[] key = HexDump.hexStringToByteArray(hex);
                    int result = mCardReader.icLoadKey(mode, key);
                    checkResult(result);
                }
            }
        });

        bt_readBlock = (Button) findViewById(R.id.bt_read_block);
        et_readBlock = (EditText) findViewById(R.id.et_read_block);
        et_readBlock_show = (EditText) findViewById(R.id.et_read_block_show);
        bt_readBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str_address = et_readBlock.getText().toString();
                // A parse failure leaves block 0, and any number above 0x3f (63) resets to 0. So
                // "64" reads block 0, while "63" reads block 63.
                int address = 0;
                try {
                    address = Integer.parseInt(str_address);
                } catch (NumberFormatException expectation) {
                }
                if (address > 0x3f) {
                    address = 0;
                }
                if (isConnected()) {
                    ByteResult data = new ByteResult();
                    int result = mCardReader.icReadMifare((byte) address, data);
                    if (result == 0) {
                        et_readBlock_show.setText(HexDump.toHexString(data.byteArr));
                    }
                    checkResult(result);
                }
            }
        });

        bt_clearLcd = (Button) findViewById(R.id.bt_clear_lcd);
        rg_clearLcd = (RadioGroup) findViewById(R.id.rg_clear_lcd);
        bt_clearLcd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rg_id = rg_clearLcd.getCheckedRadioButtonId();
                // LCD rows 0 to 3 map to modes 0x00 to 0x03, and clear-all maps to 0xff, which is
                // -1 as a Java byte. No selection clears with mode 0x00.
                byte mode = 0x00;
                if (rg_id == R.id.rb_clear_line_0) {
                    mode = 0x00;
                } else if (rg_id == R.id.rb_clear_line_1) {
                    mode = 0x01;
                } else if (rg_id == R.id.rb_clear_line_2) {
                    mode = 0x02;
                } else if (rg_id == R.id.rb_clear_line_3) {
                    mode = 0x03;
                } else if (rg_id == R.id.rb_clear_all) {
                    mode = (byte) 0xff;
                }
                if (isConnected()) {
                    int result = mCardReader.icLcdClearScreen(mode);
                    checkResult(result);
                }
            }
        });

        bt_showInfo = (Button) findViewById(R.id.bt_show_info);
        et_showInfo = (EditText) findViewById(R.id.et_show_info);
        bt_showInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str_second = et_showInfo.getText().toString();
                // Defaults to 1 when parsing fails and is capped at 9, so "12" sends 9 to
                // icShowInfo.
                int second = 1;
                try {
                    second = Integer.parseInt(str_second);
                } catch (NumberFormatException expectation) {
                }
                if (second > 0x09) {
                    second = 9;
                }
                if (isConnected()) {
                    int result = mCardReader.icShowInfo((byte) second);
                    checkResult(result);
                }
            }
        });

        bt_displayInfo = (Button) findViewById(R.id.bt_display_info);
        rg_displayInfo = (RadioGroup) findViewById(R.id.rg_display_info);
        et_displayInfo = (EditText) findViewById(R.id.et_display_info);
        et_displayInfoOffest = (EditText) findViewById(R.id.et_display_info_offset);
        bt_displayInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rg_id = rg_displayInfo.getCheckedRadioButtonId();
                // Row radios map to 0x00 to 0x03, with 0x00 when nothing is checked.
                byte mode = 0x00;
                if (rg_id == R.id.rb_display_line_0) {
                    mode = 0x00;
                } else if (rg_id == R.id.rb_display_line_1) {
                    mode = 0x01;
                } else if (rg_id == R.id.rb_display_line_2) {
                    mode = 0x02;
                } else if (rg_id == R.id.rb_display_line_3) {
                    mode = 0x03;
                }

                String str_offest = et_displayInfoOffest.getText().toString();
                int offset = 0;
                try {
                    offset = Integer.parseInt(str_offest);
                } catch (NumberFormatException expectation) {
                }
                // The offset is capped at 7, so "10" becomes 7. A parse failure leaves 0.
                if (offset > 0x07) {
                    offset = 7;
                }

                String str = et_displayInfo.getText().toString();
                // Text length plus offset must fit in 16 characters. Ten characters at offset 7
                // total 17 and are rejected before any reader call, while nine at offset 7 pass.
                if (str.length() + offset > 16) {
                    showToast(getString(R.string.display_text_too_long));
                    return;
                }

                if (isConnected()) {
                    int result = mCardReader.icDispInfo(mode, (byte) offset, str);
                    checkResult(result);
                }
            }
        });

        bt_writeKey = (Button) findViewById(R.id.bt_write_key);
        rg_writeKey = (RadioGroup) findViewById(R.id.rg_write_key);
        et_writeKey = (EditText) findViewById(R.id.et_write_key);
        bt_writeKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rg_id = rg_writeKey.getCheckedRadioButtonId();
                // Master, PIN and MAC radios map to groups 0x00, 0x01 and 0x02. No selection uses
                // 0x00.
                byte group = 0x00;
                if (rg_id == R.id.rb_master_key) {
                    group = 0x00;
                } else if (rg_id == R.id.rb_pin_key) {
                    group = 0x01;
                } else if (rg_id == R.id.rb_mac_key) {
                    group = 0x02;
                }

                String hex = et_writeKey.getText().toString();
                if (!checkHexString(hex)) {
                    showToast(getString(R.string.invalid_hex));
                    return;
                }

                if (isConnected()) {
                    byte[] array = HexDump.hexStringToByteArray(hex);
                    int result = mCardReader.icInstallKbKey(group, array);
                    checkResult(result);
                }
            }
        });

        bt_getPW = (Button) findViewById(R.id.bt_get_pw);
        et_getPwTime = (EditText) findViewById(R.id.et_get_pw_time);
        et_getPwAccount = (EditText) findViewById(R.id.et_get_pw_account);
        et_getPwResult = (EditText) findViewById(R.id.et_get_pw_result);
        bt_getPW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str_min = et_getPwTime.getText().toString();
                // Minutes default to 0 on a parse failure and are cast to a byte for icGetEnPass
                // with no range check here.
                int min = 0;
                try {
                    min = Integer.parseInt(str_min);
                } catch (NumberFormatException expectation) {
                }
                String str_account = et_getPwAccount.getText().toString();
                if (isConnected()) {
                    ByteResult pwResult = new ByteResult();
                    // The account goes out as String.getBytes, which encodes with the platform
                    // default charset.
                    int result = mCardReader.icGetEnPass((byte) min, str_account.getBytes(), pwResult);
                    if (result == 0) {
                        // The returned bytes are shown as text decoded with the default charset,
                        // not as a hex dump.
                        et_getPwResult.setText(new String(pwResult.byteArr));
                    }
                    checkResult(result);
                }
            }
        });

        bt_mac = (Button) findViewById(R.id.bt_mac);
        et_mac_src = (EditText) findViewById(R.id.et_mac_src);
        et_mac_dst = (EditText) findViewById(R.id.et_mac_dst);
        bt_mac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hex = et_mac_src.getText().toString();
                if (!checkHexString(hex)) {
                    showToast(getString(R.string.invalid_hex));
                    return;
                }
                if (isConnected()) {
                    byte[] array = HexDump.hexStringToByteArray(hex);
                    ByteResult mac = new ByteResult();
                    int result = mCardReader.icCreatMacData(array, mac);
                    if (result == 0) {
                        // Unlike the APDU and block reads, the MAC result is decoded as text
                        // rather than hex-dumped.
                        et_mac_dst.setText(new String(mac.byteArr));
                    }
                    checkResult(result);
                }
            }
        });

        bt_readConfig = (Button) findViewById(R.id.bt_read_config);
        et_readConfig_offset = (EditText) findViewById(R.id.et_read_config_offset);
        et_readConfig_length = (EditText) findViewById(R.id.et_read_config_length);
        et_readConfig_result = (EditText) findViewById(R.id.et_read_config_result);
        bt_readConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str_offet = et_readConfig_offset.getText().toString();
                // Offset and length each default to 0 on bad input and are passed to icReadDevice
                // as ints with no range checks here.
                int offset = 0;
                try {
                    offset = Integer.parseInt(str_offet);
                } catch (NumberFormatException expectation) {
                }
                String str_length = et_readConfig_length.getText().toString();
                int length = 0;
                try {
                    length = Integer.parseInt(str_length);
                } catch (NumberFormatException expectation) {
                }
                if (isConnected()) {
                    ByteResult result = new ByteResult();
                    int rs = mCardReader.icReadDevice(offset, length, result);
                    if (rs == 0) {
                        et_readConfig_result.setText(HexDump.toHexString(result.byteArr));
                    }
                    checkResult(rs);
                }
            }
        });

        bt_writeConfig = (Button) findViewById(R.id.bt_write_config);
        et_writeConfig_offset = (EditText) findViewById(R.id.et_write_config_offset);
        et_writeConfig_src = (EditText) findViewById(R.id.et_write_config_src);
        bt_writeConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str_offet = et_writeConfig_offset.getText().toString();
                // The offset is parsed first, but an invalid hex payload still returns before any
                // reader call. A bad offset string simply becomes 0.
                int offet = 0;
                try {
                    offet = Integer.parseInt(str_offet);
                } catch (NumberFormatException expectation) {
                }
                String hex = et_writeConfig_src.getText().toString();
                if (!checkHexString(hex)) {
                    showToast(getString(R.string.invalid_hex));
                    return;
                }

                if (isConnected()) {
                    byte[] array = HexDump.hexStringToByteArray(hex);
                    int rs = mCardReader.icWriteDevice(offet, array);
                    checkResult(rs);
                }
            }
        });

        bt_powerOn = (Button) findViewById(R.id.bt_power_on);
        et_powerOnReponse = (EditText) findViewById(R.id.et_power_on_response);
        bt_powerOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    ByteResult res = new ByteResult();
                    // The power-on response is hex-dumped into the field only on a 0 return.
                    // checkResult runs either way.
                    int result = mCardReader.icCpuCardPowerOn(res);
                    if (result == 0) {
                        et_powerOnReponse.setText(HexDump.toHexString(res.byteArr));
                    }
                    checkResult(result);
                }
            }
        });

        bt_powerOff = (Button) findViewById(R.id.bt_power_off);
        bt_powerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    int result = mCardReader.icCpuCardPowerOff();
                    checkResult(result);
                }
            }
        });

        bt_apdu = (Button) findViewById(R.id.bt_apdu);
        et_apdu_src = (EditText) findViewById(R.id.et_apdu_src);
        et_apdu_response = (EditText) findViewById(R.id.et_apdu_response);
        bt_apdu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command hex is validated here, converted, and sent to icCpuCardAPDU. The
                // response bytes are hex-dumped only when the call returns 0.
                String hex = et_apdu_src.getText().toString();
                if (!checkHexString(hex)) {
                    showToast(getString(R.string.invalid_hex));
                    return;
                }
                if (isConnected()) {
                    byte[] array = HexDump.hexStringToByteArray(hex);
                    ByteResult rs = new ByteResult();
                    int result = mCardReader.icCpuCardAPDU(array, rs);
                    if (result == 0) {
                        et_apdu_response.setText(HexDump.toHexString(rs.byteArr));
                    }
                    checkResult(result);
                }
            }
        });
        bt_getSingleKeyValue = (Button) findViewById(R.id.bt_single_key);
        et_getSingleKeyValue_timeout = (EditText) findViewById(R.id.et_single_key_timeout);
        et_getSingleKeyValue_result = (EditText) findViewById(R.id.et_single_key_result);
        bt_getSingleKeyValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str_timeout = et_getSingleKeyValue_timeout.getText().toString();
                // Defaults to 10 on bad input and is capped at 127, the largest signed byte. So
                // "200" becomes 127, and the byte cast keeps typed values up to that cap.
                int timeout = 10;
                try {
                    timeout = Integer.parseInt(str_timeout);
                } catch (NumberFormatException expectation) {
                }
                if (timeout > 127) {
                    timeout = 127;
                }
                if (isConnected()) {
                    ByteResult rs = new ByteResult();
                    int result = mCardReader.icPassKeyValue((byte) timeout, rs);
                    if (result == 0) {
                        String value = new String(rs.byteArr);
                        et_getSingleKeyValue_result.setText(value);
                    }
                    checkResult(result);
                }
            }
        });

        bt_getGruopKeyValue = (Button) findViewById(R.id.bt_group_key);
        et_getGruopKeyValue_timeout = (EditText) findViewById(R.id.et_group_key_timeout);
        et_getGruopKeyValue_len = (EditText) findViewById(R.id.et_group_key_len);
        et_getGruopKeyValue_result = (EditText) findViewById(R.id.et_group_key_result);
        bt_getGruopKeyValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str_len = et_getGruopKeyValue_len.getText().toString();
                // Length defaults to 0 and timeout to 10 on bad input. Both are capped at 127
                // before their byte casts, so "300" for either is sent as 127.
                int len = 0;
                try {
                    len = Integer.parseInt(str_len);
                } catch (NumberFormatException expectation) {
                }
                if (len > 127) {
                    len = 127;
                }
                String str_timeout = et_getGruopKeyValue_timeout.getText().toString();
                int timeout = 10;
                try {
                    timeout = Integer.parseInt(str_timeout);
                } catch (NumberFormatException expectation) {
                }
                if (timeout > 127) {
                    timeout = 127;
                }
                if (isConnected()) {
                    ByteResult rs = new ByteResult();
                    int result = mCardReader.icGetInputPass((byte) timeout, (byte) len, rs);
                    if (result == 0) {
                        // The entered keys come back as bytes and are shown decoded as text with
                        // the default charset.
                        String value = new String(rs.byteArr);
                        et_getGruopKeyValue_result.setText(value);
                    }
                    checkResult(result);
                }
            }
        });
    }

    /**
     * Only five codes produce a toast: -20, -21, the two ORDER_EXCHANGE constants, and 0 for
     * success. Any other returned code shows nothing.
     */
    private void checkResult(int result) {
        switch (result) {
            case -20:
                showToast(getString(R.string.reader_status_error));
                break;
            case -21:
                showToast(getString(R.string.no_card));
                break;
            case BaseErrorCode.ORDER_EXCHANGE_INVALID_PARAM:
                showToast(getString(R.string.param_error));
                break;
            case BaseErrorCode.ORDER_EXCHANGE_TIMEOUT:
                showToast(getString(R.string.communication_timeout));
                break;
            case 0:
                showToast(getString(R.string.operation_succeeded));
                break;
        }
    }

    /**
     * Shared guard for every hardware button. It shows reader_not_connected and returns false when
     * the reader is not open, so the handler skips both the reader call and checkResult.
     */
    private boolean isConnected() {
        if (!mCardReader.isOpened()) {
            showToast(getString(R.string.reader_not_connected));
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.x8_demo, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Scanning first closes any open reader and resets the dialog's device list, then scans
        // for 10000 ms. Returning true consumes the item.
        if (id == R.id.menu_scan) {
            mCardReader.close();
            mDialogUtils.reset();
            //设备列表更新，开启定时器
            startScan(10000);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A scan already running with this callback is stopped first, so starting again does not stack
     * a second scan, and its pending stop is dropped. The delayed Runnable then stops the scan after
     * `time` milliseconds.
     */
    public void startScan(long time) {
        mBleUtils.stopLeDevice(mLeScanCallback);
        mHandler.removeCallbacksAndMessages(mLeScanCallback);
        // 开始搜索
        mBleUtils.scanLeDevice(mLeScanCallback);
        // postAtTime works on the uptime clock, hence SystemClock.uptimeMillis() plus the delay.
        // The token mLeScanCallback is what removeCallbacksAndMessages matches on the next
        // startScan.
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                mBleUtils.stopLeDevice(mLeScanCallback);
            }
        }, mLeScanCallback, SystemClock.uptimeMillis() + time);
    }

    @Override
    protected void onDestroy() {
        // 停止搜索，关闭读卡器
        mBleUtils.stopLeDevice(mLeScanCallback);
        // Stops the scan and closes the reader before the superclass teardown runs.
        mCardReader.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any outcome other than RESULT_OK for the Bluetooth-enable request finishes the activity.
        // Results for other request codes are ignored.
        if (requestCode == BleUtils.REQUEST_ENABLE_BT
                && resultCode != RESULT_OK) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 确认蓝牙打开
        if (!mBleUtils.isEnabled()) {
            // Checked on every resume, so turning Bluetooth off while away triggers another enable
            // request on return.
            mBleUtils.requestEnableBluetooth();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two presses within 2000 ms exit. A press at t=0 shows the hint and records exitTime;
            // a second at t=1500 finds 1500 not above 2000 and finishes, while one at t=2500 only
            // shows the hint again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.press_back_again_to_exit),
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            // Back presses are always consumed here, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Uses the activity as the toast context, unlike the direct Toast calls above that pass the
     * application context.
     */
    private void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    private boolean checkHexString(String str) {
        // Accepts only non-empty, even-length strings of 0-9, a-f or A-F. "0A1b" passes, "ABC"
        // fails on odd length, "0G" fails on the G, "" fails as empty, and spaces or a 0x prefix
        // are rejected.
        if (str.length() != 0 && str.length() % 2 == 0) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {

                } else {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    //Open
    private Button bt_attr;
    /**
     * Hex dump of the icCardInfo result.
     */
    private EditText et_attr;
    private Button bt_get_ID_Num;
    /**
     * Hex dump of the icGetIDCardNum result.
     */
    private EditText et_ID_Num;

    //RFID
    private RadioGroup rg_selectSlot;
    private Button bt_selectSlot;
    private EditText et_loadKey;
    private RadioGroup rg_loadKey;
    private Button bt_loadKey;
    private EditText et_authKey;
    private Button bt_authKey;
    private EditText et_readBlock;
    private Button bt_readBlock;
    /**
     * Hex dump of the block read by icReadMifare.
     */
    private EditText et_readBlock_show;
    //IO
    private Button bt_beep;
    private EditText et_beep;
    //LCD
    private Button bt_clearLcd;
    private RadioGroup rg_clearLcd;
    private Button bt_showInfo;
    private EditText et_showInfo;
    private Button bt_displayInfo;
    private EditText et_displayInfo;
    /**
     * Column offset for icDispInfo, capped at 7 and counted toward the 16-character limit.
     */
    private EditText et_displayInfoOffest;
    private RadioGroup rg_displayInfo;
    //In
    private EditText et_writeKey;
    private RadioGroup rg_writeKey;
    private Button bt_writeKey;
    private EditText et_getPwTime;
    private Button bt_getPW;
    private EditText et_getPwAccount;
    /**
     * Text decoded from the icGetEnPass result.
     */
    private EditText et_getPwResult;
    private EditText et_mac_src;
    private EditText et_mac_dst;
    private Button bt_mac;
    private EditText et_readConfig_offset;
    private EditText et_readConfig_length;
    private Button bt_readConfig;
    /**
     * Hex dump of the bytes read by icReadDevice.
     */
    private EditText et_readConfig_result;
    private Button bt_writeConfig;
    private EditText et_writeConfig_offset;
    private EditText et_writeConfig_src;
    //COS
    private EditText et_powerOnReponse;
    private Button bt_powerOn;
    private Button bt_powerOff;
    private EditText et_apdu_src;
    /**
     * Hex dump of the icCpuCardAPDU response.
     */
    private EditText et_apdu_response;
    private Button bt_apdu;
    //Get Pass
    private EditText et_getSingleKeyValue_timeout;
    private Button bt_getSingleKeyValue;
    /**
     * Text decoded from the icPassKeyValue result.
     */
    private EditText et_getSingleKeyValue_result;

    private EditText et_getGruopKeyValue_timeout;
    private EditText et_getGruopKeyValue_len;
    private Button bt_getGruopKeyValue;
    /**
     * Text decoded from the icGetInputPass result.
     */
    private EditText et_getGruopKeyValue_result;

}
