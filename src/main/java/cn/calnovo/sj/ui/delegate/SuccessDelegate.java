/*
 * Confirms the sale of one item: initWidget reads the id, typeid, color and name extras and shows
 * color and name joined with no separator, and commit sends id and typeid with the stored token,
 * finishing with RESULT_OK on success.
 */
package cn.calnovo.sj.ui.delegate;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.kymjs.frame.view.AppDelegate;

public class SuccessDelegate extends AppDelegate {

    /**
     * Set in initWidget, so commit relies on it having run; a missing extra leaves the field null.
     */
    private String id, typeid;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_success;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        Intent intent = getActivity().getIntent();
        id = intent.getStringExtra("id");
        typeid = intent.getStringExtra("typeid");
        String color = intent.getStringExtra("color");
        String name = intent.getStringExtra("name");
        // If either extra is absent, string concatenation shows it as null.
        setTvString(R.id.tv_name, color + name);
    }

    private void setTvString(int ids, String string) {
        TextView textView = get(ids);
        textView.setText(string);
    }

    public void commit() {
        ApiManager.getInstance().saleone(SharedPreferencesUtil.getString(getActivity(), "token"), id, typeid)
                .subscribe(new HttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        // RESULT_OK tells the calling screen the sale went through.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }

                    @Override
                    public void onMessage(String msg) {
                        // Server messages are shown as a toast.
                        toast(msg);
                    }
                });
    }
}
