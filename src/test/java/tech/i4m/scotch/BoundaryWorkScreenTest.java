/*
 * Robolectric test of BoundaryWorkScreen against a TestEcu. It moves the simulated ECU and waits
 * until the screen's machine position matches. It then taps add and remove and checks the hectares
 * text, the file saved for slot 4 and the comms icon. The screen polls on its own, so every
 * assertion after driveTo relies on that wait having finished.
 */
package tech.i4m.scotch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BoundaryWorkScreenTest {

    private BoundaryWorkScreen screen;

    /**
     * moveTo only changes what the ECU will report. until keeps checking, so the helper returns
     * only after the screen's own poll has picked up the new fix.
     */
    private void driveTo(TestEcu ecu, double lat, double lon) throws InterruptedException {
        ecu.moveTo(lat, lon);
        TestEcu.until(() -> screen.machineLat == lat && screen.machineLon == lon);
    }

    private String hectares() {
        return ((TextView) screen.findViewById(R.id.wsbHectaresText)).getText().toString();
    }

    private int comsImage() {
        // Returns the resource the icon's drawable was created from, which tells the tick from the
        // cross.
        return shadowOf(((ImageView) screen.findViewById(R.id.wsbComsImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordsTheMachinePositionsIntoTheActiveSlot() throws Exception {
        try (TestEcu ecu = new TestEcu()) {
            RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("boundaryMapPointer", 4).commit();
            ActivityController<BoundaryWorkScreen> controller = Robolectric.buildActivity(BoundaryWorkScreen.class).setup();
            screen = controller.get();
            screen.findViewById(R.id.wsbBoundaryAddBtn).performClick(); // no fix yet: nothing added
            assertTrue(screen.boundary.isEmpty());
            assertEquals("0.0", hectares());

            // A right triangle of 0.01 degrees north by 0.02 east at 55 N: 1113 m by 1277 m.
            driveTo(ecu, 55.0, -3.0);
            assertEquals(R.drawable.resized_tick, comsImage());
            controller.pause().resume(); // the poll goes on after a pause
            screen.findViewById(R.id.wsbBoundaryAddBtn).performClick();
            driveTo(ecu, 55.01, -3.0);
            screen.findViewById(R.id.wsbBoundaryAddBtn).performClick();
            driveTo(ecu, 55.0, -2.98);
            screen.findViewById(R.id.wsbBoundaryAddBtn).performClick();
            // The triangle's area is half of 1113 m times 1277 m, which is 710,650 square metres,
            // shown as 71.1 ha.
            assertEquals("71.1", hectares());
            screen.findViewById(R.id.wsbBoundaryRemoveBtn).performClick();
            // Removing the third point leaves two distinct points plus the closing copy, a line
            // with no area.
            assertEquals("0.0", hectares());
            screen.findViewById(R.id.wsbBoundaryAddBtn).performClick();

            // Pausing is expected to write the slot named by the preset pointer, boundaryMap4. The
            // fresh activity reads it back as three points plus the closing copy, giving size 4.
            controller.pause();
            assertTrue(new File(screen.getFilesDir(), "boundaryMap4").exists());
            screen = Robolectric.buildActivity(BoundaryWorkScreen.class).setup().get();
            assertEquals("71.1", hectares());
            assertEquals(4, screen.boundary.size());

            // Once the ECU stops answering, the comms icon is expected to change to the cross.
            ecu.close();
            TestEcu.until(() -> comsImage() == R.drawable.resized_cross);
        }
    }
}
