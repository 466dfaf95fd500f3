/*
 * Drives IdcardOcrModule and the OCR screens end to end under Robolectric: SceneCamera supplies
 * the picture the camera returns, PhoneUser acts as the person tapping buttons and choosing
 * pictures, and OcrWebService is a local service that records the last function id. setUp grants
 * the camera, storage and network permissions, installs a two-colour picture and calls init with
 * the service address, which the later calls rely on. The tests cover both card sides, taking,
 * processing and comparing a face photo, screen and service failures, camera permission order,
 * mask drawing and a null image.
 */
package com.pelronor.hybird.module.hl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import cn.com.sydadex.hlidcardocr.Camera.Activity.HLBannerActivity;
import cn.com.sydadex.hlidcardocr.Camera.Activity.HLCertificatePhotographActivity;
import cn.com.sydadex.hlidcardocr.Camera.Activity.HLNormalPhotographActivity;
import cn.com.sydadex.hlidcardocr.Camera.Widget.HLIdCardMaskView;
import cn.com.sydadex.hlidcardocr.Camera.Widget.HLNormalPhotographMaskView;
import cn.com.sydadex.hlidcardocr.HLIdCardOcr;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardOcrCallBack;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardOcrInformation;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardResultCode;
import cn.com.sydadex.hlidcardocr.Network.HLNetworkUtils;
import cn.com.sydadex.hlidcardocr.Network.Result.HLNetworkResult;
import cn.com.sydadex.hlidcardocr.OcrWebService;
import cn.com.sydadex.hlidcardocr.PhoneUser;
import cn.com.sydadex.hlidcardocr.R;
import cn.com.sydadex.hlidcardocr.SceneCamera;

