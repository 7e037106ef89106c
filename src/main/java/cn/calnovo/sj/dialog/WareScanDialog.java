package cn.calnovo.sj.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

/**
 * Shown after each outbound scan: ok scans on, cancel opens the list of scanned vehicles. It can't
 * be dismissed otherwise, because scanning restarts only from a button.
 */
public class WareScanDialog extends DialogFragment {

    private View.OnClickListener cancelListener;
    private View.OnClickListener okListener;

    public static WareScanDialog newDialog() {
        WareScanDialog dialog = new WareScanDialog();
        dialog.setCancelable(false);
        return dialog;
    }

    public WareScanDialog setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public WareScanDialog setOkListener(View.OnClickListener listener) {
        okListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("扫码成功")
                .setMessage("条码已加入出库列表")
                .setNegativeButton("查看列表", new AlartDialog.ButtonClick(cancelListener))
                .setPositiveButton("继续扫描", new AlartDialog.ButtonClick(okListener))
                .create();
    }

}
