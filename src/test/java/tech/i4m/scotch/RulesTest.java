/*
 * Unit tests of the rules behind the screens: Boundary's area and the closing copy of its first
 * point, reading a slot that has no file, and ECU values that fail to parse. The last two tests
 * drive CoverageWorkScreen step by step with no ECU, to show when a swath starts and how its first
 * edge lies.
 */
package tech.i4m.scotch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Four corners 0.01 degrees apart on the equator, added anticlockwise with longitude as x. The
     * closing copy makes five entries.
     */
    private static Boundary square() {
        Boundary square = new Boundary();
        square.addCoordinate(new Coordinate(0.0, 0.0));
        square.addCoordinate(new Coordinate(0.0, 0.01));
        square.addCoordinate(new Coordinate(0.01, 0.01));
        square.addCoordinate(new Coordinate(0.01, 0.0));
        return square;
    }

    @Test
    public void boundaryAreaIsInHectaresWhateverTheWinding() {
        // 0.01 degrees at the equator is 1113.2 m: 1113.2 m squared is 123.9 ha.
        Boundary square = square();
        assertEquals(123.9, square.area(), 0.1);
        Boundary reversed = new Boundary();
        // Walks indices 3 down to 0, skipping the closing copy at index 4, so the reversed ring
        // runs clockwise.
        for (int i = square.size() - 2; i >= 0; i--) reversed.addCoordinate(square.get(i));
        assertEquals(square.area(), reversed.area(), 1e-9);
    }

    @Test
    public void addAndRemoveKeepTheClosingCopy() {
        Boundary ring = square();
        // The fifth entry is the first Coordinate object itself, not an equal copy.
        assertEquals(5, ring.size());
        assertSame(ring.get(0), ring.get(4));
        // Removal drops the last real corner and keeps the closing reference at the end.
        ring.removeCoordinate();
        assertEquals(4, ring.size());
        assertEquals(0.01, ring.get(2).latitude, 0);
        assertSame(ring.get(0), ring.get(3));
        ring.removeCoordinate();
        ring.removeCoordinate();
        // Two entries are one corner and its closing copy. One more removal empties the ring,
        // whose area is then zero.
        assertEquals(2, ring.size());
        ring.removeCoordinate();
        assertTrue(ring.isEmpty());
        assertEquals(0.0, ring.area(), 0);
    }

    @Test
    public void readingASlotWithNoFileKeepsThePoints() {
        Context context = RuntimeEnvironment.getApplication();
        Boundary ring = square();
        // Slot 11 has no file, so the points already held are kept. read(context) chooses its own
        // slot, which in this fresh app has no file either.
        ring.read(context, 11);
        assertEquals(5, ring.size());
        ring.read(context);
        assertEquals(5, ring.size());
    }

    @Test
    public void ecuValueThatDoesNotParseKeepsThePreviousReading() {
        BoundaryWorkScreen screen = Robolectric.buildActivity(BoundaryWorkScreen.class).setup().get();
        screen.showReadings("{\"gpsLat\":\"55.5\",\"gpsLon\":\"-3.5\"}");
        // gpsLat fails to parse and keeps 55.5, while gpsLon in the same reply still updates, so
        // each field is parsed on its own.
        screen.showReadings("{\"gpsLat\":\"no fix\",\"gpsLon\":\"-3.25\"}");
        assertEquals(55.5, screen.ecuLat, 0);
        assertEquals(-3.25, screen.ecuLon, 0);
    }

    /**
     * Feeds a fix straight into the ECU fields, then runs one fix and one logging step, with no
     * ECU or loop involved.
     */
    private static void step(CoverageWorkScreen screen, double lat) {
        screen.ecuLat = lat;
        screen.ecuLon = -3.0;
        screen.getGps();
        screen.logCoverage();
    }

    @Test
    public void uTurnStartsANewSwath() {
        CoverageWorkScreen screen = Robolectric.buildActivity(CoverageWorkScreen.class).setup().get();
        screen.findViewById(R.id.wspSpreadBtn).performClick();
        double lat = 55.0;
        // Ten northward steps of 0.0001 degrees, about 11 m each.
        for (int i = 0; i < 10; i++) step(screen, lat += 0.0001);
        int north = screen.logCoverPtr;
        assertEquals(1.0, screen.coverVal[north], 0);

        // The first step back south logs an edge with coverVal 0, ending the swath. The next step
        // south logs a covered edge, starting a new one.
        step(screen, lat -= 0.0001);
        assertEquals(north + 1, screen.logCoverPtr);
        assertEquals(0.0, screen.coverVal[north + 1], 0);
        step(screen, lat -= 0.0001);
        assertEquals(north + 2, screen.logCoverPtr);
        assertEquals(1.0, screen.coverVal[north + 2], 0);
    }

    @Test
    public void drivingWithTheImplementOffKeepsTheOrigin() {
        CoverageWorkScreen screen = Robolectric.buildActivity(CoverageWorkScreen.class).setup().get();
        double lat = 55.0;
        // These moves happen with spreading off. A single step after switching it on logs the
        // first edge at index 1, so the earlier moves are expected not to use up the start of a
        // swath.
        for (int i = 0; i < 10; i++) step(screen, lat += 0.0001);
        screen.findViewById(R.id.wspSpreadBtn).performClick();
        step(screen, lat += 0.0001);
        // The first covered edge is 12 m wide and square to the northward track.
        assertEquals(1, screen.logCoverPtr);
        // Equal y ends make the edge lie straight across the track, which runs along y.
        assertEquals(screen.cover1y[1], screen.cover2y[1], 1e-6);
        assertEquals(2.4, Math.abs(screen.cover1x[1] - screen.cover2x[1]), 1e-6);
    }
}
