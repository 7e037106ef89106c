package cn.calnovo.sj.util;

import android.os.Environment;

import java.io.File;

/**
 * New photo files in the app's own folder on external storage, which needs no storage permission
 * and lies inside the FileProvider's external-path.
 */
public class FileStorage {

    private final File dir;

    public FileStorage() {
        dir = new File(Environment.getExternalStorageDirectory(), "Android/data/cn.calnovo.sj/files/Pictures");
        dir.mkdirs();
    }

    /**
     * A new, not yet existing file for a camera photo, named by the current time.
     */
    public File createIconFile() {
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * A new, not yet existing file for a cropped photo.
     */
    public File createCropFile() {
        return new File(dir, "CROP_" + System.currentTimeMillis() + ".jpg");
    }

}
