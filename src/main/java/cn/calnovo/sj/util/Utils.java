/*
 * Small static helpers: the private files path, an asset copy into that folder, and a plain
 * activity start.
 */
package cn.calnovo.sj.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * The app's private files folder, where the copied fdlm.db lives.
     */
    public static String getBasePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Copies an asset into getBasePath under localName. Gives false if the copy fails.
     */
    public static boolean copyAsetsToLocal(Context context, String assetName, String localName) {
        // Try-with-resources closes both streams whether the copy succeeds or fails; an existing
        // file of the same name is truncated and overwritten.
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(new File(getBasePath(context), localName))) {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream; only len bytes of each 8 KB chunk are written,
            // since the last read usually fills part of buf.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            XLog.d("copyAsetsToLocal :" + e.getMessage());
            return false;
        }
    }

    public static void openActivity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

}
