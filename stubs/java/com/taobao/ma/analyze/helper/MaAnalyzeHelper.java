/*
 * Stand-in for the Taobao MA code-scanning SDK's frame helper (not served by any registry we reach).
 * Wraps one camera preview frame in a YuvImage of the preview's size and format.
 */
package com.taobao.ma.analyze.helper;

import android.graphics.YuvImage;
import android.hardware.Camera;

public class MaAnalyzeHelper {

    public static YuvImage buildYuvImage(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        return new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);
    }
}
