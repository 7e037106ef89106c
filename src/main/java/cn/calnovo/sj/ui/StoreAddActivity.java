/*
 * Form for adding a store. The delegate loads its data once the screen is created. After that,
 * clicks open the region dialog, fetch the current location or submit the form. Back finishes
 * without a result, so StoreInfoActivity does not reload.
 */
package cn.calnovo.sj.ui;

import android.os.Bundle;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.StoreAddDelegate;

public class StoreAddActivity extends BaseActivity<StoreAddDelegate> implements View.OnClickListener {

    @Override
    protected Class<StoreAddDelegate> getDelegateClass() {
        return StoreAddDelegate.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, once the base classes have set up the screen and registered
        // it with AppManager.
        viewDelegate.initData();
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this,
                R.id.iv_back, R.id.et_city, R.id.tv_location, R.id.btn_sure);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.et_city:
                viewDelegate.clickAreaDialog();
                break;
            case R.id.tv_location:
                viewDelegate.clickLocation();
                break;
            case R.id.btn_sure:
                viewDelegate.commit();
                break;
        }
    }
}
