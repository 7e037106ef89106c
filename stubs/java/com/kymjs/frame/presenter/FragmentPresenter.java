/*
 * Stand-in for the KJFrame MVP library's fragment presenter (not served by any registry we reach).
 * A framework Fragment: the delegate is created, its layout inflated, initWidget run and then
 * bindEvenListener, all in onCreateView.
 */
package com.kymjs.frame.presenter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kymjs.frame.view.AppDelegate;

public abstract class FragmentPresenter<T extends AppDelegate> extends Fragment {
    protected T viewDelegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            viewDelegate = getDelegateClass().newInstance();
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("create IDelegate error", e);
        }
        viewDelegate.create(inflater, container, savedInstanceState);
        viewDelegate.initWidget();
        bindEvenListener();
        return viewDelegate.getRootView();
    }

    protected void bindEvenListener() {
    }

    protected abstract Class<T> getDelegateClass();
}
