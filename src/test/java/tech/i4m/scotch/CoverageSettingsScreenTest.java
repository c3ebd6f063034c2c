/*
 * Checks that CoverageSettingsScreen shows the default width with two decimals and saves a typed
 * width. An emptied length field must keep the old value. The screen then hands over to a
 * CoverageWorkScreen built from the started intent, which shows the new width.
 */
package tech.i4m.scotch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoverageSettingsScreenTest {

    @Test
    public void savesMetresAndReopensTheWorkScreen() {
        CoverageSettingsScreen screen = Robolectric.buildActivity(CoverageSettingsScreen.class).setup().get();
        TextView width = screen.findViewById(R.id.cssWidthEdit);
        TextView length = screen.findViewById(R.id.cssLengthEdit);
        assertEquals("12.00", width.getText().toString());

        width.setText("24.5");
        // An empty field fails to parse, so the default length of 1.0 is written back unchanged.
        length.setText("");
        screen.findViewById(R.id.cssBackBtn).performClick();
        SharedPreferences prefs = screen.getSharedPreferences("prefs", 0);
        assertEquals(24.5F, prefs.getFloat("coverWidthM", 0), 0);
        assertEquals(1.0F, prefs.getFloat("machineLengthM", 0), 0);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CoverageWorkScreen.class.getName(), next.getComponent().getClassName());
        // The work screen is built from the exact intent the settings screen started, and it reads
        // the saved width back as "24.50".
        CoverageWorkScreen work = Robolectric.buildActivity(CoverageWorkScreen.class, next).setup().get();
        assertEquals("24.50", ((TextView) work.findViewById(R.id.wspWidthText)).getText().toString());
    }
}
