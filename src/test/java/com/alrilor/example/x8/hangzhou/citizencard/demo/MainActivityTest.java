/*
 * Robolectric tests that drive MainActivity through its menu, buttons and input fields against a
 * simulated X8Reader. They check toasts, result fields and the state the simulated device records.
 * setUp builds a fresh activity for each test, and most tests first call connect, which scans,
 * lets the device advertise, picks it from the dialog and confirms. Clicks go through click, which
 * idles the main looper so posted work has finished before assertions run. Two tests cover
 * lifecycle instead: refusing to enable Bluetooth, and exiting on a second back press.
 */
package com.alrilor.example.x8.hangzhou.citizencard.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alrilor.x8.ble.lib.X8Reader;
import com.alrilor.x8.ble.lib.util.HexDump;
import com.alrilor.x8.hangzhou.citizencard.CardReaderTest;
import com.pelronor.yha.kmsbt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Simulated reader: tests set its keys, keypad input and LCD lines, and read back its slot,
     * power state, beeps and stored keys.
     */
    private X8Reader device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Called, and the BLE feature set, before the activity is built, so the activity's setup
        // runs with them in place.
        CardReaderTest.phone(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The connect helper expects the dialog row built from this name and address.
        device = new X8Reader("00:11:22:33:44:55", "X8_1608000123");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the click's posted work, such as toasts and dialogs, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text; the value is read when a later click runs.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void check(int group, int button) {
        ((RadioGroup) activity.findViewById(group)).check(button);
    }

    private void connect() {
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        device.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first list row must show the reader label and its address on two lines.
        assertEquals("蓝牙读卡器_123\n00:11:22:33:44:55",
                ((TextView) dialog.getListView().getAdapter().getView(0, null, dialog.getListView())).getText().toString());
        shadowOf(dialog).clickOnItem(0);
        // An item is chosen first, because confirming with nothing chosen only shows
        // select_reader_first, as scanPickAndConnect checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanPickAndConnect() {
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        device.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.select_reader_first), toast());

        connect();
        assertEquals(activity.getString(R.string.reader_connected), toast());
    }

    @Test
    public void cardButtons() {
        // Before any connection, the attribute button must report reader_not_connected.
        click(R.id.bt_attr);
        assertEquals(activity.getString(R.string.reader_not_connected), toast());
        connect();
        click(R.id.bt_attr);
        assertEquals("01A1B2C3D4", text(R.id.et_attr));
        assertEquals(activity.getString(R.string.operation_succeeded), toast());
        click(R.id.bt_get_id_num);
        assertEquals("333330313036313939303031303131323358", text(R.id.et_id_num));
        check(R.id.rg_select_slot, R.id.rb_slot_1);
        click(R.id.bt_select_slot);
        assertEquals(1, device.slot);
        click(R.id.bt_power_on);
        assertEquals("3B6D00000031C071D66438D003009000", text(R.id.et_power_on_response));
        type(R.id.et_apdu_src, "0084000004");
        click(R.id.bt_apdu);
        // The pattern accepts any four data bytes followed by 9000, since the returned bytes are
        // not fixed.
        assertTrue(text(R.id.et_apdu_response).matches("[0-9A-F]{8}9000"));
        // G is not a hex digit, which must produce the invalid_hex toast.
        type(R.id.et_apdu_src, "00G4");
        click(R.id.bt_apdu);
        assertEquals(activity.getString(R.string.invalid_hex), toast());
        click(R.id.bt_power_off);
        assertTrue(!device.powered);
    }

    @Test
    public void mifareButtons() {
        connect();
        // The simulated sector key equals the typed key, so only the key type decides whether
        // authentication passes.
        device.sectorKey = HexDump.hexStringToByteArray("B0B1B2B3B4B5");
        check(R.id.rg_load_key, R.id.rb_key_b);
        type(R.id.et_load_key, "B0B1B2B3B4B5");
        click(R.id.bt_load_key);
        type(R.id.et_auth_key, "1");
        click(R.id.bt_auth_key);
        // the button authenticates with key A only, and key B was loaded
        assertEquals(activity.getString(R.string.reader_status_error), toast());
        check(R.id.rg_load_key, R.id.rb_key_a);
        // Reloads the same typed key, now as key A; the field keeps its earlier text.
        click(R.id.bt_load_key);
        click(R.id.bt_auth_key);
        type(R.id.et_read_block, "5");
        click(R.id.bt_read_block);
        assertEquals("05000000000000000000000000000000", text(R.id.et_read_block_show));
    }

    @Test
    public void beepButton() {
        connect();
        type(R.id.et_beep, "250");
        click(R.id.bt_beep);
        // The device must record exactly one beep, with value 4, for the typed 250.
        assertEquals(Arrays.asList(4), device.beeps);
    }

    @Test
    public void lcdButtons() {
        connect();
        device.lcd[1] = "old";
        check(R.id.rg_clear_lcd, R.id.rb_clear_line_1);
        click(R.id.bt_clear_lcd);
        assertEquals("", device.lcd[1]);
        type(R.id.et_show_info, "12");
        click(R.id.bt_show_info);
        assertEquals("INFO 9", device.lcd[0]);
        check(R.id.rg_display_info, R.id.rb_display_line_2);
        type(R.id.et_display_info_offset, "2");
        type(R.id.et_display_info, "ABC");
        click(R.id.bt_display_info);
        // Offset 2 appears as two leading spaces before the text.
        assertEquals("  ABC", device.lcd[2]);
        type(R.id.et_display_info_offset, "9");
        type(R.id.et_display_info, "123456789A");
        click(R.id.bt_display_info);
        // Offset 9 with ten characters must be rejected with a toast, and the line keeps its
        // previous text.
        assertEquals(activity.getString(R.string.display_text_too_long), toast());
        assertEquals("  ABC", device.lcd[2]);
    }

    @Test
    public void pinPadButtons() {
        connect();
        // master, PIN and MAC key, in the order of the mode buttons
        int[] modes = {R.id.rb_master_key, R.id.rb_pin_key, R.id.rb_mac_key};
        String[] keys = {"11223344556677888877665544332211", "0123456789ABCDEFFEDCBA9876543210", "A1A2A3A4A5A6A7A8"};
        for (int i = 0; i < modes.length; i++) {
            check(R.id.rg_write_key, modes[i]);
            type(R.id.et_write_key, keys[i]);
            click(R.id.bt_write_key);
            assertEquals(activity.getString(R.string.operation_succeeded), toast());
        }
        // Each written key must be stored byte for byte, compared here as upper-case hex.
        assertEquals(keys[0], HexDump.toHexString(device.masterKey));
        assertEquals(keys[1], HexDump.toHexString(device.pinKey));
        assertEquals(keys[2], HexDump.toHexString(device.macKey));
        // Queues 1234 as keypad input for the PIN request; the expected ciphertext is computed
        // from the PIN key written above.
        device.type("1234");
        type(R.id.et_get_pw_time, "10");
        type(R.id.et_get_pw_account, "6225880123456789");
        click(R.id.bt_get_pw);
        assertEquals(CardReaderTest.encryptedPin(device.pinKey, "1234", "6225880123456789"), text(R.id.et_get_pw_result));

        // 0x37 is the ASCII code for 7, which the single-key button must show.
        device.keypad.add(0x37);
        click(R.id.bt_single_key);
        assertEquals("7", text(R.id.et_single_key_result));
        device.type("42");
        type(R.id.et_group_key_timeout, "6");
        type(R.id.et_group_key_len, "1");
        click(R.id.bt_group_key);
        assertEquals("42", text(R.id.et_group_key_result));
    }

    @Test
    public void macButton() {
        connect();
        device.macKey = HexDump.hexStringToByteArray("A1A2A3A4A5A6A7A8");
        type(R.id.et_mac_src, "0102030405060708");
        click(R.id.bt_mac);
        // The expected value comes from the device's own MAC over the same bytes, so the activity
        // must show it unchanged as hex.
        assertEquals(HexDump.toHexString(device.mac(HexDump.hexStringToByteArray("0102030405060708"))),
                text(R.id.et_mac_dst));
    }

    @Test
    public void memoryButtons() {
        connect();
        type(R.id.et_write_config_offset, "16");
        type(R.id.et_write_config_src, "CAFEBABE");
        click(R.id.bt_write_config);
        type(R.id.et_read_config_offset, "16");
        type(R.id.et_read_config_length, "4");
        click(R.id.bt_read_config);
        // Writing four bytes at offset 16 and reading four back from there must round-trip.
        assertEquals("CAFEBABE", text(R.id.et_read_config_result));
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusalFinishes() throws Exception {
        // Disabled before a second activity is built, so its start-up requests that Bluetooth be
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Answering the enable request with RESULT_CANCELED must finish the activity.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    /**
     * The removal warning suppressed below covers the SecurityManager calls, an API deprecated for
     * removal.
     */
    @Test
    @SuppressWarnings("removal")
    public void backTwiceExits() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first back press only warns and leaves the activity running.
        assertEquals(activity.getString(R.string.press_back_again_to_exit), toast());
        assertTrue(!activity.isFinishing());
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into a SecurityException carrying the status, so the test JVM survives
        // the second back press; checkPermission allows everything else, including restoring the
        // previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException exit) {
            // The second press must exit with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Restored in finally so that later tests run with the original manager.
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
    }
}
