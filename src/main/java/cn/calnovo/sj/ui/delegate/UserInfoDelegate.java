/*
 * Backs the user-info screen. On widget setup it fetches the current user's profile with the
 * stored token, fills the address, shop name, phone and credit labels, and keeps the dealer fields
 * in memory for later navigation. The open methods start the related screens. openEdit and
 * openEditPwd forward values read from the filled labels and fields, so they carry real data only
 * after the profile request has succeeded.
 */
package cn.calnovo.sj.ui.delegate;

import android.content.Intent;
import android.view.View;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.ui.AboutActivity;
import cn.calnovo.sj.ui.AddressActivity;
import cn.calnovo.sj.ui.EditPwdActivity;
import cn.calnovo.sj.ui.FeedbackListActivity;
import cn.calnovo.sj.ui.StoreInfoActivity;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import java.util.Map;

public class UserInfoDelegate extends BaseDelegate {

    /**
     * These defaults stay in place until a profile response arrives, and openEdit sends them
     * unchanged if it is called earlier.
     */
    private String dname = "";
    private String dealer = "0";
    private String muid = "";
    private String img = "";

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_userinfo;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // The request is asynchronous, so the labels fill in after this method returns.
        initData();
        // Only a current user value equal to "1" makes the store-info entry visible; null or any
        // other value leaves it as the layout set it.
        if ("1".equals(getCurrentUser()))
        {
            get(R.id.tv_store_info).setVisibility(View.VISIBLE);
        }
    }

    public void initData() {
        ApiManager.getInstance().userinfo(SharedPreferencesUtil.getString(getActivity(), "token")).subscribe(new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                // Missing keys become empty strings through MapUtil.toString, so absent fields
                // show blank labels instead of failing.
                Map<String, Object> map = (Map<String, Object>) object;
                setTvString(R.id.tv_address, MapUtil.toString(map.get("address")));
                setTvString(R.id.tv_showname, MapUtil.toString(map.get("shopname")));
                setTvString(R.id.tv_tel, MapUtil.toString(map.get("tel")));
                setTvString(R.id.tv_credit, MapUtil.toString(map.get("credit")));
                dname = MapUtil.toString(map.get("dname"));
                dealer = MapUtil.toString(map.get("dealer"));
                muid = MapUtil.toString(map.get("muid"));
                img=MapUtil.toString(map.get("img"));
                // The image value is also persisted under the "img" preference key, so it outlives
                // this delegate.
                SharedPreferencesUtil.setString(getActivity(),"img",img);

            }

            @Override
            public void onMessage(String msg) {
                toast(msg);
            }
        });
    }

    public void openAbout() {
        getActivity().startActivity(new Intent(getActivity(), AboutActivity.class));
    }

    public void openStoreinfo() {
        getActivity().startActivity(new Intent(getActivity(), StoreInfoActivity.class));
    }

    public void openFeedbackList() {
        getActivity().startActivity(new Intent(getActivity(), FeedbackListActivity.class));
    }

    public void openEditPwd() {
        Intent in = new Intent(getActivity(), EditPwdActivity.class);
        // Passes the phone number as currently displayed, which is empty until the profile loads.
        in.putExtra("tel", getTvString(R.id.tv_tel));
        getActivity().startActivity(in);
    }

    public void openEdit() {
        Intent intent = new Intent(getActivity(), AddressActivity.class);
        intent.putExtra("edit", "1");
        intent.putExtra("dealer", dealer);
        intent.putExtra("address1", dname);
        intent.putExtra("address2", getTvString(R.id.tv_address));
        intent.putExtra("shopname", getTvString(R.id.tv_showname));
        intent.putExtra("muid", muid);
        intent.putExtra("img", img);
        // Started for a result with request code 1; dname travels as address1 and the displayed
        // address as address2.
        getActivity().startActivityForResult(intent, 1);
    }
}
