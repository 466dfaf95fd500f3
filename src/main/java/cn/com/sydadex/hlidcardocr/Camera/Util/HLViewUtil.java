/*
 * Converts dp to pixels and shows toasts from any thread.
 */
package cn.com.sydadex.hlidcardocr.Camera.Util;

import android.content.Context;
import android.widget.Toast;

public class HLViewUtil {
    public static int dp2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 is 27.5 + 0.5 = 28
        // px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 可在任意线程调用，提示在主线程显示 */
    public static void showToast(final Context context, final String text) {
        HLMainHandler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
