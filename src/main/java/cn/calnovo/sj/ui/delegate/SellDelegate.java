/*
 * Shows a sales list and a sales total for one date range, chosen either by stepping through days,
 * weeks or months or by picking a custom start and end date. The mode comes from the "sellFlag"
 * intent extra read in initWidget, and the fields day, week and month hold how far the user has
 * stepped in each mode. last and next change the offset for the current mode and call initData,
 * which turns it into begin and end strings through DateUtil and fires two requests. Both request
 * paths write into the one mData list that SellAdapter also holds, then notify it. calendar
 * toggles the custom-date panel, and commitCustomDate loads the chosen range directly.
 */
package cn.calnovo.sj.ui.delegate;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.ui.DetailsActivity;
import cn.calnovo.sj.util.DateUtil;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.bigkoo.pickerview.TimePickerView;
import com.kymjs.frame.view.AppDelegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 售车界面
 */
public class SellDelegate extends AppDelegate {

    /**
     * Filled only by the picker listeners; both must be set before commitCustomDate will load
     * anything.
     */
    private Date startDate, endDate;
    /**
     * calendar reads this to choose visibilities, then flips it.
     */
    private boolean isShowCalendar;
    /**
     * Set when a custom range is committed; nothing in this class clears it, so from then on
     * calendar keeps the step arrows hidden.
     */
    private boolean isCustomDate;
    /**
     * One picker shared by both date fields; whichever select method ran last decides which field
     * its listener writes.
     */
    private TimePickerView pickerView;

    /**
     * Same list object the adapter reads, so it is refilled in place and followed by a notify
     * rather than reassigned.
     */
    private List<Map<String, Object>> mData;
    private SellAdapter mAdapter;
    private String sellFlag;

    /**
     * Step offsets passed to DateUtil, one per mode; only the one matching sellFlag changes. They
     * start at zero and have no bound, e.g. two presses of last in day mode give day = -2.
     */
    private int day = 0;
    private int week = 0;
    private int month = 0;
    /**
     * Counts initData calls; each call takes the new value as its ticket so its callbacks can tell
     * whether a newer step has started.
     */
    private int loads;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_sell;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        // The extra must be present: a null sellFlag makes this string switch throw
        // NullPointerException, and the same holds for every later switch on it. An unknown value
        // matches no case, so the title stays as the layout set it.
        sellFlag = getActivity().getIntent().getStringExtra("sellFlag");
        switch (sellFlag) {
            case "daycnt":
                setTvString(R.id.tv_title, "日售车");
                break;
            case "weekcnt":
                setTvString(R.id.tv_title, "周售车");
                break;
            case "monthcnt":
                setTvString(R.id.tv_title, "月售车");
                break;
        }

        // mData and the adapter must exist before initData runs, since its callbacks fill the list
        // and notify the adapter.
        mData = new ArrayList<>();
        mAdapter = new SellAdapter(getActivity(), mData);
        RecyclerView recyclerView = get(R.id.rv_sell);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        // First load, with all offsets still at zero.
        initData();

