package cn.calnovo.sj;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import apistub.ApiStub;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import io.reactivex.Observable;

/**
 * Starts the API stand-in once, before the app's classes read api.url, and gives the job tests
 * a way to wait for its answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final ApiStub stub = ApiStub.start(0);

    /** What the stand-in printed, where its "sent" SMS codes are. */
    private static final StringBuffer printed = new StringBuffer();

    static {
        stub.pointAppHere();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printed.append((char) b);
            }
        }, true));
    }

    protected Context context;

    @Before
    public void setUpApp() {
        // Bugly's handler ends the JVM on any background exception; the tests report those instead.
        Thread.setDefaultUncaughtExceptionHandler(null);
        context = RuntimeEnvironment.getApplication();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The view with this id in an activity or under a view. */
    protected static View v(Object in, int id) {
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    protected static String text(Object in, int id) {
        return ((TextView) v(in, id)).getText().toString();
    }

    /** Clicks a view that has a listener, then runs what the click posted. */
    protected static void click(Object in, int id) {
        assertTrue(v(in, id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a list out so that its rows are bound. */
    protected static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    protected String token() {
        return SharedPreferencesUtil.getString(context, "token");
    }

    /** The camera focuses and hands the scan screen this preview frame. */
    protected static void show(Camera camera, byte[] frame) {
        waitFor(() -> shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The scan screen's preview surface is created or destroyed. */
    protected static void surface(Activity scan, boolean created) {
        SurfaceHolder holder = ((SurfaceView) scan.findViewById(R.id.capture_preview)).getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** The picker columns under v, left to right. */
    protected static void wheels(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) {
            out.add((NumberPicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                wheels(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Idles the main looper until the condition holds, while answers arrive on io threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** The data of one API answer, through the app's own HttpCallback. */
    protected static Object call(Observable<Map<String, Object>> request) {
        final List<Object> data = new ArrayList<>();
        request.subscribe(new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
                data.add(object);
            }
        });
        waitFor(() -> !data.isEmpty());
        return data.get(0);
    }

    /** The last SMS code the stand-in sent to this phone, or null. */
    protected static String smsCode(String tel) {
        Matcher m = Pattern.compile("SMS to " + tel + ": (\\d+)").matcher(printed);
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** An NV21 frame of the camera's default 640x480 preview holding a CODE_128 bar code in the decode square. */
    protected static byte[] barcodeFrame(String code) throws WriterException {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 400, 200);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    nv21[(y + 140) * 640 + x + 120] = 0;
                }
            }
        }
        return nv21;
    }

    /** Logs in with a password and saves the session the way LoginDelegate does. */
    protected Map<String, Object> loginAs(String tel, String password) {
        Map<String, Object> user = (Map<String, Object>) call(ApiManager.getInstance().loginByPwd(tel, password));
        SharedPreferencesUtil.setBoolean(context, "isLogin", true);
        for (String key : new String[]{"token", "tel", "img", "type", "shopname"}) {
            SharedPreferencesUtil.setString(context, key, String.valueOf(user.get(key)));
        }
        return user;
    }
}
