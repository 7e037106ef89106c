/*
 * Common base for delegate-backed fragments; adds no behavior to FragmentPresenter.
 */
package cn.calnovo.sj.support;

import com.kymjs.frame.presenter.FragmentPresenter;
import com.kymjs.frame.view.AppDelegate;

public abstract class BaseFragment<T extends AppDelegate> extends FragmentPresenter<T> {
}
