/*
 * Singleton that links to a card reader over Bluetooth LE and turns the asynchronous GATT
 * callbacks into blocking calls. openWithAddress connects, discovers the service, enables
 * notifications and stores the write characteristic. transCommand then sends length-prefixed
 * frames in 20-byte packets and waits until a whole reply has arrived through notifications. Every
 * callback updates shared state under one lock and calls notifyAll, and await sleeps on that lock
 * until its condition holds or a deadline passes. transCommand works only after a successful
 * openWithAddress, until close or a dropped link undoes it.
 */
package com.alrilor.x8.ble.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * X8蓝牙读卡器的BLE连接管理（单例）
 *
 * 指令帧在线路上为：2字节长度（高位在前）+ 数据，按20字节分包写入写特征值；
 * 应答以同样格式经通知特征值分包返回，收齐后交给调用者。
 */
public class BleManager {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Battery Service, Battery Level characteristic and Client Characteristic
     * Configuration descriptor identifiers.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Payload bytes per write: a 30-byte command becomes a 32-byte frame, sent as packets of 20
     * and 12 bytes.
     */
    private static final int PACKET_SIZE = 20;

    private static BleManager instance;

    private final Context mContext;
    /**
     * Guards every field that the GATT callbacks write; the callbacks call notifyAll on it and
     * await waits on it.
     */
    private final Object lock = new Object();
    private BluetoothGatt mGatt;
    /**
     * Non-null only after openWithAddress has finished every step and while the link stays up;
     * transCommand and isOpened rely on this.
     */
    private BluetoothGattCharacteristic mWriteChar;
    private int connState = BaseErrorCode.CONN_STATE_NONE;
    private boolean servicesDiscovered;
    private boolean writeDone;
    /**
     * Collects notification packets in arrival order until a whole reply is present; it is cleared
     * at the start of each command.
     */
    private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();
    /**
     * Null while a battery read is pending, an empty array after a failed read, and the read value
     * otherwise.
     */
    private byte[] batteryValue;

    private BleManager(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized BleManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleManager(context);
        }
        return instance;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (lock) {
                connState = newState == BluetoothProfile.STATE_CONNECTED
                        ? BaseErrorCode.CONN_STATE_CONNECTED : BaseErrorCode.CONN_STATE_DISCONNECTED;
                if (connState != BaseErrorCode.CONN_STATE_CONNECTED) {
                    // Dropping the write characteristic makes isOpened false and makes later
                    // transCommand calls fail until the next open.
                    mWriteChar = null;
                }
                lock.notifyAll();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (lock) {
                // Status is not checked here; a failed discovery shows up when the service lookup
                // in openWithAddress finds nothing.
                servicesDiscovered = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (lock) {
                // Counts as the acknowledgement for the current packet whatever the status, which
                // lets transCommand send the next packet.
                writeDone = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            synchronized (lock) {
                if (value != null) {
                    rxBuffer.write(value, 0, value.length);
                }
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (lock) {
                // A failed read stores an empty array rather than null, so the waiting
                // getBatteryLevel stops waiting and returns an empty string.
                batteryValue = status == BluetoothGatt.GATT_SUCCESS ? characteristic.getValue() : new byte[0];
                lock.notifyAll();
            }
        }
    };

    /** 在超时前等待条件成立，返回条件是否成立 */
    private boolean await(long deadline, Condition condition) {
        synchronized (lock) {
            // Rechecks after every wake-up, because all conditions share one notifyAll and wait
            // may return early; the condition is evaluated while lock is held.
            while (!condition.met()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }
    }

    private interface Condition {
        boolean met();
    }

    public int openWithAddress(String address, long delaytime) {
        // One deadline covers both connecting and service discovery: with delaytime 5000 and a
        // connect taking 3000 ms, discovery gets the remaining 2000 ms.
        long deadline = System.currentTimeMillis() + delaytime;
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) return BaseErrorCode.OPEN_ERROR_INIT;
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address))
            return BaseErrorCode.OPEN_ERROR_INVALID_ADDRESS;
        if (!adapter.isEnabled()) return BaseErrorCode.OPEN_ERROR_BLUETOOTH_OFF;
        // Drops any previous connection first, so at most one GATT client is held.
        close();
        BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            device = null;
        }
        if (device == null) return BaseErrorCode.OPEN_ERROR_GET_REMOTE_DEVICE;

