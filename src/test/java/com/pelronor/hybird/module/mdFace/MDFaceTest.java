/*
 * Runs MDFace through EngineHost under Robolectric and checks how it behaves when its licence is
 * refused. The network licence call returns an error answer. The scan screen starts with the given
 * extras, then gives no answer and shows a toast.
 */
package com.pelronor.hybird.module.mdFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.pelronor.hybird.md.engine.EngineHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MDFaceTest {
    private EngineHost host;
    private MDFace module;

    @Before
    public void setUp() throws Exception {
        host = new EngineHost();
        module = host.create(MDFace.class);
    }

    @Test
    public void licenceIsRefused() throws Exception {
        String[] answer = host.await(host.call(module, "authNetWork", "{}"), 1000);
        assertEquals("{\"status\":false,\"code\":-2,\"msg\":\"联网授权失败！请检查网络或找服务商\"}", answer[1]);
    }

    @Test
    public void scanScreenIsRefusedTheLicenceAndCancels() throws Exception {
        String id = host.call(module, "startScan", "{\"bound\":\"0.6\",\"idcard\":\"0.7\",\"isvertical\":true}");
        // The idcard value arrives as the string "0.7" and must reach the intent as exactly 0.7f.
        assertEquals(0.7f, shadowOf(host.page).peekNextStartedActivityForResult().intent.getFloatExtra("idcard", 0), 0);
        assertNull(host.await(id, 300));
        assertEquals("身份证扫描未授权，请先联网授权", ShadowToast.getTextOfLatestToast());

        // Empty arguments start no scan screen.
        host.call(module, "startScan", "");
        assertNull(shadowOf(host.page).peekNextStartedActivityForResult());
    }
}
