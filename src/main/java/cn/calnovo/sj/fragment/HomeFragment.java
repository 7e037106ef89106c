/*
 * Home screen fragment that sends its clicks to HomeDelegate and tracks whether the full view or
 * the sales view is showing. Back presses and the back arrow return from the full view to the
 * sales view before normal back handling applies.
 */
package cn.calnovo.sj.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.fragment.delegate.HomeDelegate;
import cn.calnovo.sj.support.BaseFragment;

public class HomeFragment extends BaseFragment<HomeDelegate> implements View.OnClickListener {
    /**
     * Set true by "show all" and false by the sales tab, the back arrow or onBackPressed; read
     * only by onBackPressed.
     */
    private boolean isShowAll;

    @Override
    protected Class<HomeDelegate> getDelegateClass() {
        return HomeDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        // Registers this fragment as the listener for each listed view id; onClick dispatches on
        // that id.
        viewDelegate.setOnClickListener(this
                , R.id.tv_show_all
                , R.id.tv_show_sales
                , R.id.iv_back
                , R.id.ll_daycnt
                , R.id.ll_weekcnt
                , R.id.ll_monthcnt
                , R.id.iv_scan
                , R.id.iv_setting);
    }

    @Override
    public void onResume() {
        super.onResume();
        viewDelegate.showLogo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_show_all:
                viewDelegate.showAll();
                isShowAll = true;
                break;
            // The back arrow and the sales tab both fall through to the same switch back to the
            // sales view.
            case R.id.iv_back:
            case R.id.tv_show_sales:
                viewDelegate.showSales();
                isShowAll = false;
                break;
            // The three count tiles share openSell and differ only in the key string they pass.
            case R.id.ll_daycnt:
                viewDelegate.openSell("daycnt");
                break;
            case R.id.ll_weekcnt:
                viewDelegate.openSell("weekcnt");
                break;
            case R.id.ll_monthcnt:
                viewDelegate.openSell("monthcnt");
                break;
            case R.id.iv_setting:
                viewDelegate.openSetting();
                break;
            case R.id.iv_scan:
                viewDelegate.openScan();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 1 reloads the delegate's data; other results are
        // ignored.
        if (resultCode==Activity.RESULT_OK && requestCode == 1){
            viewDelegate.initData();
        }
    }

    /**
     * Returns false when it handled back by leaving the full view, and true when it did nothing.
     */
    public boolean onBackPressed() {
        boolean ret = true;
        if (isShowAll){
            viewDelegate.showSales();
            isShowAll = false;
            ret = false;
        }
        return ret;
    }
}
