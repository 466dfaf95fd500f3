/*
 * Caches the display's pixel width, height and density in static fields, which stay zero until
 * initialize is called with a context.
 */
package com.pelronor.hybird.module.mdFace.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸信息
 */
public class Screen {
    public static int mWidth;
    public static int mHeight;
    public static float densityDpi;

    public static void initialize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
    }
}
