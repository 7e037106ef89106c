/*
 * Home screen with two tabs and a central scan button, each click handed to MainDelegate. Results
 * from screens the delegate starts are forwarded to it. The back key is first offered to the
 * delegate: super.onBackPressed runs only when delegate.onBackPressed returns true, so a false
 * return keeps the activity open.
 */
package cn.calnovo.sj.ui;

import android.content.Intent;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.MainDelegate;

public class MainActivity extends BaseActivity<MainDelegate> implements View.OnClickListener {

    @Override
    protected Class<MainDelegate> getDelegateClass() {
        return MainDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this, R.id.ll_tab0, R.id.ll_tab1, R.id.iv_tab_scan);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_tab0:
                viewDelegate.clickTabItem0();
                break;
            case R.id.ll_tab1:
                viewDelegate.clickTabItem1();
                break;
            case R.id.iv_tab_scan:
                viewDelegate.openScan();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        viewDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (viewDelegate.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
