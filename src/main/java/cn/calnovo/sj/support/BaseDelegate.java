/*
 * Base for view delegates. It adds helpers that find a TextView by id, plus the current user's
 * type read from shared preferences, and each subclass supplies its layout id.
 */
package cn.calnovo.sj.support;

import android.widget.TextView;

import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.kymjs.frame.view.AppDelegate;

public abstract class BaseDelegate extends AppDelegate {

    public void setTvString(int ids, String str) {
        TextView textView = get(ids);
        textView.setText(str);
    }

    /**
     * Returns the text without surrounding whitespace.
     */
    public String getTvString(int ids) {
        TextView textView = get(ids);
        return textView.getText().toString().trim();
    }

    public String getCurrentUser() {
        return SharedPreferencesUtil.getString(getActivity(), "type");
    }

    @Override
    public abstract int getRootLayoutId();

}
