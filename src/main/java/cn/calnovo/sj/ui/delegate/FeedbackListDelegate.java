/*
 * Lists the user's submitted feedback with the merchant's replies, and opens the screen for adding
 * new feedback. initWidget attaches FeedbackAdapter and requests the list once with the stored
 * token. On success the response replaces the delegate's list and the adapter redraws. The adapter
 * is an inner class that reads that list and the delegate's activity directly.
 */
package cn.calnovo.sj.ui.delegate;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.ui.FeedbackAddActivity;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import cn.calnovo.sj.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackListDelegate extends BaseDelegate {

    private FeedbackAdapter mAdapter;
    /**
     * Created with the delegate, so getItemCount returns 0 before the response arrives.
     */
    private List<Map<String, Object>> data = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_feedback_list;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        recyclerView = get(R.id.recyclerview);
        mAdapter = new FeedbackAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        ApiManager.getInstance().getfeedback(SharedPreferencesUtil.getString(getActivity(), "token")).subscribe(new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                data.clear();
                // The response is cast to a list of maps, each map being one feedback entry.
                data.addAll((List<Map<String, Object>>) object);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {

        @Override
        public FeedbackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FeedbackViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_feedback, parent, false));
        }

        @Override
        public void onBindViewHolder(FeedbackViewHolder holder, int position) {
            Map<String, Object> map = data.get(position);
            holder.tvTitle.setText(MapUtil.toString(map.get("content")));
            // Shows only the first 10 characters of ftime, so the value must be at least that
            // long.
            holder.tvDate.setText(MapUtil.toString(map.get("ftime")).substring(0, 10));
            String des = MapUtil.toString(map.get("des"));
            // An empty reply shows a placeholder saying the merchant hasn't replied; otherwise the
            // reply follows a label.
            if (TextUtils.isEmpty(des)) {
                holder.tvDesc.setText("商家未回复");
            } else {
                holder.tvDesc.setText("商家回复:" + des);
            }

        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class FeedbackViewHolder extends RecyclerView.ViewHolder {

            TextView tvTitle, tvDate, tvDesc;

            public FeedbackViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvDate = itemView.findViewById(R.id.tv_date);
                tvDesc = itemView.findViewById(R.id.tv_desc);
            }
        }
    }

    public void openAddFeedback() {
        // The list is fetched only in initWidget, so feedback added on the next screen appears
        // only when this screen is set up again.
        Utils.openActivity(getActivity(), FeedbackAddActivity.class);
    }

}