import com.pelronor.hybird.md.engine.EngineHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IdcardOcrModuleTest {
    /**
     * A blue background around a skin-coloured figure; processing the face must turn the
     * background white and keep the figure's colour.
     */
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
        // getImage returns base64 text; Base64.DEFAULT also accepts the line breaks that encoder
        // adds.
        byte[] jpeg = Base64.decode(new JSONObject(call("getImage", json)[1]).getString("base64"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Within JPEG's error of the colour. */
    private static boolean near(int pixel, int color) {
        // Each channel must be within 23 of the target, allowing for the colour shift of lossy
        // JPEG.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 24 && Math.abs(Color.green(pixel) - Color.green(color)) < 24
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
    }

    private String[] cardSide(boolean front, String how) throws Exception {
        // The call is started but not awaited, because its answer comes only after PhoneUser has
        // acted on the screen it opens.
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
        // Comparing before any face photo is taken is refused with NOT_FOUND.
        assertEquals("{\"code\":\"NOT_FOUND\",\"message\":\"未采集人像照片\"}", call("faceCompare", "{}")[2]);
        String id = host.call(module, "takeFacePhoto", "{}");
        PhoneUser.photographFace();
        assertEquals("31", service.lastFnId);
        assertEquals("{}", host.await(id, 5000)[1]);
        // the face has a white background in place of the blue one and keeps the figure
        Bitmap faceImage = image("{}");
        // Pixel (1, 1) is background and the centre is the figure.
        assertTrue(near(faceImage.getPixel(1, 1), Color.WHITE));
        assertTrue(near(faceImage.getPixel(faceImage.getWidth() / 2, faceImage.getHeight() / 2), FIGURE));
        // A face alone is not enough: the card's front side is still missing.
        assertEquals("{\"code\":\"NOT_FOUND\",\"message\":\"未采集身份证正面照片\"}", call("faceCompare", "{}")[2]);
        cardSide(true, "camera");
        float score = (float) new JSONObject(call("faceCompare", "{}")[1]).getDouble("value");
        assertTrue(score > 0 && score < 100);
        // the face itself scores higher than the card
        String face = new JSONObject(call("getImage", "{}")[1]).getString("base64");
        // Newlines are removed from the base64 text because a raw line break is not allowed inside
        // a JSON string.
        float self = (float) new JSONObject(call("faceCompare", "{\"base64\":\"" + face.replace("\n", "") + "\"}")[1]).getDouble("value");
        // The message shows both scores if the check fails.
        assertTrue(self + " > " + score, self > score && self > 95);
        // the photo as taken, not the face or the card
        Bitmap photo = image("{\"type\":\"3\"}");
        // Type 3 keeps the blue background as photographed.
        assertTrue(near(photo.getPixel(1, 1), BACKGROUND));
        assertFalse(photo.sameAs(image("{\"type\":\"1\"}")));

        assertEquals("{}", call("clear", "{}")[1]);
        // After clear, the photo as taken is gone as well.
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

        // With the service closed, the connection fails; the album path reaches the same network
        // step.
        service.close();
        assertEquals("{\"code\":\"CONNECT_SERVER_FAILED\",\"message\":\"CONNECT_SERVER_FAILED\"}", cardSide(true, "album")[2]);
    }

    @Test
    public void cameraGrantedBeforeTheSurfaceOpensOnTheSurface() throws Exception {
        // Denied first, so the screen has to ask, and previewOnTheSurface then grants it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        host.call(module, "idCardOcr", "{\"frontSide\":\"true\"}");
        previewOnTheSurface(PhoneUser.screen(HLCertificatePhotographActivity.class, 0), 111, R.id.surface_view_cer);
        // Denied again because the previous step left the camera granted.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        host.call(module, "takeFacePhoto", "{}");
        PhoneUser.click(PhoneUser.screen(HLBannerActivity.class, 0).get(), R.id.hl_banner_btn);
        ActivityController<HLNormalPhotographActivity> face = PhoneUser.screen(HLNormalPhotographActivity.class, 0);
        // 0x6f is 111, the same request code the certificate screen uses.
        previewOnTheSurface(face, 0x6f, R.id.surface_view_normal_photograph);
        // the front camera has no flash: its flash button does nothing
        PhoneUser.click(face.get(), R.id.change_camera_button_normal_photograph);
        PhoneUser.click(face.get(), R.id.flash_button_normal_photograph);
        assertFalse(face.get().isFinishing());
    }

    /** The user grants the camera, then the screen's surface comes: the preview is shown on it. */
    private void previewOnTheSurface(ActivityController<?> screen, int requestCode, int surface) {
        // Drops the activities recorded as started so far, so earlier screens do not linger in the
        // records.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Calls the permission result directly, as the system would after the user's grant.
        screen.get().onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.get().findViewById(surface)).getFakeSurfaceHolder();
        // Robolectric has no real surface, so the callbacks are driven by hand at 1280 by 720,
        // after the grant, to test that order.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1280, 720);
        }
        // mCamera is read by reflection; its preview display must be this holder, showing the
        // preview went to the surface.
        assertSame(holder, shadowOf((Camera) ReflectionHelpers.getField(screen.get(), "mCamera")).getPreviewDisplay());
    }

    @Test
    public void unprocessedFacePhotoIsDeliveredAsTaken() throws Exception {
        final Bitmap[] face = new Bitmap[1];
        // Called on the library directly rather than through the module; only facePhotoComplete
        // records anything, keeping the head bitmap.
        HLIdCardOcr.getInstance().startTakeFacePhoto(app, 1, false, false, new HLIdCardOcrCallBack() {
            public void idCardFrontOcrComplete(HLIdCardResultCode c, HLIdCardOcrInformation i, Bitmap b, Uri u) {}
            public void idCardBackOcrComplete(HLIdCardResultCode c, HLIdCardOcrInformation i, Bitmap b, Uri u) {}
            public void faceCompareComplete(HLIdCardResultCode c, float similarity) {}
            public void facePhotoComplete(HLIdCardResultCode c, Bitmap photo, Uri uri, Bitmap head) {
                face[0] = head;
            }
        });
        ActivityController<HLBannerActivity> banner = PhoneUser.screen(HLBannerActivity.class, 0);
        PhoneUser.click(banner.get(), R.id.hl_banner_btn);
        PhoneUser.closes(banner);
        ActivityController<HLNormalPhotographActivity> camera = PhoneUser.screen(HLNormalPhotographActivity.class, R.id.surface_view_normal_photograph);
        PhoneUser.click(camera.get(), R.id.photograph_button_normal_photograph);
        PhoneUser.click(camera.get(), R.id.btn_normal_photo_replace);
        PhoneUser.closes(camera);
        // The head keeps the blue background, so the photo was delivered without processing.
        assertTrue(near(face[0].getPixel(1, 1), BACKGROUND));
    }

    @Test
    public void retakeAfterProcessingProcessesTheNewPhoto() throws Exception {
        host.call(module, "takeFacePhoto", "{}");
        PhoneUser.click(PhoneUser.screen(HLBannerActivity.class, 0).get(), R.id.hl_banner_btn);
        ActivityController<HLNormalPhotographActivity> camera = PhoneUser.screen(HLNormalPhotographActivity.class, R.id.surface_view_normal_photograph);
        PhoneUser.click(camera.get(), R.id.photograph_button_normal_photograph);
        PhoneUser.click(camera.get(), R.id.btn_normal_photo_replace);
        Button replace = camera.get().findViewById(R.id.btn_normal_photo_replace);
        // Waits up to about five seconds, idling the host each round, until the replace button
        // shows the confirm text that follows processing.
        for (int i = 0; i < 250 && !"确定".contentEquals(replace.getText()); i++) {
            Thread.sleep(20);
            host.idle();
        }
        PhoneUser.click(camera.get(), R.id.btn_normal_photo_retake);
        PhoneUser.click(camera.get(), R.id.photograph_button_normal_photograph);
        // After a retake and a new shot, the button is back to its process-photo label.
        assertEquals("处理照片", replace.getText().toString());
        // the new photo goes to the service, not the first one's result to the page
        PhoneUser.click(camera.get(), R.id.btn_normal_photo_replace);
        // Processing the new photo keeps the screen open instead of closing it with the first
        // result.
        assertFalse(camera.get().isFinishing());
    }

    @Test
    public void masksAreDrawnWhenMeasuredAtMost() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HLIdCardMaskView card = new HLIdCardMaskView(activity, null);
        card.showFront(true);
        for (View mask : new View[]{card, new HLNormalPhotographMaskView(activity, null)}) {
            // AT_MOST 300 lets each view choose its size up to 300, and the drawn corner pixel
            // must not be fully transparent.
            int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
            mask.measure(spec, spec);
            mask.layout(0, 0, mask.getMeasuredWidth(), mask.getMeasuredHeight());
            Bitmap drawn = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
            mask.draw(new Canvas(drawn));
            assertTrue(Color.alpha(drawn.getPixel(0, 0)) > 0);
        }
    }

    @Test
    public void nullImageIsAnsweredAsAServerError() throws Exception {
        final HLIdCardResultCode[] answer = new HLIdCardResultCode[1];
        // A null image goes straight to the network helper, whose listener records the code it
        // receives.
        new HLNetworkUtils(app).idCardOcr(null, new HLNetworkUtils.SoapListener<HLIdCardOcrInformation>() {
            public void onSuccess(HLNetworkResult<HLIdCardOcrInformation> result) {
                answer[0] = HLIdCardResultCode.SUCCEED;
            }
            public void onFailure(HLIdCardResultCode code, Exception e) {
                answer[0] = code;
            }
        });
        // Polls up to about five seconds without idling the looper, so the failure must arrive on
        // another thread.
        for (int i = 0; i < 250 && answer[0] == null; i++) Thread.sleep(20);
        assertEquals(HLIdCardResultCode.SERVER_ERROR, answer[0]);
    }

    @Test
    public void deniedCameraClosesTheScreen() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        host.call(module, "idCardOcr", "{\"frontSide\":\"true\"}");
        ActivityController<?> screen = PhoneUser.screen(HLCertificatePhotographActivity.class, 0);
        screen.get().onRequestPermissionsResult(111, new String[]{Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // Idling the main looper lets the queued toast and finish run before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请开放摄像头权限", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        // await gives null when nothing answers within the 100 ms, so the closed screen sent no
        // answer.
        assertNull(host.await("cb2", 100));
    }
}
