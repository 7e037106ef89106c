/*
 * Drives the login screen, where a user signs in with a phone number and either a password or a
 * verification code. switchLogin flips the isPwdLogin flag and shows the matching input fields,
 * and login reads that flag to pick the request after checking the inputs. getCode asks the server
 * for a code and, once the request succeeds, starts a one-minute countdown on the get-code button.
 * A successful login in either mode goes through loginSuccess. loginSuccess saves the returned
 * account fields to shared preferences and replaces this screen with a home screen chosen by user
 * type.
 */
package cn.calnovo.sj.ui.delegate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.ui.RegisterActivity;
import cn.calnovo.sj.ui.MainActivity;
import cn.calnovo.sj.util.DialogUtil;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import cn.calnovo.sj.wareui.WareMainActivity;

import java.util.Map;

public class LoginDelegate extends BaseDelegate {
    private ProgressDialog mProgressDialog;

    /**
     * Starts false, so login() takes the verification-code path until switchLogin() is first
     * called.
     */
    private boolean isPwdLogin;

    /**
     * Set in initWidget; the countdown timer writes to it, and the timer is only started from a
     * getCode callback, so it never runs before this is assigned.
     */
    private TextView mTvGetCode;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        mProgressDialog = new ProgressDialog(getActivity());

        TextView tvRegister = get(R.id.tv_register);
        // setFlags replaces every paint flag with UNDERLINE_TEXT_FLAG alone, so the register link
        // is drawn underlined.
        tvRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        mTvGetCode = get(R.id.tv_get_code);
    }

    /**
     * Trims the text, so a field holding only spaces counts as empty in the checks of getCode and
     * login.
     */
    private String getString(int ids) {
        EditText editText = get(ids);
        return editText.getText().toString().trim();
    }

    private void pwdLogin() {
        isPwdLogin = true;
        setTvString(R.id.tv_switch, "验证码登录");

        get(R.id.tv_get_code).setVisibility(View.GONE);
        get(R.id.et_code).setVisibility(View.GONE);
        get(R.id.et_pwd).setVisibility(View.VISIBLE);
    }

    private void codeLogin() {
        isPwdLogin = false;
        setTvString(R.id.tv_switch, "密码登录");
        get(R.id.tv_get_code).setVisibility(View.VISIBLE);
        get(R.id.et_code).setVisibility(View.VISIBLE);
        get(R.id.et_pwd).setVisibility(View.GONE);
    }

    /**
     * Each call hides one input set, shows the other and relabels the switch link to name the mode
     * it now leads to.
     */
    public void switchLogin() {
        if (isPwdLogin) {
            codeLogin();
        } else {
            pwdLogin();
        }
    }

    /**
     * Request code 1; RegisterDelegate sets RESULT_OK before finishing when registration succeeds.
     */
    public void openRegister() {
        Intent intent = new Intent(getActivity(), RegisterActivity.class);
        getActivity().startActivityForResult(intent, 1);
    }

    /**
     * Counts down 60 seconds in 1-second ticks, keeping the get-code button unclickable while it
     * runs and making it clickable again when it finishes.
     */
    private CountDownTimer timeCount = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mTvGetCode.setClickable(false);
            // Shows whole seconds left, rounded down: 59,400 ms left gives 59.
            mTvGetCode.setText(millisUntilFinished / 1000 + "s后重新获取");
        }

        @Override
        public void onFinish() {
            mTvGetCode.setText("重新获取");
            mTvGetCode.setClickable(true);
        }
    };

    /**
     * An empty phone number only shows a toast. Otherwise a progress dialog covers the request,
     * the countdown starts only in onSuccess, and server messages are shown as toasts.
     */
    public void getCode() {
        String tel = getString(R.id.et_tel);

        if (TextUtils.isEmpty(tel)) {
            toast("请输入手机号码");
        } else {
            mProgressDialog.setMessage("正在获取验证码...");
            DialogUtil.show(mProgressDialog);

            ApiManager.getInstance().getCode(tel)
                    .subscribe(new HttpCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            timeCount.start();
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

    /**
     * Checks the phone number first, then only the field of the current mode, and stops with a
     * toast at the first empty one. Password mode calls loginByPwd(tel, pwd) and code mode calls
     * login(tel, code). Both hand a success result to loginSuccess and show any server message as
     * a toast.
     */
    public void login() {
        final String tel = getString(R.id.et_tel);

        if (TextUtils.isEmpty(tel)) {
            toast("请输入手机号码");
        } else if (isPwdLogin) {
            String pwd = getString(R.id.et_pwd);
            if (TextUtils.isEmpty(pwd)) {
                toast("请输入密码");
            } else {
                mProgressDialog.setMessage("正在提交数据...");
                DialogUtil.show(mProgressDialog);
                ApiManager.getInstance().loginByPwd(tel, pwd)
                        .subscribe(new HttpCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                loginSuccess(object);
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
        } else {
            String code = getString(R.id.et_code);
            if (TextUtils.isEmpty(code)) {
                toast("请输入验证码");
            } else {
                mProgressDialog.setMessage("正在提交数据...");
                DialogUtil.show(mProgressDialog);
                ApiManager.getInstance().login(tel, code)
                        .subscribe(new HttpCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                loginSuccess(object);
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

    /**
     * Expects the success payload to be a map; each value goes through MapUtil.toString before it
     * is saved as a string preference.
     */
    private void loginSuccess(Object object) {
        Map<String, Object> map = (Map<String, Object>) object;
        SharedPreferencesUtil.setBoolean(getActivity(), "isLogin", true);
        SharedPreferencesUtil.setString(getActivity(), "token", MapUtil.toString(map.get("token")));
        SharedPreferencesUtil.setString(getActivity(), "tel", MapUtil.toString(map.get("tel")));
        SharedPreferencesUtil.setString(getActivity(), "img", MapUtil.toString(map.get("img")));
        SharedPreferencesUtil.setString(getActivity(), "type", MapUtil.toString(map.get("type")));
        SharedPreferencesUtil.setString(getActivity(), "shopname", MapUtil.toString(map.get("shopname")));
        // All preferences are written before this check. A getCurrentUser() value of "2" opens
        // WareMainActivity; any other value, null included, opens MainActivity, and the login
        // activity is then finished.
        if ("2".equals(getCurrentUser())) {
            getActivity().startActivity(new Intent(getActivity(), WareMainActivity.class));
        } else {
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }
        // 登录成功
        getActivity().finish();
    }
}
