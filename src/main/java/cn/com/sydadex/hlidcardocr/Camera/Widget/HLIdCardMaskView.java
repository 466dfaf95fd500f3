/*
 * Draws a translucent dark overlay across the whole view and cuts a transparent hole where the
 * card-border ImageView from the inflated layout sits. onMeasure caches the view size that onDraw
 * fills. onDraw then reads the image view's current bounds into a shared HLRect, which
 * getRectangleRect returns. Its values therefore reflect only the most recent draw. showFront only
 * swaps which border drawable that image view shows.
 */
package cn.com.sydadex.hlidcardocr.Camera.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.com.sydadex.hlidcardocr.Camera.Model.HLRect;
import cn.com.sydadex.hlidcardocr.R;

/**
 * 半透明遮罩, 身份证边框区域镂空
 */
public class HLIdCardMaskView extends FrameLayout {
    /**
     * Rewritten on every onDraw with the image view's bounds and handed out by reference, so
     * callers see the latest drawn hole rather than a snapshot.
     */
    private HLRect mHlRect;
    private final Paint mPaint;
    private ImageView mImageView;
    private int mMeasuredHeight;
    private int mMeasuredWidth;


    public HLIdCardMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.hl_view_id_card_mask, this);
        mImageView = view.findViewById(R.id.image_view_id_card_rect);
        setWillNotDraw(false);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#44000000"));
        mHlRect = new HLRect();
    }

    public void showFront(boolean front) {
        if (mImageView != null) {
            mImageView.setImageResource(front ? R.drawable.hl_camera_id_card_border_front : R.drawable.hl_camera_id_card_border_back);
        }
    }

    public HLRect getRectangleRect() {
        return mHlRect;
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
        // Drawing into an offscreen layer makes the CLEAR pass erase only this layer's dim fill,
        // leaving a transparent window once the layer is composited back.
        final int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawRect(0, 0, mMeasuredWidth, mMeasuredHeight, mPaint);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mHlRect.width = mImageView.getWidth();
        mHlRect.height = mImageView.getHeight();
        mHlRect.x = (int)mImageView.getX();
        mHlRect.y = (int)mImageView.getY();
        final int radius = dp2px(8);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The hole is inset 3px on each side with 8dp corners; e.g. a 600px-wide image at
            // x=100 clears x from 103 to 697.
            canvas.drawRoundRect(mHlRect.x+3, mHlRect.y, mHlRect.x + mHlRect.width-3, mHlRect.y + mHlRect.height, radius, radius, mPaint);
        } else {
            canvas.drawRect(mHlRect.x, mHlRect.y, mHlRect.x + mHlRect.width, mHlRect.y + mHlRect.height, mPaint);
        }
        // Resetting the mode lets the next onDraw paint the dim fill normally instead of clearing
        // it.
        mPaint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }
    private int dp2px(final float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 8dp at density 2.75 gives 22.5, which
        // becomes 22.
        return (int)(dpValue * scale + 0.5f);
    }

}
