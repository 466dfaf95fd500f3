/*
 * Decodes a content Uri into a Bitmap in a single call.
 */
package cn.com.sydadex.hlidcardocr.Camera.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class HLAlbumUtil {
    /** 读取相册选中的图片，无法读取时返回null */
    public static Bitmap getPhoto(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Null also comes back when no stream opens or the data is not an image; the stream is
            // closed either way.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
