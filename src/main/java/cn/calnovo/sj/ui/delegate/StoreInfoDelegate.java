/*
 * Lists the user's stores with name, review state, phone and address. initWidget attaches a
 * StoreInfoAdapter to the recycler view and calls initData, which requests the list with the
 * stored token and replaces the rows in data before notifying the adapter. The adapter is an inner
 * class and reads data and getActivity from the delegate directly.
 */
package cn.calnovo.sj.ui.delegate;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 门店信息
 */
public class StoreInfoDelegate extends BaseDelegate {

    private StoreInfoAdapter adapter;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_store_info;
    }

    /**
     * Created with the delegate, so it exists before initWidget attaches the adapter; it is
     * refilled in place, never reassigned.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    @Override
    public void initWidget() {
        super.initWidget();
        RecyclerView recyclerView = get(R.id.recyclerview);
        adapter = new StoreInfoAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        initData();
    }


    /**
     * Can be called again to refresh; each successful reply replaces all rows rather than
     * appending.
     */
    public void initData() {
        ApiManager.getInstance().suserlist(SharedPreferencesUtil.getString(getActivity(), "token"))
                .subscribe(new HttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        data.clear();
                        data.addAll((List<Map<String, Object>>) object);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Inner, not static, so it reads the delegate's data list and activity without holding its own
     * copies.
     */
    class StoreInfoAdapter extends RecyclerView.Adapter<StoreInfoAdapter.StoreInfoViewHolder> {
        @Override
        public StoreInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StoreInfoViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_store_info, parent, false));
        }

        @Override
        public void onBindViewHolder(StoreInfoViewHolder holder, int position) {
            Map<String, Object> map = data.get(position);
            holder.tvTitle.setText(MapUtil.toString(map.get("shopname")));
            // Maps the state code to a label: -1 under review, 0 passed, 1 not passed. Any other
            // value leaves tvStatus unchanged in this bind, so it keeps the text it already
            // showed.
            switch (MapUtil.toString(map.get("state"))) {
                case "-1":
                    holder.tvStatus.setText("审核中");
                    break;
                case "0":
                    holder.tvStatus.setText("通过");
                    break;
                case "1":
                    holder.tvStatus.setText("未通过");
                    break;
            }
            holder.tvTel.setText(MapUtil.toString(map.get("tel")));
            holder.tvAddress.setText(MapUtil.toString(map.get("address")));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Finds the four text views once per created row.
         */
        class StoreInfoViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvStatus;
            TextView tvTel;
            TextView tvAddress;

            public StoreInfoViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvStatus = itemView.findViewById(R.id.tv_status);
                tvTel = itemView.findViewById(R.id.tv_tel);
                tvAddress = itemView.findViewById(R.id.tv_address);
            }
        }
    }
}
