/*
 * Robolectric tests of CoverageWorkScreen. The first turns spreading on and drives a TestEcu north
 * until a drawn stretch is logged. It then checks that pausing saves the logged edges to
 * presetsCoverMap3 and that a new screen reloads the same values. The second writes a triangle
 * boundary into slot 6, then picks it from the boundary popup, then picks No Boundary. It checks
 * the loaded points and the status icon each time.
 */
package tech.i4m.scotch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoverageWorkScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CoverageWorkScreen screen;

    /**
     * Waits until the screen's own loop has read the new fix, so the logging state asserted next
     * reflects it.
     */
    private void driveTo(TestEcu ecu, double lat, double lon) throws InterruptedException {
        ecu.moveTo(lat, lon);
        TestEcu.until(() -> screen.machineLat == lat && screen.machineLon == lon);
    }

    private int image(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void spreadingLogsCoverageIntoTheActiveSlot() throws Exception {
        // The pointer is committed before the screen is built, so the screen saves into slot 3.
        context.getSharedPreferences("prefs", 0).edit().putInt("presetsCoverMapPointer", 3).commit();
        try (TestEcu ecu = new TestEcu()) {
            ActivityController<CoverageWorkScreen> controller = Robolectric.buildActivity(CoverageWorkScreen.class).setup();
            screen = controller.get();
            screen.findViewById(R.id.wspSpreadBtn).performClick();
            assertEquals(R.drawable.resized_tick, image(R.id.wspSpreadIcon));
            controller.pause().resume(); // the loop goes on after a pause
            // Northward in 11 m steps until two covered edges (coverVal 1) follow each other: a
            // drawn stretch. The first fix sets the origin and the first moves start a swath, so
            // the first few steps may log nothing.
            double lat = 55.0;
            // The product is 1 when both of the last two logged edges have coverVal 1. A zero on
            // either side keeps the loop going.
            while (screen.logCoverPtr < 2 || screen.coverVal[screen.logCoverPtr - 1] * screen.coverVal[screen.logCoverPtr] != 1) {
                // Bounds the loop at about thirty steps of 0.0001 degrees each before failing.
                assertTrue(lat < 55.003);
                lat += 0.0001;
                driveTo(ecu, lat, -3.0);
            }
            assertEquals(R.drawable.resized_tick, image(R.id.wspComsImage));
            int logged = screen.logCoverPtr;

            // Zooming out is expected to warn with this toast.
            screen.findViewById(R.id.wspZoomDecBtn).performClick();
            assertEquals("Caution: Zooming out too far may affect accuracy", ShadowToast.getTextOfLatestToast());

            // Copies edges 0 through logged, exactly what existed before the pause that saves
            // them.
            double[] edges = Arrays.copyOf(screen.cover1x, logged + 1);
            controller.pause();
            assertTrue(new File(context.getFilesDir(), "presetsCoverMap3").exists());
            screen = Robolectric.buildActivity(CoverageWorkScreen.class).setup().get();
            // Zero tolerance, so the reloaded edges must equal the saved ones exactly.
            assertArrayEquals(edges, Arrays.copyOf(screen.cover1x, logged + 1), 0);
            assertEquals(1.0, screen.coverVal[logged], 0);
        }
    }

    @Test
    public void boundaryPopupOverlaysTheChosenSlot() {
        // Boundary.write is given no slot, so the pointer committed here is expected to choose
        // slot 6.
        context.getSharedPreferences("prefs", 0).edit().putInt("boundaryMapPointer", 6).commit();
        Boundary field = new Boundary();
        field.addCoordinate(new Coordinate(55.0, -3.0));
        field.addCoordinate(new Coordinate(55.01, -3.0));
        field.addCoordinate(new Coordinate(55.0, -2.98));
        field.write(context);
        screen = Robolectric.buildActivity(CoverageWorkScreen.class).setup().get();

        screen.findViewById(R.id.wspBoundaryBtn).performClick();
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No Boundary", popup.getListView().getAdapter().getItem(0));
        // Row 0 is "No Boundary", so row 7 is slot 6, the triangle written above.
        shadowOf(popup).clickOnItem(7);
        shadowOf(Looper.getMainLooper()).idle();
        // Three points plus the closing copy of the first.
        assertEquals(4, screen.boundary.size());
        assertEquals(R.drawable.resized_tick, image(R.id.wspBoundaryStatusImage));

        screen.findViewById(R.id.wspBoundaryBtn).performClick();
        // Row 0 clears the overlay, leaving no points and the cross icon.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.boundary.isEmpty());
        assertEquals(R.drawable.resized_cross, image(R.id.wspBoundaryStatusImage));
    }
}
