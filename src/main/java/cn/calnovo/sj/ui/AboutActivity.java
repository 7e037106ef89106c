/*
 * About screen that forwards clicks to its AboutDelegate. The back button finishes the screen and
 * the confirm button asks the delegate to log out.
 */
package cn.calnovo.sj.ui;

import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.AboutDelegate;

public class AboutActivity extends BaseActivity<AboutDelegate> implements View.OnClickListener {

    @Override
    protected Class<AboutDelegate> getDelegateClass() {
        return AboutDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        // Calls the base first, then registers both buttons on this one handler.
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this,
                R.id.btn_sure, R.id.iv_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_sure:
                viewDelegate.logout();
                break;
        }
    }

}
