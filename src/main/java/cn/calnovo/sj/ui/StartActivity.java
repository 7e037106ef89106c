/*
 * Splash screen. It locks portrait, hides the navigation bar and initialises the city database. It
 * also requests user info to store the user's type. After one second it routes on the stored login
 * flag and type: to WareMainActivity for a logged-in user of type "2", to MainActivity for any
 * other logged-in user, and otherwise to LoginActivity.
 */
package cn.calnovo.sj.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.data.CityDatabase;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import cn.calnovo.sj.wareui.WareMainActivity;

import java.util.Map;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Set on the window attributes before setContentView, so the layout is shown with the bar
        // already hidden.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(params);

        setContentView(R.layout.activity_start);

        CityDatabase.initializeDatabase(this);

        // Stores the fresh user type. Routing reads the type when the delay ends, so it sees this
        // value only if the request has returned by then; otherwise it uses whatever an earlier
        // run stored.
        ApiManager.getInstance().userinfo(SharedPreferencesUtil.getString(this, "token")).subscribe(new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                Map<String, Object> map = (Map<String, Object>) object;
                SharedPreferencesUtil.setString(StartActivity.this, "type", MapUtil.toString(map.get("type")));
            }
        });

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Left with Back during the delay: no next screen.
                if (isFinishing()) {
                    return;
                }
                Intent intent;
                if (SharedPreferencesUtil.getBoolean(StartActivity.this, "isLogin", false)) {
                    if ("2".equals(SharedPreferencesUtil.getString(StartActivity.this, "type"))) {
                        intent = new Intent(StartActivity.this, WareMainActivity.class);
                    } else {
                        intent = new Intent(StartActivity.this, MainActivity.class);
                    }
                } else {
                    intent = new Intent(StartActivity.this, LoginActivity.class);
                }
                // Finishing after the start means Back from the next screen does not return to the
                // splash.
                startActivity(intent);
                finish();
            }

        }, 1000);  //延时1s
    }

}
