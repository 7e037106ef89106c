/*
 * Sale confirmation screen: btn_sure hands the submission to SuccessDelegate. The back arrow
 * finishes without a result, which ScanActivity treats as not confirmed and ignores.
 */
package cn.calnovo.sj.ui;

import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.SuccessDelegate;

public class SuccessActivity extends BaseActivity<SuccessDelegate> implements View.OnClickListener {

    @Override
    protected Class<SuccessDelegate> getDelegateClass() {
        return SuccessDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this, R.id.btn_sure, R.id.iv_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sure:
                viewDelegate.commit();
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
