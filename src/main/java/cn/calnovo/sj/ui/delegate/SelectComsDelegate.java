/*
 * Shows a three-column grid of items fetched from the server and returns the tapped one to the
 * calling activity. initWidget sets up the RecyclerView with ComsAdapter and starts the request.
 * Its success callback replaces the shared data list and refreshes the adapter, which reads rows
 * from that same list. Each cell loads its image with Glide and colours its background by the load
 * outcome. A tap finishes the activity with RESULT_OK and the item's muid and img strings.
 */
package cn.calnovo.sj.ui.delegate;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.util.MapUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectComsDelegate extends BaseDelegate{

    private RecyclerView recyclerView;
    private ComsAdapter adapter;

    /**
     * Backing list for ComsAdapter; the adapter reads each entry's img and muid keys.
     */
    private List<Map<String,Object>> data = new ArrayList<>();
    @Override
    public int getRootLayoutId() {
        return R.layout.activity_select_coms;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        recyclerView = get(R.id.recyclerview);
        adapter = new ComsAdapter();
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),3));
        recyclerView.setAdapter(adapter);

        // The response arrives later, so the grid starts empty and fills only on success;
        // otherwise it stays empty and any message is shown as a toast.
        ApiManager.getInstance().getcoms().subscribe(new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                data.clear();
                // Clearing first makes a repeated response replace the rows instead of appending;
                // the cast expects a list of maps.
                data.addAll((List<Map<String,Object>>) object);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onMessage(String msg) {
                toast(msg);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    class ComsAdapter extends RecyclerView.Adapter<ComsAdapter.ComsViewHolder>{

        @Override
        public ComsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            return new ComsViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_coms, parent, false));
        }

        @Override
        public void onBindViewHolder(final ComsViewHolder holder, int position) {
            // Final so the image listener and the click handler capture this row's entry.
            final Map<String, Object> map = data.get(position);

            // The URL is the img.url system property, or a built-in default base when it is unset,
            // followed by the item's img value.
            Glide.with(getActivity())
                    .load(System.getProperty("img.url", "http://img.example") + MapUtil.toString(map.get("img")))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // On a failed load the cell turns white; returning false leaves
                            // Glide's own error handling in place.
                            holder.comsView.setBackgroundColor(0xffffffff);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // On a successful load the cell turns green; returning false lets
                            // Glide still set the image into the view.
                            holder.comsView.setBackgroundColor(0xff1ab241);
                            return false;
                        }
                    })
                    .into(holder.comsView);

            // Binding again replaces the listener, so a recycled holder returns the row it
            // currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();

                    intent.putExtra("muid", MapUtil.toString(map.get("muid")));
                    intent.putExtra("img", MapUtil.toString(map.get("img")));

                    // The caller receives muid and img as strings, and finish closes this screen
                    // at once.
                    getActivity().setResult(Activity.RESULT_OK,intent);
                    getActivity().finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so the grid matches the latest response.
            return data.size();
        }

        class ComsViewHolder extends RecyclerView.ViewHolder{
            ImageView comsView;

            public ComsViewHolder(View itemView) {
                super(itemView);

                // Looked up once per holder and reused on every rebind.
                comsView = itemView.findViewById(R.id.cv_coms);
            }
        }
    }
}
