/*
 * Fragment that only supplies ProductDelegate as its view delegate class.
 */
package cn.calnovo.sj.fragment;

import cn.calnovo.sj.fragment.delegate.ProductDelegate;
import cn.calnovo.sj.support.BaseFragment;

public class ProductFragment extends BaseFragment<ProductDelegate> {
    @Override
    protected Class<ProductDelegate> getDelegateClass() {
        return ProductDelegate.class;
    }
}
