/*
 * Loads an MDModule subclass by name and sets up Robolectric's phone state and the helper objects
 * a module may need, all from system properties. It then has an EngineHost create the module and
 * replays the calls property against it. After each call the test idles the host, performs the
 * user action that some methods wait for, waits for that call's callback, and reports any showing
 * dialog and any started activities. At the end it prints every recorded callback, cleans the
 * module and closes whatever it opened.
 */
package com.pelronor.hybird.md.engine;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;

import cn.com.sydadex.hlidcardocr.OcrWebService;
import cn.com.sydadex.hlidcardocr.PhoneUser;
import cn.com.sydadex.hlidcardocr.SceneCamera;

import com.alrilor.x8.ble.lib.X8Reader;
import com.pelronor.app.sbtbiometrics.BiometricsApp;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.module.cyt.DrugCatalogueServer;
import com.pelronor.module.fingerprint.FingerprintSensor;
import com.pelronor.yinhaipay.PayApp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * Start of one hybrid module as the engine hosts it:
 * mvn -q test -Dtest=ModuleHost -Dmodule=FingerPrintModule -Dcalls='isSupport {}; identify {}'
 * Each call is "method json"; every callback the page receives is printed. The phone and the other
 * apps are set with the properties that the README lists for each module.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {
    /**
     * Searched in order for a bare module name; each entry ends in a dot so the name can be
     * appended directly.
     */
    private static final String[] PACKAGES = {"com.pelronor.module.fingerprint.", "com.pelronor.module.biometrics.",
            "com.pelronor.hybird.module.card.", "com.pelronor.hybird.module.cyt.", "com.pelronor.hybird.module.hl.",
            "com.pelronor.hybird.module.kmYHSIPay.", "com.pelronor.hybird.module.mdFace."};

    /**
     * An empty property counts as unset, so -Dx= falls back to the default just as leaving x out
     * does.
     */
    private static String prop(String name, String def) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? def : value;
    }

    @Test
    public void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = prop("module", "FingerPrintModule");
        Class<? extends MDModule> type = null;
        for (String pkg : PACKAGES) {
            try {
                // A name with a dot is used as it is. A class that is not an MDModule makes
                // asSubclass throw ClassCastException, which this catch does not handle.
                type = Class.forName(name.contains(".") ? name : pkg + name).asSubclass(MDModule.class);
                break;
            } catch (ClassNotFoundException next) {
            }
        }
        if (type == null) throw new IllegalArgumentException("no module " + name);

        // the phone and the other apps, as the properties say
        String sensor = prop("sensor", "ready");
        // sensor=none passes false and sensor=empty passes 0 instead of 1; any other value, ready
        // by default, passes true and 1.
        FingerprintSensor fingerprint = new FingerprintSensor(app, !sensor.equals("none"), sensor.equals("empty") ? 0 : 1);
        String sdkVersion = prop("sdkVersion", "2");
        if (!sdkVersion.equals("none")) {
            BiometricsApp.install(app, "com.pelronor.app.sbtbiometrics", Integer.parseInt(sdkVersion));
        }
        // finger=cancel stores null; any other value is stored as given.
        BiometricsApp.finger = prop("finger", "finger-1").equals("cancel") ? null : prop("finger", "finger-1");

        // Bluetooth and the X8 reader stand-in, bonded, with a card and the PIN the holder will type
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // bluetooth=off disables the adapter and ble=no removes the LE feature; any other value
        // keeps them.
        shadowOf(adapter).setEnabled(!prop("bluetooth", "on").equals("off"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, !prop("ble", "yes").equals("no"));
        X8Reader reader = new X8Reader("00:11:22:33:44:55", "X8_1608000123");
        // With reader=none the adapter has no bonded device.
        if (!prop("reader", "bonded").equals("none")) shadowOf(adapter).setBondedDevices(Collections.singleton(reader.device));
        reader.cardInserted = !prop("card", "in").equals("out");
        reader.type(prop("pin", "123456"));

        // the pay app stand-in, at the version that wgt://update.xml names unless told otherwise
        if (!prop("payApp", "20").equals("none")) PayApp.install(app, Integer.parseInt(prop("payApp", "20")));

        // the drug catalogue server stand-in at the address in the settings (md_config.json)
        DrugCatalogueServer catalogue = type.getSimpleName().equals("CytModule") && !prop("server", "on").equals("off")
                ? new DrugCatalogueServer(18091) : null;

        // the OCR web service stand-in ({service} in a call stands for its address) and the phone's cameras
        OcrWebService ocr = type.getSimpleName().equals("IdcardOcrModule") ? new OcrWebService() : null;
        // Camera, storage and network permissions and the SceneCamera are set up only when the
        // module is IdcardOcrModule.
        if (ocr != null) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_NETWORK_STATE);
            SceneCamera.install(PhoneUser.picture(Color.rgb(20, 60, 160), Color.rgb(230, 200, 170)));
        }

        EngineHost host = new EngineHost();
        // Only location=deny makes userGrants false.
        host.userGrants = !prop("location", "grant").equals("deny");
        MDModule module = host.create(type);
        System.out.println("[host] " + type.getName() + " created");
        // Calls are split on semicolons and blank pieces are skipped, so a trailing semicolon is
        // harmless, but a JSON argument cannot contain one.
        for (String call : prop("calls", "isSupport {}").split(";")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            // The first space splits the method from its argument: "identify {}" gives identify
            // and {}, while a bare "isSupport" gives an empty argument.
            int space = call.indexOf(' ');
            String method = space < 0 ? call : call.substring(0, space);
            String json = space < 0 ? "" : call.substring(space + 1).trim();
            if (ocr != null) json = json.replace("{service}", ocr.address());
            String id = host.call(module, method, json);
            System.out.println("[host] " + method + "(" + json + ", " + id + ")");
            // Idled before the user actions below so that work the call queued has already run.
            host.idle();
            // A touch is sent only if identify left the sensor waiting.
            if (method.equals("identify") && fingerprint.waiting()) touch(fingerprint, prop("touch", "enrolled"));
            if (method.equals("idCardOcr")) PhoneUser.photographCard(prop("shot", "camera"), PhoneUser.picture(Color.WHITE, Color.BLACK));
            if (method.equals("takeFacePhoto")) PhoneUser.photographFace();
            // Waits up to wait ms, 3000 by default; null means no callback arrived for this id.
            if (host.await(id, Long.parseLong(prop("wait", "3000"))) == null) {
                System.out.println("[host] no callback for " + id);
            }
            // Only the latest alert dialog is checked, and only while it is showing; dialog=ok
            // presses its OK button and idles the host again.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[screen] dialog: " + shadowOf(dialog).getMessage());
                if (prop("dialog", "").equals("ok")) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    host.idle();
                    System.out.println("[screen] pressed OK");
                }
            }
            Intent started;
            // Drains every activity started so far, so each one is printed once.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("[screen] started " + started + " data=" + started.getData());
            }
        }
        // Each entry holds id, data and error at positions 0 to 2; the list is locked while it is
        // read.
        synchronized (host.callbacks) {
            for (String[] c : host.callbacks) {
                System.out.println("[page] callback id=" + c[0] + " data=" + c[1] + " error=" + c[2]);
            }
        }
        // Runs only if every call above returned normally; each server is closed only if it was
        // created.
        module.clean();
        if (catalogue != null) catalogue.close();
        if (ocr != null) ocr.close();
    }

    /**
     * Turns the touch property into one sensor action: enrolled and other touch with true and
     * false; cancel hands over a runnable that clicks the latest dialog's negative button and
     * idles the main looper; lockout, timeout and hw send an error number with a message.
     */
    private static void touch(FingerprintSensor sensor, String touch) throws Exception {
        switch (touch) {
            case "enrolled": sensor.touch(true); break;
            case "other": sensor.touch(false); break;
            case "cancel":
                sensor.cancel(() -> {
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                });
                break;
            case "lockout": sensor.error(7, "Too many attempts."); break;
            case "timeout": sensor.error(3, "Timed out."); break;
            case "hw": sensor.error(1, "Hardware unavailable."); break;
            default: System.out.println("[host] no touch");
        }
    }
}
