/*
 * Shows products in a two-column grid, fetched once with the stored token through the same news
 * API using type "1". It reuses the news fragment layout, inflates item_product cells and binds a
 * title, content and an image to each, with no click handling.
 */
package cn.calnovo.sj.fragment.delegate;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductDelegate extends BaseDelegate {
    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    /**
     * Shared with the adapter and filled in place by the request callback. It starts empty, so the
     * grid shows nothing until the response arrives.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_news;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        adapter = new NewsAdapter();
        recyclerView = get(R.id.recyclerview);
        // A span count of 2 puts two products on each grid row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);

        ApiManager.getInstance().news(SharedPreferencesUtil.getString(getActivity(), "token"), "1").subscribe(new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                data.clear();
                // The callback result is cast unchecked to a list of maps. Replacing the contents
                // in place and then notifying redraws the whole grid.
                data.addAll((List<Map<String, Object>>) object);
                adapter.notifyDataSetChanged();
            }
        });
    }

    class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NewsViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_product, parent, false));
        }

        @Override
        public void onBindViewHolder(NewsViewHolder holder, int position) {
            Map<String, Object> map = data.get(position);
            holder.tvTitle.setText(MapUtil.toString(map.get("title")));
            holder.tvDesc.setText(MapUtil.toString(map.get("content")));
            // Builds the image URL and falls back to the icon the same way the news list does.
            Glide.with(getActivity()).load(System.getProperty("app.url", "http://app.example") + MapUtil.toString(map.get("img"))).placeholder(R.mipmap.icon_news_defualt)
                    .error(R.mipmap.icon_news_defualt).into(holder.ivHead);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class NewsViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvDesc;
            ImageView ivHead;

            public NewsViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvDesc = itemView.findViewById(R.id.tv_desc);
                ivHead = itemView.findViewById(R.id.iv_head);
            }
        }
    }
}
