package cn.calnovo.sj.util;

import android.graphics.Bitmap;

public class BitmapUtil {

    private static final int MAX_SIDE = 1024;

    /**
     * Scales a photo down so its longer side is at most MAX_SIDE px, keeping the aspect ratio, so
     * the JPEG written from it is smaller. A photo already small enough is returned as it is.
     */
    public static Bitmap doCompressImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int side = Math.max(width, height);
        if (side <= MAX_SIDE) {
            return bitmap;
        }
        float scale = (float) MAX_SIDE / side;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        bitmap.recycle();
        return scaled;
    }

}
