/*
 * Warehouse agent list drawn by WareAgentsDelegate. The activity binds only the back arrow, whose
 * click finishes it, and any other id reaching onClick falls through the switch unhandled.
 */
package cn.calnovo.sj.wareui;

import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.wareui.delegate.WareAgentsDelegate;

public class WareAgentsActivity extends BaseActivity<WareAgentsDelegate> implements View.OnClickListener {

    @Override
    protected Class<WareAgentsDelegate> getDelegateClass() {
        return WareAgentsDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this, R.id.iv_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

}
