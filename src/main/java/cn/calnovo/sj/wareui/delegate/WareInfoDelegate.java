/*
 * Lists the vehicles that match the codes held in CodeUtil, lets the user drop rows, and submits
 * the remaining codes to the agent chosen earlier. initWidget requests the vehicle details only
 * when codes exist, then replaces the shared list and updates the count label. Deleting a row also
 * removes its code from CodeUtil, which keeps the submitted code string in step with the list.
 * commit sends the codes with the shop id from the launching intent and, on success, clears the
 * codes and returns to the warehouse main screen.
 */
package cn.calnovo.sj.wareui.delegate;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calnovo.sj.AppManager;
import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.util.CodeUtil;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import cn.calnovo.sj.util.Utils;
import cn.calnovo.sj.wareui.WareMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WareInfoDelegate extends BaseDelegate {

    /**
     * Filled only by the response to the code lookup; each map supplies a name, a color and a
     * code.
     */
    private List<Map<String, Object>> data = new ArrayList<>();
    private WareInfoAdapter adapter;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_ware_info;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        adapter = new WareInfoAdapter();
        RecyclerView recyclerView = get(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

       // With no codes, no request is made and the list stays empty.
       if(CodeUtil.getSize() != 0){
           ApiManager.getInstance().searchListBycodes(SharedPreferencesUtil.getString(getActivity(),"token"), CodeUtil.getCode()).subscribe(new HttpCallback() {
               @Override
               public void onSuccess(Object object) {
                   data.clear();
                   data.addAll((List<Map<String, Object>>)object);
                   adapter.notifyDataSetChanged();
                   // The label reads "You have shipped out: N e-bikes", where N is the number of
                   // returned rows.
                   setTvString(R.id.tv_count,"您已出库："+data.size()+" 台电动车");
               }
           });
       }

    }

    public void commit(){
        // This checks the displayed list, not CodeUtil, so nothing is sent while no rows are
        // shown.
        if(data.isEmpty()){
            toast("请扫码添加需要出库的车辆");
        }else{
            // The shop id comes from the intent that opened this screen, and the codes come from
            // CodeUtil joined by commas.
            ApiManager.getInstance().sendtodealer(SharedPreferencesUtil.getString(getActivity(),"token"),getActivity().getIntent().getStringExtra("shopid"),CodeUtil.getCode())
                    .subscribe(new HttpCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            // The codes are cleared first, then the main screen is started, and
                            // then the activities tracked by AppManager are finished.
                            CodeUtil.clear("");
                            Utils.openActivity(getActivity(), WareMainActivity.class);
                            AppManager.getAppManager().finishAllActivity();
                        }

                        @Override
                        public void onMessage(String msg) {
                            super.onMessage(msg);
                            toast(msg);
                        }
                    });

        }
    }

    class WareInfoAdapter extends RecyclerView.Adapter<WareInfoAdapter.WareInfoViewHolder> {

        @Override
        public WareInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WareInfoViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_ware_info, parent, false));
        }

        @Override
        public void onBindViewHolder(final WareInfoViewHolder holder, int position) {
            final Map<String, Object> map = data.get(position);

            holder.tvTitle.setText(MapUtil.toString(map.get("name")));
            holder.tvDesc.setText(MapUtil.toString(map.get("color")));

            holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder's current layout position is used instead of the bound position,
                    // because the bound position goes stale once earlier rows are removed without
                    // rebinding.
                    data.remove(holder.getLayoutPosition());
                    notifyItemRemoved(holder.getLayoutPosition());
                    // The row's code is also removed from CodeUtil, so commit no longer sends it.
                    CodeUtil.remove(MapUtil.toString(map.get("code")));
                    setTvString(R.id.tv_count,"您已出库："+data.size()+" 台电动车");
                }
            });


        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class WareInfoViewHolder extends RecyclerView.ViewHolder {

            TextView tvTitle;
            TextView tvDesc;
            TextView tvDelete;

            public WareInfoViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvDesc = itemView.findViewById(R.id.tv_desc);
                tvDelete = itemView.findViewById(R.id.tv_delete);
            }
        }
    }
}
