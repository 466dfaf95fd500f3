/*
 * Shows a portrait camera preview under a mask with a tip, takes a photo or takes one from the
 * gallery, and shows it in a result view that can retake it or process it. The camera is opened
 * only when camera permission, a live surface holder and no open camera all hold, so onResume,
 * surfaceChanged and the permission grant each try it and whichever comes last succeeds. Captured
 * JPEGs are decoded, turned upright, mirrored for camera 1 and kept in mPicture. When the activity
 * is destroyed, it reports a result code, the picture, the saved Uri and the processed photo to
 * HLIdCardOcr, but only if mShouldCallBack was set by the back key, the close button or a
 * successful result. A two-finger pinch on the activity steps the camera zoom.
 */
package cn.com.sydadex.hlidcardocr.Camera.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.sydadex.hlidcardocr.Camera.Util.HLAlbumUtil;
import cn.com.sydadex.hlidcardocr.Camera.Util.HLBitmapUtil;
import cn.com.sydadex.hlidcardocr.Camera.Util.HLPhotographUtil;
import cn.com.sydadex.hlidcardocr.Camera.Util.HLViewUtil;
import cn.com.sydadex.hlidcardocr.Camera.Util.Permission.EasyPermissions;
import cn.com.sydadex.hlidcardocr.Camera.Widget.HLNormalPhotographMaskView;
import cn.com.sydadex.hlidcardocr.Camera.Widget.HLNormalPhotographResultView;
import cn.com.sydadex.hlidcardocr.HLIdCardOcr;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardResultCode;
import cn.com.sydadex.hlidcardocr.R;

import java.util.List;

/**
 * Acts as its own click listener, surface callback and permission callback receiver, so all of
 * these events arrive at the methods below and share the fields.
 */
public class HLNormalPhotographActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback, EasyPermissions.PermissionCallbacks
{
    private Button mPhotoButton; // 拍照按钮

    private SurfaceView mSurfaceView;   // 预览试图
    private SurfaceHolder mHolder;    // SurfaceHolder
    private HLNormalPhotographMaskView mMaskView;  // 遮罩试图

    //------------------拍照部分----------------------//
    private Camera mCamera;                    // 相机
    /**
     * Blocks a second takePicture before the JPEG callback runs; it is cleared by that callback
     * and by closeCamera.
     */
    private boolean isTakingPicture = false;    // 是否正在拍照
    /**
     * The user's flash choice. openCamera applies it again to each newly opened camera.
     */
    private boolean isTurnOnFlash = false;      // 是否开启闪光灯

    private FrameLayout mPhotographView;

    /**
     * Static, so all instances share it. It makes requestPermission ask at most once until
     * onDestroy resets it.
     */
    private static boolean mIsRequestingPermission = false;

    /**
     * Only 0 or 1 is set here. 0 gets continuous focus and rotation 90; 1 is mirrored and rotated
     * 270.
     */
    private int mCurrentCameraId;    // 当前相机Id

    private static final int PERMISSION_REQUEST_CODE = 0x6f;

    //------------显示拍摄结果---------
    private Bitmap mPicture;
    private HLNormalPhotographResultView mResultView;

    /**
     * onDestroy reports to HLIdCardOcr only when this is true. Finishing because of a camera
     * failure or a denied permission does not set it.
     */
    private boolean mShouldCallBack = false;
    private boolean mShouldSavePhoto = false; // 是否需要保存照片
    private boolean mShouldDealPhoto = true; // 是否需要处理照片，默认处理
    private Bitmap mDealtFacePhoto;
    private Uri mPictureUri;    // 保存照片的路径
    /**
     * Stays EXIT unless replaceComplete sets SUCCEED or replaceFailed records its code.
     */
    private HLIdCardResultCode mResultCode = HLIdCardResultCode.EXIT;

