/*
 * Shows a vertical list of news items, each with a title, content and an image. The items are
 * fetched once from the news API with the stored token and type "0" when the widget is set up. The
 * response replaces the contents of the data list that NewsAdapter reads, and tapping an item
 * opens its url in WebActivity.
 */
package cn.calnovo.sj.fragment.delegate;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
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
import cn.calnovo.sj.ui.WebActivity;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsDelegate extends BaseDelegate {
    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    /**
     * Initialised at declaration so getItemCount returns 0 rather than failing before the request
     * returns. The adapter reads this list directly.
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
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Loaded only here, so the list is fetched once per initWidget. onSuccess receives a plain
        // Object that is cast unchecked to a list of maps.
        ApiManager.getInstance().news(SharedPreferencesUtil.getString(getActivity(), "token"), "0").subscribe(new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                // Replacing the contents in place keeps the adapter pointed at the same list, and
                // the notify call then redraws every row.
                data.clear();
                data.addAll((List<Map<String, Object>>) object);
                adapter.notifyDataSetChanged();
            }
        });
    }

    class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NewsViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_news, parent, false));
        }

        @Override
        public void onBindViewHolder(NewsViewHolder holder, int position) {
            final Map<String, Object> map = data.get(position);
            holder.tvTitle.setText(MapUtil.toString(map.get("title")));
            holder.tvDesc.setText(MapUtil.toString(map.get("content")));
            // The image path is appended to the base URL from the app.url system property, or to a
            // default host when it is unset. The default news icon covers both loading and
            // failure.
            Glide.with(getActivity()).load(System.getProperty("app.url", "http://app.example") + MapUtil.toString(map.get("img"))).placeholder(R.mipmap.icon_news_defualt)
                    .error(R.mipmap.icon_news_defualt).into(holder.ivHead);
            // A new listener is set on every bind, so a recycled view opens the url of its current
            // item through the captured map.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("webUrl", MapUtil.toString(map.get("url")));
                    getActivity().startActivity(intent);
                }
            });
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
