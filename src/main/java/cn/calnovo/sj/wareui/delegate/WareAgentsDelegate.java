/*
 * Lets the user search agents by name and pick one for outbound scanning. Typing toggles a search
 * icon on the right of the input, and tapping that icon or pressing Enter sends the trimmed text
 * to the dealer search. The search result replaces the shared list that the adapter reads. Tapping
 * a result asks for confirmation, then ties the scanned-code store to the agent's id and opens the
 * scan screen with the agent's name and id.
 */
package cn.calnovo.sj.wareui.delegate;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.dialog.AlartDialog;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.util.CodeUtil;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import cn.calnovo.sj.wareui.WareScanActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WareAgentsDelegate extends BaseDelegate {


    /**
     * Owned by this delegate and read by the adapter by position; it is only cleared and refilled
     * in place, so the adapter keeps reading the same list.
     */
    private List<Map<String, Object>> data=new ArrayList<>();
    private AgentsAdapter adapter;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_ware_agents;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        adapter = new AgentsAdapter();
        RecyclerView recyclerView = get(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        final Drawable drawable = getActivity().getResources().getDrawable(R.mipmap.icon_search);
        // setCompoundDrawables uses the drawable's bounds as given, so they are set once here to
        // its minimum size.
        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
        final EditText editText = get(R.id.et_search);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The icon appears only while the text is non-empty, and that also gates the
                // tap-to-search check below.
                editText.setCompoundDrawables(null,null,charSequence.length()>0?drawable:null,null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Drawable rightDrawable = editText.getCompoundDrawables()[2];
                // A release counts as an icon tap when x lies in the strip at the right edge,
                // inside the padding and as wide as the icon. For example, width 600, right
                // padding 20 and icon width 48 accept any x above 532.
                if(rightDrawable != null && event.getAction() == MotionEvent.ACTION_UP
                        && event.getX() > editText.getWidth() - editText.getPaddingRight()
                        - rightDrawable.getIntrinsicWidth()){
                    search();
                }

                // Returning false keeps the normal EditText touch handling, such as focus and
                // cursor placement.
                return false;
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers a search, so one press sends one request;
                // the key-up still falls through to the default handling.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    private void search() {
        EditText editText = get(R.id.et_search);
        // An empty or blank field still sends a request, with an empty name.
        String name = editText.getText().toString().trim();
        ApiManager.getInstance().searchDealerByname(SharedPreferencesUtil.getString(getActivity(), "token"),name).subscribe(new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                data.clear();
                // The response is cast to a list of maps, and each map supplies the shopname and
                // id used by the rows.
                data.addAll((List<Map<String, Object>>)object);

                if(data.isEmpty()){
                    // Shows a notice that no matching agent was found; the emptied list is still
                    // redrawn below.
                    toast("没查询到对应的代理商");
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onMessage(String msg) {
                // The base handling runs before the message is shown as a toast.
                super.onMessage(msg);
                toast(msg);
            }
        });
    }

    class AgentsAdapter extends RecyclerView.Adapter<AgentsAdapter.AgentsViewHolder> {

        @Override
        public AgentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AgentsViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_agents, parent, false));
        }

        @Override
        public void onBindViewHolder(AgentsViewHolder holder, int position) {
            // The row's map is captured, so the dialog and its confirm action use this agent's
            // values.
            final Map<String, Object> map = data.get(position);

            holder.tvTitle.setText(MapUtil.toString(map.get("shopname")));
            holder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlartDialog.newDialog()
                            .setTitle("是否选择当前代理商进行出库扫码")
                            .setMessage(MapUtil.toString(map.get("shopname")))
                            .setCancel("否",null)
                            .setOk("是", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The same id as the last selection keeps the codes already
                                    // scanned; a different id resets the list and records the new
                                    // shop id.
                                    CodeUtil.clear(MapUtil.toString(map.get("id")));
                                    Intent intent = new Intent(getActivity(),WareScanActivity.class);
                                    intent.putExtra("title",MapUtil.toString(map.get("shopname")));
                                    intent.putExtra("shopid",MapUtil.toString(map.get("id")));
                                    getActivity().startActivity(intent);
                                }
                            })
                            .show(getActivity().getFragmentManager(),"select shop");
                }
            });

        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class AgentsViewHolder extends RecyclerView.ViewHolder {

            TextView tvTitle;

            public AgentsViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
            }
        }
    }
}
