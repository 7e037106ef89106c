/*
 * The README's start command: boots the app from its manifest under Robolectric (the host here),
 * with api.url, amap.url and the image hosts pointing at the API stand-in, and prints the screen shown after the
 * start screen's 1 s delay.
 */
package apistub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.calnovo.sj.ui.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static {
        ApiStub.start(Integer.getInteger("api.port", 0)).pointAppHere();
    }

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.calnovo.sj");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(start).getNextStartedActivity();
        Class<? extends Activity> screen = forName(next.getComponent().getClassName());
        Robolectric.buildActivity(screen, next).setup();
        System.out.println("Now showing: " + screen.getSimpleName());
    }

    private static Class<? extends Activity> forName(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
