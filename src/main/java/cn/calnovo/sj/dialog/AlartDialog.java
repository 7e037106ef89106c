/*
 * Builds a two-button alert dialog from fields set through chained setters before it is shown.
 * onCreateDialog reads the title, message, button texts and listeners at that moment, so the
 * setters must run before the fragment creates its dialog. Each button gets a ButtonClick wrapper,
 * which turns the dialog's click into a View.OnClickListener call with the pressed button as its
 * view.
 */
package cn.calnovo.sj.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Yes/no confirmation. Each button closes the dialog and then calls its listener, if one is set.
 */
public class AlartDialog extends DialogFragment {

    private String title;
    private String message;
    /**
     * Default labels, kept unless setCancel or setOk replaces them.
     */
    private String cancelText = "否";
    private String okText = "是";
    private View.OnClickListener cancelListener;
    private View.OnClickListener okListener;

    public static AlartDialog newDialog() {
        return new AlartDialog();
    }

    public AlartDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public AlartDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlartDialog setCancel(String text, View.OnClickListener listener) {
        cancelText = text;
        cancelListener = listener;
        return this;
    }

    public AlartDialog setOk(String text, View.OnClickListener listener) {
        okText = text;
        okListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancelText, new ButtonClick(cancelListener))
                .setPositiveButton(okText, new ButtonClick(okListener))
                .create();
    }

    /**
     * Hands a dialog button click on to a View.OnClickListener with the button as its view.
     */
    static class ButtonClick implements DialogInterface.OnClickListener {

        private final View.OnClickListener listener;

        ButtonClick(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
                // getButton(which) maps the dialog's button constant, such as BUTTON_POSITIVE, to
                // its Button view, which is what the listener receives as its view argument.
                listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        }
    }

}
