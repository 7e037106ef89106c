/*
 * Robolectric tests of the launcher screen: for a logged-out user it copies the region table in,
 * records its version and opens login; for a saved warehouse login it refreshes the stored type
 * and opens the warehouse main screen.
 */
package cn.calnovo.sj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import cn.calnovo.sj.bean.ProvinceBean;
import cn.calnovo.sj.data.CityDatabase;
import cn.calnovo.sj.ui.LoginActivity;
import cn.calnovo.sj.ui.StartActivity;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import cn.calnovo.sj.wareui.WareMainActivity;

public class StartJobTest extends AppTestBase {

    /**
     * Starts StartActivity with the package's real launcher intent and waits until the stored type
     * has the given value. It then advances the main looper one second so the delayed hand-off
     * runs, and returns the next started intent.
     */
    private Intent startFromLauncher(String typeBeforeRouting) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("cn.calnovo.sj");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        waitFor(() -> typeBeforeRouting.equals(SharedPreferencesUtil.getString(context, "type")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void notLoggedInCopiesTheRegionsAndOpensLogin() {
        Intent next = startFromLauncher("");

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        StringBuilder names = new StringBuilder();
        for (ProvinceBean province : CityDatabase.queryProv(context)) {
            names.append(province.getName()).append(' ');
        }
        // Province names come out in table order, each followed by one space.
        assertEquals("北京市 浙江省 江苏省 台湾省 广东省 ", names.toString());
        assertEquals("1.0.0", SharedPreferencesUtil.getString(context, "dbversion"));
    }

    @Test
    public void savedWarehouseLoginRefreshesTheTypeAndOpensWarehouseMain() {
        loginAs("13800000005", "123456");
        // A stale type of 0 is stored so the test shows the start screen replacing it with 2
        // before routing.
        SharedPreferencesUtil.setString(context, "type", "0");

        Intent next = startFromLauncher("2");

        assertEquals(WareMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
