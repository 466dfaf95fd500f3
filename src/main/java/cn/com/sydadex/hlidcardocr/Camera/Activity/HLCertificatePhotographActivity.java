/*
 * Runs a landscape camera screen for photographing one side of an ID card: the preview sits behind
 * a card mask, a capture is cropped to the mask, and the result is shown so the user can retake or
 * confirm. A picture can also be picked from the gallery. Confirming optionally saves the photo,
 * sends it base64-encoded to HLNetworkUtils for OCR, then finishes. The outcome reaches
 * HLIdCardOcr from onDestroy only when mShouldCallBack was set. The camera opens once both the
 * camera permission and a surface exist, and it is released in onPause and surfaceDestroyed.
 */
package cn.com.sydadex.hlidcardocr.Camera.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.sydadex.hlidcardocr.Camera.Model.HLRect;
import cn.com.sydadex.hlidcardocr.Camera.Util.HLAlbumUtil;
import cn.com.sydadex.hlidcardocr.Camera.Util.HLCameraUtil;
import cn.com.sydadex.hlidcardocr.Camera.Util.HLMainHandler;
import cn.com.sydadex.hlidcardocr.Camera.Util.HLPhotographUtil;
import cn.com.sydadex.hlidcardocr.Camera.Util.HLViewUtil;
import cn.com.sydadex.hlidcardocr.Camera.Util.Permission.EasyPermissions;
import cn.com.sydadex.hlidcardocr.Camera.Widget.HLIdCardMaskView;
import cn.com.sydadex.hlidcardocr.HLIdCardOcr;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardOcrInformation;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardResultCode;
import cn.com.sydadex.hlidcardocr.Network.HLNetworkUtils;
import cn.com.sydadex.hlidcardocr.Network.Result.HLNetworkResult;
import cn.com.sydadex.hlidcardocr.Network.Util.HLStringUtil;
import cn.com.sydadex.hlidcardocr.R;

import java.util.List;

/**
 * Acts as its own click listener, surface callback and EasyPermissions callback, so all camera,
 * surface and permission events arrive in this one instance.
 */
public class HLCertificatePhotographActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback , EasyPermissions.PermissionCallbacks {


    /**
     * Intent extra keys for the tip text; setupUI reads only one of the two, chosen by mIsFront.
     */
    public static final String TIP_FRONT_KEY = "TipFront";
    public static final String TIP_BACK_KEY = "TipBack";

    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private HLIdCardMaskView mSsCardMaskView;
    /**
     * Set before takePicture and cleared in the jpeg callback or closeCamera, so repeated taps
     * cannot start a second capture while one is pending.
     */
    private boolean isTakingPicture = false;
    /**
     * Tracks the torch state; it starts off and flips only after the camera accepts a toggle.
     */
    private boolean isTurnOnFlash = false;

    private TextView mTipView;

    private FrameLayout mPhotographView;
    private FrameLayout mPhotoShowingView;
    private ImageView mPhotoShowingImageView;
    /**
     * Holds the cropped capture or the gallery picture; any previous bitmap is recycled before
     * being replaced, and the last one is handed to the completion callback in onDestroy.
     */
    private Bitmap mPicture;

    public static final String SHOULD_SAVE_PHOTO_KEY = "ShouldSavePhotoKey";
    private boolean mShouldSavePhoto;

    public static final String IS_FRONT_KEY = "IsFront";
    private boolean mIsFront = true;

    /**
     * Set only when the photo is saved on confirm, so it is reported as null otherwise.
     */
    private Uri mPictureUri;

    private HLNetworkUtils mNetworkUtils;
    /**
     * Defaults to EXIT, so leaving with the back key reports EXIT.
     */
    private HLIdCardResultCode mResultCode = HLIdCardResultCode.EXIT;
    private HLIdCardOcrInformation mIdCardOcrInformation;
    /**
     * Gates the completion callback in onDestroy; set by the close button, the back key and both
     * OCR outcomes.
     */
    private boolean mShouldCallBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so the full-screen theme applies to the
        // inflated layout.
        this.setTheme(R.style.FullScreenTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hl_activity_certificate_photograph);
        // requestPermission asks only when the requested orientation is already landscape, and
        // setupUI sets landscape only after this call, so this check sees the orientation
        // requested before this point.
        requestPermission();

        setupUI();

        //是否保存图片，默认保存
        int shouldSavePhotoInt = getIntent().getIntExtra(SHOULD_SAVE_PHOTO_KEY, 1);
        // A missing extra gives 1, so saving is on by default; only an explicit 0 turns it off.
        mShouldSavePhoto = shouldSavePhotoInt != 0;

