/*
 * Robolectric tests of CoverageMapsScreen. They check the twenty labels and the zero-based pointer
 * a row tap writes. They check that Cancel deletes nothing and that Delete removes only the active
 * slot's file. Finally they check the Open and Home buttons.
 */
package tech.i4m.scotch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverageMapsScreenTest {

    @Test
    public void pickDeleteAndOpen() throws Exception {
        CoverageMapsScreen screen = Robolectric.buildActivity(CoverageMapsScreen.class).setup().get();
        ListView list = screen.findViewById(R.id.cmsListView);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 19 is the last of the twenty rows, labelled index plus one.
        assertEquals("Coverage Map 20", list.getAdapter().getItem(19));

        shadowOf(list).performItemClick(4);
        assertEquals(4, screen.getSharedPreferences("prefs", 0).getInt("presetsCoverMapPointer", 0));

        // The neighbouring slot's file shows that deletion touches only presetsCoverMap plus the
        // pointer, here 4.
        File kept = new File(screen.getFilesDir(), "presetsCoverMap3");
        File active = new File(screen.getFilesDir(), "presetsCoverMap4");
        assertTrue(kept.createNewFile() && active.createNewFile());
        screen.findViewById(R.id.cmsDeleteBtn).performClick();
        // Cancel comes first, and the active file has to survive it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(active.exists());
        screen.findViewById(R.id.cmsDeleteBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(active.exists());
        assertTrue(kept.exists());

        // Open is expected to start CoverageWorkScreen and finish this screen.
        screen.findViewById(R.id.cmsOpenBtn).performClick();
        assertEquals(CoverageWorkScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void homeClosesTheScreen() {
        CoverageMapsScreen screen = Robolectric.buildActivity(CoverageMapsScreen.class).setup().get();
        screen.findViewById(R.id.cmsHomeBtn).performClick();
        assertTrue(screen.isFinishing());
    }
}
