/*
 * Fragment whose ServiceDelegate builds a view pager once the view exists and releases it when the
 * view is destroyed. A tap on the contact icon opens the feedback screen through the delegate.
 */
package cn.calnovo.sj.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.fragment.delegate.ServiceDelegate;
import cn.calnovo.sj.support.BaseFragment;

public class ServcieFragment extends BaseFragment<ServiceDelegate> implements View.OnClickListener {
    @Override
    protected Class<ServiceDelegate> getDelegateClass() {
        return ServiceDelegate.class;
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        viewDelegate.setOnClickListener(this
                , R.id.iv_contact);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Done here, after the view hierarchy exists, with this fragment passed to the delegate.
        viewDelegate.initViewPager(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with initViewPager, so each recreated view builds a fresh pager.
        viewDelegate.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // iv_contact is the only id registered in bindEvenListener, so this is the only case.
            case R.id.iv_contact:
                viewDelegate.openAddFeedback();
                break;
        }
    }
}
