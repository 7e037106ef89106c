/*
 * Profile screen that routes six bound controls to UserInfoDelegate: back, about, store info,
 * feedback list, password change and profile edit. The edit entry opens AddressActivity for a
 * result, with edit and muid extras. Only a RESULT_OK under request code 1 reloads the profile
 * through initData, so a cancelled edit leaves the shown profile as it was.
 */
package cn.calnovo.sj.ui;

import android.content.Intent;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.UserInfoDelegate;

public class UserInfoActivity extends BaseActivity<UserInfoDelegate> implements View.OnClickListener {

    @Override
    protected Class<UserInfoDelegate> getDelegateClass() {
        return UserInfoDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this,
                R.id.iv_back, R.id.tv_about, R.id.tv_store_info, R.id.tv_feedback, R.id.tv_edit_pwd, R.id.tv_edit);
    }

    @Override
    public void onClick(View v) {
        // Ids not bound in bindEvenListener never arrive here, so the switch needs no default.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_about:
                viewDelegate.openAbout();
                break;
            case R.id.tv_store_info:
                viewDelegate.openStoreinfo();
                break;
            case R.id.tv_feedback:
                viewDelegate.openFeedbackList();
                break;
            case R.id.tv_edit_pwd:
                viewDelegate.openEditPwd();
                break;
            case R.id.tv_edit:
                viewDelegate.openEdit();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edit screen returns RESULT_OK after saving, so the profile is loaded again.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            viewDelegate.initData();
        }
    }
}
