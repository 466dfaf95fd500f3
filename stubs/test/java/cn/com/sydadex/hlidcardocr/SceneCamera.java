/*
 * Stand-in for the phone's cameras (a device), on Robolectric's camera shadow: the phone has a back
 * and a front camera, and a picture taken is the JPEG of the scene in front of them. The back camera
 * has a flash and focuses continuously for pictures (not for video); the front one has a fixed focus
 * and no flash. As the camera service does, it refuses parameters with a mode the camera does not list.
 */
package cn.com.sydadex.hlidcardocr;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@Implements(Camera.class)
public class SceneCamera extends ShadowCamera {
    private static byte[] scene = new byte[0];
    @RealObject private Camera realCamera;
    private boolean described;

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
    protected Camera.Parameters getParameters() {
        Camera.Parameters own = super.getParameters();
        if (!described) {
            described = true;
            boolean back = (int) ReflectionHelpers.getField(this, "id") == 0;
            own.set("focus-mode-values", back ? "auto,continuous-picture" : "fixed");
            own.set("focus-mode", back ? "auto" : "fixed");
            own.remove("flash-mode");
            if (back) own.set("flash-mode-values", "off,on,torch");
            if (back) own.set("flash-mode", "off");
        }
        // a copy, as the camera service hands out: changing it changes nothing until it is set
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, realCamera));
        copy.unflatten(own.flatten());
        return copy;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        if (!listed(parameters.getSupportedFlashModes(), parameters.getFlashMode())
                || !listed(parameters.getSupportedFocusModes(), parameters.getFocusMode())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    private static boolean listed(List<String> modes, String mode) {
        return mode == null || modes != null && modes.contains(mode);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(scene.clone(), realCamera);
    }
}
