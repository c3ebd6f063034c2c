package tech.i4m.scotch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: runs the app as the tablet would, under Robolectric (see README, "Run the app").
 * The manifest's MAIN/LAUNCHER activity is created and resumed; then each view id named in
 * -Dtaps (comma-separated) is tapped on the screen in front, and "wait" lets the app run for a
 * second of real time. After each step it prints the screen in front, its views with ids and
 * their texts, and what the app logged.
 */
@RunWith(RobolectricTestRunner.class)
public class Tablet {

    private int logsShown = 0;
    private Activity shown;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
        show(screens.peek().get());
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            Activity front = screens.peek().get();
            if (tap.equals("wait")) {
                runFor(1000);
            } else {
                System.out.println("> " + tap);
                front.findViewById(front.getResources().getIdentifier(tap, "id", front.getPackageName())).performClick();
                runFor(100);
                Intent started = shadowOf(front).getNextStartedActivity();
                if (front.isFinishing()) {
                    screens.pop().pause().stop().destroy();
                    if (started == null) screens.peek().restart().resume();
                } else if (started != null) {
                    screens.peek().pause().stop();
                }
                if (started != null) screens.push(open(started));
            }
            show(screens.peek().get());
        }
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Runs the main looper in step with the clock, so the app's 450 ms loop meets real ECU replies. */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void show(Activity screen) {
        boolean changed = screen != shown;
        if (changed) System.out.println("== " + screen.getClass().getSimpleName());
        StringBuilder line = new StringBuilder();
        showViews(screen.getWindow().getDecorView(), changed, line);
        if (line.length() > 0) System.out.println(" " + line);
        shown = screen;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("console");
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem log = logs.get(logsShown);
            System.out.println("  log: " + log.msg + (log.throwable == null ? "" : " (" + log.throwable + ")"));
        }
    }

    /**
     * Adds each shown text and image with an id to line; on a new screen, lists the views that
     * can be tapped first.
     */
    private static void showViews(View view, boolean changed, StringBuilder line) {
        if (view.getId() > 0 && view.isShown()) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                if (image > 0) line.append(" ").append(name).append(" [").append(view.getResources().getResourceEntryName(image)).append("]");
            } else if (view instanceof TextView && !view.isClickable()) {
                line.append(" ").append(name).append(" \"").append(((TextView) view).getText()).append("\"");
            }
            if (changed && view.isClickable()) {
                System.out.println("  tap " + name + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) showViews(((ViewGroup) view).getChildAt(i), changed, line);
        }
    }
}
