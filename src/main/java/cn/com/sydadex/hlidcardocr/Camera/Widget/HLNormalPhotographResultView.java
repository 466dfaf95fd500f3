/*
 * Shows a captured photo with a retake button and a replace button, and reports the outcome to a
 * listener. setPhoto stores the bitmap and its base64 form, and setNeedToDealPhoto decides whether
 * the replace button delivers the photo at once or first sends it to replaceBg. On a successful
 * request the returned image replaces the shown photo and the button switches to 确定, so the next
 * press delivers it. On failure, replaceFailed and a toast report the problem. Both buttons stay
 * disabled while a request is in flight, and all UI changes are posted to the main thread.
 */
package cn.com.sydadex.hlidcardocr.Camera.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.sydadex.hlidcardocr.Camera.Util.HLMainHandler;
import cn.com.sydadex.hlidcardocr.Camera.Util.HLViewUtil;
import cn.com.sydadex.hlidcardocr.IdCardOcr.HLIdCardResultCode;
import cn.com.sydadex.hlidcardocr.Network.HLNetworkUtils;
import cn.com.sydadex.hlidcardocr.Network.Result.HLNetworkResult;
import cn.com.sydadex.hlidcardocr.Network.Result.HLReplaceBgResult;
import cn.com.sydadex.hlidcardocr.Network.Util.HLStringUtil;
import cn.com.sydadex.hlidcardocr.R;

public class HLNormalPhotographResultView extends LinearLayout implements View.OnClickListener {
    //region field
    private ImageView mIv;
    private Button mRetakeBtn;
    private Button mReplaceBtn;
    /**
     * Photo handed to replaceComplete; it starts as the photo from setPhoto and is swapped for the
     * server's image after a successful request.
     */
    private Bitmap mDealtPhoto;
    private String mPhotoBase64String;
    /**
     * When true, the replace button delivers mDealtPhoto without a request. It defaults to false,
     * so a request is made unless setNeedToDealPhoto(false) is called or a replace has already
     * succeeded.
     */
    private boolean mIsDealtPhoto = false;
    private FrameLayout mContainerV;
    private Context mContext;
    private HLNormalPhotographResultViewListener mListener;
    private HLNetworkUtils mNetworkUtils;
    //endregion

