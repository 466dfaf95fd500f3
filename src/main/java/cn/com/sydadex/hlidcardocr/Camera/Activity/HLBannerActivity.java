/*
 * Shows a four-image banner that scrolls by itself before the face photo is taken, then passes the
 * caller's camera settings on to HLNormalPhotographActivity. onCreate builds the pager and its row
 * of dots, starts a Timer that posts a scroll message every three seconds through a Handler
 * holding the activity weakly, and copies the launch extras into fields. Dragging the pager pauses
 * those scroll messages, and onPageSelected keeps the dot row in step with the page. The start
 * button forwards the stored extras and finishes this screen, while Back reports EXIT to the SDK
 * entry point.
 */
package cn.com.sydadex.hlidcardocr.Camera.Activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.sydadex.hlidcardocr.Camera.Model.HLBannerAdapter;
import cn.com.sydadex.hlidcardocr.Camera.Util.HLViewUtil;
import cn.com.sydadex.hlidcardocr.HLIdCardOcr;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardResultCode;
import cn.com.sydadex.hlidcardocr.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Banner界面，在用户拍摄人脸照片前展示
 */
public class HLBannerActivity extends AppCompatActivity {

    /**
     * Message code the timer posts to move one page forward; the handler ignores any other code.
     */
    private final static int HL_MSG_BANNER_SCROLL = 0x83;

    private ViewPager mViewPager;
    private LinearLayout mPageControl;

    /**
     * One page and one dot are created per entry, so this length (4) is the page count used by the
     * modulo arithmetic below.
     */
    private int[] mViewRes = {R.drawable.hl_banner_1, R.drawable.hl_banner_2, R.drawable.hl_banner_3, R.drawable.hl_banner_4};
    private ArrayList<ImageView> mImageViewList;

    /**
     * Dot index (0..3) currently shown as the selected page, kept so the next selection can
     * re-enable it.
     */
    private int mPrePosition = 0;

    /**
     * Set on the UI thread while the user drags, and read on the Timer thread to skip posting
     * scroll messages.
     */
    private boolean mPause;
    private Timer mTimer;
    private HLHandler mHandler;

    private int mCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int mShouldSavePhoto;
    private int mShouldDealPhoto;
    private String mTip = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the layout is inflated.
        setTheme(R.style.NoActionBarTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hl_activity_banner);

