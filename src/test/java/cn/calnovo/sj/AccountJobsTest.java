/*
 * Robolectric tests that drive the account screens the way a user would, using screen helpers
 * inherited from AppTestBase, and check the effect on saved preferences, launched intents and the
 * profile the server stores. Requests made by the screens finish asynchronously, so each test
 * waits for a visible outcome, such as a finishing activity or a toast, before asserting. Some
 * tests create accounts directly through ApiManager and sign in with loginAs, then open one screen
 * to exercise only that part. The tests that create accounts each use a different number, so no
 * account is registered twice.
 */
package cn.calnovo.sj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.data.CityDatabase;
import cn.calnovo.sj.ui.AboutActivity;
import cn.calnovo.sj.ui.AddressActivity;
import cn.calnovo.sj.ui.EditPwdActivity;
import cn.calnovo.sj.ui.FeedbackListActivity;
import cn.calnovo.sj.ui.LoginActivity;
import cn.calnovo.sj.ui.MainActivity;
import cn.calnovo.sj.ui.RegisterActivity;
import cn.calnovo.sj.ui.SelectComsActivity;
import cn.calnovo.sj.ui.StoreInfoActivity;
import cn.calnovo.sj.ui.UserInfoActivity;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import cn.calnovo.sj.wareui.WareMainActivity;

public class AccountJobsTest extends AppTestBase {

