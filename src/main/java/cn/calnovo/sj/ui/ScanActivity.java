/*
 * Scanning screen whose work lives in ScanDelegate; the activity binds the torch icon and the back
 * arrow and routes their clicks. A RESULT_OK under request code 1 is passed up with setResult
 * before finishing, so the caller of this screen also sees RESULT_OK. Any other result is ignored
 * here.
 */
package cn.calnovo.sj.ui;

import android.content.Intent;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.ScanDelegate;

public class ScanActivity extends BaseActivity<ScanDelegate> implements View.OnClickListener {

    @Override
    protected Class<ScanDelegate> getDelegateClass() {
        return ScanDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this, R.id.iv_light, R.id.iv_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_light:
                viewDelegate.clickLight();
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sale confirmed in SuccessActivity is handed on so the home screen reloads.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate's bmClose runs last, after the framework's own teardown.
        viewDelegate.bmClose();
    }
}