        mNetworkUtils = new HLNetworkUtils(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens nothing until a surface holder exists; on first launch the camera is normally
        // opened from surfaceChanged instead.
        openCameraWithRequestPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume reopens it.
        closeCamera();
    }

    /**
     * Receives the JPEG bytes, crops them to the mask and switches from the preview layout to the
     * review layout.
     */
    private Camera.PictureCallback jpeg = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // Freezes the preview while the result is shown; the retake button restarts it.
                mCamera.stopPreview();

                mPhotoShowingView.setVisibility(View.VISIBLE);
                mPhotographView.setVisibility(View.INVISIBLE);

                // 这里需要将获取到的data数组转换为位图
                Bitmap onMeasurePicture = BitmapFactory.decodeByteArray(data, 0, data.length);

                // If decoding fails the crop is skipped and mPicture becomes null.
                if (onMeasurePicture != null) {
                    //裁取
                    HLRect maskRect = mSsCardMaskView.getRectangleRect();
                    float blWidth = onMeasurePicture.getWidth();
                    float blHeight = onMeasurePicture.getHeight();

                    // Mask coordinates are scaled per axis from mask-view pixels to picture
                    // pixels. For example, a 1920x1080 picture, a 960x540 mask view and a mask
                    // rect of x=120, y=90, w=720, h=360 give a crop of x=240, y=180, w=1440,
                    // h=720.
                    int x = (int) (blWidth * (maskRect.x / (float) mSsCardMaskView.getWidth()));
                    int y = (int) (blHeight * (maskRect.y / (float) mSsCardMaskView.getHeight()));
                    int width = (int) (blWidth * (maskRect.width / (float) mSsCardMaskView.getWidth()));
                    int height = (int) (blHeight * (maskRect.height / (float) mSsCardMaskView.getHeight()));

                    // createBitmap throws if the crop exceeds the picture bounds; the catch below
                    // handles it.
                    onMeasurePicture = Bitmap.createBitmap(onMeasurePicture, x, y, width, height);
                }

                if (mPicture != null && !mPicture.isRecycled()) {
                    mPicture.recycle();
                    mPicture = null;
                }

                mPicture = onMeasurePicture;

                mPhotoShowingImageView.setImageBitmap(mPicture);

