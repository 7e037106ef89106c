/*
 * Fragment that only supplies NewsDelegate as its view delegate class.
 */
package cn.calnovo.sj.fragment;

import cn.calnovo.sj.fragment.delegate.NewsDelegate;
import cn.calnovo.sj.support.BaseFragment;

public class NewsFragment extends BaseFragment<NewsDelegate> {
    @Override
    protected Class<NewsDelegate> getDelegateClass() {
        return NewsDelegate.class;
    }
}
