/*
 * Stand-in for the person using the phone, for the OCR library's screens under Robolectric: opens
 * the screen the library started (the display draws it and its camera surface is ready), taps,
 * picks a picture in the album app, and lets the system destroy a screen that finished itself.
 */
package cn.com.sydadex.hlidcardocr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import cn.com.sydadex.hlidcardocr.Camera.Activity.HLBannerActivity;
import cn.com.sydadex.hlidcardocr.Camera.Activity.HLCertificatePhotographActivity;
import cn.com.sydadex.hlidcardocr.Camera.Activity.HLNormalPhotographActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class PhoneUser {
    /** A JPEG of a round figure of one colour on a plain background of another. */
    public static byte[] picture(int background, int figure) {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        Paint paint = new Paint();
        paint.setColor(figure);
        canvas.drawCircle(60, 45, 30, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The screen the library started last, drawn once, with its camera surface (if any) ready. */
    public static <T extends Activity> ActivityController<T> screen(Class<T> type, int surface) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null || !type.getName().equals(started.getComponent().getClassName())) {
            throw new IllegalStateException("expected " + type.getSimpleName() + ", started " + started);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
        View decor = controller.get().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        if (surface != 0) {
            SurfaceView view = controller.get().findViewById(surface);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, 1280, 720);
            }
        }
        return controller;
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks this picture in the album app that the screen opened. */
    public static void pickFromAlbum(Activity activity, byte[] jpeg) {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for the screen to finish itself, then the system destroys it. */
    public static void closes(ActivityController<?> controller) throws InterruptedException {
        for (int i = 0; i < 250 && !controller.get().isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!controller.get().isFinishing()) throw new IllegalStateException(controller.get() + " did not finish");
        controller.pause().stop().destroy();
    }

    /** On the card screen: a picture from the album (or the camera), then confirm; or close. */
    public static void photographCard(String how, byte[] albumPicture) throws InterruptedException {
        ActivityController<HLCertificatePhotographActivity> screen = screen(HLCertificatePhotographActivity.class, R.id.surface_view_cer);
        if (how.equals("close")) {
            click(screen.get(), R.id.close_button_cer);
        } else {
            if (how.equals("album")) {
                click(screen.get(), R.id.album_tv_cer);
                pickFromAlbum(screen.get(), albumPicture);
            } else {
                click(screen.get(), R.id.photograph_button_cer);
            }
            click(screen.get(), R.id.button_sure_cer);
        }
        closes(screen);
    }

    /** Through the banner to the face screen: a camera shot, "process", then confirm. */
    public static void photographFace() throws InterruptedException {
        ActivityController<HLBannerActivity> banner = screen(HLBannerActivity.class, 0);
        click(banner.get(), R.id.hl_banner_btn);
        closes(banner);
        ActivityController<HLNormalPhotographActivity> camera = screen(HLNormalPhotographActivity.class, R.id.surface_view_normal_photograph);
        click(camera.get(), R.id.photograph_button_normal_photograph);
        click(camera.get(), R.id.btn_normal_photo_replace);
        Button replace = camera.get().findViewById(R.id.btn_normal_photo_replace);
        for (int i = 0; i < 250 && !"确定".contentEquals(replace.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        click(camera.get(), R.id.btn_normal_photo_replace);
        closes(camera);
    }
}
