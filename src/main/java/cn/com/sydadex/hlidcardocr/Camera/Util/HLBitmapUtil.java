/*
 * Rotates a bitmap through a Matrix and returns the result.
 */
package cn.com.sydadex.hlidcardocr.Camera.Util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class HLBitmapUtil {
    /** 按角度顺时针旋转位图 */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter=true smooths the rotated pixels; a 90 or 270 degree turn swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
