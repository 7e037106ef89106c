/*
 * Starts the app and initialises Bugly crash reporting with the given app id, with debug mode off.
 */
package cn.calnovo.sj;

import android.app.Application;

import com.tencent.bugly.Bugly;

public class AppContext extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化Bugly
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
}