    public HLNormalPhotographResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // setupUI finds the children inside it.
        setupUI(LayoutInflater.from(context).inflate(R.layout.hl_view_normal_photograph_result, this));
        mNetworkUtils = new HLNetworkUtils(context);
        mContext = context;
    }

    //region public method
    public void setListener(HLNormalPhotographResultViewListener listener) {
        mListener = listener;
    }

    public void setPhoto(Bitmap photo) {
        mIv.setImageBitmap(photo);
        // The replace request sends this string, so setPhoto must be called before the replace
        // button is pressed. Until a replace succeeds, the photo itself is the one delivered.
        mPhotoBase64String = HLStringUtil.bitmap2Base64(photo, 80);
        mDealtPhoto = photo;
    }

    /**
     * Passing false makes the replace button skip the server call and deliver the photo directly.
     */
    public void setNeedToDealPhoto(boolean needToDeal) {
        mIsDealtPhoto = !needToDeal;
        // The label tells the user what the press will do: 处理照片 starts processing, 确定 delivers the
        // photo.
        mReplaceBtn.setText(needToDeal ? "处理照片" : "确定");
        if (!needToDeal) {
            mIsDealtPhoto = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Keeps the container at a 3:4 width-to-height ratio; for example, a height of 800 gives a
        // width of 600. The height is only known after layout.
        int width = mContainerV.getHeight() * 3 / 4;
        ViewGroup.LayoutParams layoutParams = mContainerV.getLayoutParams();
        layoutParams.width = width;
        mContainerV.setLayoutParams(layoutParams);
    }
    //endregion

    //region init
    private void setupUI(View view) {
        mContainerV = view.findViewById(R.id.v_normal_photo_container);
        mIv = view.findViewById(R.id.iv_normal_photo);
        mRetakeBtn = view.findViewById(R.id.btn_normal_photo_retake);
        mRetakeBtn.setOnClickListener(this);
        mReplaceBtn = view.findViewById(R.id.btn_normal_photo_replace);
        mReplaceBtn.setOnClickListener(this);
    }
    //endregion

    //region OnClickListener
    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Both buttons share this listener, so the press is dispatched by view id.
        if (R.id.btn_normal_photo_retake == id) {
            if (null != mListener) {
                mListener.retakeBtnDidClicked();
            }
        } else if (R.id.btn_normal_photo_replace == id) {
            if (mIsDealtPhoto) {
                if (null != mListener) {
                    mListener.replaceComplete(mDealtPhoto);
                }
            } else {
                // Disabling first keeps a second tap from starting another request while this one
                // runs.
                disableUserClick();
                mNetworkUtils.replaceBg(mPhotoBase64String, new HLNetworkUtils.SoapListener<HLReplaceBgResult>() {
                    @Override
                    public void onSuccess(HLNetworkResult<HLReplaceBgResult> response) {
                        // Only a resultFlag of "1" counts as success; any other value shows
                        // resultMsg and reports FAILED.
                        if ("1".equals(response.resultData.resultFlag)) {
                            mDealtPhoto = HLStringUtil.base642Bitmap(response.resultData.resultImage);
                            mIsDealtPhoto = true;
                            // Posting keeps the view update on the main thread, whatever thread
                            // runs the callback.
                            HLMainHandler.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    mIv.setImageBitmap(mDealtPhoto);
                                }
                            });
                        } else {
                            HLViewUtil.showToast(mContext, "照片处理失败：" + response.resultData.resultMsg);
                            failedCallBack(HLIdCardResultCode.FAILED);
                        }
                        // This runs after mIsDealtPhoto is set, so the re-enabled button reads 确定
                        // on success and the next press calls replaceComplete.
                        enableUserClick();
                    }

                    @Override
                    public void onFailure(HLIdCardResultCode code, @Nullable Exception error) {
                        // mIsDealtPhoto is unchanged here, so the button returns to 处理照片 and a new
                        // press retries the request.
                        enableUserClick();
                        failedCallBack(code);
                        // Codes without a case, SUCCEED and EXIT, show no toast.
                        switch (code) {
                            case FAILED:
                                HLViewUtil.showToast(mContext, "照片处理失败");
                                break;
                            case PARSE_SERVER_DATA_FAILED:
                                HLViewUtil.showToast(mContext, "解析数据出错");
                                break;
                            case NETWORK_DISCONNECTED:
                                HLViewUtil.showToast(mContext, "网络不可用");
                                break;
                            case CONNECT_SERVER_FAILED:
                                HLViewUtil.showToast(mContext, "连接服务器失败");
                                break;
                            case SERVER_ERROR:
                                HLViewUtil.showToast(mContext, "服务器出错");
                                break;
                        }
                    }
                });
            }
        }
    }
    //endregion

    //region internal utils
    private void disableUserClick() {
        HLMainHandler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Retake is greyed and disabled, and replace shows a progress label until
                // enableUserClick runs.
                mRetakeBtn.setTextColor(getResources().getColor(R.color.hl_color_gray));
                mRetakeBtn.setEnabled(false);
                mReplaceBtn.setText("正在处理照片");
                mReplaceBtn.setEnabled(false);
            }
        });
    }

    private void enableUserClick() {
        HLMainHandler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mRetakeBtn.setTextColor(getResources().getColor(R.color.hl_color_blue));
                mRetakeBtn.setEnabled(true);
                // The label is chosen from mIsDealtPhoto at the time the runnable runs, not at the
                // time it was posted.
                if (mIsDealtPhoto) {
                    mReplaceBtn.setText("确定");
                } else {
                    mReplaceBtn.setText("处理照片");
                }
                mReplaceBtn.setEnabled(true);
            }
        });
    }

    private void failedCallBack(HLIdCardResultCode code) {
        if (null != mListener) {
            // Does nothing when no listener has been set.
            mListener.replaceFailed(code);
        }
    }
    //endregion

    //region nested class
    public interface HLNormalPhotographResultViewListener {
        void retakeBtnDidClicked();

        /**
         * Called only from a press on the replace button, never directly when a request succeeds.
         */
        void replaceComplete(Bitmap photo);

        /**
         * Receives FAILED for a rejected result, or the code passed to onFailure.
         */
        void replaceFailed(HLIdCardResultCode resultCode);
    }
    //endregion
}
