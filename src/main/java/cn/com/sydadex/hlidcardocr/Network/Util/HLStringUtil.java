/*
 * Converts between Bitmap and Base64 text through JPEG bytes, so a round trip loses alpha and some
 * detail.
 */
package cn.com.sydadex.hlidcardocr.Network.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class HLStringUtil {
    /** 位图按给定质量压缩为JPEG后转为Base64，位图为空时返回空串 */
    public static String bitmap2Base64(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // NO_WRAP keeps the text on one line, without a line break every 76 characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Base64转为位图，无法解码时返回null */
    public static Bitmap base642Bitmap(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        // Invalid Base64 makes decode throw IllegalArgumentException; bytes that are not an image
        // give null.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
