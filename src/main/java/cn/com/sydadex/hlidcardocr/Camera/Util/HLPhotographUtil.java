/*
 * One Date supplies both the folder and the file name, so they always agree. The quality, 0 to
 * 100, goes straight to Bitmap.compress.
 */
package cn.com.sydadex.hlidcardocr.Camera.Util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HLPhotographUtil {
    /**
     * 照片按日期保存到相册目录（DCIM/yyyyMMdd/HHmmssSSS.jpg）
     *
     * @return 照片文件的Uri字符串，保存失败返回空串
     */
    public static String savePhoto(Bitmap bitmap, int quality) {
        Date now = new Date();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now));
        File file = new File(dir, new SimpleDateFormat("HHmmssSSS", Locale.CHINA).format(now) + ".jpg");
        // An existing folder is reused; if creating it fails, "" is returned without any write
        // being tried.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "";
        }
        // FileOutputStream replaces a file of the same name, so two saves in the same millisecond
        // leave only the later one.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            return Uri.fromFile(file).toString();
        } catch (IOException e) {
            return "";
        }
    }
}
