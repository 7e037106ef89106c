/*
 * Lists past feedback through FeedbackListDelegate. The activity only routes clicks: back finishes
 * it and tv_add lets the delegate open the add screen. Views that are not bound never reach
 * onClick, and an unmatched id falls through the switch doing nothing.
 */
package cn.calnovo.sj.ui;

import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.FeedbackListDelegate;

public class FeedbackListActivity extends BaseActivity<FeedbackListDelegate> implements View.OnClickListener {

    @Override
    protected Class<FeedbackListDelegate> getDelegateClass() {
        return FeedbackListDelegate.class;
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
                viewDelegate.openAddFeedback();
                break;
        }
    }
}
