/*
 * Screen whose view is built by CarListDelegate. Only iv_back is bound to this listener, so any
 * click reaching onClick finishes the activity without checking the view id.
 */
package cn.calnovo.sj.ui;

import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.CarListDelegate;

public class CarListActivity extends BaseActivity<CarListDelegate> implements View.OnClickListener {

    @Override
    protected Class<CarListDelegate> getDelegateClass() {
        return CarListDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this, R.id.iv_back);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
