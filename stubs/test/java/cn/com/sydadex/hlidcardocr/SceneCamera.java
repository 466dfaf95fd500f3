/*
 * Stand-in for the phone's cameras (a device), on Robolectric's camera shadow: the phone has a back
 * and a front camera, and a picture taken is the JPEG of the scene in front of them.
 */
package cn.com.sydadex.hlidcardocr;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class SceneCamera extends ShadowCamera {
    private static byte[] scene = new byte[0];
    @RealObject private Camera realCamera;

    /** Puts the cameras in the phone with this scene (a JPEG) in front of them. */
    public static void install(byte[] jpeg) {
        scene = jpeg;
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(scene.clone(), realCamera);
    }
}
