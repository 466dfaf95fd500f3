/*
 * Drives CardReader against the X8Reader at ADDRESS, whose public fields the tests set and then
 * inspect, checking the reader's return codes (0 on success, negative on failure) and the state
 * left on the device: slot, power, keys, LCD lines, beeps and memory. setUp prepares the phone
 * with phone(true), creates the device and opens the reader on it, so each test starts connected.
 * phone is also reused by other test classes, and encryptedPin rebuilds the expected PIN block
 * independently of the reader.
 */
package com.alrilor.x8.hangzhou.citizencard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.alrilor.x8.ble.lib.BleManager;
import com.alrilor.x8.ble.lib.ByteResult;
import com.alrilor.x8.ble.lib.X8Reader;
import com.alrilor.x8.ble.lib.util.HexDump;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    /**
     * The device and openWithAddress must use this same value; openAndExchangeFailures shows an
     * address with nothing behind it fails with -2.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    private X8Reader device;
    private CardReader reader;

    /** Bluetooth on, the permissions granted, a fresh BleManager: as an app starts on a phone. */
    public static void phone(boolean bluetoothOn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the runtime Bluetooth and location permissions so the permission checks pass as
        // they would after the user accepted them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Sets BleManager's private static instance field to null by reflection, so state kept
        // there by an earlier test does not carry into the next one.
        java.lang.reflect.Field instance = BleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        phone(true);
        // Created before openWithAddress so that something answers at ADDRESS when the reader
        // connects.
        device = new X8Reader(ADDRESS, "X8_1608000123");
        reader = new CardReader(RuntimeEnvironment.getApplication());
        assertEquals(0, reader.openWithAddress(ADDRESS));
    }

    @Test
    public void connectsAndReadsTheBattery() {
        assertTrue(reader.isOpened());
        // The battery level comes back as text, not a number.
        assertEquals("80", reader.getBatteryLevel(1));
        reader.close();
        assertFalse(reader.isOpened());
    }

    @Test
    public void cardOperations() {
        ByteResult r = new ByteResult();
        assertEquals(0, reader.icCardInfo((byte) 1, r));
        assertArrayEquals(HexDump.hexStringToByteArray("01A1B2C3D4"), r.byteArr);
        assertEquals(0, reader.icGetIDCardNum((byte) 5, r));
        assertEquals("33010619900101123X", new String(r.byteArr, StandardCharsets.US_ASCII));
        assertEquals(0, reader.icSelectSlot((byte) 1));
        assertEquals(1, device.slot);
        assertEquals(0, reader.icCpuCardPowerOn(r));
        assertArrayEquals(device.atr, r.byteArr);
        // An ISO 7816 GET CHALLENGE asking for 8 bytes; the 10-byte reply is 8 challenge bytes
        // followed by the status word, so byte 8 is 0x90.
        assertEquals(0, reader.icCpuCardAPDU(HexDump.hexStringToByteArray("0084000008"), r));
        assertEquals(10, r.byteArr.length);
        assertEquals((byte) 0x90, r.byteArr[8]);
        assertEquals(0, reader.icCpuCardPowerOff());
        assertFalse(device.powered);
    }

    @Test
    public void mifareKeyAuthenticateRead() {
        device.sectorKey = HexDump.hexStringToByteArray("A0A1A2A3A4A5");
        assertEquals(0, reader.icLoadKey((byte) 0, HexDump.hexStringToByteArray("A0A1A2A3A4A5")));
        // Authenticates sector 2 with key type 0; on a MIFARE Classic layout of four blocks per
        // sector, sector 2 holds blocks 8 to 11.
        assertEquals(0, reader.icAuthentication((byte) 0, (byte) 2));
        ByteResult r = new ByteResult();
        // Block 9 lies in the authenticated sector; block 12, tried next, is the first block of
        // sector 3.
        assertEquals(0, reader.icReadMifare((byte) 9, r));
        assertArrayEquals(device.mifareBlocks[9], r.byteArr);
        // a block outside the authenticated sector is refused
        assertEquals(-20, reader.icReadMifare((byte) 12, r));
        // key B was never loaded
        assertEquals(-20, reader.icAuthentication((byte) 4, (byte) 2));
        // Loading the same key with type 1 is refused with -2, unlike type 0 above.
        assertEquals(-2, reader.icLoadKey((byte) 1, HexDump.hexStringToByteArray("A0A1A2A3A4A5")));
    }

    @Test
    public void beepAndLcd() {
        assertEquals(0, reader.icBeep(1000));
        assertEquals(Arrays.asList(4), device.beeps);
        assertEquals(0, reader.icDispInfo((byte) 1, (byte) 3, "Hi读卡"));
        assertEquals("   Hi读卡", device.lcd[1]);
        assertEquals(-2, reader.icDispInfo((byte) 1, (byte) 10, "1234567"));
        assertEquals(0, reader.icShowInfo((byte) 2));
        assertEquals("INFO 2", device.lcd[0]);
        assertEquals(0, reader.icLcdClearScreen((byte) 1));
        assertEquals("", device.lcd[1]);
        assertEquals(0, reader.icLcdClearScreen((byte) 0xff));
        assertEquals("", device.lcd[0]);
    }

    @Test
    public void pinPadKeysAndEncryptedPin() throws Exception {
        byte[] master = HexDump.hexStringToByteArray("11223344556677888877665544332211");
        byte[] pinKey = HexDump.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210");
        byte[] macKey = HexDump.hexStringToByteArray("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");
        assertEquals(-20, reader.icInstallKbKey((byte) 1, pinKey)); // no master key yet
        // Passes a clone so the original array stays untouched for the comparison that follows,
        // whatever the reader or device does with the array it was given.
        assertEquals(0, reader.icInstallKbKey((byte) 0, master.clone()));
        assertArrayEquals(master, device.masterKey);
        assertEquals(0, reader.icInstallKbKey((byte) 1, pinKey.clone()));
        assertArrayEquals(pinKey, device.pinKey);
        assertEquals(0, reader.icInstallKbKey((byte) 2, macKey.clone()));
        assertArrayEquals(macKey, device.macKey);

        // Puts the digits on the device's keypad for the next PIN entry.
        device.type("1234");
        ByteResult r = new ByteResult();
        // The result is the hex text of the encrypted PIN block, compared with encryptedPin
        // computed here from the same key, PIN and account.
        assertEquals(0, reader.icGetEnPass((byte) 10, "6225880123456789".getBytes(), r));
        assertEquals(encryptedPin(pinKey, "1234", "6225880123456789"), new String(r.byteArr));

        // 0x35 is the ASCII code of '5', which the reader hands back as the text "5".
        device.keypad.add(0x35);
        assertEquals(0, reader.icPassKeyValue((byte) 5, r));
        assertEquals("5", new String(r.byteArr));
        device.type("987");
        assertEquals(0, reader.icGetInputPass((byte) 6, (byte) 1, r));
        assertEquals("987", new String(r.byteArr));
        device.keypad.add(X8Reader.KEY_CANCEL);
        // A cancel key on the keypad makes the PIN entry fail with -20.
        assertEquals(-20, reader.icGetInputPass((byte) 6, (byte) 1, r));

        ByteResult mac = new ByteResult();
        assertEquals(0, reader.icCreatMacData(HexDump.hexStringToByteArray("0102030405"), mac));
        // The reader returns the MAC as hex text, so the device's raw MAC is hex-encoded before
        // comparing.
        assertEquals(toHex(device.mac(HexDump.hexStringToByteArray("0102030405"))), new String(mac.byteArr));
    }

    @Test
    public void memoryWriteAndReadAcrossAChunk() {
        byte[] data = new byte[300];
        // i * 7 wraps when cast to byte, so neighbouring bytes always differ and a misplaced or
        // repeated piece of the data shows up in the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        assertEquals(0, reader.icWriteDevice(100, data));
        assertArrayEquals(data, Arrays.copyOfRange(device.memory, 100, 400));
        ByteResult r = new ByteResult();
        assertEquals(0, reader.icReadDevice(100, 300, r));
        assertArrayEquals(data, r.byteArr);
        assertEquals(-20, reader.icReadDevice(4000, 200, r));
    }

    @Test
    public void cardStatusDecidesThePath() {
        ByteResult r = new ByteResult();
        // status 01 (present, not powered): attributes of type 0 refused, type 1 powers it on
        assertEquals(-21, reader.icCardInfo((byte) 0, r));
        assertFalse(device.powered);
        assertEquals(0, reader.icCardInfo((byte) 1, r));
        assertTrue(device.powered);
        // status 02 (powered): straight on
        assertEquals(0, reader.icCardInfo((byte) 0, r));
        // status 00 (no card)
        device.cardInserted = false;
        assertEquals(-21, reader.icCardInfo((byte) 1, r));
        assertEquals(-20, reader.icGetIDCardNum((byte) 1, r));
        // any other status: refused, nothing authenticated or read
        device.status = 3;
        // Cleared first so the null check below proves the refused read wrote nothing into r.
        r.byteArr = null;
        assertEquals(-20, reader.icAuthentication((byte) 0, (byte) 2));
        assertEquals(-20, reader.icReadMifare((byte) 9, r));
        assertNull(r.byteArr);
    }

    @Test
    public void openAndExchangeFailures() throws Exception {
        reader.close();
        // A malformed address is refused with -3 before any connection is tried.
        assertEquals(-3, reader.openWithAddress("not-an-address"));
        BleManager manager = BleManager.getInstance(RuntimeEnvironment.getApplication());
        // nothing answers at this address
        assertEquals(-2, manager.openWithAddress("00:11:22:33:44:99", 200));
        assertEquals(0, manager.openWithAddress(ADDRESS, 200));
        device.silent = true;
        assertEquals(-1, manager.transCommand(new byte[]{(byte) 0xff, 0x70, 0x04}, 3, new byte[16], 200));
        // A command array shorter than the given length of 3 is refused with -2, while a silent
        // device above gives -1 once the 200 timeout passes.
        assertEquals(-2, manager.transCommand(new byte[2], 3, new byte[16], 200));
        // Turns Bluetooth off and clears the BleManager instance again, so the new CardReader
        // meets a disabled adapter and gets -5.
        phone(false);
        assertEquals(-5, new CardReader(RuntimeEnvironment.getApplication()).openWithAddress(ADDRESS));
    }

    /** The ANSI X9.8 PIN block of the digits (fewer than ten) and the account, under the PIN key, as hex. */
    public static String encryptedPin(byte[] pinKey, String pin, String account) {
        // Format 0 block: "0", the digit count, the digits, then F fill, cut to 16 hex digits. For
        // "1234" this gives 041234FFFFFFFFFF. The count is one digit, hence fewer than ten digits.
        byte[] block = HexDump.hexStringToByteArray(("0" + pin.length() + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        // Takes the 12 account digits before the last one: for 6225880123456789 these are
        // 588012345678, giving 0000588012345678. An account shorter than 13 digits throws here.
        byte[] pan = HexDump.hexStringToByteArray("0000" + account.substring(account.length() - 13, account.length() - 1));
        for (int i = 0; i < 8; i++) block[i] ^= pan[i];
        // X8Reader.des encrypts the XORed block under the PIN key; the upper-case hex matches the
        // text the reader returns.
        return toHex(X8Reader.des(pinKey, block, Cipher.ENCRYPT_MODE));
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Formatter prints a negative byte as unsigned for %X, so 0x90 becomes "90", not a
        // sign-extended value.
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
