/*
 * Shows a pull-to-refresh list of records fetched through ApiManager.dealerOutlog, and offers a
 * logout confirmation. initWidget wires the RecyclerView and the refresh layout, then calls
 * initData. initData sends the request with the stored token and refills the shared data list that
 * WareMainAdapter reads. Each list item is a date heading followed by one row per entry in that
 * record's "sals" list, and these views are built in code rather than inflated. The spinner is
 * shown before each request and cleared in onFinish, while logout blanks the stored session fields
 * and opens LoginActivity.
 */
package cn.calnovo.sj.wareui.delegate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.calnovo.sj.AppManager;
import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.ui.LoginActivity;
import cn.calnovo.sj.util.DensityUtils;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WareMainDelegate extends BaseDelegate {

    /**
     * Read by initData and onFinish to show and hide the spinner, so it must be assigned in
     * initWidget before initData first runs.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private WareMainAdapter adapter;
    /**
     * Backing list shared by initData and the adapter; it is cleared and refilled in place, so the
     * adapter keeps reading the same instance.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_ware_main;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // The shop name comes from preferences; after logout it is an empty string.
        setTvString(R.id.tv_shopname, SharedPreferencesUtil.getString(getActivity(), "shopname"));
        adapter = new WareMainAdapter();
        RecyclerView recyclerView = get(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = get(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // A pull gesture reloads through the same path as the first load.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

        // First load at startup, without waiting for a pull.
        initData();
    }

    private void initData() {
        // A pull has already turned the spinner on, so this check only switches it on for the
        // first load from initWidget.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        // The token read here is the same key that logout blanks.
        ApiManager.getInstance().dealerOutlog(SharedPreferencesUtil.getString(getActivity(), "token"))
                .subscribe(new HttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        // Clear then addAll keeps the list instance; the result must be a List of
                        // maps, or the unchecked cast fails with ClassCastException.
                        data.clear();
                        data.addAll((List<Map<String, Object>>) object);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onMessage(String msg) {
                        super.onMessage(msg);
                        toast(msg);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Hides the spinner once the callback reports the request finished.
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Asks before logging out; the cancel button has no listener, so it only closes the dialog.
     */
    public void logout() {
        new AlertDialog.Builder(getActivity())
                .setTitle("温馨提示")
                .setMessage("是否退出当前账号")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets the login flag and every stored session string, so the token read
                        // in initData and the shop name read in initWidget come back empty.
                        SharedPreferencesUtil.setBoolean(getActivity(), "isLogin", false);
                        SharedPreferencesUtil.setString(getActivity(), "token", "");
                        SharedPreferencesUtil.setString(getActivity(), "tel", "");
                        SharedPreferencesUtil.setString(getActivity(), "img", "");
                        SharedPreferencesUtil.setString(getActivity(), "type", "");
                        SharedPreferencesUtil.setString(getActivity(), "shopname", "");
                        // The login screen is started before AppManager is asked to finish
                        // activities, so the app still has a screen to show.
                        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                        AppManager.getAppManager().finishAllActivity();
                    }
                }).show();
    }

    /**
     * Reads the outer data list directly, so getItemCount and onBindViewHolder follow whatever
     * initData last loaded.
     */
    class WareMainAdapter extends RecyclerView.Adapter <WareMainAdapter.WareMainViewHolder>{

        @Override
        public WareMainAdapter.WareMainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WareMainViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_sales, parent, false));
        }

        @Override
        public void onBindViewHolder(WareMainAdapter.WareMainViewHolder holder, int position) {

            // Each element is one dated group holding a "date" value and a "sals" list.
            Map<String, Object> map = data.get(position);

            // Holders are recycled, so rows built for an earlier position must be removed, or they
            // would pile up under the new ones.
            holder.llSales.removeAllViews();

            TextView tvDate = new TextView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 14dp top margin separates one date group from the one above it.
            params.setMargins (0, DensityUtils.dp2px(getActivity(), 14), 0, 0);
            tvDate.setLayoutParams(params);
            tvDate.setTextColor(Color.parseColor("#FF949494"));
            tvDate.setTextSize(14);
            tvDate.setText(MapUtil.toString(map.get("date")));
            Drawable drawable= getActivity().getResources().getDrawable(R.drawable.view_list_spot);
            // setCompoundDrawables draws using the bounds already set on the drawable, so without
            // setBounds the dot would have no size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvDate.setCompoundDrawables(drawable, null, null, null);
            tvDate.setCompoundDrawablePadding(DensityUtils.dp2px(getActivity(), 6));
            holder.llSales.addView(tvDate);

            // "sals" must hold a list; a null value makes the for-each throw NullPointerException,
            // and an empty list leaves only the date heading.
            List<Map<String, Object>> sals = (List<Map<String, Object>>) map.get("sals");
            for (Map<String, Object> sal : sals) {
                holder.llSales.addView(setCol(sal));
            }

        }

        /**
         * Builds one row from a single sale map: the "des" text inset 48dp from the left, and a
         * time on the end edge, with 8dp above and below.
         */
        private RelativeLayout setCol(Map<String, Object> map) {
            RelativeLayout relativeLayout = new RelativeLayout(getActivity());
            LinearLayout.LayoutParams rLParams=new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
            rLParams.setMargins (0, DensityUtils.dp2px(getActivity(), 8), 0, DensityUtils.dp2px(getActivity(), 8));
            relativeLayout.setLayoutParams(rLParams);

            TextView textView = new TextView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins (DensityUtils.dp2px(getActivity(), 48), 0, 0, 0);
            textView.setLayoutParams(params);
            textView.setText(MapUtil.toString(map.get("des")));
            textView.setTextSize(15);
            textView.setTextColor(Color.parseColor("#FF3F3F3F"));

            ImageView imageView = new ImageView(getActivity());
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMargins (DensityUtils.dp2px(getActivity(), 20), DensityUtils.dp2px(getActivity(), 2), 0, 0);
            imageView.setLayoutParams(params1);
            imageView.setImageResource(R.mipmap.icon_home_sell);

            TextView textView2 = new TextView(getActivity());
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.setMargins (DensityUtils.dp2px(getActivity(), 48), DensityUtils.dp2px(getActivity(), 22), 0, 0);
            textView2.setLayoutParams(params2);
            textView2.setText(MapUtil.toString(map.get("pname")));
            textView2.setTextSize(12);
            textView2.setTextColor(Color.parseColor("#FF979797"));

            TextView textView3 = new TextView(getActivity());
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pins the time to the end edge of the row, across from the description.
            params3.addRule(RelativeLayout.ALIGN_PARENT_END);
            params3.setMargins (0, 0, 0, 0);
            textView3.setLayoutParams(params3);
            // Takes the five characters at indexes 11 to 15 of "ctime", so the string must be at
            // least 16 characters long or substring throws StringIndexOutOfBoundsException.
            textView3.setText(MapUtil.toString(map.get("ctime")).substring(11, 16));
            textView3.setTextSize(12);
            textView3.setTextColor(Color.parseColor("#FF949494"));

            relativeLayout.addView(textView);
            relativeLayout.addView(textView3);

            return relativeLayout;
        }

        @Override
        public int getItemCount() {
            // Counts date groups, not individual rows.
            return data.size();
        }

        /**
         * The item view must contain a LinearLayout with id ll_sales, which onBindViewHolder
         * fills.
         */
        class WareMainViewHolder extends RecyclerView.ViewHolder{

            LinearLayout llSales;
            TextView tvDate;

            public WareMainViewHolder(View itemView) {
                super(itemView);

                llSales = itemView.findViewById(R.id.ll_sales);
                tvDate = itemView.findViewById(R.id.tv_date);

            }
        }
    }
}
