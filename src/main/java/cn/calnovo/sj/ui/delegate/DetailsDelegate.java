/*
 * Shows the details of one item type, fetched from the server, as a single card in a RecyclerView.
 * initWidget connects the list to DetailsAdapter, then calls typeinfo with the stored token and
 * the typeid intent extra. On success the response map replaces the list's contents and the
 * adapter is told to redraw. The delegate and the adapter share one list object, so the delegate's
 * edits are exactly what the adapter binds. Binding puts a code number and a sold count in the
 * header, then five fixed fields with dividers, then every remaining key of the response as its
 * own labelled row.
 */
package cn.calnovo.sj.ui.delegate;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.util.DensityUtils;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.kymjs.frame.view.AppDelegate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetailsDelegate extends AppDelegate {

    /**
     * Holds at most one response map. The adapter reads this same list instance, so it must be
     * changed in place rather than replaced.
     */
    private List<Map<String, Object>> mData;
    private DetailsAdapter mAdapter;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_details;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        mData = new ArrayList<>();
        // The list itself is passed, not a copy, so getItemCount returns 0 until the request
        // succeeds and 1 after.
        mAdapter = new DetailsAdapter(getActivity(), mData);
        RecyclerView recyclerView = get(R.id.rv_details);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        // The stored token and the typeid extra of the launching intent select which type is
        // fetched.
        String token = SharedPreferencesUtil.getString(getActivity(), "token");
        String typeid = getActivity().getIntent().getStringExtra("typeid");
        ApiManager.getInstance().typeinfo(token, typeid).subscribe(new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                // Clearing before adding keeps the list at one entry if the callback runs more
                // than once.
                mData.clear();
                mData.add((Map<String, Object>) object);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Static, so it holds no reference to the delegate; it gets the context and the shared list
     * through its constructor.
     */
    private static class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.DetailsViewHolder> {

        private Context mContext;
        private List<Map<String, Object>> mData;

        DetailsAdapter(Context context, List<Map<String, Object>> data) {
            this.mContext = context;
            this.mData = data;
        }

        @Override
        public DetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DetailsViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_details, parent, false));
        }

        @Override
        public void onBindViewHolder(DetailsViewHolder holder, int position) {
            // The fixed fields are removed from a copy of the map as they are shown, so the loop at
            // the end lists only the keys left over and a later bind still finds every field. The
            // rows of an earlier bind are cleared first.
            Map<String, Object> map = new LinkedHashMap<>(mData.get(position));
            holder.llDetails.removeAllViews();
            //设置标题
            holder.tvName.setText("代码编号：" + MapUtil.toString(map.remove("tid")));
            holder.tvCount.setText("已售卖" + MapUtil.toString(map.remove("salcnt")));
            //添加详情
            holder.llDetails.addView(getTextView("车辆名称", MapUtil.toString(map.remove("车辆名称"))));
            //分割线
            View view = new View(mContext);
            // Each divider is a full-width view 0.5dp tall, converted to pixels for the screen
            // density. One divider follows every field row, including the fifth fixed field and
            // each leftover key.
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(mContext, 0.5f)));
            view.setBackgroundColor(Color.parseColor("#33455786"));
            holder.llDetails.addView(view);
            holder.llDetails.addView(getTextView("车辆类别", MapUtil.toString(map.remove("车辆类别"))));
            View view1 = new View(mContext);
            view1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(mContext, 0.5f)));
            view1.setBackgroundColor(Color.parseColor("#33455786"));
            holder.llDetails.addView(view1);
            holder.llDetails.addView(getTextView("颜色", MapUtil.toString(map.remove("颜色"))));
            View view2 = new View(mContext);
            view2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(mContext, 0.5f)));
            view2.setBackgroundColor(Color.parseColor("#33455786"));
            holder.llDetails.addView(view2);
            holder.llDetails.addView(getTextView("配置", MapUtil.toString(map.remove("配置"))));
            View view3 = new View(mContext);
            view3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(mContext, 0.5f)));
            view3.setBackgroundColor(Color.parseColor("#33455786"));
            holder.llDetails.addView(view3);
            holder.llDetails.addView(getTextView("生产线", MapUtil.toString(map.remove("生产线"))));

            View view4 = new View(mContext);
            view4.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(mContext, 0.5f)));
            view4.setBackgroundColor(Color.parseColor("#33455786"));

            holder.llDetails.addView(view4);
            // The fixed keys were removed above, so only fields the layout doesn't name are listed
            // here, in the map's own iteration order. For example, a response with tid, salcnt,
            // the five fixed fields and one extra key yields six rows.
            for (String key : map.keySet()) {
                holder.llDetails.addView(getTextView(key, MapUtil.toString(map.get(key))));
                View view5 = new View(mContext);
                view5.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(mContext, 0.5f)));
                view5.setBackgroundColor(Color.parseColor("#33455786"));
                holder.llDetails.addView(view5);
            }
        }

        /**
         * Builds a row 40dp tall with 15sp text and 12dp side margins, showing "label：value"
         * centred vertically.
         */
        private TextView getTextView(String key, String value) {
            TextView tv = new TextView(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(mContext, 40f));
            layoutParams.setMargins(DensityUtils.dp2px(mContext, 12f), 0, DensityUtils.dp2px(mContext, 12f), 0);
            tv.setLayoutParams(layoutParams);
            tv.setTextSize(15);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextColor(Color.parseColor("#FF3F3F3F"));
            // Labels of two or three characters get two or one wide spaces in front, so they fill
            // the width of a four-character label. For example, 颜色 becomes two spaces plus 颜色 and
            // lines up with 车辆名称. Labels of other lengths, such as leftover keys, are left as they
            // are.
            if (key.length() == 2) {
                key = "　　" + key;
            } else if (key.length() == 3) {
                key = "　" + key;
            }

            tv.setText(key + "：" + value);
            return tv;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Finds the header views and the container that onBindViewHolder fills with rows.
         */
        static class DetailsViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvCount;
            LinearLayout llDetails;

            DetailsViewHolder(View itemView) {
                super(itemView);
                llDetails = itemView.findViewById(R.id.ll_details);
                tvName = itemView.findViewById(R.id.tv_name);
                tvCount = itemView.findViewById(R.id.tv_count);
            }
        }
    }

}
