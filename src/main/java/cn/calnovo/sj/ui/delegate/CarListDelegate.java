/*
 * Lists sales grouped by date for the user id passed in the "suserid" extra, with the "pname"
 * extra as the title. initWidget attaches the adapter, then fetches saleslistbyuid with the stored
 * token. On success the shared data list is refilled and the adapter notified. Each row map holds
 * a "date" and a "sals" list. Binding builds the row's views in code: a date line with a dot icon,
 * then one line per sale showing its name, an icon and a time taken from "stime".
 */
package cn.calnovo.sj.ui.delegate;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.util.DensityUtils;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CarListDelegate extends BaseDelegate {

    private CarListAdapter adapter;
    /**
     * The same list object is read by the adapter and refilled by the fetch callback.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_car_list;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        setTvString(R.id.tv_title, getActivity().getIntent().getStringExtra("pname"));
        adapter = new CarListAdapter();
        RecyclerView recyclerView = get(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        ApiManager.getInstance()
                .saleslistbyuid(SharedPreferencesUtil.getString(getActivity(), "token"), getActivity().getIntent().getStringExtra("suserid"))
                .subscribe(new HttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        // Refilling in place keeps the list instance the adapter reads, so
                        // notifyDataSetChanged is enough to show the new rows.
                        data.clear();
                        data.addAll((List<Map<String, Object>>) object);
                        adapter.notifyDataSetChanged();
                    }
                });
    }


    class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.CarListViewHolder> {

        @Override
        public CarListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CarListViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_sales, parent, false));
        }

        @Override
        public void onBindViewHolder(CarListViewHolder holder, int position) {
            Map<String, Object> map = data.get(position);
            // Holders are recycled, so the previous row's views are removed before new ones are
            // added. Without this, lines from earlier rows would pile up.
            holder.llSales.removeAllViews();
            TextView tvDate = new TextView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Margins go through dp2px so spacing stays the same across screen densities.
            params.setMargins(0, DensityUtils.dp2px(getActivity(), 14), 0, 0);
            tvDate.setLayoutParams(params);
            tvDate.setTextColor(Color.parseColor("#FF949494"));
            tvDate.setTextSize(14);
            tvDate.setText(MapUtil.toString(map.get("date")));
            Drawable drawable = getActivity().getResources().getDrawable(R.drawable.view_list_spot);
            // setCompoundDrawables draws using the drawable's bounds, so they are set to its
            // minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvDate.setCompoundDrawables(drawable, null, null, null);
            tvDate.setCompoundDrawablePadding(DensityUtils.dp2px(getActivity(), 6));
            holder.llSales.addView(tvDate);
            List<Map<String, Object>> sals = (List<Map<String, Object>>) map.get("sals");
            // One line is added per entry in "sals", below the date line.
            for (Map<String, Object> sal : sals) {
                holder.llSales.addView(setCol(sal));
            }
        }

        /**
         * Builds one sale line as a RelativeLayout: the name is indented 48dp, the icon sits 20dp
         * in and 2dp down, and the time is aligned to the end. The outer params are LinearLayout
         * params because the line is added to llSales, a LinearLayout.
         */
        private RelativeLayout setCol(Map<String, Object> map) {
            RelativeLayout relativeLayout = new RelativeLayout(getActivity());
            LinearLayout.LayoutParams rLParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rLParams.setMargins(0, DensityUtils.dp2px(getActivity(), 8), 0, DensityUtils.dp2px(getActivity(), 8));
            relativeLayout.setLayoutParams(rLParams);

            TextView textView = new TextView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(DensityUtils.dp2px(getActivity(), 48), 0, 0, 0);
            textView.setLayoutParams(params);
            textView.setText(MapUtil.toString(map.get("name")));
            textView.setTextSize(15);
            textView.setTextColor(Color.parseColor("#FF3F3F3F"));
            ImageView imageView = new ImageView(getActivity());
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.setMargins(DensityUtils.dp2px(getActivity(), 20), DensityUtils.dp2px(getActivity(), 2), 0, 0);
            imageView.setLayoutParams(params1);
            imageView.setImageResource(R.mipmap.icon_home_sell);

            TextView textView1 = new TextView(getActivity());
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_END);
            params3.setMargins(0, 0, 0, 0);
            textView1.setLayoutParams(params3);
            // Characters 11 to 15 are kept; for a value shaped yyyy-MM-dd HH:mm:ss this is HH:mm.
            // stime must therefore hold at least 16 characters.
            textView1.setText(MapUtil.toString(map.get("stime")).substring(11, 16));
            textView1.setTextSize(12);
            textView1.setTextColor(Color.parseColor("#FF949494"));

            relativeLayout.addView(textView);
            relativeLayout.addView(imageView);
            relativeLayout.addView(textView1);

            return relativeLayout;
        }

        @Override
        public int getItemCount() {
            // Row count follows data, which stays empty until the fetch succeeds.
            return data.size();
        }

        class CarListViewHolder extends RecyclerView.ViewHolder {

            LinearLayout llSales;
            TextView tvDate;

            public CarListViewHolder(View itemView) {
                super(itemView);
                llSales = itemView.findViewById(R.id.ll_sales);
                tvDate = itemView.findViewById(R.id.tv_date);
            }
        }
    }
}
