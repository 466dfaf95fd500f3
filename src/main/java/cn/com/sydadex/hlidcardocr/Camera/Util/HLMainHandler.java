/*
 * One static Handler on the main looper serves every caller; posted runnables run later, in the
 * order they were posted.
 */
package cn.com.sydadex.hlidcardocr.Camera.Util;

import android.os.Handler;
import android.os.Looper;

public class HLMainHandler {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /** 在主线程执行：已在主线程时直接执行 */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HANDLER.post(runnable);
        }
    }
}
