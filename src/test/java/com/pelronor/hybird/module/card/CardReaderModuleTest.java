/*
 * Calls CardReaderModule's openBluetooth and readCard through an EngineHost and checks the JSON
 * each call ends with: index 1 of the answer holds a success reply and index 2 an error with a
 * message. setUp reuses CardReaderTest.phone, declares BLE support and bonds an X8Reader, so
 * readCard can find it among the bonded devices. Even a permission refusal comes back at index 1,
 * as a reply carrying code 404.
 */
package com.pelronor.hybird.module.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.alrilor.x8.ble.lib.X8Reader;
import com.alrilor.x8.hangzhou.citizencard.CardReaderTest;
import com.pelronor.hybird.md.engine.EngineHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CardReaderModuleTest {
    private X8Reader reader;
    private EngineHost host;
    private CardReaderModule module;

    @Before
    public void setUp() throws Exception {
        CardReaderTest.phone(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        reader = new X8Reader("00:11:22:33:44:55", "X8_1608000123");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader.device));
        host = new EngineHost();
        module = host.create(CardReaderModule.class);
    }

    private String[] call(String method, String json) throws Exception {
        // host.call returns an id, and await waits up to 3000 ms for the answer under that id.
        return host.await(host.call(module, method, json), 3000);
    }

    private static String error(String message) {
        return "{\"message\":\"" + message + "\"}";
    }

    @Test
    public void openBluetoothWhenOnAndWhenOff() throws Exception {
        assertEquals("{}", call("openBluetooth", "{}")[1]);
        // With the adapter off, a new host and module are made so nothing from the first call
        // carries over; openBluetooth must then switch Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host = new EngineHost();
        module = host.create(CardReaderModule.class);
        assertEquals("{}", call("openBluetooth", "{}")[1]);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void openBluetoothBranches() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(error("该手机设备不支持连接蓝牙读卡器"), call("openBluetooth", "{\"ble\":\"true\"}")[2]);
        // Only the lowercase "true" triggers the BLE support check, so "TRUE" succeeds on a phone
        // without BLE.
        assertEquals("{}", call("openBluetooth", "{\"ble\":\"TRUE\"}")[1]);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // userGrants false makes the host refuse the permission request; the refusal is shown in a
        // dialog and answered with code 404.
        host.userGrants = false;
        String denied = "{\"code\":404,\"msg\":\"未授权\"}";
        assertEquals(denied, call("openBluetooth", "{}")[1]);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(denied, call("openBluetooth", "{}")[1]); // asked again, denied again
        host.userGrants = true;
        assertEquals("{}", call("openBluetooth", "{}")[1]);
    }

    @Test
    public void readCardFromTheBondedReader() throws Exception {
        reader.idNumber = "53010219851231002X".getBytes(StandardCharsets.US_ASCII);
        reader.slot = 2;
        // Puts the PIN digits on the reader's keypad for readCard to collect.
        reader.type("908172");
        assertEquals("{\"personno\":\"53010219851231002X\",\"password\":\"908172\"}",
                call("readCard", "{\"type\":\"x8\"}")[1]);
        // readCard leaves the reader on slot 0, whichever slot was set before.
        assertEquals(0, reader.slot);
        // the PIN is not written to the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("908172"));
    }

    @Test
    public void readCardBranches() throws Exception {
        assertEquals(error("未指定读卡器类型"), call("readCard", "{}")[2]);
        assertEquals(error("读卡器设备类型不支持"), call("readCard", "{\"type\":\"t10\"}")[2]);
        reader.cardInserted = false;
        assertEquals(error("读卡失败，请重插卡"), call("readCard", "{\"type\":\"x8\"}")[2]);
        // With no bonded devices, readCard cannot find the reader.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        assertEquals(error("未找到已配对的X8蓝牙读卡器"), call("readCard", "{\"type\":\"x8\"}")[2]);
    }
}
