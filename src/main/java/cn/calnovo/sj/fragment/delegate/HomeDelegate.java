/*
 * Drives the home screen: a summary of day, week and month sales counts plus a scrolling list of
 * sales grouped by date, both filled from one sales API call made with the stored token.
 * initWidget connects the RecyclerView to MainAdapter over the shared mData list and then calls
 * initData, which pull-to-refresh also calls. initData replaces the list contents in place and
 * notifies the adapter. showAll and showSales swap which header controls are visible, and small
 * helpers launch the scan, settings and sell screens. Whether rows are clickable and whether the
 * scan button appears depends on getCurrentUser equalling "1".
 */
package cn.calnovo.sj.fragment.delegate;

import android.content.Context;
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

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.ui.CarListActivity;
import cn.calnovo.sj.ui.ScanActivity;
import cn.calnovo.sj.ui.SellActivity;
import cn.calnovo.sj.ui.UserInfoActivity;
import cn.calnovo.sj.util.DensityUtils;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.bumptech.glide.Glide;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeDelegate extends BaseDelegate {
    /**
     * Backing list for the sales list. The same instance is handed to MainAdapter, so initData
     * must change it with clear and addAll rather than reassign it; a reassigned field would leave
     * the adapter showing the old list.
     */
    private List<Map<String, Object>> mData;
    private MainAdapter mAdapter;
    /**
     * Kept as a field so initData and its callbacks can start and stop the refresh spinner.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // Created before initData runs, so the success callback always has a list to clear.
        mData = new ArrayList<>();
        mAdapter = new MainAdapter(getActivity(), mData);
        RecyclerView recyclerView = get(R.id.rv_sales);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        swipeRefreshLayout = get(R.id.swipeRefreshLayout);
        // 设置下拉进度的颜色
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // 设置下拉刷新的监听
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull gesture reloads everything through the same initData path used at
                // startup.
                initData();
            }
        });

        // Initial load. initData turns the spinner on by itself, so no manual setRefreshing is
        // needed here.
        initData();
    }

    public void showLogo() {
        ImageView logo = get(R.id.iv_logo);
        // The logo path is read from preferences under "img" and appended to the base URL from the
        // app.url system property, or to a default host when that property is unset. Glide shows
        // the default logo while loading and again if the load fails.
        String url = System.getProperty("app.url", "http://app.example") + SharedPreferencesUtil.getString(getActivity(), "img");
        Glide.with(getActivity()).load(url).placeholder(R.mipmap.icon_default_logo).error(R.mipmap.icon_default_logo).into(logo);
    }

    public void openScan() {
        // Started through the hosting activity with request code 1, so the scan result goes to
        // that activity's onActivityResult and not to this delegate.
        getActivity().startActivityForResult(new Intent(getActivity(), ScanActivity.class), 1);
    }

    public void openSetting() {
        getActivity().startActivity(new Intent(getActivity(), UserInfoActivity.class));
    }

    public void initData() {
        // Turns the spinner on for the initial load. On pull-to-refresh the layout has already set
        // it, which is why the check is there.
        if (!swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(true);
        // The response is one map holding two sections: salescnt for the summary counts and
        // saleslist for the grouped rows. Each section has its own state, msg and data.
        ApiManager.getInstance().sales(SharedPreferencesUtil.getString(getActivity(), "token")).subscribe(new Consumer<Map<String, Object>>() {
            @Override
            public void accept(Map<String, Object> stringObjectMap) throws Exception {
                // A null or empty response leaves the screen untouched, and the completion action
                // still stops the spinner.
                if (stringObjectMap != null && !stringObjectMap.isEmpty()) {
                    Map<String, Object> mapCnt = (Map<String, Object>) stringObjectMap.get("salescnt");
                    if (mapCnt != null && !mapCnt.isEmpty()) {
                        // Any state other than "000" counts as failure, and its msg is shown as a
                        // toast. In that case the list section is never read, because it is nested
                        // inside the summary's success branch.
                        if (!"000".equals(mapCnt.get("state"))) {
                            toast(MapUtil.toString(mapCnt.get("msg")));
                        } else {

                            // On success, data must be a map holding daycnt, weekcnt and monthcnt.
                            // Each value passes through MapUtil.toString before it is set on its
                            // TextView.
                            Map<String, Object> mapCntData = (Map<String, Object>) mapCnt.get("data");
                            setTvString(R.id.tv_daycnt, MapUtil.toString(mapCntData.get("daycnt")));
                            setTvString(R.id.tv_weekcnt, MapUtil.toString(mapCntData.get("weekcnt")));
                            setTvString(R.id.tv_monthcnt, MapUtil.toString(mapCntData.get("monthcnt")));

                            Map<String, Object> mapList = (Map<String, Object>) stringObjectMap.get("saleslist");
                            if (mapList != null && !mapList.isEmpty()) {
                                if (!"000".equals(mapList.get("state"))) {
                                    toast(MapUtil.toString(mapList.get("msg")));
                                } else {
                                    // Clearing and then adding to the shared list lets the
                                    // adapter, which holds the same reference, see the new rows.
                                    // The data is expected to be a list of per-date maps, each
                                    // carrying a date and a sals list.
                                    mData.clear();
                                    mData.addAll((List<Map<String, Object>>) mapList.get("data"));
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // An error ends the stream without reaching the completion action, so the spinner
                // has to be stopped here as well.
                toast(throwable.getMessage());
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
            }
        }, new Action() {
            @Override
            public void run() throws Exception {
                // Runs after a normal completion, whatever state values the response held.
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * The sellFlag string is passed unchanged as an intent extra for SellActivity to read.
     */
    public void openSell(String sellFlag) {
        Intent intent = new Intent(getActivity(), SellActivity.class);
        intent.putExtra("sellFlag", sellFlag);
        getActivity().startActivity(intent);
    }

    /**
     * Switches the header into full-list mode: it hides the summary block, the show-all link and
     * the settings icon, and shows the back and show-sales controls. showSales undoes each of
     * these changes.
     */
    public void showAll() {
        get(R.id.constraintLayout).setVisibility(View.GONE);
        get(R.id.tv_show_all).setVisibility(View.GONE);
        get(R.id.iv_setting).setVisibility(View.GONE);
        get(R.id.iv_back).setVisibility(View.VISIBLE);
        // Scan is shown only when getCurrentUser is not "1", while showSales hides it in every
        // case.
        if (!"1".equals(getCurrentUser())) get(R.id.iv_scan).setVisibility(View.VISIBLE);
        get(R.id.tv_show_sales).setVisibility(View.VISIBLE);
    }

    public void showSales() {
        get(R.id.constraintLayout).setVisibility(View.VISIBLE);
        get(R.id.tv_show_all).setVisibility(View.VISIBLE);
        get(R.id.iv_setting).setVisibility(View.VISIBLE);
        get(R.id.iv_back).setVisibility(View.GONE);
        get(R.id.iv_scan).setVisibility(View.GONE);
        get(R.id.tv_show_sales).setVisibility(View.GONE);
    }

    /**
     * Renders each date group as one item: a date label followed by one row per sale, all built in
     * code inside the item's ll_sales container.
     */
    private class MainAdapter extends RecyclerView.Adapter<MainAdapter.MainViewHolder> {
        private Context mContext;
        /**
         * Same list instance as the delegate's mData, so changes made there appear after
         * notifyDataSetChanged.
         */
        private List<Map<String, Object>> mData;

        MainAdapter(Context context, List<Map<String, Object>> data) {
            this.mContext = context;
            this.mData = data;
        }

        @Override
        public MainAdapter.MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_sales, parent, false);
            return new MainAdapter.MainViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MainAdapter.MainViewHolder holder, int position) {
            final Map<String, Object> map = mData.get(position);

            // Recycled holders still contain the views added for their previous position, so the
            // container is emptied before rebuilding. Without this, rows would pile up as the list
            // scrolls.
            holder.llSales.removeAllViews();

            TextView tvDate = new TextView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, DensityUtils.dp2px(mContext, 14), 0, 0);
            tvDate.setLayoutParams(params);
            tvDate.setTextColor(Color.parseColor("#FF949494"));
            tvDate.setTextSize(14);
            tvDate.setText(MapUtil.toString(map.get("date")));
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.view_list_spot);
            // setCompoundDrawables draws using the drawable's own bounds, so the bounds must be
            // set first or the spot icon would have zero size. Here they come from its minimum
            // width and height.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvDate.setCompoundDrawables(drawable, null, null, null);
            // Gap between the spot icon and the date text.
            tvDate.setCompoundDrawablePadding(DensityUtils.dp2px(mContext, 6));
            holder.llSales.addView(tvDate);

            // Every group must carry a sals list, and each entry becomes one row built by setCol.
            List<Map<String, Object>> sals = (List<Map<String, Object>>) map.get("sals");
            for (Map<String, Object> sal : sals) {
                holder.llSales.addView(setCol(sal));
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Builds a single sale row as a RelativeLayout: name and pname stacked on the left beside
         * a sell icon, and the time of day aligned to the end. Vertical margins space consecutive
         * sales apart.
         */
        private RelativeLayout setCol(Map<String, Object> map) {
            final RelativeLayout relativeLayout = new RelativeLayout(mContext);
            // Uses LinearLayout params rather than RelativeLayout ones because the row is added to
            // the LinearLayout ll_sales.
            LinearLayout.LayoutParams rLParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rLParams.setMargins(0, DensityUtils.dp2px(mContext, 8), 0, DensityUtils.dp2px(mContext, 8));
            relativeLayout.setLayoutParams(rLParams);

            TextView textView = new TextView(mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The 48dp left margin on both texts leaves room for the icon placed at 20dp, so the
            // texts line up in a column to its right.
            params.setMargins(DensityUtils.dp2px(mContext, 48), 0, 0, 0);
            textView.setLayoutParams(params);
            textView.setText(MapUtil.toString(map.get("name")));
            textView.setTextSize(15);
            textView.setTextColor(Color.parseColor("#FF3F3F3F"));

            ImageView imageView = new ImageView(mContext);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.setMargins(DensityUtils.dp2px(mContext, 20), DensityUtils.dp2px(mContext, 2), 0, 0);
            imageView.setLayoutParams(params1);
            imageView.setImageResource(R.mipmap.icon_home_sell);

            TextView textView2 = new TextView(mContext);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Offset 22dp down so pname sits under the name instead of overlapping it.
            // RelativeLayout children with no position rules otherwise all stack at the top-left.
            params2.setMargins(DensityUtils.dp2px(mContext, 48), DensityUtils.dp2px(mContext, 22), 0, 0);
            textView2.setLayoutParams(params2);
            textView2.setText(MapUtil.toString(map.get("pname")));
            textView2.setTextSize(12);
            textView2.setTextColor(Color.parseColor("#FF979797"));

            TextView textView3 = new TextView(mContext);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_END);
            params3.setMargins(0, 0, 0, 0);
            textView3.setLayoutParams(params3);
            // Takes characters 11 through 15 of stime. For a timestamp written as the date, a
            // space, then hours:minutes:seconds, that is the hours:minutes part. stime needs at
            // least 16 characters or substring throws.
            textView3.setText(MapUtil.toString(map.get("stime")).substring(11, 16));
            textView3.setTextSize(12);
            textView3.setTextColor(Color.parseColor("#FF949494"));

            // The addView order only sets drawing order; positions come from the margins and rules
            // above.
            relativeLayout.addView(textView);
            relativeLayout.addView(imageView);
            relativeLayout.addView(textView2);
            relativeLayout.addView(textView3);

            // Rows are clickable only when getCurrentUser is "1". A click opens CarListActivity
            // with this sale's suserid and pname.
            if ("1".equals(getCurrentUser())) {
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CarListActivity.class);
                        intent.putExtra("suserid", MapUtil.toString(map.get("suserid")));
                        intent.putExtra("pname", MapUtil.toString(map.get("pname")));
                        getActivity().startActivity(intent);
                    }
                });
            }

            return relativeLayout;
        }

        private RelativeLayout setCol(String col, String st) {
            RelativeLayout relativeLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rLParams.setMargins(0, DensityUtils.dp2px(mContext, 14), 0, 0);
            relativeLayout.setLayoutParams(rLParams);

            TextView textView = new TextView(mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            textView.setLayoutParams(params);
            textView.setText("售卖" + col + " *1");
            textView.setTextSize(15);
            textView.setTextColor(Color.parseColor("#FF3F3F3F"));

            TextView textView1 = new TextView(mContext);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.CENTER_VERTICAL);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textView1.setLayoutParams(params1);
            textView1.setText(st);
            textView1.setTextSize(12);
            textView1.setTextColor(Color.parseColor("#FF949494"));


            relativeLayout.addView(textView);
            relativeLayout.addView(textView1);

            return relativeLayout;
        }

        /**
         * Holds the ll_sales container that onBindViewHolder empties and refills each time the
         * item is bound.
         */
        class MainViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llSales;
            TextView tvDate;

            public MainViewHolder(View itemView) {
                super(itemView);
                llSales = itemView.findViewById(R.id.ll_sales);
                tvDate = itemView.findViewById(R.id.tv_date);
            }
        }
    }
}
