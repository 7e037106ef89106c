/*
 * Robolectric tests that drive the sales app's screens against the stub API server and check what
 * they show against data fetched directly through ApiManager with the same session token. Each
 * test logs in through loginAs, launches activities, clicks views and, because answers arrive on
 * io threads, waits with waitFor instead of asserting right after a click. Permission requests are
 * read from the activity's queue of started intents and answered with receiveResult. The scan
 * tests feed the shadow camera a generated bar-code frame and follow the results from main to scan
 * to success and back. Most expectations are computed from the server at run time, so they hold
 * for whatever sales it already has; tests that sell a vehicle expect the day count to rise by
 * one.
 */
package cn.calnovo.sj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.fragment.ServcieFragment;
import cn.calnovo.sj.ui.CarListActivity;
import cn.calnovo.sj.ui.DetailsActivity;
import cn.calnovo.sj.ui.MainActivity;
import cn.calnovo.sj.ui.ScanActivity;
import cn.calnovo.sj.ui.SellActivity;
import cn.calnovo.sj.ui.SuccessActivity;
import cn.calnovo.sj.util.SharedPreferencesUtil;

public class SalesJobsTest extends AppTestBase {

    /**
     * Zero-padded month and day, e.g. the fifth of March gives "03/05"; only the start of the sell
     * screen's date label is compared with it.
     */
    private static final DateTimeFormatter MD = DateTimeFormatter.ofPattern("MM/dd");

    /**
     * Logs in the shop account most tests use and saves its session, so token() and the screens
     * share one token.
     */
    private void shop() {
        loginAs("13800000001", "123456");
    }

    /**
     * LocalDate.toString gives the ISO yyyy-MM-dd form, and String.valueOf turns the answer into
     * text that can be compared with a TextView.
     */
    private String count(LocalDate from, LocalDate to) {
        return String.valueOf(call(ApiManager.getInstance().salescntBytime(token(), from.toString(), to.toString())));
    }

    private static int vis(Object in, int id) {
        return v(in, id).getVisibility();
    }

    private static int color(Object in, int id) {
        return ((TextView) v(in, id)).getCurrentTextColor();
    }

