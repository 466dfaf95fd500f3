/*
 * Drives MDkmYHSIPay's pay call through EngineHost under Robolectric, with PayApp as the installed
 * pay app. Each answer comes from host.await: index 1 holds the success payload, and a null array
 * means no answer arrived within the wait. PayApp.lastOrder and EngineHost.APPS are static, so
 * whatever one step leaves in them carries into later calls.
 */
package com.pelronor.hybird.module.kmYHSIPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelronor.hybird.md.engine.EngineHost;
import com.pelronor.sipay.plugin.YHSiPay;
import com.pelronor.yinhaipay.PayApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MDkmYHSIPayTest {
    /**
     * Carries all three fields. incompleteOrdersGetNoAnswer drops each one in turn, and
     * authenticationInfo comes back out of lastOrder as its JSON text.
     */
    private static final String ORDER = "{\"userInfo\":\"u1\",\"orderInfo\":\"o1\",\"authenticationInfo\":{\"token\":\"t\"}}";
    private EngineHost host;
    private MDkmYHSIPay module;

    /** The pay app as a test sets it to paid; only this test code does. */
    public static class PaidPayApp extends PayApp {
        @Override
        protected int payResultCode() {
            // Means paid: the second pay in payThroughTheInstalledPayApp expects this back as code
            // 2.
            return 2;
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new EngineHost();
        module = host.create(MDkmYHSIPay.class);
    }

    private String[] pay(String json) throws Exception {
        return host.await(host.call(module, "pay", json), 300);
    }

    @Test
    public void payThroughTheInstalledPayApp() throws Exception {
        // With 20 installed, pay goes straight through and the plain PayApp answers code 3; 19
        // brings the upgrade prompt instead.
        PayApp.install(RuntimeEnvironment.getApplication(), 20);
        assertEquals("{\"code\":3}", pay(ORDER)[1]);
        assertEquals("o1", PayApp.lastOrder.getString("orderInfo"));
        assertEquals("{\"token\":\"t\"}", PayApp.lastOrder.getString("authenticationInfo"));
        // From here on, the next pay reaches PaidPayApp.
        EngineHost.APPS.put(PayApp.ACTION, PaidPayApp.class);
        assertEquals("{\"code\":2}", pay(ORDER)[1]);
    }

    @Test
    public void missingPayAppIsInstalledFromTheBundledApk() throws Exception {
        // With no pay app installed there is no answer, only the install prompt.
        assertNull(pay(ORDER));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("完成支付需要安装支付插件,确认安装？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only queues main-thread work; idling runs the APK copy and the installer start
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "YHSIPay.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath())).startsWith("Placeholder"));
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI from the file provider, not a file path.
        assertEquals("content://com.pelronor.yha.kmsbt.fileProvider/files/YHSIPay.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // started from a context that is no activity
        assertTrue(YHSiPay.installYHSIPay(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void otherVersionAsksToUpgrade() throws Exception {
        PayApp.install(RuntimeEnvironment.getApplication(), 19);
        assertNull(pay(ORDER));
        assertEquals("完成支付需要升级插件,确认升级？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void incompleteOrdersGetNoAnswer() throws Exception {
        PayApp.install(RuntimeEnvironment.getApplication(), 20);
        // Cleared first, so a null at the end shows that none of the orders below reached the pay
        // app.
        PayApp.lastOrder = null;
        // An empty body, and orders lacking orderInfo, userInfo or authenticationInfo, each give
        // no answer.
        assertNull(pay(""));
        assertNull(pay("{\"userInfo\":\"u1\",\"authenticationInfo\":{}}"));
        assertNull(pay("{\"orderInfo\":\"o1\",\"authenticationInfo\":{}}"));
        assertNull(pay("{\"userInfo\":\"u1\",\"orderInfo\":\"o1\"}"));
        assertNull(PayApp.lastOrder);
    }

    @Test
    public void resultCodesAreMapped() throws Exception {
        PayApp.install(RuntimeEnvironment.getApplication(), 20);
        // Each pair is the payResultCode sent and the code expected: 1 to 3 pass through, and 7
        // becomes 0.
        int[][] cases = {{1, 1}, {2, 2}, {3, 3}, {7, 0}};
        for (int[] c : cases) {
            // Each round starts with no stored answers.
            host.callbacks.clear();
            String id = host.call(module, "pay", ORDER);
            // Runs the queued call, so pay has started before onActivityResult delivers the
            // result.
            host.idle();
            module.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("payResultCode", c[0]));
            assertEquals("{\"code\":" + c[1] + "}", host.await(id, 300)[1]);
        }
        host.callbacks.clear();
        String id = host.call(module, "pay", ORDER);
        host.idle();
        // A result code of 10 with a code extra of 5 answers code 5 unchanged.
        module.onActivityResult(1, 10, new Intent().putExtra("code", 5));
        assertEquals("{\"code\":5}", host.await(id, 300)[1]);
        // back in the pay app: the user cancelled
        host.callbacks.clear();
        id = host.call(module, "pay", ORDER);
        host.idle();
        // There is no data Intent at all, yet the cancel still answers code 1.
        module.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("{\"code\":1}", host.await(id, 300)[1]);
    }
}