                isTakingPicture = false;

            } catch (Exception e) {
                e.printStackTrace();

                // Clears the flag so the shutter works again, although the review layout has
                // already been made visible.
                isTakingPicture = false;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the callback reference as the activity goes away.
        jpeg = null;

        // A finish without mShouldCallBack, such as after a permission denial or a camera open
        // failure, reports nothing.
        if (mShouldCallBack) {

            // The side photographed decides which completion method receives the result code, OCR
            // data, bitmap and saved Uri.
            if (mIsFront) {
                HLIdCardOcr.getInstance().idCardFrontOcrComplete(mResultCode, mIdCardOcrInformation, mPicture, mPictureUri);
            } else {
                HLIdCardOcr.getInstance().idCardBackOcrComplete(mResultCode, mIdCardOcrInformation, mPicture, mPictureUri);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event, not auto-repeats, marks the callback; mResultCode is
        // still EXIT at that point.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            mShouldCallBack = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /******************************** 权限 *****************************/
    private static final int PERMISSION_REQUEST_CODE = 111;
    //访问相册和编辑存储空间
    private static final int PERMISSION_REQUEST_CODE_WRITE_FOR_ALBUM = 10;
    /**
     * Camera and storage are requested together, and network state separately, both under
     * PERMISSION_REQUEST_CODE.
     */
    private void requestPermission() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

            if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || !EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                EasyPermissions.requestPermissions(this, "此功能需要访问您的摄像头和媒体资料库", PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            }

            if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_NETWORK_STATE)) {
                EasyPermissions.requestPermissions(this, "此功能需要访问您的网络状态", PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_NETWORK_STATE);
            }
        }
    }

    private void setupUI() {

        //横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // A missing extra means front; any value other than 1 selects the back side.
        mIsFront = getIntent().getIntExtra(IS_FRONT_KEY, 1) == 1;

        mSsCardMaskView = (HLIdCardMaskView) findViewById(R.id.view_cer_mask);
        mSsCardMaskView.showFront(mIsFront);

        mSurfaceView = (SurfaceView) findViewById(R.id.surface_view_cer);
        mSurfaceView.getHolder().addCallback(this);

        TextView tipView = (TextView) findViewById(R.id.tv_tip_cer);
        String tip = getIntent().getStringExtra(mIsFront ? TIP_FRONT_KEY : TIP_BACK_KEY);
        // A missing tip shows as empty text.
        tipView.setText(tip == null ? "" : tip);

        mPhotographView = (FrameLayout) findViewById(R.id.view_cer_photograph);
        mPhotoShowingView = (FrameLayout) findViewById(R.id.view_photo_showing_cer);

        mPhotoShowingImageView = (ImageView) findViewById(R.id.image_view_photo_showing_cer);

        // Besides showing progress, its visibility blocks every click in onClick while OCR is
        // running.
        mTipView = (TextView) findViewById(R.id.tip_view_cer);

        Button closeButton = (Button) findViewById(R.id.close_button_cer);
        closeButton.setOnClickListener(this);

        Button flashButton = (Button) findViewById(R.id.flash_button_cer);
        flashButton.setOnClickListener(this);

        Button photographButton = (Button) findViewById(R.id.photograph_button_cer);
        photographButton.setOnClickListener(this);

        Button retakeButton = (Button) findViewById(R.id.button_retake_cer);
        retakeButton.setOnClickListener(this);
        TextView albumTV = (TextView) findViewById(R.id.album_tv_cer);
        albumTV.setOnClickListener(this);

        Button sureButton = (Button) findViewById(R.id.button_sure_cer);
        sureButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // Ignores all buttons while the tip is visible, so confirm cannot submit twice and close
        // cannot interrupt a pending OCR.
        if (mTipView.getVisibility() == View.VISIBLE) {
            return;
        }

        int viewId  = v.getId();
        //拍照
        if (viewId == R.id.photograph_button_cer) {
            // Also skips the capture when the camera has not been opened.
            if (!isTakingPicture && mCamera != null) {
                isTakingPicture = true;
                mCamera.takePicture(null, null, jpeg);
            }
        }
        //重拍
        else if (viewId == R.id.button_retake_cer) {
            mPhotoShowingImageView.setImageBitmap(null);
            // Restarts the preview stopped in the jpeg callback before swapping back to the
            // shooting layout.
            mCamera.startPreview();

            mPhotoShowingView.setVisibility(View.INVISIBLE);
            mPhotographView.setVisibility(View.VISIBLE);
        }
        //打开,关闭闪光灯
        else if (viewId == R.id.flash_button_cer) {
            Camera.Parameters parameters = mCamera.getParameters();
            // A camera without a torch would refuse the mode.
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Returns before any state change, so the icon and isTurnOnFlash stay unchanged on
            // such cameras.
            if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                return;
            }
            if (isTurnOnFlash) {
                // The background shows the state being switched to: the off icon when turning off,
                // the on icon when turning on.
                v.setBackgroundResource(R.drawable.hl_camera_flash_off);
            } else {
                v.setBackgroundResource(R.drawable.hl_camera_flash_on);
            }
            parameters.setFlashMode(isTurnOnFlash ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
            isTurnOnFlash = !isTurnOnFlash;
        }
        //打开相册
        else if (viewId == R.id.album_tv_cer) {
            openAlbum();
        }
        //异步请求,回调
        else if (viewId == R.id.button_sure_cer) {

            // Shown before the request starts; this also locks out further clicks until a callback
            // hides it.
            showHideTipView(true);

            //保存
            if (mShouldSavePhoto && mPicture != null) {
                // Saves at quality 80; the returned path becomes the Uri reported on completion.
                String picturePath = HLPhotographUtil.savePhoto(mPicture, 80);
                mPictureUri = Uri.parse(picturePath);
            }

            //识别
            mNetworkUtils.idCardOcr(HLStringUtil.bitmap2Base64(mPicture, 80), new HLNetworkUtils.SoapListener<HLIdCardOcrInformation>() {
                // Stores the recognised data with SUCCEED and finishes, so onDestroy delivers the
                // result.
                @Override
                public void onSuccess(HLNetworkResult<HLIdCardOcrInformation> result) {
                    showHideTipView(false);

                    mResultCode = HLIdCardResultCode.SUCCEED;
                    mShouldCallBack = true;
                    mIdCardOcrInformation = result.resultData;

                    // Finishing leads to onDestroy, which makes the actual callback.
                    finish();
                }

                // Keeps the result code from the network layer; mIdCardOcrInformation stays null
                // for this report.
                @Override
                public void onFailure(HLIdCardResultCode resultCode, @Nullable Exception e) {
                    showHideTipView(false);

                    mResultCode = resultCode;
                    mShouldCallBack = true;

                    finish();
                }
            });
        }
        //关闭
        else if (viewId == R.id.close_button_cer) {
            mShouldCallBack = true;
            // Resets the code to EXIT explicitly before finishing.
            mResultCode = HLIdCardResultCode.EXIT;

            finish();
        }
    }

    /**
     * Posts through HLMainHandler so it can be called from the OCR callbacks as well as from the
     * UI.
     */
    private void showHideTipView(final boolean show) {
        HLMainHandler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mTipView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private static final int ALBUM_REQUEST_CODE = 2;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        //打开相册后返回
        if (requestCode == ALBUM_REQUEST_CODE && data != null) {
            // A result without data, such as a cancelled pick, leaves the current state untouched.
            Uri uri = data.getData();

            if (uri != null){
                Bitmap bitmap = HLAlbumUtil.getPhoto(this, uri);

                // A gallery picture is shown uncropped; only camera captures are cut to the mask.
                if (bitmap != null) {
                    if (mPicture != null && !mPicture.isRecycled()) {
                        mPicture.recycle();
                        mPicture = null;
                    }

                    mPhotoShowingView.setVisibility(View.VISIBLE);
                    mPhotographView.setVisibility(View.INVISIBLE);

                    mPicture = bitmap;
                    mPhotoShowingImageView.setImageBitmap(mPicture);
                }
            }
        }
    }

    private void openCamera(){
        try {

            // With no camera the screen closes immediately without a callback.
            if (Camera.getNumberOfCameras() == 0) {
                HLViewUtil.showToast(this, "未检测到摄像头");
                finish();
                return;
            }

            // Always uses camera index 0.
            mCamera = Camera.open(0);// 一直打开第一个摄像头
            if (mCamera != null) {
                // Needs mHolder set, which openCameraWithRequestPermission checks before calling
                // here.
                mCamera.setPreviewDisplay(mHolder);

                // Preview and picture sizes are both chosen against the surface's current size,
                // which is known once surfaceChanged has fired.
                HLCameraUtil.setBoundingSuitableCameraPreviewSize(mCamera, mSurfaceView.getWidth(), mSurfaceView.getHeight());
                HLCameraUtil.setBoundingSuitableCameraPictureSize(mCamera, mSurfaceView.getWidth(), mSurfaceView.getHeight());

                Camera.Parameters parameters = mCamera.getParameters();
                // Only a mode the camera lists; another one would be refused.
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                // Applied after the size helpers so these parameters include the chosen preview
                // and picture sizes.
                mCamera.setParameters(parameters);

                mCamera.startPreview();
            } else {
                HLViewUtil.showToast(this, "open: 打开摄像头失败");
                finish();
            }
        } catch (Exception e) {
            // Any failure while opening or configuring shows a toast and closes the screen.
            e.printStackTrace();
            HLViewUtil.showToast(this, "e: 打开摄像头失败");
            finish();
        }

    }


    /**
     * Requires the camera permission, an existing surface and no open camera; the last check stops
     * onResume, surfaceChanged and a permission grant from opening it twice.
     */
    private void openCameraWithRequestPermission() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            if (mHolder != null && mCamera == null) {
                openCamera();
            }
        }
    }

    /**
     * Does nothing when the camera is already closed. The preview is stopped before release; a
     * picture still pending is dropped with it.
     */
    private void closeCamera(){
        isTakingPicture = false;
        if (mCamera != null) {
            mCamera.stopPreview();
            // Clears any preview callback before release so no frames arrive for a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Without storage permission this only requests it; onPermissionsGranted calls back here with
     * the album request code to open the picker.
     */
    private void openAlbum() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, "此功能需要访问您的相册", PERMISSION_REQUEST_CODE_WRITE_FOR_ALBUM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            // Limits the picker to JPEG images in external media storage; the result returns to
            // onActivityResult with ALBUM_REQUEST_CODE.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
            startActivityForResult(intent, ALBUM_REQUEST_CODE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Only stores the holder; opening waits for surfaceChanged, when the view has its size.
        mHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        openCameraWithRequestPermission();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Clears the holder first so later open attempts are skipped until a new surface exists.
        mHolder = null;
        closeCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the results and calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Opens the camera on grant once a surface is there; otherwise surfaceChanged opens it.
        if (perms.contains(Manifest.permission.CAMERA)) {
            openCameraWithRequestPermission();
        }

        // Resumes the gallery request that openAlbum deferred for the permission.
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_FOR_ALBUM) {
            openAlbum();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Any denied permission closes the screen, including network state, and mShouldCallBack is
        // not set here, so no completion callback follows unless one was already marked.
        if (perms.contains(Manifest.permission.CAMERA)) {
            HLViewUtil.showToast(this, "请开放摄像头权限");
        }

        if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            HLViewUtil.showToast(this, "请开放读写权限");
        }

        finish();
    }
}
