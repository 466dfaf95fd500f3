/*
 * Reuses a fixed list of ImageViews across Integer.MAX_VALUE pages. instantiateItem detaches a
 * view from its old parent before adding it, and destroyItem leaves views attached. With 3 images,
 * page 7 shows image 7 % 3 = 1.
 */
package cn.com.sydadex.hlidcardocr.Camera.Model;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 循环轮播的Banner适配器：页数近似无限，第position页显示第position % size张图片
 */
public class HLBannerAdapter extends PagerAdapter {
    /**
     * The caller's list itself is kept, not a copy; an empty list makes position % size throw
     * ArithmeticException.
     */
    private final ArrayList<ImageView> mImageViewList;

    public HLBannerAdapter(ArrayList<ImageView> imageViewList) {
        mImageViewList = imageViewList;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = mImageViewList.get(position % mImageViewList.size());
        // 同一张图片可能仍在相邻页上，先从原父布局移除
        if (imageView.getParent() != null) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        }
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // 图片会被循环复用，在instantiateItem中移除
    }
}