    /**
     * Collects only direct TextView children, in order; nested groups are skipped, so callers walk
     * deeper levels themselves.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                out.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return out;
    }

    /** Main screen with its home tab loaded. */
    private MainActivity main() {
        MainActivity main = launch(MainActivity.class, null);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        RecyclerView rv = main.findViewById(R.id.rv_sales);
        // The refresh flag alone is not enough, since the list must also be filled; a test using
        // main() fails after 10 s if the server returns no sales day.
        waitFor(() -> !swipe.isRefreshing() && rv.getAdapter().getItemCount() > 0);
        // Drops the permission request: the next started activity is the one a click opens.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** The permission request among the screens the activity started since last asked, or null. */
    private static Intent permissionRequest(Activity activity) {
        Intent intent;
        // Each getNextStartedActivity call removes an intent from the queue, so screens started
        // before the request are dropped, and a second call returns null unless a new request was
        // made.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The user answers the request: the first permission as given, the others granted. */
    private static void answer(Activity activity, Intent request, int first) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A new int array holds zeros, and PERMISSION_GRANTED is 0, so every entry but the first
        // already reads as granted.
        int[] results = new int[names.length];
        results[0] = first;
        // Hands the answer back as the result of the request intent itself, together with the
        // names and results extras the activity reads.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs what the answer posted, such as a toast, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainTabsSwapFragmentsAskOnceAndBackLeavesTheAllHeaderFirst() {
        shop();
        MainActivity main = launch(MainActivity.class, null);
        // The fragment transaction is committed asynchronously, so the tag is looked up only after
        // the main looper has run it.
        waitFor(() -> main.getFragmentManager().findFragmentByTag("home") != null);
        Fragment home = main.getFragmentManager().findFragmentByTag("home");
        assertTrue(home.isVisible());
        assertEquals(View.VISIBLE, vis(main, R.id.iv_tab_scan));
        // The first start asks for three permissions in this order; the request is drained here,
        // so later calls see only new requests.
        Intent asked = permissionRequest(main);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // Neither a pending request nor a full grant shows a toast; only a denial does, as the
        // next test checks.
        assertNull(ShadowToast.getLatestToast());
        answer(main, asked, PackageManager.PERMISSION_GRANTED);
        assertNull(ShadowToast.getLatestToast());

        click(main, R.id.ll_tab1);
        waitFor(() -> main.getFragmentManager().findFragmentByTag("service") != null);
        Fragment service = main.getFragmentManager().findFragmentByTag("service");
        assertTrue(service instanceof ServcieFragment && service.isVisible());
        assertTrue(home.isHidden());
        // The selected tab's text takes one color and the others another, and the old tab's
        // indicator becomes INVISIBLE rather than GONE.
        assertEquals(0xFF059A00, color(main, R.id.tv_tab1));
        assertEquals(0xFF949494, color(main, R.id.tv_tab0));
        assertEquals(View.INVISIBLE, vis(main, R.id.v_tab0));

        click(main, R.id.ll_tab0);
        waitFor(home::isVisible);
        assertTrue(service.isHidden());
        assertEquals(0xFF059A00, color(main, R.id.tv_tab0));
        // Switching tabs back and forth starts no second permission request.
        assertNull(permissionRequest(main));

        click(main, R.id.iv_tab_scan);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Request code 1 is what main expects back from the scan screen; the scan screen uses the
        // same code for the success screen.
        assertEquals(1, scan.requestCode);

        View view = home.getView();
        click(view, R.id.tv_show_all);
        // Show-all hides the header block and brings up the scan icon in its place.
        assertEquals(View.GONE, vis(view, R.id.constraintLayout));
        assertEquals(View.VISIBLE, vis(view, R.id.iv_scan));
        // The first back press only restores the header; the activity finishes on the second.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, vis(view, R.id.constraintLayout));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDenialShowsAToastAndAStartWithAllGrantedAsksNothing() {
        shop();
        MainActivity main = launch(MainActivity.class, null);
        // Denying just the first permission is enough for the toast.
        answer(main, permissionRequest(main), PackageManager.PERMISSION_DENIED);
        assertEquals("Insufficient permissions", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // With all three granted application-wide, a fresh MainActivity starts no request, and the
        // toast count stays at the single earlier one.
        assertNull(permissionRequest(launch(MainActivity.class, null)));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void homeCountsAndSalesByDateGrowOnPullToRefreshAfterASale() {
        shop();
        MainActivity main = main();
        LocalDate today = LocalDate.now();
        // previousOrSame keeps a Monday as it is and moves any other day back, e.g. a Wednesday
        // goes back two days; the week then runs Monday to Sunday.
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        String before = count(today, today);
        assertEquals(before, text(main, R.id.tv_daycnt));
        assertEquals(count(monday, monday.plusDays(6)), text(main, R.id.tv_weekcnt));
        // lengthOfMonth gives the last day, e.g. 30 for April, so the range covers the whole
        // month.
        assertEquals(count(today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth())),
                text(main, R.id.tv_monthcnt));
        // The first row is today's day, and the first TextView in its ll_sales is the date.
        ViewGroup first = laidOut(main.findViewById(R.id.rv_sales)).getChildAt(0).findViewById(R.id.ll_sales);
        assertEquals(today.toString(), texts(first).get(0));

        call(ApiManager.getInstance().saleone(token(), "6", "1")); // SJ0006, type 1
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        // setRefreshing(true) alone does not call the listener, so the private listener is read
        // from the layout and called as a pull gesture would.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // One sale through the API raises today's count by exactly one after the reload.
        assertEquals(String.valueOf(Integer.parseInt(before) + 1), text(main, R.id.tv_daycnt));
        first = laidOut(main.findViewById(R.id.rv_sales)).getChildAt(0).findViewById(R.id.ll_sales);
        List<String> names = new ArrayList<>();
        // Starts at 1 to skip the date text; each later child is a group whose texts are gathered,
        // and for the shop account none of these is clickable.
        for (int i = 1; i < first.getChildCount(); i++) {
            names.addAll(texts((ViewGroup) first.getChildAt(i)));
            assertFalse(first.getChildAt(i).isClickable());
        }
        assertTrue(names.contains("蓝色飞驰A1"));
    }

    @Test
    public void dealerHasNoScanAndItsRowsOpenTheSubShopSales() {
        loginAs("13800000002", "123456");
        MainActivity main = main();
        // A dealer gets neither the scan tab nor the view beside it, and show-all brings up no
        // scan icon either.
        assertEquals(View.GONE, vis(main, R.id.iv_tab_scan));
        assertEquals(View.GONE, vis(main, R.id.view_tab));
        click(main, R.id.tv_show_all);
        assertEquals(View.GONE, vis(main, R.id.iv_scan));

        ViewGroup first = laidOut(main.findViewById(R.id.rv_sales)).getChildAt(0).findViewById(R.id.ll_sales);
        // For a dealer, a type under a day is clickable and opens CarListActivity with the pname
        // and suserid extras.
        assertTrue(first.getChildAt(1).performClick());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CarListActivity.class.getName(), next.getComponent().getClassName());
        CarListActivity list = launch(CarListActivity.class, next);
        assertEquals(next.getStringExtra("pname"), text(list, R.id.tv_title));
        // The same list the screen loads, fetched with the sub-shop id from the intent, so rows
        // can be compared field by field.
        List<Map<String, Object>> days = (List<Map<String, Object>>) call(
                ApiManager.getInstance().saleslistbyuid(token(), next.getStringExtra("suserid")));
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() == days.size());
        ViewGroup row = laidOut(rv).getChildAt(0).findViewById(R.id.ll_sales);
        assertEquals(days.get(0).get("date"), texts(row).get(0));
        List<Map<String, Object>> sals = (List<Map<String, Object>>) days.get(0).get("sals");
        assertEquals(sals.get(0).get("name"), texts((ViewGroup) row.getChildAt(1)).get(0));
        click(list, R.id.iv_back);
        assertTrue(list.isFinishing());
    }

