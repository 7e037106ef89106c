/*
 * Sales screen that passes each click to its SellDelegate. The left and right arrows call last and
 * next, the calendar icon opens the calendar, the start and end date fields pick their dates, and
 * confirm submits the custom date range.
 */
package cn.calnovo.sj.ui;

import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.ui.delegate.SellDelegate;

public class SellActivity extends BaseActivity<SellDelegate> implements View.OnClickListener {

    @Override
    protected Class<SellDelegate> getDelegateClass() {
        return SellDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        // Every view listed here must also have a case below, or its click is ignored.
        viewDelegate.setOnClickListener(this,
                R.id.iv_back,R.id.iv_left, R.id.iv_right,R.id.iv_calendar,R.id.tv_start_date,R.id.tv_end_date,R.id.btn_sure);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_left:
                viewDelegate.last();
                break;
            case R.id.iv_right:
                viewDelegate.next();
                break;
            case R.id.iv_calendar:
                viewDelegate.calendar();
                break;
            // The selected start and end dates are only applied when this confirm button is
            // pressed.
            case R.id.btn_sure:
                viewDelegate.commitCustomDate();
                break;
            case R.id.tv_start_date:
                viewDelegate.selectStartDate();
                break;
            case R.id.tv_end_date:
                viewDelegate.selectEndDate();
                break;
        }
    }

}
