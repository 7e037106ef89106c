/*
 * Robolectric tests of the warehouse flow: the main screen with its shop name and shipment log,
 * agent search, barcode scanning into a batch, the batch list, and submission. Every test starts
 * logged in as the warehouse account with CodeUtil's batch cleared. Because CodeUtil holds the
 * batch shared by the scan, list and main screens, tests seed and read it directly. The backend is
 * called through ApiManager to stage what another device did. Dialogs are found and answered
 * through ShadowAlertDialog, and each press waits for the dialog to close.
 */
package cn.calnovo.sj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.ui.LoginActivity;
import cn.calnovo.sj.util.CodeUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import cn.calnovo.sj.wareui.WareAgentsActivity;
import cn.calnovo.sj.wareui.WareInfoActivity;
import cn.calnovo.sj.wareui.WareMainActivity;
import cn.calnovo.sj.wareui.WareScanActivity;

public class WareJobsTest extends AppTestBase {

    @Before
    public void loginWarehouse() {
        loginAs("13800000005", "123456");
        // Clears the shared batch before each test; the argument is the shop id passed to clear.
        CodeUtil.clear("");
    }

    private static RecyclerView list(Activity activity) {
        // The list is laid out first so its row children can be read.
        return laidOut(activity.findViewById(R.id.recyclerview));
    }