        // Only the two select methods use the picker; it opens on the current date.
        pickerView = new TimePickerView(getActivity(), TimePickerView.Type.YEAR_MONTH_DAY);
        pickerView.setTime(new Date());
    }

    private void setTvString(int ids, String string) {
        TextView textView = get(ids);
        textView.setText(string);
    }

    /**
     * Turns the offset for the current mode into begin and end strings, shows the range in the
     * header and requests both list and total for it.
     */
    private void initData() {
        // These stay empty if sellFlag matches no case, and the requests are still sent with them.
        String begintime = "";
        String endtime = "";
        Date begin, end;
        switch (sellFlag) {
            case "daycnt":
                // Day mode uses the same date for both ends, so the range covers one day.
                begin = DateUtil.getDay(day);
                begintime = DateUtil.sdfDate.format(begin);
                endtime = DateUtil.sdfDate.format(begin);
                setTvString(R.id.tv_title_date, DateUtil.sdf.format(begin));
                break;
            case "weekcnt":
                // Week and month modes ask DateUtil for the first and last day at the offset, and
                // the header shows the two joined by a dash.
                begin = DateUtil.getWeekFirstDay(week);
                end = DateUtil.getWeekLastDay(week);
                begintime = DateUtil.sdfDate.format(begin);
                endtime = DateUtil.sdfDate.format(end);
                setTvString(R.id.tv_title_date, DateUtil.sdf.format(begin) + "-" + DateUtil.sdf.format(end));
                break;
            case "monthcnt":
                begin = DateUtil.getMonthFirstDay(month);
                end = DateUtil.getMonthLastDay(month);
                begintime = DateUtil.sdfDate.format(begin);
                endtime = DateUtil.sdfDate.format(end);
                setTvString(R.id.tv_title_date, DateUtil.sdf.format(begin) + "-" + DateUtil.sdf.format(end));
                break;
        }

        // The list and the total are two independent requests. Either may arrive first, and each
        // updates only its own view. Answers for an earlier step than the latest are dropped.
        final int load = ++loads;
        ApiManager.getInstance().saleslistBytime(SharedPreferencesUtil.getString(getActivity(), "token"), begintime, endtime)
                .subscribe(new HttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        // Example: the first load takes ticket 1; pressing next before the reply
                        // raises loads to 2, so when reply 1 arrives it fails this check and the
                        // list waits for reply 2.
                        if (load != loads) {
                            return;
                        }
                        mData.clear();
                        // Each map is one row, which SellAdapter reads by the keys name, cnt and
                        // typeid.
                        mData.addAll((List<Map<String, Object>>) object);
                        mAdapter.notifyDataSetChanged();
                    }
                });

        ApiManager.getInstance().salescntBytime(SharedPreferencesUtil.getString(getActivity(), "token"), begintime, endtime)
                .subscribe(new HttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        if (load != loads) {
                            return;
                        }
                        // The total shown is MapUtil's string form of the reply body.
                        setTvString(R.id.tv_sell, MapUtil.toString(object));
                    }
                });
    }

    /**
     * Steps one unit back in the current mode; the counter changes before initData reads it.
     */
    public void last() {
        switch (sellFlag) {
            case "daycnt":
                day--;
                break;
            case "weekcnt":
                week--;
                break;
            case "monthcnt":
                month--;
                break;
        }
        initData();
    }

    /**
     * Mirror of last, one unit forward, with no upper limit.
     */
    public void next() {
        switch (sellFlag) {
            case "daycnt":
                day++;
                break;
            case "weekcnt":
                week++;
                break;
            case "monthcnt":
                month++;
                break;
        }
        initData();
    }

    //日历
    public void calendar() {
        get(R.id.ll_select_date).setVisibility(isShowCalendar ? View.GONE : View.VISIBLE);
        // Walk-through from the start: isShowCalendar is false, so the panel becomes visible and,
        // without a custom range, both arrows hide; the flag turns true and the next call reverses
        // both. After a commit the arrows stay hidden in either state.
        if (isCustomDate) {
            get(R.id.iv_left).setVisibility(View.GONE);
            get(R.id.iv_right).setVisibility(View.GONE);
        } else {
            get(R.id.iv_left).setVisibility(isShowCalendar ? View.VISIBLE : View.GONE);
            get(R.id.iv_right).setVisibility(isShowCalendar ? View.VISIBLE : View.GONE);
        }
        // Flipped last, because both visibility choices above read the old value.
        isShowCalendar = !isShowCalendar;
    }

    //自定义开始日期
    public void selectStartDate() {
        pickerView.show();
        // Replacing the listener each time is what routes the shared picker's result to the start
        // field.
        pickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The raw Date is kept for validation and the query; the formatted text is for
                // display only.
                startDate = date;
                setTvString(R.id.tv_start_date, DateUtil.sdfDateCn.format(date));
            }
        });
    }

    //自定义结束日期
    public void selectEndDate() {
        pickerView.show();
        // Replacing the listener here routes the shared picker's result to the end field instead.
        pickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                endDate = date;
                setTvString(R.id.tv_end_date, DateUtil.sdfDateCn.format(date));
            }
        });
    }

    //确定按钮
    public void commitCustomDate() {
        // Checks run in order start, end, then the order of the two; the first failure shows its
        // toast and nothing else changes.
        if (startDate == null) {
            toast("请选择开始时间");
            return;
        }
        if (endDate == null) {
            toast("请选择结束时间");
            return;
        }
        // Equal times pass, so picking the same date for both ends loads a single day.
        if (startDate.getTime() > endDate.getTime()) {
            toast("结束时间必须大于等于开始时间");
            return;
        }

        // Set before calling calendar so that call keeps the arrows hidden; the panel's visibility
        // is then flipped from whatever isShowCalendar held.
        isCustomDate = true;
        calendar();
        // The generic title replaces the day, week or month title, since the range no longer
        // follows a mode.
        setTvString(R.id.tv_title, "售车");
        setTvString(R.id.tv_title_date, DateUtil.sdf.format(startDate) + "-" + DateUtil.sdf.format(endDate));


        String begintime = DateUtil.sdfDate.format(startDate);
        String endtime = DateUtil.sdfDate.format(endDate);

        // These callbacks take no ticket from loads, so their replies are applied whenever they
        // arrive.
        ApiManager.getInstance().saleslistBytime(SharedPreferencesUtil.getString(getActivity(), "token"), begintime, endtime)
                .subscribe(new HttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        mData.clear();
                        mData.addAll((List<Map<String, Object>>) object);
                        mAdapter.notifyDataSetChanged();
                    }
                });

        ApiManager.getInstance().salescntBytime(SharedPreferencesUtil.getString(getActivity(), "token"), begintime, endtime)
                .subscribe(new HttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        setTvString(R.id.tv_sell, MapUtil.toString(object));
                    }
                });


    }

    /**
     * Static, so it holds no reference to the delegate; it gets the context and the delegate's row
     * list through the constructor.
     */
    private static class SellAdapter extends RecyclerView.Adapter<SellAdapter.SellViewHolder> {

        private Context mContext;
        private List<Map<String, Object>> mData;

        /**
         * Keeps the passed list itself, not a copy, so changes made through mData show here after
         * a notify.
         */
        SellAdapter(Context context, List<Map<String, Object>> list) {
            mContext = context;
            mData = list;
        }

        @Override
        public SellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SellViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_sell, parent, false));
        }

        @Override
        public void onBindViewHolder(SellViewHolder holder, int position) {
            // Final so the click listener can capture this row's map; a new listener is set on
            // every bind because a recycled view would otherwise open the row it showed before.
            final Map<String, Object> map = mData.get(position);
            holder.tvName.setText(MapUtil.toString(map.get("name")));
            holder.tvCount.setText(MapUtil.toString(map.get("cnt")));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, DetailsActivity.class);
                    // DetailsActivity receives the row's typeid as a string extra under the key
                    // typeid.
                    intent.putExtra("typeid", MapUtil.toString(map.get("typeid")));
                    mContext.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list's current size, which is why every change to mData is followed
            // by a notify call.
            return mData.size();
        }

        /**
         * Finds the two text views once when a row view is created, so binding does not search the
         * view tree again.
         */
        static class SellViewHolder extends RecyclerView.ViewHolder {

            TextView tvName;
            TextView tvCount;

            SellViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_name);
                tvCount = itemView.findViewById(R.id.tv_count);
            }
        }
    }

}
