/*
 * Address screen that sends every click and activity result to its AddressDelegate. The delegate
 * is expected to hold all form state and logic.
 */
package cn.calnovo.sj.ui;

import android.content.Intent;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.AddressDelegate;

public class AddressActivity extends BaseActivity<AddressDelegate> implements View.OnClickListener {

    @Override
    protected Class<AddressDelegate> getDelegateClass() {
        return AddressDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        // Every view listed here routes into onClick. A new button must be added both here and to
        // the switch below.
        viewDelegate.setOnClickListener(this,
                R.id.btn_sure, R.id.et_province, R.id.iv_back, R.id.et_city, R.id.tv_add_coms, R.id.tv_add_coms1, R.id.tv_location);
    }

    @Override
    protected void onStart() {
        // Runs on every start, so the delegate reloads its data each time the user comes back to
        // this screen.
        super.onStart();
        viewDelegate.initData();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.et_province:
                viewDelegate.clickComs();
                break;
            case R.id.et_city:
                viewDelegate.clickAreaDialog();
                break;
            case R.id.btn_sure:
                viewDelegate.commit();
                break;
            // Both add views lead to the same selection screen.
            case R.id.tv_add_coms:
            case R.id.tv_add_coms1:
                viewDelegate.openSelectComs();
                break;
            case R.id.tv_location:
                viewDelegate.clickLocation();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on so the delegate receives the outcome of screens it opens, such as the
        // one from openSelectComs.
        viewDelegate.onActivityResult(requestCode, resultCode, data);
    }
}
