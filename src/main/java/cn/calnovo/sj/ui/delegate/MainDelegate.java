/*
 * Runs the main screen, which switches between a home tab and a service tab by showing one
 * fragment and hiding the other inside R.id.framelayout. initWidget requests runtime permissions,
 * picks up a service fragment restored by the fragment manager, then selects the home tab. Each
 * tab click gets its fragment through changeFragment, by tag or newly created, and restyles the
 * tab bar. mCurrentFragment is the state these methods share; it also decides where activity
 * results and back presses are forwarded.
 */
package cn.calnovo.sj.ui.delegate;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.fragment.HomeFragment;
import cn.calnovo.sj.fragment.ServcieFragment;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.support.BaseFragment;
import cn.calnovo.sj.ui.ScanActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class MainDelegate extends BaseDelegate {
    private List<BaseFragment> fragmentList = new ArrayList<>();
    /**
     * The fragment shown now; changeFragment hides it when another tab is chosen, and only a
     * HomeFragment here receives forwarded results and back presses.
     */
    private BaseFragment mCurrentFragment;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        checkPermissions();

        fragmentList.clear();
        fragmentList.add(new HomeFragment());
        fragmentList.add(new HomeFragment());

        // A service fragment restored with the activity counts as current, so the first tab
        // change hides it.
        mCurrentFragment = (BaseFragment) getActivity().getFragmentManager().findFragmentByTag("service");
        clickTabItem0();

        // A user type of "1" hides the scan button and view_tab in the tab bar.
        if ("1".equals(getCurrentUser())){
            get(R.id.iv_tab_scan).setVisibility(View.GONE);
            get(R.id.view_tab).setVisibility(View.GONE);
        }
    }

    public void openScan(){
        getActivity().startActivityForResult(new Intent(getActivity(), ScanActivity.class),1);
    }

    public void clickTabItem0() {
        changeFragment("home");

        changeTabItem0();
    }

    public void clickTabItem1() {
        changeFragment("service");

        changeTabItem1();
    }

    /**
     * Reuses the fragment registered under the tag, so each tab keeps one instance; only "home"
     * and "service" create a new one. When the target is the same instance as mCurrentFragment, no
     * transaction is made. Example: with no fragments yet, clickTabItem0 adds a HomeFragment and
     * hides nothing. A later clickTabItem1 adds a ServcieFragment and hides the home one, and the
     * home one is shown again when tab 0 is clicked.
     */
    public void changeFragment(String tag) {
        BaseFragment targetFragment = (BaseFragment) getActivity().getFragmentManager().findFragmentByTag(tag);
        if (targetFragment == null) {
            if ("home".equals(tag)) {
                targetFragment = new HomeFragment();
            } else if ("service".equals(tag)) {
                targetFragment = new ServcieFragment();
            }
        }

        if (!targetFragment.equals(mCurrentFragment)) {
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            if (!targetFragment.isAdded()) {
                transaction.add(R.id.framelayout, targetFragment, tag);
            }
            if (targetFragment.isHidden()) {
                transaction.show(targetFragment);
            }
            // Hides the old fragment only if it is not hidden yet. On the first call mCurrentFragment
            // is null, or the restored service fragment.
            if (mCurrentFragment != null && !mCurrentFragment.isHidden()) {
                transaction.hide(mCurrentFragment);
            }
            mCurrentFragment = targetFragment;
            transaction.commit();
        }
    }


    /**
     * Marks tab 0 as selected, with the selected icon, green text and visible indicator, while tab
     * 1 gets the normal icon and grey text. INVISIBLE keeps the hidden indicator's space in the
     * layout.
     */
    private void changeTabItem0() {
        ((ImageView) get(R.id.iv_tab0)).setImageResource(R.mipmap.icon_tab_sales_pre);
        ((TextView) get(R.id.tv_tab0)).setTextColor(0xFF059A00);

        ((ImageView) get(R.id.iv_tab1)).setImageResource(R.mipmap.icon_tab_service_nor);
        ((TextView) get(R.id.tv_tab1)).setTextColor(0xFF949494);

        get(R.id.v_tab0).setVisibility(View.VISIBLE);
        get(R.id.v_tab1).setVisibility(View.INVISIBLE);
    }

    /**
     * Mirror of changeTabItem0, with tab 1 selected.
     */
    private void changeTabItem1() {
        ((ImageView) get(R.id.iv_tab0)).setImageResource(R.mipmap.icon_tab_sales_nor);
        ((TextView) get(R.id.tv_tab0)).setTextColor(0xFF949494);

        ((ImageView) get(R.id.iv_tab1)).setImageResource(R.mipmap.icon_tab_service_pre);
        ((TextView) get(R.id.tv_tab1)).setTextColor(0xFF059A00);

        get(R.id.v_tab1).setVisibility(View.VISIBLE);
        get(R.id.v_tab0).setVisibility(View.INVISIBLE);
    }

    /**
     * RxPermissions asks for the three permissions together and emits one value that is true only
     * when all are granted, so a single denial brings up the toast.
     */
    private void checkPermissions() {
        new RxPermissions(getActivity())
                .request(Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (!granted) {
                            toast("Insufficient permissions");
                        }
                    }
                });
    }

    /**
     * Forwards results only while the home fragment is current; while the service tab is shown
     * they are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCurrentFragment instanceof HomeFragment){
            ((HomeFragment) mCurrentFragment).onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Lets HomeFragment decide when it is current; otherwise, including before any fragment is
     * set, returns true.
     */
    public boolean onBackPressed() {
        if (mCurrentFragment instanceof HomeFragment){
            return ((HomeFragment) mCurrentFragment).onBackPressed();
        }
        return true;
    }
}
