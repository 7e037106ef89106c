/*
 * Wraps the backend's module-based HTTP API as RxJava calls. Each public method fills a parameter
 * map whose "module" entry names the server operation. It then hands the map to one Retrofit
 * ApiService, built in the private constructor, and returns an Observable that does the network
 * work on the io scheduler and delivers results on the Android main thread. Calls that need a
 * signed-in user take a token, which getToken turns into the Cookie header value; open calls such
 * as getCode, login and register go through oget or opost instead. getCode, and feedback with a
 * file, chain a second request that uses the "data" field of the first response.
 */
package cn.calnovo.sj.common;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

public class ApiManager {

    /**
     * Shared Retrofit proxy, assigned in the private constructor. That constructor runs only
     * through getInstance, so every instance method finds it already set.
     */
    private static ApiService mApiService;
    private static ApiManager mInstance;

    // 超时时间：单位秒
    public static final int CONNECT_TIMEOUT = 60;
    /**
     * Read is the longest timeout: a slow server reply may take up to 100 seconds before OkHttp
     * fails the call and the Observable reports an error.
     */
    public static final int READ_TIMEOUT = 100;
    public static final int WRITE_TIMEOUT = 60;
    /**
     * Read once at class load from the JVM system property api.url, falling back to the default
     * host when the property is unset. Because every ApiService path starts with a slash, Retrofit
     * resolves it against the host root, so any path in this base is dropped.
     */
    public static final String BASE_URL = System.getProperty("api.url", "https://api.example");

