/*
 * Shows stores through StoreInfoDelegate and opens StoreAddActivity for a result under
 * REQUEST_ADD. Only a RESULT_OK for that request reloads the data through initData. Backing out of
 * the add screen finishes it without a result, which arrives as RESULT_CANCELED, so the shown data
 * stays as it is.
 */
package cn.calnovo.sj.ui;

import android.content.Intent;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.StoreInfoDelegate;

public class StoreInfoActivity extends BaseActivity<StoreInfoDelegate> implements View.OnClickListener {

    /**
     * Request code for the add screen; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_ADD = 1;

    @Override
    protected Class<StoreInfoDelegate> getDelegateClass() {
        return StoreInfoDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this,
                R.id.iv_back, R.id.tv_add);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_add:
                startActivityForResult(new Intent(this, StoreAddActivity.class), REQUEST_ADD);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
            viewDelegate.initData();
        }
    }
}
