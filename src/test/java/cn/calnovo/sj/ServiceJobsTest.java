/*
 * Robolectric tests that drive the service tab, its news and product pages, the feedback list and
 * form, and a dealer's shop list and shop-add form, then check both the screens and what the
 * backend stored. Each test logs in through the inherited helpers, launches or builds an activity,
 * and waits for asynchronous loads to settle. It then finds list rows by their title text. Opened
 * screens are found by draining the activity's started-intent queue, so each lookup consumes
 * intents in order. Stored results are read back straight from ApiManager rather than from the UI.
 */
package cn.calnovo.sj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.data.CityDatabase;
import cn.calnovo.sj.ui.FeedbackAddActivity;
import cn.calnovo.sj.ui.FeedbackListActivity;
import cn.calnovo.sj.ui.MainActivity;
import cn.calnovo.sj.ui.StoreAddActivity;
import cn.calnovo.sj.ui.StoreInfoActivity;
import cn.calnovo.sj.ui.WebActivity;

public class ServiceJobsTest extends AppTestBase {

    /** The next screen the activity started, skipping any other intents (such as permission requests). */
    private static Intent started(Activity activity, Class<?> cls) {
        // Intents are taken off the queue one at a time, and any non-matching intent taken is
        // gone, so a later call cannot find it.
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // The queue ran empty without a match.
        throw new AssertionError(cls.getSimpleName() + " was not opened");
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    private static int count(RecyclerView rv) {
        // Counts every adapter item, including rows that are not laid out, unlike row(), which
        // only sees attached children.
        return rv.getAdapter().getItemCount();
    }

    /** The laid-out row whose tv_title shows the title, or null. */
    private static View row(RecyclerView rv, String title) {
        // Children exist only after a layout pass, so the list is laid out first, and only rows
        // currently attached as children are searched.
        laidOut(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (title.equals(text(rv.getChildAt(i), R.id.tv_title))) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Before
    public void freshFileRoots() {
        // Each test has its own storage folder, while FileProvider keeps the roots it read first.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    // The service tab shows the news "2" banner (advancing by itself), News and Products pages in step
    // with the radio buttons, and its contact icon opens the feedback form.
    @Test
    public void serviceTabShowsBannerNewsAndProducts() {
        loginAs("13800000001", "123456");
        // Built with a controller instead of launch so the test can later pause, stop and destroy
        // this same activity and check the banner timer.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.ll_tab1);
        // The service page is a framework Fragment, found by its tag once the first tab has been
        // clicked.
        Fragment fragment = main.getFragmentManager().findFragmentByTag("service");
        View service = fragment.getView();
        ViewPager banner = service.findViewById(R.id.viewpager0);
        ViewPager tabs = service.findViewById(R.id.viewpager1);
        RadioButton rb0 = service.findViewById(R.id.rb_service_tab0);
        RadioButton rb1 = service.findViewById(R.id.rb_service_tab1);

        waitFor(() -> banner.getAdapter().getCount() == 2);
        RecyclerView news = tabs.getChildAt(0).findViewById(R.id.recyclerview);
        RecyclerView products = tabs.getChildAt(1).findViewById(R.id.recyclerview);
        // Both lists load asynchronously, so the row checks wait until each adapter reports two
        // items.
        waitFor(() -> count(news) == 2 && count(products) == 2);
        assertNotNull(row(news, "新国标电动车上路指南"));
        // Products are shown in a two-column grid.
        assertEquals(2, ((GridLayoutManager) products.getLayoutManager()).getSpanCount());
        assertNotNull(row(products, "飞驰B2"));

        // Pager and radio buttons stay in step both ways: clicking the second button moves the
        // pager to page 1, and moving the pager back to 0 checks the first button.
        rb1.performClick();
        assertEquals(1, tabs.getCurrentItem());
        tabs.setCurrentItem(0);
        assertTrue(rb0.isChecked());

        // The banner starts on page 0, and the wait passes only after the timer-driven advance
        // reaches page 1.
        assertEquals(0, banner.getCurrentItem());
        waitFor(() -> banner.getCurrentItem() == 1);

        service.findViewById(R.id.iv_contact).performClick();
        // Fails with an AssertionError unless the contact icon opened the feedback form.
        started(main, FeedbackAddActivity.class);

        // The banner's timer ends with the screen.
        Timer timer = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "viewDelegate"), "timer");
        // The Timer reference is taken before teardown. java.util.Timer throws
        // IllegalStateException from schedule once it has been cancelled, so the throw shows the
        // timer was cancelled along with the screen.
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    // A news row opens WebActivity, which loads that row's url.
    @Test
    public void newsRowOpensItsPage() {
        loginAs("13800000001", "123456");
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.ll_tab1);
        ViewPager tabs = main.findViewById(R.id.viewpager1);
        RecyclerView news = tabs.getChildAt(0).findViewById(R.id.recyclerview);
        waitFor(() -> count(news) == 2);

        // WebActivity is then launched with the very intent the row click produced, so it receives
        // whatever the row put into it.
        row(news, "夏季电池保养提示").performClick();
        Intent intent = started(main, WebActivity.class);
        WebActivity web = launch(WebActivity.class, intent);

        // The WebView is the first child of the content frame, which means the activity set it as
        // its whole content view.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records the last url passed to loadUrl.
        assertEquals("https://news.example/battery.html", shadowOf(view).getLastLoadedUrl());
    }

    // The user's entries with their date and the reply, or "商家未回复"; the add entry opens the form.
    @Test
    public void feedbackListShowsDatesAndReplies() {
        loginAs("13800000001", "123456");
        FeedbackListActivity activity = launch(FeedbackListActivity.class, null);
        RecyclerView rv = list(activity);
        waitFor(() -> count(rv) >= 2);

        View replied = row(rv, "扫码有时识别较慢");
        // Dates are relative to the run day. For example, an entry seeded 20 days back must show
        // LocalDate.now().minusDays(20) in yyyy-MM-dd form.
        assertEquals(LocalDate.now().minusDays(20).toString(), text(replied, R.id.tv_date));
        assertEquals("商家回复:已优化识别速度，请更新版本", text(replied, R.id.tv_desc));
        View open = row(rv, "希望增加按型号统计");
        assertEquals(LocalDate.now().minusDays(2).toString(), text(open, R.id.tv_date));
        assertEquals("商家未回复", text(open, R.id.tv_desc));

        click(activity, R.id.tv_add);
        started(activity, FeedbackAddActivity.class);
    }

    // A camera photo is compressed, previewed and viewable, uploaded, and the post carries its stored path;
    // the screen closes and the entry shows in the list.
    @Test
    public void feedbackWithPhotoUploadsThenPosts() throws Exception {
        loginAs("13800000001", "123456");
        FeedbackAddActivity activity = launch(FeedbackAddActivity.class, null);
        type(activity, R.id.id_et_feedback, "车架编号看不清");

        click(activity, R.id.id_feedback_add);
        // The add tile starts the camera for a result, and its EXTRA_OUTPUT uri from the app's
        // FileProvider names where the photo must be written.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cn.calnovo.sj.fileProvider", photo.getAuthority());
        // Maps the content uri back to a real file by stripping the provider's /external root
        // name. For example, a uri path of /external/a.jpg becomes a.jpg under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), photo.getPath().substring("/external".length()));
        try (OutputStream out = new FileOutputStream(file)) {
            // A 64x48 all-black JPEG is enough for the app to decode, compress and preview.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // The result is delivered only after the file exists, since the activity reads the photo
        // on RESULT_OK.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        // Once a photo is set, the add tile hides and the image view holds a drawable.
        assertEquals(View.GONE, activity.findViewById(R.id.id_feedback_add).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.id_feedback_img)).getDrawable());
        click(activity, R.id.id_feedback_img);
        // Tapping the preview starts an ACTION_VIEW intent carrying the same content uri.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(photo, view.getData());

        click(activity, R.id.btn_sure);
        // Submission runs asynchronously, so the stored entry is read only after the screen has
        // finished.
        waitFor(activity::isFinishing);
        Map<String, Object> entry = feedback("车架编号看不清");
        // The stored img is a server path made of digits and .png, for example
        // /upload/feedback/123.png.
        assertTrue(String.valueOf(entry.get("img")).matches("/upload/feedback/\\d+\\.png"));

        FeedbackListActivity listed = launch(FeedbackListActivity.class, null);
        waitFor(() -> row(list(listed), "车架编号看不清") != null);
        assertEquals("商家未回复", text(row(list(listed), "车架编号看不清"), R.id.tv_desc));
    }

    // Without a photo, also when the camera was cancelled, the text alone is posted, with img "".
    @Test
    public void feedbackWithoutPhotoPostsEmptyImage() {
        loginAs("13800000001", "123456");
        FeedbackAddActivity activity = launch(FeedbackAddActivity.class, null);
        // The text has leading and trailing spaces, while feedback() looks it up without them, so
        // the stored content must be trimmed.
        type(activity, R.id.id_et_feedback, "  希望支持夜间模式 ");
        click(activity, R.id.id_feedback_add);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED with no data must leave the form without a photo.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        click(activity, R.id.btn_sure);
        waitFor(activity::isFinishing);

        Map<String, Object> entry = feedback("希望支持夜间模式");
        assertEquals("", entry.get("img"));
    }

    // Blank text is refused before anything is sent.
    @Test
    public void blankFeedbackIsRefused() {
        loginAs("13800000001", "123456");
        // The user's entries are counted from the API before and after, so an unchanged size shows
        // nothing was posted.
        int before = ((List<?>) call(ApiManager.getInstance().getfeedback(token()))).size();
        FeedbackAddActivity activity = launch(FeedbackAddActivity.class, null);
        type(activity, R.id.id_et_feedback, "   ");
        click(activity, R.id.btn_sure);

        // Three spaces count as blank, so the text is trimmed before the emptiness check.
        assertEquals("请输入需要提交的反馈意见", lastToast());
        assertFalse(activity.isFinishing());
        assertEquals(before, ((List<?>) call(ApiManager.getInstance().getfeedback(token()))).size());
    }

    // A dealer's sub-shops with their review state.
    @Test
    public void storeListShowsReviewStates() {
        // A second account, whose list holds sub-shops in different review states.
        loginAs("13800000002", "123456");
        StoreInfoActivity activity = launch(StoreInfoActivity.class, null);
        RecyclerView rv = list(activity);
        waitFor(() -> count(rv) >= 2);

        View passed = row(rv, "顺达西湖店");
        assertEquals("通过", text(passed, R.id.tv_status));
        assertEquals("13800000003", text(passed, R.id.tv_tel));
        // The address is province, city and district joined by single spaces.
        assertEquals("浙江省 杭州市 西湖区", text(passed, R.id.tv_address));
        assertEquals("未通过", text(row(rv, "顺达滨江店"), R.id.tv_status));
    }

    // Add a shop located by IP; on RESULT_OK the list reloads with it under review.
    @Test
    public void addedStoreShowsUnderReview() {
        loginAs("13800000006", "123456");
        StoreInfoActivity info = launch(StoreInfoActivity.class, null);
        click(info, R.id.tv_add);
        // The form is started for a result, so the list reloads only when RESULT_OK comes back.
        Intent intent = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(StoreAddActivity.class.getName(), intent.getComponent().getClassName());

        StoreAddActivity add = openStoreAdd(intent);
        type(add, R.id.et_name, "恒达江北店");
        type(add, R.id.et_tel, "13700000011");
        click(add, R.id.tv_location);
        // The location button fills et_city asynchronously with province and city only. The field
        // is read through the decor view.
        waitFor(() -> "浙江省 杭州市".equals(text(add.getWindow().getDecorView(), R.id.et_city)));
        click(add, R.id.btn_sure);
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Robolectric does not hand the child's result to the parent by itself, so RESULT_OK is
        // delivered to the list here.
        shadowOf(info).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> row(list(info), "恒达江北店") != null);
        View shop = row(list(info), "恒达江北店");
        assertEquals("审核中", text(shop, R.id.tv_status));
        // The new shop keeps the two-part address produced by IP location.
        assertEquals("浙江省 杭州市", text(shop, R.id.tv_address));
    }

