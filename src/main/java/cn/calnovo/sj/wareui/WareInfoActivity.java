/*
 * Warehouse detail form backed by WareInfoDelegate. The back arrow finishes the screen and
 * btn_sure hands submission to the delegate; the activity sets no result itself.
 */
package cn.calnovo.sj.wareui;

import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.wareui.delegate.WareInfoDelegate;

public class WareInfoActivity extends BaseActivity<WareInfoDelegate> implements View.OnClickListener {

    @Override
    protected Class<WareInfoDelegate> getDelegateClass() {
        return WareInfoDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this, R.id.iv_back, R.id.btn_sure);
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
        }
    }

}
