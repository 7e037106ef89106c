/*
 * Password-change screen that passes clicks to its EditPwdDelegate. Back finishes the screen,
 * confirm commits the form, and the code button asks the delegate for a code.
 */
package cn.calnovo.sj.ui;

import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.EditPwdDelegate;

public class EditPwdActivity extends BaseActivity<EditPwdDelegate> implements View.OnClickListener {

    @Override
    protected Class<EditPwdDelegate> getDelegateClass() {
        return EditPwdDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        // Only these three views reach onClick, and it handles each of them.
        viewDelegate.setOnClickListener(this,
                R.id.iv_back, R.id.btn_sure, R.id.tv_get_code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_sure:
                viewDelegate.commit();
                break;
            case R.id.tv_get_code:
                    viewDelegate.getCode();
                break;
        }
    }

}
