/*
 * Checks FingerPrintModule under Robolectric, with FingerprintSensor as the phone's sensor, set up
 * per case with or without hardware and with a count of enrolled fingers. isSupport answers from
 * those two settings. identify is driven by touching the sensor with a matching or a different
 * finger, by cancelling through the dialog, or by raising a system error. Each answer is read at
 * index 1 or 2.
 */
package com.pelronor.module.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.pelronor.hybird.md.engine.EngineHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FingerPrintModuleTest {
    private EngineHost host;
    private FingerPrintModule module;
    private FingerprintSensor sensor;

    /**
     * Builds a fresh sensor, host and module each time, so one test can try several phones.
     */
    private void phone(boolean hardware, int fingers) throws Exception {
        sensor = new FingerprintSensor(RuntimeEnvironment.getApplication(), hardware, fingers);
        host = new EngineHost();
        module = host.create(FingerPrintModule.class);
    }

    private String[] call(String method) throws Exception {
        String id = host.call(module, method, "{}");
        // Idles so the call has run before the await.
        host.idle();
        return host.await(id, 10);
    }

    @Test
    public void isSupportAnswersBySensorAndFingers() throws Exception {
        phone(true, 1);
        assertEquals("{}", call("isSupport")[1]);
        phone(false, 1);
        assertEquals("{\"message\":\"当前手机不支持指纹验证\"}", call("isSupport")[2]);
        phone(true, 0);
        assertEquals("{\"message\":\"当前手机未录入过用户指纹\"}", call("isSupport")[2]);
    }

    @Test
    public void identifyWithAnEnrolledFinger() throws Exception {
        phone(true, 1);
        String id = host.call(module, "identify", "{}");
        host.idle();
        sensor.touch(false); // another finger: only a toast, the dialog stays
        sensor.touch(true);
        assertEquals("{\"status\":\"1\"}", host.await(id, 10)[1]);
    }

    @Test
    public void identifyCancelledInTheDialog() throws Exception {
        phone(true, 1);
        String id = host.call(module, "identify", "{}");
        host.idle();
        // The dialog's negative button is clicked inside cancel, and the answer is status "0".
        sensor.cancel(() -> {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals("{\"status\":\"0\"}", host.await(id, 10)[1]);
    }

    @Test
    public void identifyErrorsFromTheSystem() throws Exception {
        phone(true, 1);
        // Codes 7, 3 and 1 each get their own message; 5 and 2 fall back to a shared one with the
        // system's text, Canceled, appended.
        String[][] cases = {{"7", "失败次数过多，请稍后重试"}, {"3", "指纹验证操作超时，请稍后重试"},
                {"1", "指纹设备连接失败，请稍后重试"}, {"5", "系统异常，Canceled"}, {"2", "系统异常，Canceled"}};
        for (String[] c : cases) {
            String id = host.call(module, "identify", "{}");
            host.idle();
            sensor.error(Integer.parseInt(c[0]), "Canceled");
            assertEquals("{\"message\":\"" + c[1] + "\"}", host.await(id, 10)[2]);
        }
    }
}
