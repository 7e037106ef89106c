/*
 * Outbound scanning screen run by WareScanDelegate, with back and torch controls routed through
 * onClick. Unlike ScanActivity, it handles no activity results. onDestroy calls the delegate's
 * bmClose after the framework's teardown, so cleanup happens once the screen is destroyed.
 */
package cn.calnovo.sj.wareui;

import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.wareui.delegate.WareScanDelegate;

public class WareScanActivity extends BaseActivity<WareScanDelegate> implements View.OnClickListener {

    @Override
    protected Class<WareScanDelegate> getDelegateClass() {
        return WareScanDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this, R.id.iv_back, R.id.iv_light);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_light:
                viewDelegate.clickLight();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewDelegate.bmClose();
    }

}
