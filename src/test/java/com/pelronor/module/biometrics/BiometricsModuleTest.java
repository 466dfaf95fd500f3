/*
 * Checks BiometricsModule's vein and print enrolment and its vein identification under
 * Robolectric, with BiometricsApp installed under SDK at a given version. The static
 * BiometricsApp.finger picks what the next capture yields: a name, null or BACK. setUp puts it
 * back to alice because tests change it. Index 1 holds a success payload and index 2 an error
 * carrying a string code and a message.
 */
package com.pelronor.module.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelronor.app.sbtbiometrics.BiometricsApp;
import com.pelronor.hybird.md.engine.EngineHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BiometricsModuleTest {
    private static final String SDK = "com.pelronor.app.sbtbiometrics";
    private EngineHost host;
    private BiometricsModule module;

    @Before
    public void setUp() throws Exception {
        BiometricsApp.finger = "alice";
        host = new EngineHost();
    }

    private String[] call(String method, String json) throws Exception {
        // Created lazily on the first call, so a test can install BiometricsApp before the module
        // exists.
        if (module == null) module = host.create(BiometricsModule.class);
        return host.await(host.call(module, method, json), 2000);
    }

    @Test
    public void enrolThenIdentifyTheVein() throws Exception {
        BiometricsApp.install(RuntimeEnvironment.getApplication(), SDK, 2);
        String template = BiometricsApp.template("SBT-VEIN-CMN", "alice");
        assertEquals("{\"template\":\"" + template + "\"}", call("vernEnroll", "{}")[1]);
        // templates is a string holding a JSON array; a match on one entry, here the second,
        // answers "{}".
        assertEquals("{}", call("veinIdentify", "{\"templates\":\"[\\\"x\\\",\\\"" + template + "\\\"]\"}")[1]);
        BiometricsApp.finger = "bob";
        // A different finger against the same template gives code "0".
        assertEquals("{\"code\":\"0\",\"message\":\"认证失败，信息不匹配\"}",
                call("veinIdentify", "{\"templates\":\"[\\\"" + template + "\\\"]\"}")[2]);
        // A blank templates string gets code "1".
        assertEquals("{\"code\":\"1\",\"message\":\"未提供参照串\"}", call("veinIdentify", "{\"templates\":\" \"}")[2]);
    }

    @Test
    public void printEnrolAndCancels() throws Exception {
        BiometricsApp.install(RuntimeEnvironment.getApplication(), SDK, 3);
        assertEquals("{\"fingerStr\":\"" + BiometricsApp.template("print", "alice") + "\"}", call("printEnroll", "{}")[1]);
        BiometricsApp.finger = null;
        // The print and vein cancel messages differ in their punctuation, so each is matched
        // exactly as written.
        assertEquals("{\"code\":\"1\",\"message\":\"采集失败：用户取消操作\"}", call("printEnroll", "{}")[2]);
        assertEquals("{\"code\":\"1\",\"message\":\"采集失败，用户取消操作\"}", call("vernEnroll", "{}")[2]);
        // back on the device app's screen: no result data, a cancel all the same, and the next call goes through
        BiometricsApp.finger = BiometricsApp.BACK;
        assertEquals("{\"code\":\"1\",\"message\":\"采集失败，用户取消操作\"}", call("vernEnroll", "{}")[2]);
        assertEquals("{\"code\":\"1\",\"message\":\"认证失败，用户取消操作\"}", call("veinIdentify", "{\"templates\":\"[\\\"x\\\"]\"}")[2]);
    }

    @Test
    public void sdkAppMissingOrTooOld() throws Exception {
        // No app under SDK gives code 2, and version 1 is too old; versions 2 and 3 work in the
        // other tests.
        assertEquals("{\"code\":\"2\",\"message\":\"未发现生物识别插件，请安装\"}", call("printEnroll", "{}")[2]);
        BiometricsApp.install(RuntimeEnvironment.getApplication(), SDK, 1);
        assertEquals("{\"code\":\"2\",\"message\":\"生物识别插件需要升级\"}", call("printEnroll", "{}")[2]);
    }

    @Test
    public void oneOperationAtATime() throws Exception {
        BiometricsApp.install(RuntimeEnvironment.getApplication(), SDK, 2);
        module = host.create(BiometricsModule.class);
        String first = host.call(module, "printEnroll", "{}");
        // A second call made while the first is still open is refused with code "1", and the first
        // still gets no error.
        String second = host.call(module, "printEnroll", "{}");
        assertEquals("{\"code\":\"1\",\"message\":\"上一操作还未结束\"}", host.await(second, 10)[2]);
        assertNull(host.await(first, 10)[2]);
    }
}
