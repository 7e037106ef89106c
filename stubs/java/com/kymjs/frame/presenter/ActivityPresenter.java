/*
 * Stand-in for the KJFrame MVP library's activity presenter (not served by any registry we reach).
 * It creates the delegate, shows its layout, runs initWidget and then bindEvenListener.
 */
package com.kymjs.frame.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.kymjs.frame.view.AppDelegate;

public abstract class ActivityPresenter<T extends AppDelegate> extends Activity {
    protected T viewDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            viewDelegate = getDelegateClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("create IDelegate error", e);
        }
        viewDelegate.create(getLayoutInflater(), null, savedInstanceState);
        setContentView(viewDelegate.getRootView());
        viewDelegate.initWidget();
        bindEvenListener();
    }

    protected void bindEvenListener() {
    }

    protected abstract Class<T> getDelegateClass();
}
