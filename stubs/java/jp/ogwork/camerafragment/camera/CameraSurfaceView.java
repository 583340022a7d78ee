// Stand-in for the CameraFragment library (jp.ogwork.camerafragment): not served by any registry here, and the camera is a device this host does not have; the preview stays an empty surface.
package jp.ogwork.camerafragment.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

/** The preview surface. No camera is opened, so no size is ever asked for or reported. */
public class CameraSurfaceView extends SurfaceView {
    public CameraSurfaceView(Context context) {
        super(context);
    }

    public interface OnPreviewSizeChangeListener {
        Camera.Size onPreviewSizeChange(List<Camera.Size> sizes);

        void onPreviewSizeChanged(Camera.Size previewSize);
    }

    public interface OnPictureSizeChangeListener {
        Camera.Size onPictureSizeChange(List<Camera.Size> sizes);
    }
}
