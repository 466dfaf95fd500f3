/*
 * Stand-in for the X8 Bluetooth LE card reader (a device: not rebuilt), on Robolectric's Bluetooth
 * shadows. It is found by an LE scan under the name X8_1608..., accepts the GATT connection that
 * BleManager makes, and answers every frame CardReader sends from its own state: the card in the
 * slot, the Mifare keys and blocks, the LCD lines, keypad presses queued by whoever plays the user,
 * the keyboard keys, device memory and the battery. Success ends a reply with 90 00.
 */
package com.alrilor.x8.ble.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.alrilor.x8.ble.lib.util.HexDump;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class X8Reader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final int KEY_CONFIRM = 0x75, KEY_CANCEL = 0x72;
    private static final byte[] OK = {(byte) 0x90, 0x00};

    public final BluetoothDevice device;
    public boolean cardInserted = true;
    public boolean powered;
    public int slot;
    public boolean silent;
    /** A card status byte the reader answers instead of its card's own, e.g. 3 for a card it can't handle. */
    public Integer status;
    public int battery = 80;
    public byte[] atr = HexDump.hexStringToByteArray("3B6D00000031C071D66438D003009000");
    public byte[] cardUid = HexDump.hexStringToByteArray("A1B2C3D4");
    public byte[] idNumber = "33010619900101123X".getBytes(StandardCharsets.US_ASCII);
    public final byte[][] mifareBlocks = new byte[64][16];
    public byte[] sectorKey = HexDump.hexStringToByteArray("FFFFFFFFFFFF");
    public final Deque<Integer> keypad = new ArrayDeque<>();
    public final String[] lcd = {"", "", "", ""};
    public final List<Integer> beeps = new ArrayList<>();
    public final byte[] memory = new byte[4096];
    public byte[] masterKey, pinKey, macKey;

    private final byte[][] loadedKeys = new byte[2][];
    private int authSector = -1;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    /** Puts a reader with this address in range and answering. */
    public X8Reader(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this);
        for (int b = 0; b < 64; b++) {
            mifareBlocks[b][0] = (byte) b;
        }
    }

    /** Answers every LE scan running now with this reader's advertisement. */
    public void advertise() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : adapter.getLeScanCallbacks()) {
            // In this stub every scan sees the same signal strength of -50 and an empty scan
            // record, while a real advertising device reports a signal strength that varies and a
            // record that carries its advertised data.
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /** The holder types digits on the keypad, then Confirm. */
    public void type(String digits) {
        for (char c : digits.toCharArray()) {
            keypad.add((int) c);
        }
        keypad.add(KEY_CONFIRM);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BleManager.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService batteryService = new BluetoothGattService(BleManager.BATTERY_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BleManager.BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public byte[] getValue() {
                return new byte[]{(byte) battery};
            }
        };
        batteryService.addCharacteristic(level);
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(batteryService);
        shadow.allowCharacteristicNotification(notify);

        BluetoothGattCallback host = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
                host.onCharacteristicRead(g, c, v, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                host.onCharacteristicWrite(g, c, status);
                byte[] frame = received(c.getValue());
                if (frame == null || silent) return;
                byte[] reply = answer(frame);
                if (reply == null) return; // waiting for a key press that never comes
                byte[] out = new byte[reply.length + 2];
                out[0] = (byte) (reply.length >> 8);
                out[1] = (byte) reply.length;
                System.arraycopy(reply, 0, out, 2, reply.length);
                for (int off = 0; off < out.length; off += 20) {
                    byte[] part = Arrays.copyOfRange(out, off, Math.min(off + 20, out.length));
                    notify.setValue(part);
                    host.onCharacteristicChanged(g, notify, part);
                }
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    /** Gathers written packets; returns the whole frame once its length is in. */
    private byte[] received(byte[] packet) {
        rx.write(packet, 0, packet.length);
        byte[] all = rx.toByteArray();
        if (all.length < 2 || all.length - 2 < (((all[0] & 0xff) << 8) | (all[1] & 0xff))) return null;
        rx.reset();
        return Arrays.copyOfRange(all, 2, all.length);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] ok(byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) 0x90;
        return r;
    }

    private static int u(byte b) {
        return b & 0xff;
    }

    private static int int32(byte[] p, int at) {
        return (u(p[at]) << 24) | (u(p[at + 1]) << 16) | (u(p[at + 2]) << 8) | u(p[at + 3]);
    }

    byte[] answer(byte[] p) {
        if (u(p[0]) != 0xff) return apdu(p);
        switch (u(p[1])) {
            case 0x70:
                return readerCommand(p);
            case 0x82: // Mifare key load: byte 3 0 = key A, 1 = key B
                loadedKeys[p[3] & 1] = Arrays.copyOfRange(p, 5, 11);
                return OK;
            case 0x86: { // Mifare authentication of a sector
                if (!cardInserted) return sw(0x6F00);
                byte[] key = loadedKeys[u(p[8]) == 0x61 ? 1 : 0];
                if (key == null || !Arrays.equals(key, sectorKey)) return sw(0x6300);
                authSector = u(p[7]) / 4;
                return OK;
            }
            case 0xb0: { // Mifare block read
                int block = u(p[3]);
                if (!cardInserted || block >= 64 || block / 4 != authSector) return sw(0x6982);
                return ok(mifareBlocks[block]);
            }
            default:
                return sw(0x6D00);
        }
    }

    private byte[] readerCommand(byte[] p) {
        // key install and memory frames: byte 4 counts the bytes after it
        if ((u(p[2]) == 0xf3 || u(p[2]) == 0xf4) && u(p[4]) != p.length - 5) return sw(0x6700);
        switch (u(p[2])) {
            case 0x04: // card status: 0 none, 1 present, 2 powered (or what status says)
                return ok(new byte[]{(byte) (status != null ? status : !cardInserted ? 0 : powered ? 2 : 1)});
            case 0x02:
                if (!cardInserted) return sw(0x6F00);
                powered = true;
                return ok(atr);
            case 0x03:
                powered = false;
                return OK;
            case 0x05:
                slot = p[6];
                return OK;
            case 0x06: // card attributes: type 01 (CPU) and UID
                if (!cardInserted) return sw(0x6F00);
                byte[] info = new byte[cardUid.length + 1];
                info[0] = 1;
                System.arraycopy(cardUid, 0, info, 1, cardUid.length);
                return ok(info);
            case 0x00:
                beeps.add(u(p[8]));
                return OK;
            case 0x08:
                return macKey == null ? sw(0x6985) : ok(mac(Arrays.copyOfRange(p, 7, 7 + u(p[6]))));
            case 0xf1:
                return keypadCommand(p);
            case 0xf2:
                return lcdCommand(p);
            case 0xf3:
                return keyInstall(p);
            case 0xf4: {
                int offset = int32(p, 5), len = int32(p, 9);
                if (offset < 0 || len < 0 || offset + len > memory.length) return sw(0x6B00);
                if (p[3] == 0x01) return ok(Arrays.copyOfRange(memory, offset, offset + len));
                System.arraycopy(p, 13, memory, offset, len);
                return OK;
            }
            default:
                return sw(0x6A81);
        }
    }

    private byte[] keypadCommand(byte[] p) {
        if (keypad.isEmpty()) return null;
        if (p[3] == 0x00) return ok(new byte[]{keypad.poll().byteValue()});
        ByteArrayOutputStream digits = new ByteArrayOutputStream();
        int max = p[3] == 0x02 ? u(p[7]) : 12;
        while (!keypad.isEmpty()) {
            int key = keypad.poll();
            if (key == KEY_CANCEL) return sw(0x6401);
            if (key == KEY_CONFIRM) break;
            if (digits.size() < max) digits.write(key);
        }
        if (p[3] != 0x01) return ok(digits.toByteArray());
        if (pinKey == null) return sw(0x6985);
        // ANSI X9.8 PIN block: 0 L PIN F..F xor 0000 and the 12 account digits before the check digit
        String pin = new String(digits.toByteArray(), StandardCharsets.US_ASCII);
        String account = new String(p, 6, p.length - 6, StandardCharsets.US_ASCII).replaceAll("\\D", "");
        account = "000000000000" + (account.isEmpty() ? "" : account.substring(0, account.length() - 1));
        byte[] pinField = HexDump.hexStringToByteArray(String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF".substring(pin.length() + 2));
        byte[] panField = HexDump.hexStringToByteArray("0000" + account.substring(account.length() - 12));
        for (int i = 0; i < 8; i++) pinField[i] ^= panField[i];
        return ok(des(pinKey, pinField, Cipher.ENCRYPT_MODE));
    }

    private byte[] lcdCommand(byte[] p) {
        switch (p[3]) {
            case 0x00: // clear one line, or all with 0xff
                if (u(p[5]) == 0xff) Arrays.fill(lcd, "");
                else if (u(p[5]) < lcd.length) lcd[p[5]] = "";
                else return sw(0x6A86);
                return OK;
            case 0x04: // built-in message number
                lcd[0] = "INFO " + p[5];
                return OK;
            case 0x01: { // text at line, column; UTF-16 code units ending in 0000
                int line = u(p[5]), start = u(p[6]);
                if (line >= lcd.length) return sw(0x6A86);
                StringBuilder text = new StringBuilder();
                for (int i = 9; i + 1 < p.length && (p[i] != 0 || p[i + 1] != 0); i += 2) {
                    text.append((char) ((u(p[i]) << 8) | u(p[i + 1])));
                }
                StringBuilder row = new StringBuilder(lcd[line]);
                while (row.length() < start) row.append(' ');
                row.replace(start, Math.min(row.length(), start + text.length()), text.toString());
                lcd[line] = row.toString();
                return OK;
            }
            default:
                return sw(0x6A86);
        }
    }

    private byte[] keyInstall(byte[] p) {
        int keyLength = p.length - (p[5] == 0x00 ? 8 : 10);
        if (keyLength != 8 && keyLength != 16 && keyLength != 24) return sw(0x6700); // a length DES can't take
        if (p[5] == 0x00) { // master key in plain
            masterKey = Arrays.copyOfRange(p, 8, p.length);
            return OK;
        }
        if (masterKey == null) return sw(0x6985);
        byte[] key = des(masterKey, Arrays.copyOfRange(p, 10, p.length), Cipher.DECRYPT_MODE);
        if (p[5] == 0x01) return Arrays.equals(key, masterKey) ? OK : sw(0x6300);
        if (p[8] == 0x05) macKey = key;
        else pinKey = key;
        return OK;
    }

    /** Card APDUs, after the ID number frames that icGetIDCardNum sends. */
    private byte[] apdu(byte[] p) {
        if (p.length < 4) return sw(0x6700); // shorter than an APDU header
        if (!cardInserted) return sw(0x6F00);
        if (u(p[0]) == 0x50 || u(p[0]) == 0x1D) return OK;
        if (p[0] == 0x00 && p[1] == 0x36) return ok(idNumber);
        if (!powered) return sw(0x6F00);
        if (p[0] == 0x00 && u(p[1]) == 0xA4) return OK;
        if (p[0] == 0x00 && u(p[1]) == 0x84) {
            byte[] challenge = new byte[p.length > 4 ? u(p[4]) : 8];
            new SecureRandom().nextBytes(challenge);
            return ok(challenge);
        }
        return sw(0x6D00);
    }

    /** DES (8-byte key) or 3DES (16 or 24 bytes) in ECB, as the keyboard keys are exchanged. */
    public static byte[] des(byte[] key, byte[] data, int mode) {
        try {
            Cipher c = key.length == 8 ? Cipher.getInstance("DES/ECB/NoPadding") : Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, key.length == 8 ? new SecretKeySpec(key, "DES") : new SecretKeySpec(des3Key(key), "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] des3Key(byte[] key) {
        byte[] k = Arrays.copyOf(key, 24);
        if (key.length == 16) System.arraycopy(key, 0, k, 16, 8);
        return k;
    }

    /** CBC-MAC under the MAC key over the data padded with zeros to whole blocks. */
    public byte[] mac(byte[] data) {
        try {
            boolean single = macKey.length == 8;
            Cipher c = Cipher.getInstance(single ? "DES/CBC/NoPadding" : "DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, single ? new SecretKeySpec(macKey, "DES") : new SecretKeySpec(des3Key(macKey), "DESede"),
                    new IvParameterSpec(new byte[8]));
            byte[] out = c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
            return Arrays.copyOfRange(out, out.length - 8, out.length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
