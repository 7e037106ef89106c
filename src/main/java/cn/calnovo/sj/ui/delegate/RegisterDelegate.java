/*
 * Drives the registration screen: getCode requests a verification code for the entered phone
 * number and starts a one-minute resend countdown on success, and commit checks the form and
 * submits it. A successful registration saves the login flag, token and phone number to shared
 * preferences. It then sets RESULT_OK and finishes the activity.
 */
package cn.calnovo.sj.ui.delegate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.util.DialogUtil;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.kymjs.frame.view.AppDelegate;

import java.util.Map;

public class RegisterDelegate extends AppDelegate {

    /**
     * Runs 60 seconds in 1-second ticks, keeping the get-code button unclickable and showing the
     * seconds left (59,000 ms left shows 59); finishing makes it clickable again. It uses
     * mTvGetCode, which initWidget assigns.
     */
    private CountDownTimer timeCount = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mTvGetCode.setClickable(false);
            mTvGetCode.setText(millisUntilFinished / 1000 + "s后重新获取");
        }

        @Override
        public void onFinish() {
            mTvGetCode.setText("重新获取");
            mTvGetCode.setClickable(true);
        }
    };

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_register;
    }

    private ProgressDialog mProgressDialog;

    private TextView mTvGetCode;

    @Override
    public void initWidget() {
        super.initWidget();

        mProgressDialog = new ProgressDialog(getActivity());
        mTvGetCode=get(R.id.tv_get_code);
    }

    /**
     * An empty number only shows a toast; otherwise a progress dialog covers the request, and the
     * countdown starts only in onSuccess.
     */
    public void getCode(){
        String tel=getEditString(R.id.et_tel);
        if (TextUtils.isEmpty(tel)){
            toast("请输入手机号码");
        }else {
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
     * Checks the fields in order: phone, code, password, repeated password, then that both
     * passwords match. The first failure shows one toast; for example, pwd "abc123" with pwdRe
     * "abc124" stops at the match check. Only a fully valid form sends register(tel, code, pwd).
     */
    public void commit(){
        String tel=getEditString(R.id.et_tel);
        String code=getEditString(R.id.et_code);
        String pwd=getEditString(R.id.et_pwd);
        String pwdRe=getEditString(R.id.et_pwd_re);

        if (TextUtils.isEmpty(tel)){
            toast("请输入手机号码");
        }else if (TextUtils.isEmpty(code)){
            toast("请输入手机验证码");
        }else if (TextUtils.isEmpty(pwd)){
            toast("请输入密码");
        }else if (TextUtils.isEmpty(pwdRe)){
            toast("请再输入密码");
        }else if (!pwd.equals(pwdRe)){
            toast("请检查两次密码是否一致");
        }else {
            mProgressDialog.setMessage("正在请求数据...");
            DialogUtil.show(mProgressDialog);

            ApiManager.getInstance().register(tel,code,pwd)
                    .subscribe(new HttpCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            // Only the login flag, token and phone number are saved here. The
                            // result is set before finish so the starting activity receives
                            // RESULT_OK.
                            Map<String,Object> map = (Map<String, Object>) object;
                            SharedPreferencesUtil.setBoolean(getActivity(), "isLogin", true);
                            SharedPreferencesUtil.setString(getActivity(), "token", MapUtil.toString(map.get("token")));
                            SharedPreferencesUtil.setString(getActivity(), "tel", MapUtil.toString(map.get("tel")));

                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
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
     * Trims the text, so a field of only spaces fails the emptiness checks in commit and getCode.
     */
    private String getEditString(int ids){
        EditText editText=get(ids);
        return editText.getText().toString().trim();
    }
}
