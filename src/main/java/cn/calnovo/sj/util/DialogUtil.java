package cn.calnovo.sj.util;

import android.app.Dialog;

public class DialogUtil {

    /**
     * Shows the dialog unless it is null or already showing.
     */
    public static void show(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Dismisses the dialog only when it is showing.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