    /** All texts shown in one list row, joined. */
    private static String rowText(Activity activity, int row) {
        StringBuilder sb = new StringBuilder();
        collect(list(activity).getChildAt(row), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Only non-empty TextViews, buttons included, are appended, each followed by '|'. For
        // example, texts A, empty and B give "A|B|".
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            sb.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private static AlertDialog latestDialog() {
        // Waits for a dialog that is both present and showing, since an earlier dismissed dialog
        // stays the latest until a new one appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int which) {
        AlertDialog dialog = latestDialog();
        dialog.getButton(which).performClick();
        // Waiting for the close makes sure the button's action has run before the test goes on.
        waitFor(() -> !dialog.isShowing());
    }

    private <T extends Activity> T open(Class<T> cls, String shopid) {
        Intent intent = new Intent(context, cls).putExtra("title", "宁波恒达电动车").putExtra("shopid", shopid);
        return launch(cls, intent);
    }

    @Test
    public void mainShowsShopAndLogAndPullRefreshesIt() {
        WareMainActivity main = open(WareMainActivity.class, null);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("总仓一号库", text(main, R.id.tv_shopname));
        // The newest row begins with a date in yyyy-MM-dd form followed by '|'.
        assertTrue(rowText(main, 0).matches("\\d{4}-\\d\\d-\\d\\d\\|.*"));

        // Another device sends SJ0007 out; a pull on the list shows it under today's date.
        call(ApiManager.getInstance().sendtodealer(SharedPreferencesUtil.getString(context, "token"), "6", "SJ0007"));
        long t = SystemClock.uptimeMillis();
        // A pull is simulated with a down at y=10, moves in 40 px steps up to 1000 and an up at
        // 1000, far enough to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric never ends the spinner's view animation, whose end hands the pull on to the listener.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
        // Passes only once the refresh has ended and the top row is headed by today's date.
        waitFor(() -> !swipe.isRefreshing() && rowText(main, 0).startsWith(LocalDate.now() + "|"));
        assertTrue(rowText(main, 0).contains("SJ0007"));
    }

    @Test
    public void agentsButtonStartsAnEmptyBatch() {
        // A code left from earlier must be dropped when a new batch starts.
        CodeUtil.addCode("SJ0008");
        WareMainActivity main = open(WareMainActivity.class, null);
        main.findViewById(R.id.btn_agents).performClick();
        assertEquals(0, CodeUtil.getSize());
        assertEquals(WareAgentsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutAsksThenClearsTheSession() {
        WareMainActivity main = open(WareMainActivity.class, null);
        main.findViewById(R.id.tv_quit).performClick();
        // Cancelling keeps the stored login type.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2", SharedPreferencesUtil.getString(context, "type"));

        main.findViewById(R.id.tv_quit).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The default is true, so reading false proves the flag was written false.
        assertFalse(SharedPreferencesUtil.getBoolean(context, "isLogin", true));
        assertEquals("", SharedPreferencesUtil.getString(context, "token"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchByEnterAndIconThenConfirmAnAgent() {
        WareAgentsActivity agents = open(WareAgentsActivity.class, null);
        EditText search = agents.findViewById(R.id.et_search);
        search.setText("恒达");
        // Pressing Enter runs the search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> list(agents).getChildCount() == 1);
        assertEquals("宁波恒达电动车", ((TextView) list(agents).getChildAt(0)).getText().toString());

        search.setText("顺达");
        long t = SystemClock.uptimeMillis();
        // An ACTION_UP at the field's right edge counts as a tap on its trailing search icon.
        search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, search.getWidth() - 1, 5, 0));
        waitFor(() -> ((TextView) list(agents).getChildAt(0)).getText().toString().equals("杭州顺达车业"));

        list(agents).getChildAt(0).performClick();
        // Tapping a row asks for confirmation, with the agent's name as the message.
        assertEquals("杭州顺达车业", shadowOf(latestDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining starts no screen.
        assertNull(shadowOf(agents).getNextStartedActivity());

        list(agents).getChildAt(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent scan = shadowOf(agents).getNextStartedActivity();
        assertEquals(WareScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("杭州顺达车业", scan.getStringExtra("title"));
        // The chosen agent's name and id go to the scan screen as title and shopid.
        assertEquals("2", scan.getStringExtra("shopid"));
    }

    @Test
    public void noMatchingAgentToasts() {
        WareAgentsActivity agents = open(WareAgentsActivity.class, null);
        EditText search = agents.findViewById(R.id.et_search);
        search.setText("无此代理商");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> "没查询到对应的代理商".equals(ShadowToast.getTextOfLatestToast()));
        // A miss also leaves the list empty.
        assertEquals(0, list(agents).getChildCount());
    }

    @Test
    public void scannedCodesGoIntoTheBatchOnceAndTheDialogLeadsOn() throws Exception {
        ActivityController<WareScanActivity> controller = Robolectric.buildActivity(WareScanActivity.class,
                new Intent(context, WareScanActivity.class).putExtra("title", "宁波恒达电动车").putExtra("shopid", "6")).setup();
        WareScanActivity scan = controller.get();
        assertEquals("宁波恒达电动车", text(scan, R.id.tv_title));
        // Once the surface is reported ready, the camera preview must be running.
        surface(scan, true);
        Object delegate = ReflectionHelpers.getField(scan, "viewDelegate");
        Camera camera = ReflectionHelpers.getField(delegate, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        scan.findViewById(R.id.iv_light).performClick();
        // The light button switches the camera to torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        int tones = ShadowToneGenerator.getPlayedTones().size();
        // A preview frame holding this barcode is passed to the camera's preview callback.
        byte[] frame = barcodeFrame("SJ0008");
        show(camera, frame);
        waitFor(() -> CodeUtil.getSize() == 1);
        assertEquals("SJ0008", CodeUtil.getCode());
        // A successful read turns the torch off, plays exactly one tone and vibrates for 200 ms.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(200, shadowOf((Vibrator) scan.getSystemService(Vibrator.class)).getMilliseconds());

        // "继续扫描": scanning restarts, the same code again is kept once.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(camera).isPreviewing());
        // Showing the same frame again opens the dialog, but the batch still holds the code once.
        show(camera, frame);
        AlertDialog second = latestDialog();
        assertEquals("SJ0008", CodeUtil.getCode());

        // "查看列表": the list for this agent.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(second.isShowing());
        Intent info = shadowOf(scan).getNextStartedActivity();
        assertEquals(WareInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("6", info.getStringExtra("shopid"));

        controller.pause().stop().destroy();
        // Destroying the screen releases the beep manager's tone generator and clears its field.
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(delegate, "beepManager"), "toneGenerator"));
    }

    @Test
    public void aCameraThatCannotStartItsPreviewIsStillReleased() {
        // The camera gives no preview size, so both parameter sets fail after it opened.
        Camera.open().getParameters().remove("preview-size");
        WareScanActivity scan = Robolectric.buildActivity(WareScanActivity.class, new Intent(context, WareScanActivity.class)).setup().get();
        surface(scan, true);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "viewDelegate"), "camera");
        assertFalse(shadowOf(camera).isPreviewing());
        surface(scan, false);
        // Losing the surface releases the camera even though its preview never started.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void listDeleteAndSubmitReturnsToMainWithTheBatch() {
        // The batch is bound to shop 6 and seeded with two codes.
        CodeUtil.clear("6");
        CodeUtil.addCode("SJ0008");
        CodeUtil.addCode("SJ0010");
        WareInfoActivity info = open(WareInfoActivity.class, "6");
        waitFor(() -> text(info, R.id.tv_count).equals("您已出库：2 台电动车"));
        // Row 1 holds the second code's model and colour, plus the delete action.
        assertEquals("飞驰B2|黑色|删除|", rowText(info, 1));

        list(info).getChildAt(1).findViewById(R.id.tv_delete).performClick();
        assertEquals("您已出库：1 台电动车", text(info, R.id.tv_count));
        // Deleting row 1 removes SJ0010 from the shared batch and leaves SJ0008.
        assertEquals("SJ0008", CodeUtil.getCode());

        info.findViewById(R.id.btn_sure).performClick();
        // A successful submit empties the batch.
        waitFor(() -> CodeUtil.getSize() == 0);
        assertEquals(WareMainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());

        WareMainActivity main = open(WareMainActivity.class, null);
        waitFor(() -> list(main).getChildCount() > 0 && rowText(main, 0).contains("SJ0008"));
        // Only the remaining code was shipped.
        assertFalse(rowText(main, 0).contains("SJ0010"));
    }

    @Test
    public void submitWithNothingToasts() {
        WareInfoActivity info = open(WareInfoActivity.class, "6");
        info.findViewById(R.id.btn_sure).performClick();
        // The toast is checked without waiting, so the refusal happens on the click itself.
        assertEquals("请扫码添加需要出库的车辆", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedSubmitKeepsTheScannedCodes() {
        CodeUtil.clear("2");
        CodeUtil.addCode("SJ0010");
        CodeUtil.addCode("XX9999");
        WareInfoActivity info = open(WareInfoActivity.class, "2");
        // The unknown code is not counted, so the label shows 1 of the 2 codes while both stay in
        // the batch.
        waitFor(() -> text(info, R.id.tv_count).equals("您已出库：1 台电动车"));
        info.findViewById(R.id.btn_sure).performClick();
        waitFor(() -> "未知条码: XX9999".equals(ShadowToast.getTextOfLatestToast()));
        // getCode joins the codes with commas in the order they were added.
        assertEquals("SJ0010,XX9999", CodeUtil.getCode());
        // After a refused submit the screen stays and no other screen is started.
        assertNull(shadowOf(info).getNextStartedActivity());
    }
}