    // 单例ApiManager
    public static ApiManager getInstance() {
        // Lazily builds the single instance; the second null check inside the lock stops two
        // threads that both passed the first check from each building a Retrofit client.
        if (mInstance == null) {
            synchronized (ApiManager.class) {
                if (mInstance == null) {
                    mInstance = new ApiManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The RxJava2 adapter lets ApiService methods return Observable, and the fastjson converter
     * turns JSON bodies into Map<String, Object>. Retrofit's build fails if no base URL is set.
     */
    private ApiManager() {
        // 初始化retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(FastJsonConverterFactory.create())
                .client(getOkHttpClient())
                .build();

        // 使用自定义接口
        mApiService = retrofit.create(ApiService.class);
    }

    /**
     * Builds a new client on each call; it is called only from the constructor, so one client with
     * these timeouts backs every request.
     */
    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 获取验证码
     *
     * @param tel
     * @return
     */
    public Observable<Map<String, Object>> getCode(final String tel) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // First step: an open GET for a token. Its response's "data" field feeds the second
        // request, and if this step fails the second is never made and the error goes to the
        // subscriber.
        params.put("module", "CodeService.getToken");

        // 调用Api
        return mApiService.oget(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Map<String, Object>>() {
                    @Override
                    public void accept(Map<String, Object> stringObjectMap) throws Exception {
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<Map<String, Object>, ObservableSource<Map<String, Object>>>() {
                    // The observeOn before flatMap puts this on the io scheduler, so the second
                    // network call is not started on the main thread; the last observeOn brings
                    // its result back to the main thread.
                    @Override
                    public ObservableSource<Map<String, Object>> apply(Map<String, Object> stringObjectMap) throws Exception {
                        // 参数
                        Map<String, String> params = new HashMap<>();
                        // The second step asks the server to send the code to tel, proving the
                        // request with c_token. Example: if the first reply has data "t1", this
                        // call carries c_token=t1.
                        params.put("module", "CodeService.sendCodeByToken");
                        params.put("tel", tel);
                        // toString sends the data value in string form whatever type fastjson
                        // parsed it into.
                        params.put("c_token", stringObjectMap.get("data").toString());

                        // 调用Api
                        return mApiService.oget(params);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 登录
     *
     * @param tel
     * @param code
     * @return
     */
    public Observable<Map<String, Object>> login(String tel, String code) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Open POST, so no user token is needed; opost uses @QueryMap, so tel and code go into the
        // URL query rather than a body.
        params.put("module", "UserService.loginBytel");
        params.put("tel", tel);
        params.put("code", code);

        // 调用Api
        return mApiService.opost(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 密码登录
     *
     * @param tel
     * @param password
     * @return
     */
    public Observable<Map<String, Object>> loginByPwd(String tel, String password) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Same open POST shape as login, but the module checks a password instead of the code sent
        // by getCode.
        params.put("module", "UserService.loginBypwd");
        params.put("tel", tel);
        params.put("password", password);

        // 调用Api
        return mApiService.opost(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 注册
     *
     * @param tel
     * @param code
     * @param password
     * @return
     */
    public Observable<Map<String, Object>> register(String tel, String code, String password) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Open POST pairing the code sent by getCode with the new password; no token is sent.
        params.put("module", "UserService.register");
        params.put("tel", tel);
        params.put("code", code);
        params.put("password", password);

        // 调用Api
        return mApiService.opost(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 找回密码
     *
     * @param tel
     * @param code
     * @param password
     * @return
     */
    public Observable<Map<String, Object>> updatePassword(String tel, String code, String password) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Same parameters as register under a different module, and also sent through opost, so no
        // token is needed for it.
        params.put("module", "UserService.updatePassword");
        params.put("tel", tel);
        params.put("code", code);
        params.put("password", password);

        // 调用Api
        return mApiService.opost(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取生产商
     */
    public Observable<Map<String, Object>> getcoms() {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Open POST carrying only the module name.
        params.put("module", "UserService.getcoms");

        // 调用Api
        return mApiService.opost(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取经销商
     */
    public Observable<Map<String, Object>> getdealer(String muid) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Open call filtered by muid; like getcoms it needs no token.
        params.put("module", "UserService.getdealer");
        params.put("muid", muid);

        // 调用Api
        return mApiService.opost(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 完善信息
     *
     * @param token
     * @param address
     * @param shopname
     * @param muid
     * @param dealer
     * @return
     */
    public Observable<Map<String, Object>> setUserinfo(String token, String address,
                                                       String shopname, String muid, String dealer) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // This is the first method here that needs a user. The token goes into the Cookie header
        // through getToken, not into params, so the parameter map keeps the same shape as in the
        // open calls.
        params.put("module", "UserService.setUserinfo");
        params.put("address", address);
        params.put("shopname", shopname);
        params.put("muid", muid);
        params.put("dealer", dealer);

        // 调用Api
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 销售数量、各类型销售数量列表
     *
     * @param token
     * @return
     */
    public Observable<Map<String, Object>> sales(String token) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Uses the batch endpoint with a "modules" key instead of "module": two module names
        // joined by '|' go in one request, and the reply comes back as a single map.
        params.put("modules", "EBicycleService.salescnt|EBicycleService.saleslist");

        // 调用Api
        return mApiService.batch(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取条码商品
     *
     * @param token
     * @param code
     * @return
     */
    public Observable<Map<String, Object>> getCodeinfo(String token, String code) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // code is the barcode value. Like every method from setUserinfo on except sales, this uses
        // the token-bearing post endpoint.
        params.put("module", "EBicycleService.getCodeinfo");
        params.put("code", code);

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 销售
     *
     * @param token
     * @return
     */
    public Observable<Map<String, Object>> saleone(String token, String id, String typeid) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Server field names differ from the Java parameter names: id is sent as _id and typeid as
        // type_id.
        params.put("module", "EBicycleService.saleone");
        params.put("_id", id);
        params.put("type_id", typeid);

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 时间段售出产品
     *
     * @param token
     * @param begintime
     * @param endtime
     * @return
     */
    public Observable<Map<String, Object>> saleslistBytime(String token, String begintime, String endtime) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // begintime and endtime are passed through unchecked, so callers must supply whatever
        // format the server expects.
        params.put("module", "EBicycleService.saleslistBytime");
        params.put("begintime", begintime);
        params.put("endtime", endtime);

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 时间段售出各型号
     *
     * @param token
     * @param begintime
     * @param endtime
     * @return
     */
    public Observable<Map<String, Object>> salescntBytime(String token, String begintime, String endtime) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Same time-range parameters as saleslistBytime, but this module returns sales counts per
        // model.
        params.put("module", "EBicycleService.salescntBytime");
        params.put("begintime", begintime);
        params.put("endtime", endtime);

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取车辆型号信息
     *
     * @param token
     * @param type_id
     * @return
     */
    public Observable<Map<String, Object>> typeinfo(String token, String type_id) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // type_id is the same server field that saleone sends.
        params.put("module", "EBicycleService.typeinfo");
        params.put("type_id", type_id);

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取用户信息
     *
     * @param token
     * @return
     */
    public Observable<Map<String, Object>> userinfo(String token) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Only the module name is sent; the user is known solely from the token cookie.
        params.put("module", "UserService.userinfo");

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取新闻
     *
     * @param token
     * @return
     */
    public Observable<Map<String, Object>> news(String token, String ntype) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // ntype is passed through unchecked.
        params.put("module", "UserService.news");
        params.put("ntype", ntype);

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取意见反馈列表
     *
     * @param token
     * @return
     */
    public Observable<Map<String, Object>> getfeedback(String token) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Only the module name; the token decides whose feedback is listed.
        params.put("module", "UserService.getfeedback");

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 意见反馈
     *
     * @param token
     * @param content
     * @param file
     * @return
     */
    public Observable<Map<String, Object>> feedback(final String token, final String content, File file) {
        // Without a file, one post is made. With a file, the image is uploaded first, and the
        // feedback post is made only after the upload succeeds.
        if (file == null) {
            // 参数
            Map<String, String> params = new HashMap<>();
            params.put("module", "UserService.feedback");
            params.put("content", content);
            // img is still sent, as an empty string, so the server gets the same parameter set in
            // both branches.
            params.put("img", "");

            // 调用API
            return mApiService.post(getToken(token), params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            // 文件
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

            // 调用API
            return mApiService.feedbackUpload(getToken(token), fileBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<Map<String, Object>>() {
                        @Override
                        public void accept(Map<String, Object> stringObjectMap) throws Exception {
                        }
                    })
                    .observeOn(Schedulers.io())
                    .flatMap(new Function<Map<String, Object>, ObservableSource<Map<String, Object>>>() {
                        // Runs on the io scheduler and chains the feedback post, using the
                        // upload's "data" value as img: if the upload answers with data D, the
                        // post sends img=D. The final observeOn returns the result to the main
                        // thread.
                        @Override
                        public ObservableSource<Map<String, Object>> apply(Map<String, Object> stringObjectMap) throws Exception {
                            // 参数
                            Map<String, String> params = new HashMap<>();
                            params.put("module", "UserService.feedback");
                            params.put("content", content);
                            params.put("img", stringObjectMap.get("data").toString());

                            // 调用Api
                            return mApiService.post(getToken(token), params);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread());
        }
    }

    /**
     * 获取子账号列表
     *
     * @param token
     * @return
     */
    public Observable<Map<String, Object>> suserlist(String token) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Only the module name; the sub-accounts listed are those of the token's user.
        params.put("module", "UserService.suserlist");

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 新增子账号
     *
     * @param token
     * @param tel
     * @param shopname
     * @param address
     * @return
     */
    public Observable<Map<String, Object>> addsuser(String token, String tel, String shopname, String address) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // The new sub-account is described by tel, shopname and address; its parent account comes
        // only from the token.
        params.put("module", "UserService.addsuser");
        params.put("tel", tel);
        params.put("shopname", shopname);
        params.put("address", address);

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 子账号查看
     *
     * @param token
     * @param uid
     * @return
     */
    public Observable<Map<String, Object>> saleslistbyuid(String token, String uid) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // uid selects which sub-account's sales are listed.
        params.put("module", "EBicycleService.saleslistbyuid");
        params.put("uid", uid);

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 出货记录
     *
     * @param token
     * @return
     */
    public Observable<Map<String, Object>> dealerOutlog(String token) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Only the module name; the shipment log belongs to the token's user.
        params.put("module", "EBicycleService.dealerOutlog");

        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 通过名称查找经销商
     *
     * @param token
     * @param name
     * @return
     */
    public Observable<Map<String, Object>> searchDealerByname(String token, String name) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // name is sent as given; any matching rule lives on the server.
        params.put("module", "EBicycleService.searchDealerByname");
        params.put("name", name);
        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 通过条码查询车辆信息列表
     *
     * @param token
     * @param codes
     * @return
     */
    public Observable<Map<String, Object>> searchListBycodes(String token, String codes) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // codes is a single string; any joining of several codes is left to the caller, and
        // sendtodealer takes the same form.
        params.put("module", "EBicycleService.searchListBycodes");
        params.put("codes", codes);
        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 出货
     *
     * @param token
     * @param dealer
     * @param codes
     * @return
     */
    public Observable<Map<String, Object>> sendtodealer(String token, String dealer, String codes) {
        // 参数
        Map<String, String> params = new HashMap<>();
        // Sends the items in codes to dealer; codes has the same form as in searchListBycodes.
        params.put("module", "EBicycleService.sendtodealer");
        params.put("dealer", dealer);
        params.put("codes", codes);
        // 调用API
        return mApiService.post(getToken(token), params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the Cookie header value used by every token call: the same agent=And the open calls
     * set, plus the token. Example: token "abc" gives "agent=And; token=abc", and a null token
     * gives "agent=And; token=null".
     */
    private static String getToken(String token) {
        return "agent=And; token=" + token;
    }
}