    /**
     * Gives the class name of the next intent the activity started, or null when none is pending;
     * each call takes that intent off the shadow's queue.
     */
    private static String next(Activity a) {
        Intent started = shadowOf(a).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** Asks for an SMS code on the screen and returns the one the stand-in sent. */
    private static String getCode(Activity a) {
        click(a, R.id.tv_get_code);
        // The button shows a seconds countdown once the request is accepted, and it must be
        // unclickable meanwhile, so a second request can't be made.
        waitFor(() -> text(a, R.id.tv_get_code).matches("\\d+s后重新获取"));
        assertTrue(!a.findViewById(R.id.tv_get_code).isClickable());
        // The code is fetched for whatever number is in et_tel, so the phone must be typed before
        // this helper is called.
        return smsCode(text(a, R.id.et_tel));
    }

    /**
     * Presses the positive button of an AlertDialog, then idles the main looper so the click
     * handlers posted to it run before the next assertion.
     */
    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new shop account through the API, logged in like the app does. */
    private void newUser(String tel) {
        // Registering needs a code first; the same fixed password is then used so that loginAs can
        // sign in right after.
        call(ApiManager.getInstance().getCode(tel));
        call(ApiManager.getInstance().register(tel, smsCode(tel), "123456"));
        loginAs(tel, "123456");
    }

    /**
     * Fetches the profile the server stores for the saved token, to check what a screen actually
     * submitted.
     */
    private Map<String, Object> serverInfo() {
        return (Map<String, Object>) call(ApiManager.getInstance().userinfo(SharedPreferencesUtil.getString(context, "token")));
    }

    @Test
    public void codeLoginSavesTheSessionAndOpensMain() {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.et_tel, "13800000001");
        type(login, R.id.et_code, getCode(login));
        click(login, R.id.btn_sure);

        // Login answers asynchronously, so the test waits for the screen to finish before checking
        // where it went and what it saved.
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), next(login));
        assertTrue(SharedPreferencesUtil.getBoolean(context, "isLogin", false));
        // This number is the shop account, type 0; type 2 in the next test opens the warehouse
        // home instead.
        assertEquals("0", SharedPreferencesUtil.getString(context, "type"));
        assertEquals("城东电动车行", SharedPreferencesUtil.getString(context, "shopname"));
        assertTrue(!SharedPreferencesUtil.getString(context, "token").isEmpty());
    }

    @Test
    public void passwordLoginAfterTheSwitchOpensWarehouseForType2() {
        LoginActivity login = launch(LoginActivity.class, null);
        // The switch relabels itself with the other mode and swaps which of et_pwd and et_code is
        // visible.
        click(login, R.id.tv_switch);
        assertEquals("验证码登录", text(login, R.id.tv_switch));
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_pwd).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.et_code).getVisibility());

        type(login, R.id.et_tel, "13800000005");
        type(login, R.id.et_pwd, "654321");
        click(login, R.id.btn_sure);
        // The failure arrives as a toast, so the test waits on its text rather than on the screen.
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!login.isFinishing());

        type(login, R.id.et_pwd, "123456");
        click(login, R.id.btn_sure);
        waitFor(login::isFinishing);
        assertEquals(WareMainActivity.class.getName(), next(login));
        assertEquals("2", SharedPreferencesUtil.getString(context, "type"));
    }

    @Test
    public void loginEmptyFieldsOnlyToast() {
        LoginActivity login = launch(LoginActivity.class, null);
        // Checks run phone first, then code or password depending on the mode; an empty phone also
        // blocks the code request.
        click(login, R.id.btn_sure);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        click(login, R.id.tv_get_code);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_tel, "13800000001");
        click(login, R.id.btn_sure);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // After switching to password mode, the missing-password check takes the place of the
        // missing-code one.
        click(login, R.id.tv_switch);
        click(login, R.id.btn_sure);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerFromLoginThenShopInfo() {
        LoginActivity login = launch(LoginActivity.class, null);
        click(login, R.id.tv_register);
        IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), opened.intent.getComponent().getClassName());
        // LoginActivity.onActivityResult matches this request code 1 to open shop info.
        assertEquals(1, opened.requestCode);

        RegisterActivity reg = launch(RegisterActivity.class, opened.intent);
        type(reg, R.id.et_tel, "13900000001");
        type(reg, R.id.et_code, getCode(reg));
        type(reg, R.id.et_pwd, "abc123");
        // Mismatched passwords are caught on the device with a toast and no request.
        type(reg, R.id.et_pwd_re, "abc124");
        click(reg, R.id.btn_sure);
        assertEquals("请检查两次密码是否一致", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.et_pwd_re, "abc123");
        click(reg, R.id.btn_sure);
        waitFor(reg::isFinishing);
        // Registration logs the user in and hands RESULT_OK back to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertTrue(SharedPreferencesUtil.getBoolean(context, "isLogin", false));
        assertEquals("13900000001", SharedPreferencesUtil.getString(context, "tel"));

        // The result is delivered to login by hand, because the two activities were launched
        // separately.
        shadowOf(login).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(AddressActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void newShopInfoWithManufacturerDealerAndLocation() {
        newUser("13900000002");
        // Regions are read from fdlm.db, so the database is prepared before the address screen
        // opens.
        CityDatabase.initializeDatabase(context);
        AddressActivity address = launch(AddressActivity.class, new Intent());
        type(address, R.id.et_shopname, "新店");
        click(address, R.id.btn_sure);
        // With only a shop name typed, the manufacturer check fails first.
        assertEquals("请选择合作厂商", ShadowToast.getTextOfLatestToast());

        click(address, R.id.tv_add_coms);
        IntentForResult opened = shadowOf(address).getNextStartedActivityForResult();
        assertEquals(SelectComsActivity.class.getName(), opened.intent.getComponent().getClassName());
        SelectComsActivity select = launch(SelectComsActivity.class, opened.intent);
        RecyclerView grid = select.findViewById(R.id.recyclerview);
        // The grid is filled asynchronously with three manufacturers before it can be laid out.
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        // Measuring and laying out by hand gives the RecyclerView its child views, so getChildAt
        // can reach the items.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        // Green marks a loaded logo, white a failed one.
        waitFor(() -> {
            for (int i = 0; i < 3; i++) {
                Drawable bg = grid.getChildAt(i).getBackground();
                if (!(bg instanceof ColorDrawable) || ((ColorDrawable) bg).getColor() != 0xff1ab241) {
                    return false;
                }
            }
            return true;
        });
        // Picking the second item finishes the picker at once with muid 2 in its result.
        grid.getChildAt(1).performClick();
        assertTrue(select.isFinishing());
        assertEquals("2", shadowOf(select).getResultIntent().getStringExtra("muid"));

        // The picker's result intent goes to address as the reply to its request, which shows a
        // loading dialog until the options for et_province arrive.
        shadowOf(address).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        click(address, R.id.et_province);
        // Confirming the dialog as it opens sets et_province to the preselected option.
        confirm(ShadowDialog.getLatestDialog());
        assertEquals("宁波恒达电动车", text(address, R.id.et_province));

        // With the shop name cleared, validation stops at the missing city, which shows the check
        // order is manufacturer, then city, then shop name.
        type(address, R.id.et_shopname, "");
        click(address, R.id.btn_sure);
        assertEquals("请输入所在省市", ShadowToast.getTextOfLatestToast());
        // tv_location fills et_city with the located province and city, joined by a space.
        click(address, R.id.tv_location);
        waitFor(() -> "浙江省 杭州市".equals(text(address, R.id.et_city)));
        click(address, R.id.btn_sure);
        assertEquals("请输入所在店名", ShadowToast.getTextOfLatestToast());

        type(address, R.id.et_shopname, "新店");
        click(address, R.id.btn_sure);
        waitFor(() -> MainActivity.class.getName().equals(next(address)));
        // The server's copy is checked, which proves all four fields went out with the request.
        Map<String, Object> info = serverInfo();
        assertEquals("新店", info.get("shopname"));
        assertEquals("浙江省 杭州市", info.get("address"));
        assertEquals("2", String.valueOf(info.get("muid")));
        assertEquals("6", String.valueOf(info.get("dealer")));
    }

    @Test
    public void editShopInfoFromUserInfoReloadsIt() {
        newUser("13900000003");
        // An existing profile is set through the API so that the edit screen has values to
        // prefill.
        call(ApiManager.getInstance().setUserinfo(SharedPreferencesUtil.getString(context, "token"),
                "浙江省 杭州市", "旧店", "1", "2"));
        CityDatabase.initializeDatabase(context);
        UserInfoActivity user = launch(UserInfoActivity.class, null);
        waitFor(() -> "旧店".equals(text(user, R.id.tv_showname)));

        click(user, R.id.tv_edit);
        IntentForResult opened = shadowOf(user).getNextStartedActivityForResult();
        assertEquals(AddressActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The activity is only created, not resumed, so a tap can be made before the region data
        // is ready.
        ActivityController<AddressActivity> created = Robolectric.buildActivity(AddressActivity.class, opened.intent).create();
        AddressActivity address = created.get();
        // A tap before the regions are read from fdlm.db does nothing.
        click(address, R.id.et_city);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The rest of the lifecycle shows the prefilled edit form, in which the manufacturer
        // cannot be changed.
        created.start().resume().visible();
        assertEquals(View.GONE, address.findViewById(R.id.tv_add_coms).getVisibility());
        assertEquals("杭州顺达车业", text(address, R.id.et_province));
        assertEquals("旧店", text(address, R.id.et_shopname));

        // The region picker fills in once they are read; a city without areas leaves that part empty.
        waitFor(() -> {
            // Each attempt taps again, since a tap made before the data is ready leaves a
            // ProgressDialog as the latest dialog.
            click(address, R.id.et_city);
            Dialog shown = ShadowDialog.getLatestDialog();
            return !(shown instanceof ProgressDialog) && shown.isShowing();
        });
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> columns = new ArrayList<>();
        // Columns 0 and 1 are province and city, as the resulting text shows.
        wheels(picker.getWindow().getDecorView(), columns);
        columns.get(0).setValue(1);
        columns.get(1).setValue(1);
        confirm(picker);
        assertEquals("浙江省 宁波市 海曙区", text(address, R.id.et_city));
        click(address, R.id.et_city);
        // The same picker comes back on the second tap, so the columns list still points at its
        // wheels.
        columns.get(0).setValue(4);
        confirm(picker);
        assertEquals("广东省 东莞市 ", text(address, R.id.et_city));

        type(address, R.id.et_shopname, "新名字");
        click(address, R.id.btn_sure);
        waitFor(address::isFinishing);
        // A successful save returns RESULT_OK, which is what UserInfoActivity needs before it
        // reloads.
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());

        shadowOf(user).receiveResult(opened.intent, Activity.RESULT_OK, null);
        waitFor(() -> "新名字".equals(text(user, R.id.tv_showname)));
        // The reloaded address has no trailing space, unlike the picker text above.
        assertEquals("广东省 东莞市", text(user, R.id.tv_address));
    }

    @Test
    public void resetPasswordFromUserInfoLogsOut() {
        newUser("13900000004");
        UserInfoActivity user = launch(UserInfoActivity.class, null);
        waitFor(() -> !text(user, R.id.tv_tel).isEmpty());
        click(user, R.id.tv_edit_pwd);
        EditPwdActivity edit = launch(EditPwdActivity.class, shadowOf(user).getNextStartedActivity());
        // The phone number is prefilled from the tel extra that the profile screen passes.
        assertEquals("13900000004", text(edit, R.id.et_tel));

        type(edit, R.id.et_code, getCode(edit));
        type(edit, R.id.et_pwd, "newpass");
        type(edit, R.id.et_pwd_re, "newpas");
        click(edit, R.id.btn_sure);
        assertEquals("请检查两次密码是否一致", ShadowToast.getTextOfLatestToast());

        type(edit, R.id.et_pwd_re, "newpass");
        click(edit, R.id.btn_sure);
        waitFor(edit::isFinishing);
        // A password change ends the session: the login screen opens, the profile screen behind it
        // finishes as well, and the login flag is cleared.
        assertEquals(LoginActivity.class.getName(), next(edit));
        assertTrue(user.isFinishing());
        assertTrue(!SharedPreferencesUtil.getBoolean(context, "isLogin", true));
        // The new password works against the server.
        assertEquals("13900000004", loginAs("13900000004", "newpass").get("tel"));
    }

    @Test
    public void userInfoShowsTheProfileAndOpensEachEntry() {
        loginAs("13800000002", "123456");
        UserInfoActivity user = launch(UserInfoActivity.class, null);
        waitFor(() -> !text(user, R.id.tv_tel).isEmpty());
        assertEquals("杭州顺达车业", text(user, R.id.tv_showname));
        assertEquals("浙江省 杭州市 拱墅区", text(user, R.id.tv_address));
        assertEquals("13800000002", text(user, R.id.tv_tel));
        assertEquals("300", text(user, R.id.tv_credit));
        // This account is not of the shop type, so the store entry is visible; the next test shows
        // it hidden for a shop.
        assertEquals(View.VISIBLE, user.findViewById(R.id.tv_store_info).getVisibility());

        click(user, R.id.tv_about);
        assertEquals(AboutActivity.class.getName(), next(user));
        click(user, R.id.tv_store_info);
        assertEquals(StoreInfoActivity.class.getName(), next(user));
        click(user, R.id.tv_feedback);
        assertEquals(FeedbackListActivity.class.getName(), next(user));
        click(user, R.id.tv_edit_pwd);
        Intent pwd = shadowOf(user).getNextStartedActivity();
        assertEquals(EditPwdActivity.class.getName(), pwd.getComponent().getClassName());
        assertEquals("13800000002", pwd.getStringExtra("tel"));
        click(user, R.id.tv_edit);
        // Edit is started for a result and carries edit=1 and the account's muid, which opens
        // AddressActivity in its edit form.
        Intent edit = shadowOf(user).getNextStartedActivityForResult().intent;
        assertEquals("1", edit.getStringExtra("edit"));
        assertEquals("1", edit.getStringExtra("muid"));
        click(user, R.id.iv_back);
        assertTrue(user.isFinishing());
    }

    @Test
    public void storeEntryIsHiddenForAShop() {
        loginAs("13800000001", "123456");
        UserInfoActivity user = launch(UserInfoActivity.class, null);
        assertEquals(View.GONE, user.findViewById(R.id.tv_store_info).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndLogsOut() {
        loginAs("13800000001", "123456");
        UserInfoActivity user = launch(UserInfoActivity.class, null);
        AboutActivity about = launch(AboutActivity.class, null);
        // The version line is the app name followed directly by versionName, here 1.0.0.
        assertEquals(context.getString(R.string.app_name) + "1.0.0", text(about, R.id.tv_version));

        click(about, R.id.btn_sure);
        // Logout asks for confirmation first; confirming finishes every registered screen,
        // including the earlier profile screen, and clears token and type.
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(LoginActivity.class.getName(), next(about));
        assertTrue(about.isFinishing());
        assertTrue(user.isFinishing());
        assertTrue(!SharedPreferencesUtil.getBoolean(context, "isLogin", true));
        assertEquals("", SharedPreferencesUtil.getString(context, "token"));
        assertEquals("", SharedPreferencesUtil.getString(context, "type"));
    }
}
