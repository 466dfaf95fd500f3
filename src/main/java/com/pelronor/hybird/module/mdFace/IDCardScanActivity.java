/*
 * Scans an ID card with the camera and returns a JPEG of the first frame that scores well enough.
 * onCreate reads the thresholds and orientation flag from the intent and checks the SDK license.
 * The surface callbacks open and release the camera, and each preview frame is either scored and
 * skipped, or saved together with its scores.
 */
package com.pelronor.hybird.module.mdFace;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.megvii.idcard.sdk.IDCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 身份证扫描页：先经SDK校验授权，未授权时提示并取消返回；
 * 已授权时打开相机，由SDK评估每帧身份证的质量，达到阈值后保存图片并返回
 */
public class IDCardScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private final IDCard idCard = new IDCard();
    private Camera camera;
    /**
     * Passed to the SDK quality check with every frame.
     */
    private boolean isvertical;
    private float bound, idcard, clear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        isvertical = intent.getBooleanExtra("isvertical", false);
        // Each threshold defaults to 0.5 when the caller supplies none.
        bound = intent.getFloatExtra("bound", 0.5f);
        idcard = intent.getFloatExtra("idcard", 0.5f);
        clear = intent.getFloatExtra("clear", 0.5f);

        // The SDK must initialise before any camera use; otherwise the caller receives
        // RESULT_CANCELED with no data.
        if (idCard.init(this) != IDCard.OK) {
            Toast.makeText(this, "身份证扫描未授权，请先联网授权", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Opens the first back-facing camera; any failure here, including having none, cancels
            // the activity.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Removes the callback before release so no frame is delivered to a released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        IDCard.IDCardQuality quality = idCard.getQuality(data, size.width, size.height, isvertical);
        // A frame passes only when all three scores reach their thresholds: with the defaults,
        // inBound 0.6, isIdcard 0.7 and clear 0.4 is skipped because clear is below 0.5.
        if (quality.inBound < bound || quality.isIdcard < idcard || quality.clear < clear) {
            return;
        }
        File image = new File(getCacheDir(), "idcard_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Treats the preview bytes as NV21 and compresses the whole frame at JPEG quality 90.
            new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                    .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
        } catch (IOException e) {
            // A write failure drops only this frame, and scanning continues with the next one.
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("path", image.getAbsolutePath())
                .putExtra("clear", quality.clear)
                .putExtra("is_idcard", quality.isIdcard)
                .putExtra("in_bound", quality.inBound)
                .putExtra("iCardQuality", quality));
        finish();
    }
}
