package cn.calnovo.sj.support;

import android.os.Bundle;

import cn.calnovo.sj.AppManager;

import com.kymjs.frame.presenter.ActivityPresenter;
import com.kymjs.frame.view.AppDelegate;

/**
 * Every delegate-based screen registers with AppManager while it lives, so a logout can close them all.
 */
public abstract class BaseActivity<T extends AppDelegate> extends ActivityPresenter<T> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivity(this);
    }
}
