/*
 * Login screen whose delegate does the work: the switch toggles between code and password login,
 * tv_get_code requests an SMS code, and btn_sure logs in. Registration is opened for a result;
 * when it returns RESULT_OK under request code 1, this activity opens AddressActivity so the new
 * account can fill in its shop info.
 */
package cn.calnovo.sj.ui;

import android.content.Intent;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.LoginDelegate;

public class LoginActivity extends BaseActivity<LoginDelegate> implements View.OnClickListener {

    @Override
    protected Class<LoginDelegate> getDelegateClass() {
        return LoginDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this,
                R.id.tv_switch, R.id.tv_register, R.id.tv_get_code, R.id.btn_sure);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_switch:
                viewDelegate.switchLogin();
                break;
            case R.id.tv_register:
                viewDelegate.openRegister();
                break;
            case R.id.tv_get_code:
                viewDelegate.getCode();
                break;
            case R.id.btn_sure:
                viewDelegate.login();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new account completes its shop info next.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startActivity(new Intent(this, AddressActivity.class));
            // Finishing takes login off the back stack, so leaving the shop-info screen does not
            // land here again.
            finish();
        }
    }
}
