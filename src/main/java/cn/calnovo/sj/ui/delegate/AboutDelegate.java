/*
 * Builds the about screen and handles logout. The screen shows the app name with the version name
 * appended. Logout first asks for confirmation. On confirm it clears the stored login flag and
 * account strings in shared preferences, opens the login screen, and finishes every activity that
 * AppManager tracks.
 */
package cn.calnovo.sj.ui.delegate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import cn.calnovo.sj.AppManager;
import cn.calnovo.sj.R;
import cn.calnovo.sj.ui.LoginActivity;
import cn.calnovo.sj.util.AppUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import com.kymjs.frame.view.AppDelegate;

public class AboutDelegate extends AppDelegate {

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        TextView tvVersion = get(R.id.tv_version);
        // The two strings are joined with no separator, so the version name directly follows the
        // app name.
        tvVersion.setText(getActivity().getString(R.string.app_name) + AppUtil.getVersionName(getActivity()));
    }

    public void logout() {
        new AlertDialog.Builder(getActivity())
            .setTitle("温馨提示")
            .setMessage("是否退出当前账号")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Keys are overwritten with false or empty strings rather than removed, so
                    // code reading them after logout gets empty values, not missing ones.
                    SharedPreferencesUtil.setBoolean(getActivity(), "isLogin", false);
                    SharedPreferencesUtil.setString(getActivity(), "token", "");
                    SharedPreferencesUtil.setString(getActivity(), "tel", "");
                    SharedPreferencesUtil.setString(getActivity(), "img", "");
                    SharedPreferencesUtil.setString(getActivity(), "type", "");
                    // The login screen is launched from the current activity before AppManager
                    // finishes the activities it tracks.
                    getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                    AppManager.getAppManager().finishAllActivity();
                }
            }).show();
    }
}
