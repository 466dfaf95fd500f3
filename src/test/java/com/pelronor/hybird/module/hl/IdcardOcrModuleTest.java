package com.pelronor.hybird.module.hl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import cn.com.sydadex.hlidcardocr.Camera.Activity.HLCertificatePhotographActivity;
import cn.com.sydadex.hlidcardocr.OcrWebService;
import cn.com.sydadex.hlidcardocr.PhoneUser;
import cn.com.sydadex.hlidcardocr.SceneCamera;

import com.pelronor.hybird.md.engine.EngineHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IdcardOcrModuleTest {
    private static final int BACKGROUND = Color.rgb(20, 60, 160), FIGURE = Color.rgb(230, 200, 170);
    private final Application app = RuntimeEnvironment.getApplication();
    private OcrWebService service;
    private EngineHost host;
    private IdcardOcrModule module;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        SceneCamera.install(PhoneUser.picture(BACKGROUND, FIGURE));
        service = new OcrWebService();
        host = new EngineHost();
        module = host.create(IdcardOcrModule.class);
        assertEquals("{}", call("init", "{\"serverList\":[\"" + service.address() + "\"]}")[1]);
    }

    @After
    public void tearDown() {
        service.close();
    }

    private String[] call(String method, String json) throws Exception {
        return host.await(host.call(module, method, json), 5000);
    }

    /** getImage's picture, decoded. */
    private Bitmap image(String json) throws Exception {
        byte[] jpeg = Base64.decode(new JSONObject(call("getImage", json)[1]).getString("base64"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Within JPEG's error of the colour. */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 24 && Math.abs(Color.green(pixel) - Color.green(color)) < 24
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
    }

    private String[] cardSide(boolean front, String how) throws Exception {
        String id = host.call(module, "idCardOcr", "{\"frontSide\":\"" + front + "\"}");
        PhoneUser.photographCard(how, PhoneUser.picture(Color.WHITE, Color.BLACK));
        return host.await(id, 5000);
    }

    @Test
    public void bothCardSidesAreRead() throws Exception {
        JSONObject front = new JSONObject(cardSide(true, "album")[1]);
        assertEquals("张三", front.getString("name"));
        assertEquals("1990-01-15", front.getString("birthday"));
        assertEquals("29", service.lastFnId);
        JSONObject back = new JSONObject(cardSide(false, "camera")[1]);
        assertEquals("昆明市公安局五华分局", back.getString("issueAuthority"));
        assertFalse(image("{\"type\":\"1\"}").sameAs(image("{\"type\":\"2\"}")));
    }

    @Test
    public void faceIsTakenProcessedAndCompared() throws Exception {
        assertEquals("{\"code\":\"NOT_FOUND\",\"message\":\"未采集人像照片\"}", call("faceCompare", "{}")[2]);
        String id = host.call(module, "takeFacePhoto", "{}");
        PhoneUser.photographFace();
        assertEquals("31", service.lastFnId);
        assertEquals("{}", host.await(id, 5000)[1]);
        // the face has a white background in place of the blue one and keeps the figure
        Bitmap faceImage = image("{}");
        assertTrue(near(faceImage.getPixel(1, 1), Color.WHITE));
        assertTrue(near(faceImage.getPixel(faceImage.getWidth() / 2, faceImage.getHeight() / 2), FIGURE));
        assertEquals("{\"code\":\"NOT_FOUND\",\"message\":\"未采集身份证正面照片\"}", call("faceCompare", "{}")[2]);
        cardSide(true, "camera");
        float score = (float) new JSONObject(call("faceCompare", "{}")[1]).getDouble("value");
        assertTrue(score > 0 && score < 100);
        // the face itself scores higher than the card
        String face = new JSONObject(call("getImage", "{}")[1]).getString("base64");
        float self = (float) new JSONObject(call("faceCompare", "{\"base64\":\"" + face.replace("\n", "") + "\"}")[1]).getDouble("value");
        assertTrue(self + " > " + score, self > score && self > 95);
        // the photo as taken, not the face or the card
        Bitmap photo = image("{\"type\":\"3\"}");
        assertTrue(near(photo.getPixel(1, 1), BACKGROUND));
        assertFalse(photo.sameAs(image("{\"type\":\"1\"}")));

        assertEquals("{}", call("clear", "{}")[1]);
        assertEquals("{\"code\":\"NOT_FOUND\",\"message\":\"指定照片未拍摄\"}", call("getImage", "{\"type\":\"3\"}")[2]);
    }

    @Test
    public void closeAndServiceFailures() throws Exception {
        assertEquals("{\"code\":\"EXIT\",\"message\":\"EXIT\"}", cardSide(true, "close")[2]);

        // a picture in which the service finds no card: resultType 0
        SceneCamera.install("not a picture".getBytes());
        assertEquals("{\"code\":\"FAILED\",\"message\":\"FAILED\"}", cardSide(true, "camera")[2]);

        // a certificate the app does not hold: the service cannot read the request and answers a SOAP fault
        SceneCamera.install(PhoneUser.picture(Color.WHITE, Color.BLACK));
        call("init", "{\"serverList\":[\"" + service.address() + "\"],\"cerFile\":\"other.cer\"}");
        assertEquals("{\"code\":\"SERVER_ERROR\",\"message\":\"SERVER_ERROR\"}", cardSide(true, "camera")[2]);

        service.close();
        assertEquals("{\"code\":\"CONNECT_SERVER_FAILED\",\"message\":\"CONNECT_SERVER_FAILED\"}", cardSide(true, "album")[2]);
    }

    @Test
    public void deniedCameraClosesTheScreen() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        host.call(module, "idCardOcr", "{\"frontSide\":\"true\"}");
        ActivityController<?> screen = PhoneUser.screen(HLCertificatePhotographActivity.class, 0);
        screen.get().onRequestPermissionsResult(111, new String[]{Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请开放摄像头权限", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        assertNull(host.await("cb2", 100));
    }
}
