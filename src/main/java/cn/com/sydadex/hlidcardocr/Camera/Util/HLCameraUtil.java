/*
 * Picks a preview or picture size from the camera's supported list and writes it back through
 * Camera.Parameters. Both public methods share suitableSize and leave the camera untouched when it
 * returns null.
 */
package cn.com.sydadex.hlidcardocr.Camera.Util;

import android.hardware.Camera;

import java.util.List;

/**
 * 按预览区域大小选择相机支持的尺寸：宽高比最接近的尺寸中取最大的一个
 */
public class HLCameraUtil {
    public static void setBoundingSuitableCameraPreviewSize(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = suitableSize(parameters.getSupportedPreviewSizes(), width, height);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
        }
    }

    public static void setBoundingSuitableCameraPictureSize(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = suitableSize(parameters.getSupportedPictureSizes(), width, height);
        if (size != null) {
            parameters.setPictureSize(size.width, size.height);
            camera.setParameters(parameters);
        }
    }

    private static Camera.Size suitableSize(List<Camera.Size> sizes, int width, int height) {
        // Null or empty lists and non-positive view sizes give null, so nothing is set.
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        // 相机尺寸以横向为准
        float target = (float) Math.max(width, height) / Math.min(width, height);
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (best == null || isBetter(size, best, target)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Ratios within 0.01 of each other count as equal, and then the larger area wins. With target
     * 1.78, 1280x720 beats 1024x768 (1.33), and 1920x1080 beats 1280x720 on area.
     */
    private static boolean isBetter(Camera.Size size, Camera.Size than, float target) {
        float diff = Math.abs((float) size.width / size.height - target);
        float thanDiff = Math.abs((float) than.width / than.height - target);
        if (Math.abs(diff - thanDiff) > 0.01f) {
            return diff < thanDiff;
        }
        return size.width * size.height > than.width * than.height;
    }
}
