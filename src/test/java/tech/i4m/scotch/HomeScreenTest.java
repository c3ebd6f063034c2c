/*
 * Finds the launcher through the package manager's launch intent rather than naming a class. It
 * builds that activity from the intent and checks that its two buttons start BoundaryMapsScreen
 * and CoverageMapsScreen.
 */
package tech.i4m.scotch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void launcherOpensBothMapsScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();

        home.findViewById(R.id.homeBoundariesBtn).performClick();
        assertEquals(BoundaryMapsScreen.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes each intent as it returns it, so this check sees the
        // second start and not the first again.
        home.findViewById(R.id.homeCoverageBtn).performClick();
        assertEquals(CoverageMapsScreen.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
