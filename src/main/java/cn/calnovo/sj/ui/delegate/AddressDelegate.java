/*
 * Edits the user's address profile and submits it. The profile holds a partner id (muid) and its
 * image, a dealer chosen from that partner's list, a location text and a shop name. Initial values
 * come from the launching intent, or from SelectComsActivity's result. Each partner change calls
 * selectComs, which fetches the dealers and rebuilds cmOptions. The location picker reads a
 * three-level province/city/area list, loaded once into static lists that every instance shares.
 * commit validates the fields and sends them with the stored token. It then saves address and img
 * locally and either returns RESULT_OK or opens MainActivity.
 */
package cn.calnovo.sj.ui.delegate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.bean.ProvinceBean;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.data.CityDatabase;
import cn.calnovo.sj.ui.MainActivity;
import cn.calnovo.sj.ui.SelectComsActivity;
import cn.calnovo.sj.util.DialogUtil;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.kymjs.frame.view.AppDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AddressDelegate extends AppDelegate {

    /**
     * Shows the chosen partner's image; its background turns green when Glide loads the image and
     * white when the load fails.
     */
    private ImageView mComsView;
    /**
     * Image path that is appended to the images.url base; commit also stores it in preferences.
     */
    private String img = "";
    /**
     * Partner id, sent to getdealer and setUserinfo; commit refuses to submit while it is empty.
     */
    private String muid = "";
    /**
     * True only when the intent extra "edit" equals "1"; on success commit then returns a result
     * instead of opening MainActivity.
     */
    private boolean isEdit;

    /**
     * Shared by selectComs and commit, which set its message before each show.
     */
    private ProgressDialog mProgressDialog;
    private OptionsPickerView<ProvinceBean> pvOptions;
    /**
     * Set to null at the start of every dealer fetch and rebuilt only on success, so clickComs
     * shows nothing while loading or after a failed fetch.
     */
    private OptionsPickerView<String> cmOptions;

    /**
     * Parallel to cmItemsValue: index i holds a dealer's shopname here and its id there.
     */
    private ArrayList<String> cmItems = new ArrayList<>();
    private ArrayList<String> cmItemsValue = new ArrayList<>();
    /**
     * Dealer id sent by commit; reset to "0" whenever the partner changes.
     */
    private String dealer = "0";

    /**
     * Static, so the location lists are filled once and reused by later instances.
     * options2Items.get(i) holds the cities of province i, and options3Items.get(i).get(j) holds
     * the areas of city j in that province.
     */
    private static ArrayList<ProvinceBean> options1Items = new ArrayList<>();
    private static ArrayList<ArrayList<ProvinceBean>> options2Items = new ArrayList<>();
    private static ArrayList<ArrayList<ArrayList<ProvinceBean>>> options3Items = new ArrayList<>();

    /**
     * Used only by clickLocation.
     */
    private final OkHttpClient client = new OkHttpClient();


    @Override
    public int getRootLayoutId() {
        return R.layout.activity_address;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        mComsView = get(R.id.iv_coms);
        mProgressDialog = new ProgressDialog(getActivity());

        // 获取传回来的合作厂商参数
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            isEdit = "1".equals(intent.getStringExtra("edit"));
            dealer = intent.getStringExtra("dealer");
            setTvString(R.id.et_province, intent.getStringExtra("address1"));
            setTvString(R.id.et_city, intent.getStringExtra("address2"));
            setTvString(R.id.et_shopname, intent.getStringExtra("shopname"));
            img = intent.getStringExtra("img");
            muid = intent.getStringExtra("muid");
            // When the intent brings a partner image, the add prompt is hidden and the image
            // loaded. Dealers are fetched for that partner at once, so the dealer picker is ready
            // without a new selection.
            if (!TextUtils.isEmpty(img)) {
                get(R.id.tv_add_coms).setVisibility(View.GONE);
                Glide.with(getActivity()).load(System.getProperty("images.url", "http://images.example") + img).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        mComsView.setBackgroundColor(0xFFFFFFFF);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        mComsView.setBackgroundColor(0xFF1AB241);
                        return false;
                    }
                }).into(mComsView);
                selectComs();
            }
        }
    }

    /**
     * The database is queried off the main thread. pvOptions is set only after the posted UI task
     * runs, and clickAreaDialog does nothing until then.
     */
    public void initData() {
        new Thread() {
            @Override
            public void run() {
                // Locked, so a second screen waits for the first load instead of using half-filled
                // lists.
                synchronized (AddressDelegate.class) {
                    // The emptiness check inside the lock makes the database load run once; later
                    // instances skip straight to building their picker.
                    if (options1Items.isEmpty()) {
                        options1Items = CityDatabase.queryProv(getActivity());
                        int length1 = options1Items.size();
                        int length2;
                        for (int i = 0; i < length1; i++) {
                            ArrayList<ProvinceBean> list = CityDatabase.queryCity(getActivity(), options1Items.get(i).getId());
                            ArrayList<ArrayList<ProvinceBean>> cityList = new ArrayList<>();
                            length2 = list.size();
                            // A province with no cities gets one placeholder city carrying the
                            // province id and an empty name, and a single area list holding that
                            // same placeholder. This keeps all three levels the same length. For
                            // example, province id 5 with no cities adds [(5,"")] to options2Items
                            // and [[(5,"")]] to options3Items.
                            if (length2 == 0) {
                                ArrayList<ProvinceBean> temelist = new ArrayList<ProvinceBean>();
                                temelist.add(new ProvinceBean(options1Items.get(i).getId(), ""));
                                cityList.add(temelist);
                                options3Items.add(cityList);
                                options2Items.add(temelist);
                            } else {
                                // One area list per city, in city order, so
                                // options3Items.get(i).get(j) are the areas of city j. A city with no
                                // areas gets the same empty-named placeholder.
                                for (int j = 0; j < length2; j++) {
                                    ArrayList<ProvinceBean> list3 = CityDatabase.queryAreas(getActivity(), list.get(j).getId());
                                    if (list3.isEmpty()) {
                                        list3.add(new ProvinceBean(list.get(j).getId(), ""));
                                    }
                                    cityList.add(list3);
                                }
                                options3Items.add(cityList);
                                options2Items.add(list);
                            }
                        }
                    }
                }
                // 选择器初始化
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread after the lock is released; each instance gets its
                        // own picker over the shared static lists.
                        pvOptions = new OptionsPickerView<>(getActivity());
                        pvOptions.setPicker(options1Items, options2Items, options3Items, true);
                        pvOptions.setTitle("选择城市");
                        pvOptions.setCyclic(false, false, false);
                        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                //返回的分别是三个级别的选中位置
                                String tx = options1Items.get(options1).getName()
                                        + " "
                                        + options2Items.get(options1).get(option2).getName()
                                        + " "
                                        + options3Items.get(options1).get(option2).get(options3).getName();
                                // The three indices pick from the parallel lists, and the names
                                // are joined with spaces. For example, selection (0,2,1) gives
                                // province 0's name, its city 2's name and that city's area 1. A
                                // placeholder level contributes an empty name, leaving a trailing
                                // space.
                                setTvString(R.id.et_city, tx);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    private void setTvString(int ids, String text) {
        TextView textView = get(ids);
        textView.setText(text);
    }

    /**
     * Trimmed, so a field holding only whitespace counts as empty in commit's checks.
     */
    private String getTvString(int ids) {
        TextView textView = get(ids);
        return textView.getText().toString().trim();
    }

    public void clickAreaDialog() {
        if (pvOptions != null) {
            pvOptions.show();
        }
    }

    /**
     * Does nothing until a dealer fetch has succeeded, because selectComs clears cmOptions before
     * each request.
     */
    public void clickComs() {
        if (cmOptions != null) {
            cmOptions.show();
        }
    }

    /**
     * Asks an IP-location endpoint for the device's province and city and writes them, joined by a
     * space, into the city field. The callback runs on an OkHttp worker thread, so the text is set
     * through runOnUiThread.
     */
    public void clickLocation() {
        Request request = new Request.Builder()
                .url(System.getProperty("amap.url", "http://restapi.amap.com") + "/v3/ip?key=YOUR_AMAP_KEY")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-successful status throws before parsing, leaving the city field as it was.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                String body = response.body().string();
                JSONObject jo = JSON.parseObject(body);
                final String tx = jo.getString("province") + " " + jo.getString("city");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTvString(R.id.et_city, tx);
                    }
                });
            }
        });
    }

    public void openSelectComs() {
        // Request code 1 is the only code onActivityResult handles.
        getActivity().startActivityForResult(new Intent(getActivity(), SelectComsActivity.class), 1);
    }

    /**
     * Handles the result of openSelectComs; any other request code, or a result other than
     * RESULT_OK, is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            muid = data.getStringExtra("muid");
            img = data.getStringExtra("img");
            // A new partner invalidates the dealer picked from the old partner's list, so the id
            // goes back to "0" and the shown dealer name is cleared before the new dealers are
            // fetched.
            dealer = "0";
            setTvString(R.id.et_province, "");
            selectComs();
            Glide.with(getActivity()).load(System.getProperty("images.url", "http://images.example") + img).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    mComsView.setBackgroundColor(0xFFFFFFFF);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    mComsView.setBackgroundColor(0xFF1AB241);
                    return false;
                }
            }).into(mComsView);
        }
    }

    public void selectComs() {
        // Cleared first so the previous partner's picker cannot be opened while the new list
        // loads.
        cmOptions = null;
        mProgressDialog.setMessage("正在获取数据...");
        DialogUtil.show(mProgressDialog);
        ApiManager.getInstance()
                .getdealer(muid)
                .subscribe(new HttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        cmItems.clear();
                        cmItemsValue.clear();
                        // The result is a list of maps; each entry's shopname and id go to the
                        // same index of the two parallel lists.
                        for (Map<String, Object> map : (List<Map<String, Object>>) object) {
                            cmItems.add(MapUtil.toString(map.get("shopname")));
                            cmItemsValue.add(MapUtil.toString(map.get("id")));
                        }
                        // 经销商选择弹窗
                        cmOptions = new OptionsPickerView<>(getActivity());
                        cmOptions.setTitle("选择经销商");
                        cmOptions.setPicker(cmItems, null, null, true);
                        cmOptions.setCyclic(false, false, false);
                        cmOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                // With an empty dealer list there is nothing to pick, so the field
                                // and dealer id stay unchanged.
                                if (!cmItems.isEmpty()) {
                                    String tx = cmItems.get(options1);
                                    setTvString(R.id.et_province, tx);
                                    dealer = cmItemsValue.get(options1);
                                }
                            }
                        });
                    }

                    @Override
                    public void onMessage(String msg) {
                        toast(msg);
                    }

                    @Override
                    public void onFinish() {
                        DialogUtil.dismiss(mProgressDialog);
                    }
                });
    }

    /**
     * Checks run in order (partner, then city, then shop name), and only the first failure is
     * toasted. The dealer-name field is not required.
     */
    public void commit() {
        final String province = getTvString(R.id.et_province);
        final String city = getTvString(R.id.et_city);
        final String shopname = getTvString(R.id.et_shopname);
        if (TextUtils.isEmpty(muid)) {
            toast("请选择合作厂商");
        } else if (TextUtils.isEmpty(city)) {
            toast("请输入所在省市");
        } else if (TextUtils.isEmpty(shopname)) {
            toast("请输入所在店名");
        } else {
            mProgressDialog.setMessage("正在提交数据...");
            DialogUtil.show(mProgressDialog);
            ApiManager.getInstance()
                    .setUserinfo(SharedPreferencesUtil.getString(getActivity(), "token"), city, shopname, muid, dealer)
                    .subscribe(new HttpCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            // The saved address is the dealer-name field's text, a space, then the
                            // city text.
                            SharedPreferencesUtil.setString(getActivity(), "address", province + " " + city);
                            SharedPreferencesUtil.setString(getActivity(), "img", img);
                            // When editing, the caller gets RESULT_OK and this screen closes.
                            // Otherwise MainActivity is opened on top of it.
                            if (isEdit) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                            }
                        }

                        @Override
                        public void onMessage(String msg) {
                            toast(msg);
                        }

                        @Override
                        public void onFinish() {
                            DialogUtil.dismiss(mProgressDialog);
                        }
                    });
        }
    }
}
