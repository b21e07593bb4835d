/*
 * Holds the supported preview sizes that CameraStreamer stores from its own thread, so other
 * threads read them through a volatile field.
 */
package bririza.camerastreamer.tool;

import android.hardware.Camera;

import java.util.Collections;
import java.util.List;

/** Preview sizes of the camera that CameraStreamer opened last, in the camera's order. */
public final class CameraDetails {
    static volatile List<Camera.Size> sResolutionList = Collections.emptyList();

    public static List<Camera.Size> getResolutionList() {
        return sResolutionList;
    }
}
