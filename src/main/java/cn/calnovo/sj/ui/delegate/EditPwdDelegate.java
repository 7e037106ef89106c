/*
 * Handles resetting a password with a phone verification code. initWidget prefills the phone field
 * from the launching intent. getCode requests a code and, on success, starts a 60-second countdown
 * on the get-code button. commit checks the form and, on success, clears the stored isLogin flag,
 * opens LoginActivity and asks AppManager to finish all activities. Both requests share one
 * progress dialog, which their onFinish callbacks dismiss.
 */
package cn.calnovo.sj.ui.delegate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.calnovo.sj.AppManager;
import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.ui.LoginActivity;
import cn.calnovo.sj.util.DialogUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import java.util.Map;

/**
 * 修改密码
 */
public class EditPwdDelegate extends BaseDelegate {

    private ProgressDialog mProgressDialog;
    /**
     * timeCount uses this view, so initWidget must run before any countdown starts.
     */
    private TextView mTvGetCode;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_edit_pwd;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        mProgressDialog = new ProgressDialog(getActivity());
        mTvGetCode = get(R.id.tv_get_code);
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            setTvString(R.id.et_tel, intent.getStringExtra("tel"));
        }
    }

    public void getCode() {
        String tel = getEditString(R.id.et_tel);
        // Only the trimmed number's emptiness is checked here.
        if (TextUtils.isEmpty(tel)) {
            toast("请输入手机号码");
        } else {
            mProgressDialog.setMessage("正在获取验证码...");
            DialogUtil.show(mProgressDialog);
            ApiManager.getInstance().getCode(tel).subscribe(new HttpCallback() {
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

    public void commit() {
        String tel = getEditString(R.id.et_tel);
        String code = getEditString(R.id.et_code);
        String pwd = getEditString(R.id.et_pwd);
        String pwdRe = getEditString(R.id.et_pwd_re);
        // Checks run in field order, and only the first failure is shown. Inputs are trimmed, so a
        // password of only spaces counts as empty, and trailing spaces don't make the two entries
        // differ.
        if (TextUtils.isEmpty(tel)) {
            toast("请输入手机号码");
        } else if (TextUtils.isEmpty(code)) {
            toast("请输入手机验证码");
        } else if (TextUtils.isEmpty(pwd)) {
            toast("请输入密码");
        } else if (TextUtils.isEmpty(pwdRe)) {
            toast("请再输入密码");
        } else if (!pwd.equals(pwdRe)) {
            toast("请检查两次密码是否一致");
        } else {
            mProgressDialog.setMessage("正在请求数据...");
            DialogUtil.show(mProgressDialog);
            ApiManager.getInstance().updatePassword(tel, code, pwd).subscribe(new HttpCallback() {
                @Override
                public void onSuccess(Object object) {
                    Map<String, Object> data = (Map<String, Object>) object;
                    // Marks the user as logged out in preferences before the login screen is shown
                    // and the activities are finished.
                    SharedPreferencesUtil.setBoolean(getActivity(), "isLogin", false);
                    getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                    AppManager.getAppManager().finishAllActivity();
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
     * 获取输入的内容
     */
    private String getEditString(int ids) {
        EditText editText = get(ids);
        // Trimming here applies to every field that getCode and commit read.
        return editText.getText().toString().trim();
    }

    //CountDownTimer
    private CountDownTimer timeCount = new CountDownTimer(60000, 1000) {//第一个参数为总时长，第二个参数为回调间隔，单位均为毫秒
        @Override
        public void onTick(long millisUntilFinished) {
            // Clicks stay off for the whole countdown. With 45,300 ms left the text reads
            // 45s后重新获取, because the integer division drops the fraction.
            mTvGetCode.setClickable(false);
            mTvGetCode.setText(millisUntilFinished / 1000 + "s后重新获取");
        }
        @Override
        public void onFinish() {
            // Re-enables the button once the full 60 seconds have passed.
            mTvGetCode.setText("重新获取");
            mTvGetCode.setClickable(true);
        }
    };

}
