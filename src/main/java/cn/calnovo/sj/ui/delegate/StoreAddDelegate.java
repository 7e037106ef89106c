/*
 * Backs a form for adding a store: a name, a phone number and a city field filled either from a
 * three-level province, city and area picker or from an IP location lookup. initData loads the
 * three levels from CityDatabase on a background thread into static lists shared by every
 * instance, then builds the picker on the UI thread; clickAreaDialog shows it once built.
 * clickLocation queries the location service asynchronously and writes province and city into the
 * same field. commit validates the three values and sends them with the stored token, ending the
 * screen with RESULT_OK on success.
 */
package cn.calnovo.sj.ui.delegate;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;

import cn.calnovo.sj.R;
import cn.calnovo.sj.bean.ProvinceBean;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.data.CityDatabase;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.OptionsPickerView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StoreAddDelegate extends BaseDelegate {

    private OptionsPickerView<ProvinceBean> pvOptions;

    /**
     * Index-aligned levels: entry i of options2Items lists the cities of province i, and
     * options3Items.get(i).get(j) lists the areas of city j in that province. Being static, they
     * persist across screens and are reused once filled.
     */
    private static ArrayList<ProvinceBean> options1Items = new ArrayList<>();
    private static ArrayList<ArrayList<ProvinceBean>> options2Items = new ArrayList<>();
    private static ArrayList<ArrayList<ArrayList<ProvinceBean>>> options3Items = new ArrayList<>();

    public void initData() {
        new Thread() {
            @Override
            public void run() {
                //在子线程从数据库加载城市数据
                // Locked, so a second screen waits for the first load instead of using half-filled
                // lists.
                synchronized (StoreAddDelegate.class) {
                    // Only the first load queries the database; later calls find the lists filled
                    // and go straight to building the picker.
                    if (options1Items.isEmpty()) {
                        options1Items = CityDatabase.queryProv(getActivity());
                        for (int i = 0; i < options1Items.size(); i++) {//遍历省份


                            ArrayList<ProvinceBean> cityList = CityDatabase.queryCity(getActivity(), options1Items.get(i).getId());
                            ArrayList<ArrayList<ProvinceBean>> province_AreaList = new ArrayList<ArrayList<ProvinceBean>>();//该省的所有地区列表

                            int count = cityList.size();
                            // A province with no cities gets one placeholder, carrying the
                            // province id and an empty name, as its only city and only area, which
                            // keeps the three levels aligned. Example: selecting such a province
                            // gives its name followed by two spaces.
                            if (count == 0) {
                                ArrayList<ProvinceBean> temelist = new ArrayList<ProvinceBean>();
                                temelist.add(new ProvinceBean(options1Items.get(i).getId(), ""));
                                province_AreaList.add(temelist);
                                // The same temelist object is placed in both the area level and
                                // the city level.
                                options3Items.add(province_AreaList);
                                options2Items.add(temelist);
                            } else {
                                // A city without areas gets the same empty-named placeholder.
                                for (int j = 0; j < count; j++) {
                                    ArrayList<ProvinceBean> areaList = CityDatabase.queryAreas(getActivity(), cityList.get(j).getId());
                                    // The placeholder keeps every city's area list non-empty, so
                                    // the picker always has an index 0 for the third level.
                                    if (areaList.isEmpty()) {
                                        areaList.add(new ProvinceBean(cityList.get(j).getId(), ""));
                                    }
                                    province_AreaList.add(areaList);
                                }
                                options3Items.add(province_AreaList);
                                options2Items.add(cityList);
                            }
                        }
                    }
                }
                // The picker is built on the UI thread after loading. Until this runs, pvOptions
                // is null and clickAreaDialog does nothing.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Built on every initData call, even when the lists were already loaded,
                        // because each picker is tied to this screen's activity.
                        pvOptions = new OptionsPickerView<>(getActivity());
                        pvOptions.setPicker(options1Items, options2Items, options3Items, true);
                        pvOptions.setTitle("选择城市");
                        pvOptions.setCyclic(false, false, false);
                        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                // The picker reports three indexes; each name is looked up through
                                // the aligned lists and joined with single spaces.
                                String tx = options1Items.get(options1).getName()
                                        + " " + options2Items.get(options1).get(option2).getName()
                                        + " " + options3Items.get(options1).get(option2).get(options3).getName();
                                setTvString(R.id.et_city, tx);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_store_add;
    }

    public void clickAreaDialog() {
        if (pvOptions != null) {
            pvOptions.show();
        }
    }

    public void clickLocation() {
        // A new client is made per call; enqueue runs the request off the main thread and calls
        // back on a background thread, hence runOnUiThread below.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(System.getProperty("amap.url", "http://restapi.amap.com") + "/v3/ip?key=YOUR_AMAP_KEY")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // A non-success status throws inside the callback, so the city field is not
                    // touched.
                    throw new IOException("Unexpected code " + response);
                }

                String json = response.body().string();
                JSONObject jo = JSON.parseObject(json);
                // Reads the province and city fields of the JSON reply and joins them with a
                // space; a field that is absent is rendered by string concatenation as null.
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

    public void commit() {
        // Edit texts are trimmed, so input of only spaces counts as empty.
        String name = getEtString(R.id.et_name);
        String tel = getEtString(R.id.et_tel);
        String city = getTvString(R.id.et_city);

        // Checked in order name, phone, address; only the first empty one is reported and no
        // request is sent.
        if (TextUtils.isEmpty(name)) {
            toast("请输入门店名");
        } else if (TextUtils.isEmpty(tel)) {
            toast("请输入门店电话");
        } else if (TextUtils.isEmpty(city)) {
            toast("请输入门店地址");
        } else {
            ApiManager.getInstance().addsuser(SharedPreferencesUtil.getString(getActivity(), "token"), tel, name, city)
                    .subscribe(new HttpCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            // RESULT_OK tells the screen that started this one that a store was
                            // added.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                        @Override
                        public void onMessage(String msg) {
                            super.onMessage(msg);
                            // Server messages are shown as a toast after the base handling runs.
                            toast(msg);
                        }
                    });
        }
    }

    /**
     * Returns the trimmed text of the EditText with the given id.
     */
    public String getEtString(int ids) {
        EditText editText = get(ids);
        return editText.getText().toString().trim();
    }
}