        synchronized (lock) {
            // Resets state before connecting, so a flag left over from an earlier connection
            // cannot satisfy the waits below.
            connState = BaseErrorCode.CONN_STATE_CONNECTING;
            servicesDiscovered = false;
        }
        BluetoothGatt gatt = device.connectGatt(mContext, false, mGattCallback);
        if (gatt == null) return BaseErrorCode.OPEN_ERROR_REQUEST_CONNECT;
        mGatt = gatt;
        if (!await(deadline, () -> connState == BaseErrorCode.CONN_STATE_CONNECTED)) {
            close();
            return BaseErrorCode.OPEN_ERROR_TIMEOUT;
        }
        if (!gatt.discoverServices() || !await(deadline, () -> servicesDiscovered)) {
            close();
            return BaseErrorCode.OPEN_ERROR_REQUEST_FINDSERVICE;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic notifyChar = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
        BluetoothGattCharacteristic writeChar = service == null ? null : service.getCharacteristic(WRITE_UUID);
        // Notifications must be enabled both locally and, through the configuration descriptor, on
        // the device for replies to arrive; the descriptor write is not awaited.
        if (notifyChar == null || writeChar == null || !gatt.setCharacteristicNotification(notifyChar, true)) {
            close();
            return BaseErrorCode.OPEN_ERROR_REQUEST_FINDSERVICE;
        }
        BluetoothGattDescriptor config = notifyChar.getDescriptor(CLIENT_CONFIG_UUID);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }
        synchronized (lock) {
            // Set last, so isOpened becomes true only after every step above has succeeded.
            mWriteChar = writeChar;
        }
        return BaseErrorCode.OPEN_ERROR_SUCCESS;
    }

    public int transCommand(byte[] order, int len, byte[] result, long delaytime) {
        // The 2-byte length header caps len at 0xffff.
        if (order == null || result == null || len <= 0 || len > order.length || len > 0xffff)
            return BaseErrorCode.ORDER_EXCHANGE_INVALID_PARAM;
        BluetoothGattCharacteristic writeChar;
        synchronized (lock) {
            writeChar = mWriteChar;
            // Discards leftover bytes from an earlier reply so they cannot be read as this reply's
            // header.
            rxBuffer.reset();
        }
        if (writeChar == null) return BaseErrorCode.ORDER_EXCHANGE_INVALID_PARAM;
        long deadline = System.currentTimeMillis() + delaytime;

        // The frame is a big-endian length followed by the payload: len 3 with bytes AA BB CC
        // gives 00 03 AA BB CC.
        byte[] frame = new byte[len + 2];
        frame[0] = (byte) (len >> 8);
        frame[1] = (byte) len;
        System.arraycopy(order, 0, frame, 2, len);
        // Sends packets one at a time, each waiting for its write callback, because Android GATT
        // handles one pending operation at a time; one deadline covers every packet and the reply.
        for (int off = 0; off < frame.length; off += PACKET_SIZE) {
            synchronized (lock) {
                writeDone = false;
            }
            writeChar.setValue(Arrays.copyOfRange(frame, off, Math.min(off + PACKET_SIZE, frame.length)));
            if (!mGatt.writeCharacteristic(writeChar) || !await(deadline, () -> writeDone))
                return BaseErrorCode.ORDER_EXCHANGE_TIMEOUT;
        }
        // Waits until the header and as many payload bytes as it declares are buffered.
        if (!await(deadline, () -> replyLength() >= 0)) return BaseErrorCode.ORDER_EXCHANGE_TIMEOUT;
        synchronized (lock) {
            byte[] reply = rxBuffer.toByteArray();
            int replyLen = replyLength();
            // Copies at most result.length bytes but returns the declared length, so callers must
            // compare the two: a header of 00 05 with a 3-byte result copies 3 and returns 5.
            // Bytes past the declared length are ignored.
            System.arraycopy(reply, 2, result, 0, Math.min(replyLen, result.length));
            return replyLen;
        }
    }

    /** 已收齐的应答长度，未收齐返回-1 */
    private int replyLength() {
        byte[] reply = rxBuffer.toByteArray();
        if (reply.length < 2) return -1;
        // Example: buffered 00 02 AA gives -1 because one payload byte is missing, and 00 02 AA BB
        // gives 2.
        int replyLen = ((reply[0] & 0xff) << 8) | (reply[1] & 0xff);
        return reply.length - 2 >= replyLen ? replyLen : -1;
    }

    /**
     * 读取电池服务的电量百分比，失败返回空字符串
     */
    public String getBatteryLevel(long delaytime) {
        BluetoothGatt gatt = mGatt;
        // With no connection, or on a device without the battery service, the method returns an
        // empty string.
        BluetoothGattService service = gatt == null || !isOpened() ? null : gatt.getService(BATTERY_SERVICE_UUID);
        BluetoothGattCharacteristic level = service == null ? null : service.getCharacteristic(BATTERY_LEVEL_UUID);
        if (level == null) return "";
        synchronized (lock) {
            batteryValue = null;
        }
        if (!gatt.readCharacteristic(level)
                || !await(System.currentTimeMillis() + delaytime, () -> batteryValue != null)
                || batteryValue.length == 0)
            return "";
        return String.valueOf(batteryValue[0] & 0xff);
    }

    public void close() {
        // Clears mGatt before disconnecting so new calls see no connection; calling close with
        // nothing open only resets the state.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        synchronized (lock) {
            mWriteChar = null;
            connState = BaseErrorCode.CONN_STATE_DISCONNECTED;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public boolean isOpened() {
        synchronized (lock) {
            return mWriteChar != null && connState == BaseErrorCode.CONN_STATE_CONNECTED;
        }
    }
}
