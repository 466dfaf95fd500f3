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
    private X8Reader device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        CardReaderTest.phone(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = new X8Reader("00:11:22:33:44:55", "X8_1608000123");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        shadowOf(activity).clickMenuItem(R.id.exitUntilCollapsed);
        device.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("蓝牙读卡器_123\n00:11:22:33:44:55",
                ((TextView) dialog.getListView().getAdapter().getView(0, null, dialog.getListView())).getText().toString());
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanPickAndConnect() {
        shadowOf(activity).clickMenuItem(R.id.exitUntilCollapsed);
        device.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.abc_hint_foreground_material_dark), toast());

        connect();
        assertEquals(activity.getString(R.string.abc_search_url_text_normal), toast());
    }

    @Test
    public void cardButtons() {
        click(R.id.action_image);
        assertEquals(activity.getString(R.string.abc_tint_spinner), toast());
        connect();
        click(R.id.action_image);
        assertEquals("01A1B2C3D4", text(R.id.action_menu_divider));
        assertEquals(activity.getString(R.string.abc_tint_seek_thumb), toast());
        click(R.id.activity_chooser_view_content);
        assertEquals("333330313036313939303031303131323358", text(R.id.add));
        check(R.id.action_mode_bar_stub, R.id.action_text);
        click(R.id.action_mode_bar);
        assertEquals(1, device.slot);
        click(R.id.action_bar_activity_content);
        assertEquals("3B6D00000031C071D66438D003009000", text(R.id.action_bar_container));
        type(R.id.action_container, "0084000004");
        click(R.id.action_bar_title);
        assertTrue(text(R.id.action_context_bar).matches("[0-9A-F]{8}9000"));
        type(R.id.action_container, "00G4");
        click(R.id.action_bar_title);
        assertEquals(activity.getString(R.string.abc_search_url_text_selected), toast());
        click(R.id.action_bar_spinner);
        assertTrue(!device.powered);
    }

    @Test
    public void mifareButtons() {
        connect();
        device.sectorKey = HexDump.hexStringToByteArray("B0B1B2B3B4B5");
        check(R.id.direct, R.id.edit_query);
        type(R.id.encode_failed, "B0B1B2B3B4B5");
        click(R.id.dimensions);
        type(R.id.end, "1");
        click(R.id.encode_succeeded);
        // the button authenticates with key A only, and key B was loaded
        assertEquals(activity.getString(R.string.abc_tint_edittext), toast());
        check(R.id.direct, R.id.disableHome);
        click(R.id.dimensions);
        click(R.id.encode_succeeded);
        type(R.id.enterAlwaysCollapsed, "5");
        click(R.id.enterAlways);
        assertEquals("05000000000000000000000000000000", text(R.id.essc_web_content));
    }

    @Test
    public void beepButton() {
        connect();
        type(R.id.alertTitle, "250");
        click(R.id.album_tv_nor);
        assertEquals(Arrays.asList(4), device.beeps);
    }

    @Test
    public void lcdButtons() {
        connect();
        device.lcd[1] = "old";
        check(R.id.always, R.id.auto);
        click(R.id.all);
        assertEquals("", device.lcd[1]);
        type(R.id.btn_normal_photo_replace, "12");
        click(R.id.bottom);
        assertEquals("INFO 9", device.lcd[0]);
        check(R.id.btn_permission_confirm, R.id.buttonPanel);
        type(R.id.button_sure_cer, "2");
        type(R.id.capture_crop_layout, "ABC");
        click(R.id.btn_normal_photo_retake);
        assertEquals("  ABC", device.lcd[2]);
        type(R.id.button_sure_cer, "9");
        type(R.id.capture_crop_layout, "123456789A");
        click(R.id.btn_normal_photo_retake);
        assertEquals(activity.getString(R.string.abc_secondary_text_material_dark), toast());
        assertEquals("  ABC", device.lcd[2]);
    }

    @Test
    public void pinPadButtons() {
        connect();
        // master, PIN and MAC key, in the order of the mode buttons
        int[] modes = {R.id.custom, R.id.customPanel, R.id.decode};
        String[] keys = {"11223344556677888877665544332211", "0123456789ABCDEFFEDCBA9876543210", "A1A2A3A4A5A6A7A8"};
        for (int i = 0; i < modes.length; i++) {
            check(R.id.coordinator, modes[i]);
            type(R.id.decode_failed, keys[i]);
            click(R.id.contentPanel);
            assertEquals(activity.getString(R.string.abc_tint_seek_thumb), toast());
        }
        assertEquals(keys[0], HexDump.toHexString(device.masterKey));
        assertEquals(keys[1], HexDump.toHexString(device.pinKey));
        assertEquals(keys[2], HexDump.toHexString(device.macKey));
        device.type("1234");
        type(R.id.decor_content_parent, "10");
        type(R.id.default_activity_button, "6225880123456789");
        click(R.id.decode_succeeded);
        assertEquals(CardReaderTest.encryptedPin(device.pinKey, "1234", "6225880123456789"), text(R.id.design_bottom_sheet));

        device.keypad.add(0x37);
        click(R.id.chronometer);
        assertEquals("7", text(R.id.clip_vertical));
        device.type("42");
        type(R.id.close_button_normal_photograph, "6");
        type(R.id.collapseActionView, "1");
        click(R.id.close_button_cer);
        assertEquals("42", text(R.id.container));
    }

    @Test
    public void macButton() {
        connect();
        device.macKey = HexDump.hexStringToByteArray("A1A2A3A4A5A6A7A8");
        type(R.id.design_menu_item_action_area_stub, "0102030405060708");
        click(R.id.design_menu_item_action_area);
        assertEquals(HexDump.toHexString(device.mac(HexDump.hexStringToByteArray("0102030405060708"))),
                text(R.id.design_menu_item_text));
    }

    @Test
    public void memoryButtons() {
        connect();
        type(R.id.change_camera_button_normal_photograph, "16");
        type(R.id.checkbox, "CAFEBABE");
        click(R.id.chains);
        type(R.id.center, "16");
        type(R.id.center_horizontal, "4");
        click(R.id.capture_scan_line);
        assertEquals("CAFEBABE", text(R.id.center_vertical));
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusalFinishes() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void backTwiceExits() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.accent), toast());
        assertTrue(!activity.isFinishing());
        SecurityManager previous = System.getSecurityManager();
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
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
    }
}
