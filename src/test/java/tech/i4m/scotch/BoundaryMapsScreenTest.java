/*
 * Robolectric tests that drive BoundaryMapsScreen through its list, rename field, delete dialog
 * and buttons, checking what each step leaves in prefs or on disk. The first test runs in a fixed
 * order on one activity. The pointer is preset to 5 and must show as the checked row. A tap then
 * moves it to 2, and every later rename, delete and record step acts on slot 2 because of that
 * tap.
 */
package tech.i4m.scotch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BoundaryMapsScreenTest {

    @Test
    public void pickRenameDeleteAndRecord() throws Exception {
        // commit writes synchronously, so the pointer is already stored when the activity is built
        // and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("boundaryMapPointer", 5).commit();
        BoundaryMapsScreen screen = Robolectric.buildActivity(BoundaryMapsScreen.class).setup().get();
        SharedPreferences prefs = screen.getSharedPreferences("prefs", 0);
        ListView list = screen.findViewById(R.id.bmsListView);
        // Lets queued main-thread work run before the list's checked position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(2);
        assertEquals(2, prefs.getInt("boundaryMapPointer", 0));

        TextView rename = screen.findViewById(R.id.bmsEditTextRename);
        screen.findViewById(R.id.bmsRenameBtn).performClick();
        rename.setText("North field");
        // An Enter key-down on the field ends the rename. Both the prefs key and row 2's text are
        // then expected to hold the typed name.
        rename.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("North field", prefs.getString("boundaryMap2", null));
        assertEquals("North field", ((TextView) list.getChildAt(2)).getText().toString());

        // Confirming a second rename without typing a name is expected to restore the default
        // label. That is index 2 plus one, "Boundary Map 3".
        screen.findViewById(R.id.bmsRenameBtn).performClick();
        rename.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Boundary Map 3", prefs.getString("boundaryMap2", null));

        // The points file uses the same name as the slot's prefs key. An empty file is enough to
        // show that Delete removes it.
        File points = new File(screen.getFilesDir(), "boundaryMap2");
        assertTrue(points.createNewFile());
        screen.findViewById(R.id.bmsDeleteBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(points.exists());

        // Record is expected to start BoundaryWorkScreen and finish this screen, so Back does not
        // return here.
        screen.findViewById(R.id.bmsRecordBtn).performClick();
        assertEquals(BoundaryWorkScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void homeClosesTheScreen() {
        BoundaryMapsScreen screen = Robolectric.buildActivity(BoundaryMapsScreen.class).setup().get();
        screen.findViewById(R.id.bmsHomeBtn).performClick();
        assertTrue(screen.isFinishing());
    }
}
