/*
 * Entry screen for warehouse work. It wires two taps from its delegate layout: one starts agent
 * selection for outbound scanning, and the other logs out.
 */
package cn.calnovo.sj.wareui;

import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.support.BaseActivity;
import cn.calnovo.sj.util.CodeUtil;
import cn.calnovo.sj.util.Utils;
import cn.calnovo.sj.wareui.delegate.WareMainDelegate;

public class WareMainActivity extends BaseActivity<WareMainDelegate> implements View.OnClickListener {

    @Override
    protected Class<WareMainDelegate> getDelegateClass() {
        return WareMainDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this,R.id.btn_agents,R.id.tv_quit);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_agents:
                // An empty id always empties the scanned-code list, so each new agent selection
                // starts with no codes.
                CodeUtil.clear("");
                Utils.openActivity(this,WareAgentsActivity.class);
                break;
            case R.id.tv_quit:
                viewDelegate.logout();
                break;
        }
    }


}
