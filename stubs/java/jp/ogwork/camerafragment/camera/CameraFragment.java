// Stand-in for the CameraFragment library (jp.ogwork.camerafragment): not served by any registry here, and the camera is a device this host does not have; the preview stays an empty surface.
package jp.ogwork.camerafragment.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/** A frame holding the preview surface; the listeners are kept for a camera that never opens here. */
public class CameraFragment extends Fragment {
    private CameraSurfaceView surfaceView;
    private CameraSurfaceView.OnPreviewSizeChangeListener onPreviewSizeChangeListener;
    private CameraSurfaceView.OnPictureSizeChangeListener onPictureSizeChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        surfaceView = new CameraSurfaceView(getActivity());
        frame.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return frame;
    }

    public void setOnPreviewSizeChangeListener(CameraSurfaceView.OnPreviewSizeChangeListener listener) {
        onPreviewSizeChangeListener = listener;
    }

    public void setOnPictureSizeChangeListener(CameraSurfaceView.OnPictureSizeChangeListener listener) {
        onPictureSizeChangeListener = listener;
    }

    public Camera.Size choosePreviewSize(List<Camera.Size> sizes, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        return chooseSize(sizes, minWidth, minHeight, maxWidth, maxHeight);
    }

    public Camera.Size choosePictureSize(List<Camera.Size> sizes, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        return chooseSize(sizes, minWidth, minHeight, maxWidth, maxHeight);
    }

    /** The largest size that fits the bounds, upright or turned (camera sizes are landscape); null if none does. */
    private static Camera.Size chooseSize(List<Camera.Size> sizes, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            boolean fits = fits(size.width, size.height, minWidth, minHeight, maxWidth, maxHeight)
                    || fits(size.height, size.width, minWidth, minHeight, maxWidth, maxHeight);
            if (fits && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }

    private static boolean fits(int width, int height, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        return width >= minWidth && height >= minHeight && width <= maxWidth && height <= maxHeight;
    }

    /** Sizes the preview surface, centred in its frame. */
    public void setLayoutBounds(int width, int height) {
        if (surfaceView != null) {
            surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        }
    }
}