    //-----------------相册部分------------------//
    private static final int ALBUM_REQUEST_CODE = 2;
    /**
     * Lets onPermissionsGranted tell an album request apart and open the album again.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_FOR_ALBUM = 10;

    //------------------Key---------------//
    public static final String TIP_FACE_KEY = "TipFace";
    public static final String CAMERA_TYPE_KEY = "CAMERA_TYPE_KEY";
    public static final String SHOULD_SAVE_PHOTO_KEY = "ShouldSavePhotoKey";    // 是否保存拍摄的照片，默认保存
    public static final String SHOULD_DEAL_PHOTO_KEY = "ShouldDealPhotoKey";    // 是否处理拍摄的照片，默认处理

    //-------------------constValue-------------//
    public static final int CameraTypeBack = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate and setContentView, so the theme is in force when the layout
        // is inflated.
        setTheme(R.style.NoActionBarTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.hl_activity_normal_photograph);

        // Only asks for permissions here. The camera is opened later, from onResume or
        // surfaceChanged.
        requestPermission();

        // Must run before setupUI, which passes mShouldDealPhoto to the result view.
        setupData();
        setupUI();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // On the first resume the surface may not exist yet. In that case the call returns early
        // and surfaceChanged opens the camera instead.
        openCameraWithRequestPermission();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The camera is released on every pause and opened again on resume.
        closeCamera();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mJpeg = null;
        // Resets the shared static flag, so the next instance asks for permissions again.
        mIsRequestingPermission = false;

        if (mShouldCallBack)
        {
            // Each bitmap is passed as null when it was never set.
            HLIdCardOcr.getInstance().takeFaceComplete(mResultCode, mPicture == null ? null : Bitmap.createBitmap(mPicture), mPictureUri, mDealtFacePhoto != null ? Bitmap.createBitmap(mDealtFacePhoto) : null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Reacts only to the first back press, not to auto-repeat. super.onKeyDown then handles
        // the key, so mShouldCallBack is already set for onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            mShouldCallBack = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void requestPermission()
    {
        if (!mIsRequestingPermission)
        {
            mIsRequestingPermission = true;

            // Asks when either storage or camera permission is missing. Both asks in this method
            // use the same request code.
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || !EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA))
            {
                EasyPermissions.requestPermissions(this, "此功能需要访问您的摄像头和媒体资料库",
                        PERMISSION_REQUEST_CODE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA);
            }

            // Network state is checked and requested separately. This ask can be issued while the
            // storage and camera request is still pending.
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_NETWORK_STATE))
            {
                EasyPermissions.requestPermissions(this, "此功能需要访问您的网络状态", PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_NETWORK_STATE);
            }
        }
    }

    private void setupUI()
    {
        // 设定屏幕为竖屏显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mSurfaceView = (SurfaceView) this.findViewById(R.id.surface_view_normal_photograph);
        // Registering this activity is what makes surfaceCreated, surfaceChanged and
        // surfaceDestroyed run.
        mSurfaceView.getHolder().addCallback(this);

        mMaskView = (HLNormalPhotographMaskView) this.findViewById(R.id.view_mask_normal_photograph);

        // 设置遮罩提示
        String tipFace = getIntent().getStringExtra(TIP_FACE_KEY);
        // The tip comes from the starting intent and is null when the extra is absent.
        mMaskView.setTip(tipFace);

        mPhotographView = (FrameLayout)this.findViewById(R.id.view_normal_photograph);

        // 添加结果处理视图
        mResultView = (HLNormalPhotographResultView)this.findViewById(R.id.view_normal_photograph_result);
        // The same flag is set again on each retake.
        mResultView.setNeedToDealPhoto(mShouldDealPhoto);
        mResultView.setListener(new HLNormalPhotographResultView.HLNormalPhotographResultViewListener()
        {
            @Override
            public void retakeBtnDidClicked()
            {
                // To retake, the result view is hidden and the preview restarted, since the
                // picture callback stopped it. The next photo is processed again.
                mResultView.setNeedToDealPhoto(mShouldDealPhoto);
                mResultView.setVisibility(View.INVISIBLE);
                mCamera.startPreview();
                mPhotographView.setVisibility(View.VISIBLE);
                // Re-enables the shot button, which was disabled when the photo was taken.
                mPhotoButton.setEnabled(true);
            }

            @Override
            public void replaceComplete(Bitmap dealtPhoto)
            {
                // Saves only when the intent asked for it and a picture exists. The path savePhoto
                // returns, at quality 80, is parsed into the Uri that gets reported.
                if (mShouldSavePhoto)
                {
                    // 需要保存照片
                    if (mPicture != null)
                    {
                        mPictureUri = Uri.parse(HLPhotographUtil.savePhoto(mPicture, 80));
                    }
                }

                // Records success and sets the callback flag before finish, so onDestroy reports
                // SUCCEED with the processed photo.
                mDealtFacePhoto = dealtPhoto;
                mResultCode = HLIdCardResultCode.SUCCEED;
                mShouldCallBack = true;
                finish();
            }

            @Override
            public void replaceFailed(HLIdCardResultCode resultCode)
            {
                // A failure only records the code and leaves the activity open. The code is
                // reported later if the user leaves with back or close.
                mResultCode = resultCode;
            }
        });

        // 退出按钮
        Button exitBtn = (Button) this.findViewById(R.id.close_button_normal_photograph);
        exitBtn.setOnClickListener(this);

        // 闪光灯按钮
        Button flashBtn = (Button) this.findViewById(R.id.flash_button_normal_photograph);
        flashBtn.setOnClickListener(this);

        // 拍照按钮
        mPhotoButton = (Button) this.findViewById(R.id.photograph_button_normal_photograph);
        mPhotoButton.setOnClickListener(this);

        // 切换相机按钮
        Button switchBtn = (Button) this.findViewById(R.id.change_camera_button_normal_photograph);
        switchBtn.setOnClickListener(this);

        // 相册按钮
        TextView albumBtn = (TextView) this.findViewById(R.id.album_tv_nor);
        albumBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.photograph_button_normal_photograph)
        {
            // 拍照输出
            mPhotoButton.setEnabled(false);

            if (!isTakingPicture && mCamera != null)
            {
                isTakingPicture = true;

                // Only the JPEG callback is given; the shutter and raw callbacks are null.
                mCamera.takePicture(null, null, mJpeg);
            }
        }
        else if (id == R.id.change_camera_button_normal_photograph)
        {
            // 切换相机
            changeCamera();
        }
        else if (id == R.id.flash_button_normal_photograph)
        {
            // 闪光灯控制
            Camera.Parameters parameters = mCamera.getParameters();
            // A camera without a flash (a front camera, say) would refuse a flash mode.
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_ON))
            {
                return;
            }
            // The icon is switched to the new state from the old flag, before the flag flips.
            view.setBackgroundResource(isTurnOnFlash ? R.drawable.hl_camera_flash_off : R.drawable.hl_camera_flash_on);

            parameters.setFlashMode(isTurnOnFlash ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_ON);
            mCamera.setParameters(parameters);

            isTurnOnFlash = !isTurnOnFlash;
        }
        else if (id == R.id.close_button_normal_photograph)
        {
            // Closing reports EXIT even if replaceFailed recorded a different code.
            mShouldCallBack = true;
            mResultCode = HLIdCardResultCode.EXIT;

            finish(); // 退出Act
        }
        else if (id == R.id.album_tv_nor)
        {
            openAlbum();
        }


    }

    private void setupData()
    {
        // Example: with no extra, the default 1 equals CameraTypeBack, which gives id 0. An extra
        // of 2 gives id 1.
        mCurrentCameraId = getIntent().getIntExtra(CAMERA_TYPE_KEY, CameraTypeBack) == CameraTypeBack ? 0 : 1;
        mShouldSavePhoto = getIntent().getIntExtra(SHOULD_SAVE_PHOTO_KEY, 1) != 0;
        mShouldDealPhoto = getIntent().getIntExtra(SHOULD_DEAL_PHOTO_KEY, 1) != 0;
    }

    /**
     * Runs after takePicture and turns the JPEG bytes into mPicture.
     */
    private Camera.PictureCallback mJpeg = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            try
            {
                // The stopped preview stays frozen until a retake starts it again.
                mCamera.stopPreview(); // 关闭预览

                mPhotographView.setVisibility(View.INVISIBLE);

                // If decoding fails, the exception is caught below and the shot flag is cleared.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // 调整图片角度和坐标系原点
                if (bitmap.getWidth() > bitmap.getHeight())
                {
                    if (mCurrentCameraId == 0)
                    {
                        bitmap = HLBitmapUtil.rotateBitmap(bitmap, 90);
                    }
                    else
                    {
                        bitmap = HLBitmapUtil.rotateBitmap(bitmap, 270);
                    }
                }

                // Width and height are read after rotation, so the mirror below covers the whole
                // upright image.
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                if (1 == mCurrentCameraId)
                {
                    Matrix matrix = new Matrix();
                    // A scale of -1 on x flips left and right, and createBitmap applies it with
                    // filtering.
                    matrix.postScale(-1, 1); // 镜像水平翻转

                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                }

                // The previous bitmap is recycled before it is replaced, so its memory is freed.
                if (mPicture != null && !mPicture.isRecycled())
                {
                    mPicture.recycle();
                    mPicture = null;
                }

                mPicture = bitmap;

                showResultView(mPicture);

                isTakingPicture = false;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                isTakingPicture = false;
            }
        }
    };

    private void showResultView(Bitmap photo)
    {
        mResultView.setPhoto(photo);
        mResultView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked; only a non-null intent carrying a Uri is used.
        if (requestCode == ALBUM_REQUEST_CODE && data != null)
        {
            Uri uri = data.getData();

            if (uri != null)
            {
                // 处理图库图片
                Bitmap bitmap = HLAlbumUtil.getPhoto(this, uri);

                if (bitmap != null)
                {
                    if (mPicture != null && !mPicture.isRecycled())
                    {
                        mPicture.recycle();
                        mPicture = null;
                    }

                    // Hides the preview controls just as a camera shot does.
                    mPhotographView.setVisibility(View.INVISIBLE);

                    mPicture = bitmap;

                    showResultView(mPicture);
                }
            }
        }
    }

    // 打开摄像头
    private void openCameraWithRequestPermission()
    {
        // The camera opens only if all three guards pass. The mCamera check keeps a second call
        // from opening it twice.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA))
        {
            return;
        }

        if (mHolder == null)
        {
            return;
        }

        if (mCamera != null)
        {
            return;
        }

        openCamera();
    }

    // 关闭摄像头
    private void closeCamera()
    {
        // A picture still pending is dropped with the camera.
        isTakingPicture = false;
        if (mCamera != null)
        {
            mCamera.stopPreview();
            // Clears the preview callback before release.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    // 切换摄像头
    private void changeCamera()
    {
        // Does nothing on a device with a single camera. The open camera must be released before
        // the other one is opened.
        if (Camera.getNumberOfCameras() > 1)
        {
            closeCamera();

            mCurrentCameraId = (mCurrentCameraId == 0) ? 1 : 0;

            openCamera();
        }
    }

    private void openCamera()
    {
        try
        {
            int cameraCount = Camera.getNumberOfCameras();
            // With no camera at all, the activity shows a toast and finishes without reporting.
            if (cameraCount == 0)
            {
                HLViewUtil.showToast(this, "未检测到摄像头");

                finish();

                return;
            }

            // Clamps the id to the last camera index. Example: with one camera, id 1 gives 1 + 1
            // >= 1, so the id becomes 0.
            if (mCurrentCameraId + 1 >= cameraCount)
            {
                mCurrentCameraId = cameraCount - 1;
            }

            // If open or any later step throws, the handler below shows a toast and finishes.
            mCamera = Camera.open(mCurrentCameraId);

            if (mCamera != null)
            {
                // The preview display must be set before startPreview.
                mCamera.setPreviewDisplay(mHolder);

                Camera.Parameters parameters = mCamera.getParameters();

                // The flash choice is reapplied on every open, so it survives a camera switch or
                // resume. A camera without a flash gets no flash mode, which it would refuse.
                List<String> flashModes = parameters.getSupportedFlashModes();
                if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                {
                    parameters.setFlashMode(isTurnOnFlash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF); // 设置闪光灯
                }

                if (mCurrentCameraId == 0 && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                {
                    // Continuous focus is set only on camera 0, and only where it is supported.
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO); // 持续对焦
                }

                // Sets the rotation requested for captured JPEGs. onPictureTaken still rotates any
                // bitmap that decodes wider than tall.
                parameters.setRotation(mCurrentCameraId == 0 ? 90 : 270);
                // Turns the preview 90 degrees to suit the portrait screen.
                mCamera.setDisplayOrientation(90);

                mCamera.setParameters(parameters);
                mCamera.startPreview();

                // Reads the zoom range after the parameters are applied, so the step matches the
                // camera that is open now.
                setupZoom(mCamera);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            HLViewUtil.showToast(this, "打开摄像头失败");

            finish(); // 退出Act
        }
    }

    //--------------------打开相册---------------//
    private void openAlbum()
    {
        // Without storage permission, it asks instead. onPermissionsGranted then calls this method
        // again under the album request code.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            EasyPermissions.requestPermissions(this, "此功能需要访问您的相册", PERMISSION_REQUEST_CODE_WRITE_FOR_ALBUM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
            startActivityForResult(intent, ALBUM_REQUEST_CODE);
        }
    }

    //---------------------缩放--------------//
    private int mMaxZoom = 0;
    private int mZoomInterval = 0;

    private void setupZoom(Camera camera)
    {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported())
        {
            mMaxZoom = parameters.getMaxZoom();

            // Example: a maximum of 60 gives a step of 4 and a maximum of 15 gives 1. A maximum
            // below 15 keeps the step at 2.
            mZoomInterval = 2;

            if (mMaxZoom >= 15)
            {
                mZoomInterval = mMaxZoom / 15;
            }
        }
    }

    /**
     * Moves the zoom one step in or out and clamps it to the range 0 to mMaxZoom. Example: at 58
     * with a maximum of 60 and a step of 4, zooming in gives 62, which is clamped to 60.
     */
    private void zoom(boolean isZoomIn, Camera camera)
    {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported())
        {
            int currentZoom = parameters.getZoom();
            int nextZoom = 0;

            if (isZoomIn)
            {
                if (currentZoom >= mMaxZoom)
                {
                    return;
                }

                nextZoom = currentZoom + mZoomInterval;

                if (nextZoom > mMaxZoom)
                {
                    nextZoom = mMaxZoom;
                }
            }
            else
            {
                if (currentZoom <= 0)
                {
                    return;
                }


                nextZoom = currentZoom - mZoomInterval;

                if (nextZoom < 0)
                {
                    nextZoom = 0;
                }
            }

            parameters.setZoom(nextZoom);
            camera.setParameters(parameters);
        }
    }

    /**
     * The finger distance at the last zoom step or at the second finger's touch-down. Pinch
     * changes are measured from it.
     */
    private float mPreSpacing = 1.0f;
    private float getFingerSpacing(MotionEvent event)
    {
        // Pointer indices 0 and 1, so the caller must make sure two pointers are present.
        int x = 0, y = 1;
        float x1 = event.getX(x) - event.getX(y);
        float y1 = event.getY(x) - event.getY(y);
        return (float)Math.sqrt(x1 * x1 + y1 * y1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only two-finger gestures are handled here; every event still goes on to super.
        if (event.getPointerCount() == 2)
        {
            float mCurSpacing = 0;
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_MOVE:
                    mCurSpacing = getFingerSpacing(event);
                    if (mCurSpacing > mPreSpacing)
                    {
                        // A step happens only when the distance has changed by more than 20
                        // pixels. The baseline is updated only after a step, so a slow pinch
                        // builds up until it crosses the threshold.
                        if ((mCurSpacing - mPreSpacing) > 20)
                        {
                            zoom(true, mCamera);

                            mPreSpacing = mCurSpacing;
                        }
                    }
                    else if (mCurSpacing < mPreSpacing)
                    {
                        if ((mPreSpacing - mCurSpacing) > 20)
                        {
                            zoom(false, mCamera);

                            mPreSpacing = mCurSpacing;
                        }
                    }
                break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Taking a fresh baseline when the second finger lands keeps the first move
                    // from counting as a jump.
                    mPreSpacing = getFingerSpacing(event);
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Stored so that openCameraWithRequestPermission can pass it to setPreviewDisplay.
        mHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Every surface change tries to open the camera. The guards make this do nothing while a
        // camera is already open.
        openCameraWithRequestPermission();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The holder is cleared first, so nothing reopens the camera until a new surface exists.
        mHolder = null;
        closeCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the result on to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms)
    {
        if (perms.contains(Manifest.permission.CAMERA))
        {
            // Granting camera permission opens the camera once a surface is there; otherwise
            // surfaceChanged opens it.
            openCameraWithRequestPermission();
        }

        // The album opens only after an album-specific request, not after the start-up request.
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_FOR_ALBUM)
        {
            openAlbum();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms)
    {
        if (perms.contains(Manifest.permission.CAMERA))
        {
            HLViewUtil.showToast(this, "请开放摄像头权限");
        }

        if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            HLViewUtil.showToast(this, "请开放读写权限");
        }

        // Any denied permission, network state included, finishes the activity. This sets no
        // callback flag, so onDestroy reports only if the flag was set earlier.
        finish();
    }
}