    @Test
    public void sellScreensShowEachPeriodStepAndOpenTheTypeDetails() {
        shop();
        MainActivity main = main();
        LocalDate today = LocalDate.now();
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate first = today.withDayOfMonth(1);
        // Each entry holds the tile id, the expected title, the period's first and last day, and
        // the first day of the previous period; for the month row first.plusMonths(1).minusDays(1)
        // is the month's last day.
        Object[][] periods = {
                {R.id.ll_daycnt, "日售车", today, today, today.minusDays(1)},
                {R.id.ll_weekcnt, "周售车", monday, monday.plusDays(6), monday.minusWeeks(1)},
                {R.id.ll_monthcnt, "月售车", first, first.plusMonths(1).minusDays(1), first.minusMonths(1)}};
        for (Object[] p : periods) {
            click(main, (Integer) p[0]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            SellActivity root = launch(SellActivity.class, intent);
            LocalDate from = (LocalDate) p[2];
            LocalDate to = (LocalDate) p[3];
            String expected = count(from, to);
            // The count arrives asynchronously, so it is awaited instead of asserted right away.
            waitFor(() -> expected.equals(text(root, R.id.tv_sell)));
            assertEquals(p[1], text(root, R.id.tv_title));
            assertTrue(text(root, R.id.tv_title_date).startsWith(from.format(MD)));

            // The left arrow steps back one whole period, so the label then starts with the
            // previous period's first day.
            click(root, R.id.iv_left);
            assertTrue(text(root, R.id.tv_title_date).startsWith(((LocalDate) p[4]).format(MD)));
        }

        SellActivity sell = launch(SellActivity.class, new Intent(context, SellActivity.class)
                .putExtra("sellFlag", "daycnt"));
        RecyclerView rv = sell.findViewById(R.id.rv_sell);
        List<Map<String, Object>> types = (List<Map<String, Object>>) call(ApiManager.getInstance()
                .saleslistBytime(token(), today.toString(), today.toString()));
        waitFor(() -> rv.getAdapter().getItemCount() == types.size());
        View row = laidOut(rv).getChildAt(0);
        assertEquals(types.get(0).get("name"), text(row, R.id.tv_name));
        assertEquals(String.valueOf(types.get(0).get("cnt")), text(row, R.id.tv_count));
        // A row click opens the details screen with that type's typeid.
        row.performClick();
        Intent details = shadowOf(sell).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(types.get(0).get("typeid"), details.getStringExtra("typeid"));
    }

    private static void pickDate(Activity root, int field, LocalDate date) {
        click(root, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so March is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Pressing OK and idling lets the listener write the chosen date into the field before the
        // caller checks it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customRangeNeedsStartAndEndInOrderThenCountsIt() {
        shop();
        Intent intent = new Intent(context, SellActivity.class).putExtra("sellFlag", "weekcnt");
        SellActivity root = launch(SellActivity.class, intent);
        click(root, R.id.iv_calendar);
        assertEquals(View.VISIBLE, vis(root, R.id.ll_select_date));
        assertEquals(View.GONE, vis(root, R.id.iv_left));

        click(root, R.id.btn_sure);
        assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());
        LocalDate today = LocalDate.now();
        LocalDate from = today.minusDays(60);
        // Today as start and a date 60 days earlier as end makes the end earlier than the start,
        // so the third check fires.
        pickDate(root, R.id.tv_start_date, today);
        click(root, R.id.btn_sure);
        assertEquals("请选择结束时间", ShadowToast.getTextOfLatestToast());
        pickDate(root, R.id.tv_end_date, from);
        click(root, R.id.btn_sure);
        assertEquals("结束时间必须大于等于开始时间", ShadowToast.getTextOfLatestToast());
        // A rejected range leaves the date panel open.
        assertEquals(View.VISIBLE, vis(root, R.id.ll_select_date));

        pickDate(root, R.id.tv_start_date, from);
        assertEquals(from.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")), text(root, R.id.tv_start_date));
        pickDate(root, R.id.tv_end_date, today);
        click(root, R.id.btn_sure);
        String expected = count(from, today);
        waitFor(() -> expected.equals(text(root, R.id.tv_sell)));
        // A custom range takes a plain title, closes the panel and hides both arrows, since it has
        // no period to step through.
        assertEquals("售车", text(root, R.id.tv_title));
        assertEquals(View.GONE, vis(root, R.id.ll_select_date));
        assertEquals(View.GONE, vis(root, R.id.iv_left));
        assertEquals(View.GONE, vis(root, R.id.iv_right));
    }

    @Test
    public void detailsShowTheTypeFieldsAsRows() {
        shop();
        // Only salcnt is read from the server; the other expected texts are fixed values of type 1
        // in the stub's data.
        Map<String, Object> info = (Map<String, Object>) call(ApiManager.getInstance().typeinfo(token(), "1"));
        Intent intent = new Intent(context, DetailsActivity.class).putExtra("typeid", "1");
        DetailsActivity details = launch(DetailsActivity.class, intent);
        RecyclerView rv = details.findViewById(R.id.rv_details);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        View card = laidOut(rv).getChildAt(0);
        assertEquals("代码编号：FC-A1", text(card, R.id.tv_name));
        assertEquals("已售卖" + info.get("salcnt"), text(card, R.id.tv_count));
        assertEquals(Arrays.asList("车辆名称：飞驰A1", "车辆类别：轻便型", "　　颜色：蓝色/白色", "　　配置：48V 20Ah 锂电, 碟刹",
                "　生产线：一号线", "续航里程：60km"), texts(card.findViewById(R.id.ll_details)));
    }

    /** The preview surface appears: the camera opens and the focus loop starts. */
    private static Camera startCamera(ScanActivity scan) {
        // Creating the surface makes the screen's delegate open the camera and start the preview;
        // the camera is then read from the delegate's private field.
        surface(scan, true);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "viewDelegate"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    @Test
    public void scanningAKnownCodeSellsItAndTheHomeReloads() throws Exception {
        shop();
        MainActivity main = main();
        String before = text(main, R.id.tv_daycnt);
        click(main, R.id.tv_show_all);
        // The scan icon appears only after show-all, so the two clicks must come in this order.
        click(main, R.id.iv_scan);
        Intent toScan = shadowOf(main).getNextStartedActivityForResult().intent;

        // The controller is kept so the activity can be paused, stopped and destroyed later on.
        ActivityController<ScanActivity> scanning = Robolectric.buildActivity(ScanActivity.class, toScan).setup();
        ScanActivity scan = scanning.get();
        Camera camera = startCamera(scan);
        show(camera, barcodeFrame("SJ0009"));
        // Decoding runs off the main thread, so the test waits until the success screen has been
        // started.
        waitFor(() -> shadowOf(scan).peekNextStartedActivityForResult() != null);
        // A decode stops the preview and vibrates for 200 ms.
        assertFalse(shadowOf(camera).isPreviewing());
        assertEquals(200L, shadowOf((Vibrator) scan.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        ShadowActivity.IntentForResult toSuccess = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(1, toSuccess.requestCode);

        SuccessActivity success = launch(SuccessActivity.class, toSuccess.intent);
        assertEquals("白色飞驰A1", text(success, R.id.tv_name));
        click(success, R.id.btn_sure);
        waitFor(success::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(success).getResultCode());

        // The success screen's OK makes the scan screen finish with OK, which in turn makes main
        // reload its counts.
        shadowOf(scan).receiveResult(toSuccess.intent, Activity.RESULT_OK, null);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(main).receiveResult(toScan, Activity.RESULT_OK, null);
        String after = String.valueOf(Integer.parseInt(before) + 1);
        waitFor(() -> after.equals(text(main, R.id.tv_daycnt)));

        // The beeper is read before destruction, because destroying the activity releases its tone
        // generator.
        Object beeper = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "viewDelegate"), "beepManager");
        scanning.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(beeper, "toneGenerator"));

        // A vehicle sells once: a second confirm shows the refusal and stays.
        SuccessActivity again = launch(SuccessActivity.class, toSuccess.intent);
        click(again, R.id.btn_sure);
        waitFor(() -> "该车辆已售出".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void anUnknownCodeResumesScanningAndTheTorchToggles() throws Exception {
        shop();
        ScanActivity scan = launch(ScanActivity.class, null);
        Camera camera = startCamera(scan);
        ImageView light = scan.findViewById(R.id.iv_light);
        light.performClick();
        // The torch button sets the camera's flash mode and swaps the icon.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.mipmap.icon_light_on, shadowOf(light.getDrawable()).getCreatedFromResId());

        show(camera, barcodeFrame("SJ9999"));
        waitFor(() -> "未找到该车辆".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.mipmap.icon_light_off, shadowOf(light.getDrawable()).getCreatedFromResId());
        assertFalse(shadowOf(camera).isPreviewing());
        assertNull(shadowOf(scan).peekNextStartedActivityForResult());

        // The preview restarts after a delay; idling three seconds of looper time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(camera).isPreviewing());
        int toasts = ShadowToast.shownToastCount();
        byte[] again = barcodeFrame("SJ9999");
        // The frame is shown only once the camera has asked to focus, and a rise in the toast
        // count proves a second lookup even though the text is the same.
        waitFor(() -> {
            if (shadowOf(camera).hasRequestedAutoFocus()) {
                show(camera, again);
            }
            return ShadowToast.shownToastCount() > toasts;
        });
        assertEquals("未找到该车辆", ShadowToast.getTextOfLatestToast());

        // A refused lookup (a session the server no longer knows) resumes scanning the same way.
        SharedPreferencesUtil.setString(context, "token", "stale");
        // Waits out the restart that follows the second unknown code before scanning again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        byte[] known = barcodeFrame("SJ0009");
        waitFor(() -> {
            if (shadowOf(camera).hasRequestedAutoFocus()) {
                show(camera, known);
            }
            return "请先登录".equals(ShadowToast.getTextOfLatestToast());
        });
        // A refused lookup stops the preview just as an unknown code does, and it resumes after
        // the same delay.
        assertFalse(shadowOf(camera).isPreviewing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(camera).isPreviewing());
    }
}