    // The region picker fills the address from fdlm.db's three columns; a city without areas
    // leaves the last one empty. A tap before the regions are read does nothing.
    @Test
    public void regionPickerFillsTheAddress() {
        loginAs("13800000006", "123456");
        CityDatabase.initializeDatabase(context);
        // Only create() runs, so this first tap happens before the regions are read and must show
        // no dialog.
        ActivityController<StoreAddActivity> created = Robolectric.buildActivity(StoreAddActivity.class).create();
        StoreAddActivity add = created.get();
        add.findViewById(R.id.et_city).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // After the remaining lifecycle steps the regions load in the background, so the tap is
        // repeated until a dialog appears.
        created.start().resume().visible();
        waitFor(() -> {
            add.findViewById(R.id.et_city).performClick();
            return ShadowDialog.getLatestDialog() != null;
        });
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        List<NumberPicker> columns = new ArrayList<>();
        // Gathers the dialog's NumberPicker wheels in view-tree order, so columns.get(0) is the
        // first column.
        wheels(picker.getWindow().getDecorView(), columns);
        // Value 4 is the fifth entry of the first column. It matches the fifth province in the
        // order StartJobTest reads from the table.
        columns.get(0).setValue(4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is always true only runs pending work so the field update can land.
        waitFor(() -> true);
        // With no areas for the city, the last part is empty, leaving the trailing space after the
        // city.
        assertEquals("广东省 东莞市 ", text(add.getWindow().getDecorView(), R.id.et_city));
    }

    // Fields are checked in order; the server's refusal is shown and the screen stays.
    @Test
    public void storeAddRefusesMissingFieldsAndTakenPhones() {
        loginAs("13800000006", "123456");
        StoreAddActivity add = openStoreAdd(null);
        // Each click reports only the first missing field, in the order name, then phone, then
        // address.
        click(add, R.id.btn_sure);
        assertEquals("请输入门店名", lastToast());
        type(add, R.id.et_name, "恒达北仑店");
        click(add, R.id.btn_sure);
        assertEquals("请输入门店电话", lastToast());
        type(add, R.id.et_tel, "13800000003");
        click(add, R.id.btn_sure);
        assertEquals("请输入门店地址", lastToast());

        // With all fields filled, the request reaches the server, which refuses an already
        // registered phone; the refusal arrives as a toast.
        type(add, R.id.et_city, "浙江省 宁波市 北仑区");
        click(add, R.id.btn_sure);
        waitFor(() -> "该手机号已注册".equals(lastToast()));
        assertFalse(add.isFinishing());
    }

    /** The region table is in place as after the start screen before the form opens. */
    private StoreAddActivity openStoreAdd(Intent intent) {
        // The form needs the region table in place before it opens.
        CityDatabase.initializeDatabase(context);
        return launch(StoreAddActivity.class, intent);
    }

    /** The user's stored entry with this text (the text is trimmed before posting). */
    private Map<String, Object> feedback(String content) {
        // Entries come from the API as raw maps, with content and img read by key.
        for (Map<String, Object> entry : (List<Map<String, Object>>) call(ApiManager.getInstance().getfeedback(token()))) {
            if (content.equals(entry.get("content"))) {
                return entry;
            }
        }
        throw new AssertionError("no entry " + content);
    }
}