        // The pager must exist before the timer's first message reaches scrollToNext; setupData
        // only fills fields that are read later, when the button is clicked.
        setupUI();
        setupTimer();
        setupData();
    }

    private void setupUI() {
        mViewPager = findViewById(R.id.hl_banner_view_pager);
        //UI填充
        mPageControl = findViewById(R.id.hl_banner_page_control);
        mImageViewList = new ArrayList<>();
        ImageView imageView;
        View view;

        for (int i = 0; i < mViewRes.length; i++) {
            //轮播图
            imageView = new ImageView(this);
            imageView.setBackgroundResource(mViewRes[i]);
            mImageViewList.add(imageView);
            //页码
            view = new View(this);
            view.setBackgroundResource(R.drawable.hl_selector_banner_page_control);
            // 8 dp in pixels serves as both the dot size and the gap between dots.
            int pointWidth = HLViewUtil.dp2px(this, 8.0f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pointWidth, pointWidth);
            // Only dots after the first get a start margin, so gaps fall between dots. The first
            // dot starts disabled, matching mPrePosition 0, because disabled marks the current
            // page.
            if (i != 0) {
                params.setMarginStart(pointWidth);
            } else {
                view.setEnabled(false);
            }
            mPageControl.addView(view, params);
        }

        mViewPager.setAdapter(new HLBannerAdapter(mImageViewList));
        // Starts near the middle of the index range, rounded down to a multiple of the page count
        // so the start maps to page 0: 1073741823 minus (1073741823 % 4 = 3) gives 1073741820,
        // leaving room to swipe either way.
        int firstItem = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % mImageViewList.size();
        mViewPager.setCurrentItem(firstItem);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // DRAGGING pauses auto-scroll, and IDLE or SETTLING resume it, so a timer tick
                // never moves the page under the user's finger.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        mPause = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        mPause = false;
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Folds the large pager index back to a dot index; for example, 1073741821 % 4 = 1
                // selects the second dot.
                position %= mImageViewList.size();
                // The old dot is re-enabled before the new one is disabled, so reselecting the
                // same page still leaves its dot disabled.
                mPageControl.getChildAt(mPrePosition).setEnabled(true);
                mPageControl.getChildAt(position).setEnabled(false);
                mPrePosition = position;
            }

        });

        //用户开始拍摄人脸图片
        findViewById(R.id.hl_banner_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), HLNormalPhotographActivity.class);
                // NEW_TASK is set because the activity is started from the application context,
                // not from this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra(HLNormalPhotographActivity.CAMERA_TYPE_KEY, mCameraType);
                intent.putExtra(HLNormalPhotographActivity.SHOULD_SAVE_PHOTO_KEY, mShouldSavePhoto);
                intent.putExtra(HLNormalPhotographActivity.SHOULD_DEAL_PHOTO_KEY, mShouldDealPhoto);
                intent.putExtra(HLNormalPhotographActivity.TIP_FACE_KEY, mTip);

                startActivity(intent);
                // Finishing removes the banner, so Back on the photograph screen does not return
                // here.
                finish();
            }
        });
    }

    private void setupTimer() {
        mHandler = new HLHandler(this);
        mTimer = new Timer();
        
        TimerTask task = new TimerTask() {
            
            @Override
            public void run() {
                // This runs on the Timer's background thread; the handler was created on the main
                // thread in onCreate, so scrolling happens there.
                if (!mPause) {
                    mHandler.sendEmptyMessage(HL_MSG_BANNER_SCROLL);
                }
            }
        };

        //3秒后开始执行，每3秒执行一次
        mTimer.schedule(task, 3000, 3000);
    }

    private void setupData() {
        // Missing extras default to the front camera and to 1 (on) for both flags; the flags are
        // 1/0 ints as put by HLIdCardOcr.startTakeFacePhoto.
        mCameraType = getIntent().getIntExtra(HLNormalPhotographActivity.CAMERA_TYPE_KEY, Camera.CameraInfo.CAMERA_FACING_FRONT);
        mShouldSavePhoto = getIntent().getIntExtra(HLNormalPhotographActivity.SHOULD_SAVE_PHOTO_KEY, 1);
        mShouldDealPhoto = getIntent().getIntExtra(HLNormalPhotographActivity.SHOULD_DEAL_PHOTO_KEY, 1);
        mTip = getIntent().getStringExtra(HLNormalPhotographActivity.TIP_FACE_KEY);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks after the screen is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Requiring repeat count 0 reports EXIT only once when Back is held; super still handles
        // the key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            HLIdCardOcr.getInstance().takeFaceComplete(HLIdCardResultCode.EXIT, null, null, null);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void scrollToNext() {
        // Each tick moves one index forward; the modulo in onPageSelected maps it back onto the
        // four pages.
        int next = mViewPager.getCurrentItem() + 1;
        mViewPager.setCurrentItem(next);
    }

    /**
     * Static, with only a weak reference, so queued messages do not keep a destroyed activity
     * alive.
     */
    private static class HLHandler extends Handler {

        private WeakReference<HLBannerActivity> mWeakInstance;

        private HLHandler(HLBannerActivity activity) {
            mWeakInstance = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The reference is cleared once the activity is garbage collected; the message is then
            // dropped.
            HLBannerActivity activity = mWeakInstance.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case HL_MSG_BANNER_SCROLL:
                    activity.scrollToNext();
                    break;
                default:
                    break;
            }
        }
    }
}
