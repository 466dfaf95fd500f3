/*
 * Fills the view with opaque black, cuts a circular hole centred on the inflated circle container
 * view, and draws a white ring just outside the hole. setTip writes into the layout's tip text
 * view. onMeasure caches the size used for the black fill. onDraw wraps drawContainerCircle in an
 * offscreen layer so the CLEAR-mode circle leaves a transparent hole over whatever lies beneath.
 */
package cn.com.sydadex.hlidcardocr.Camera.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.sydadex.hlidcardocr.Camera.Util.HLViewUtil;
import cn.com.sydadex.hlidcardocr.R;

/**
 * 黑色遮罩, 中间圆形区域镂空并带白色圆环
 */
public class HLNormalPhotographMaskView extends LinearLayout {
    private TextView mTipTv;
    private View mCircleContainerView;
    private final Paint mPaint;
    /**
     * Stroke paint for the white ring; its 8px stroke is centred on the ring radius.
     */
    private Paint mProgressBgPaint;;
    private int mMeasuredHeight;
    private int mMeasuredWidth;


    public HLNormalPhotographMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.hl_view_normal_photograph_mask, this);
        mTipTv = view.findViewById(R.id.tv_normal_photograph_tip);
        mCircleContainerView = view.findViewById(R.id.v_circle_container);
        setWillNotDraw(false);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#000000"));

        //空心圆画笔
        mProgressBgPaint = new Paint();
        //设置空心
        mProgressBgPaint.setStyle(Paint.Style.STROKE);
        //设置空心边框
        mProgressBgPaint.setStrokeWidth(8);
        //设置抗锯齿
        mProgressBgPaint.setAntiAlias(true);
        //设置颜色
        mProgressBgPaint.setColor(Color.parseColor("#ffffff"));
    }


    public void setTip(String tip) {
        if (mTipTv != null) {
            // A null tip is shown as an empty string.
            mTipTv.setText(tip == null ? "" : tip);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.mMeasuredWidth = getMeasuredWidth();
        this.mMeasuredHeight = getMeasuredHeight();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        drawContainerCircle(canvas);
        canvas.restoreToCount(saveCount);
    }


    /**
     * 绘制空心圆遮罩
     */
    private void drawContainerCircle(Canvas canvas) {
        canvas.drawRect(0, 0, mMeasuredWidth, mMeasuredHeight, mPaint);
        final float containerWidth = mCircleContainerView.getWidth();
        final float containerHeight = mCircleContainerView.getHeight();
        // Keeps 20dp of margin on each side, then takes the smaller of that width and the
        // container height; e.g. width 1080px at density 3 gives 960, and with height 800 the
        // diameter is 800.
        final float calWidth = containerWidth - HLViewUtil.dp2px(getContext(), 20) * 2;
        float circleWidth = calWidth > containerHeight ? containerHeight : calWidth;

        // Centre of the container in this view's coordinates, since getX and getY are relative to
        // the parent.
        float containerX = containerWidth / 2 + mCircleContainerView.getX();
        float containerY = containerHeight / 2 + mCircleContainerView.getY();
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPaint.setAntiAlias(true);
        canvas.drawCircle(containerX, containerY, circleWidth / 2, mPaint);
        // Clearing the mode lets the next call's black fill paint normally; the ring at radius
        // plus 10 with an 8px stroke spans 6 to 14px outside the hole's edge.
        mPaint.setXfermode(null);
        canvas.drawCircle(containerX, containerY, circleWidth / 2 + 10, mProgressBgPaint);
    }

}
