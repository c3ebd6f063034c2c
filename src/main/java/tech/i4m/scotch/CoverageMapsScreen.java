/*
 * Lists twenty coverage map slots and stores the tapped row's index under "presetsCoverMapPointer"
 * in prefs. Delete asks for confirmation, then removes only the file of the slot the pointer names
 * at that moment. Open starts CoverageWorkScreen and finishes this screen, and Home only finishes
 * it. The pointer is zero-based: the row labelled "Coverage Map 5" stores 4, so its file is
 * presetsCoverMap4. When no row was ever tapped, deletion falls back to slot 0.
 */
package tech.i4m.scotch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the coverage map slots and picks the active one. "presetsCoverMapPointer" holds the active
 * slot n, whose coverage CoverageWorkScreen keeps in the private file "presetsCoverMap"+n.
 */
public class CoverageMapsScreen extends AppCompatActivity {

    /**
     * Fixes both the array size and the number of rows offered. The field initialiser below reads
     * it, so it has to stay declared above mapsArray.
     */
    int numCoverageMaps = 20;
    String[] mapsArray = new String[numCoverageMaps];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coverage_maps_screen);

        findViewById(R.id.cmsHomeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.cmsOpenBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), CoverageWorkScreen.class));
                finish();
            }
        });
        findViewById(R.id.cmsDeleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCoverageDialog();
            }
        });

        // Labels run from index plus one, so index 0 reads "Coverage Map 1" and index 19 reads
        // "Coverage Map 20".
        for (int n = 0; n < numCoverageMaps; n++) {
            mapsArray[n] = "Coverage Map " + (n + 1);
        }
        final ListView listView = findViewById(R.id.cmsListView);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_row_style, mapsArray));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getChildCount counts only the rows currently laid out, so the grey reset reaches
                // the visible rows and not all twenty.
                for (int y = 0; y < listView.getChildCount(); y++) {
                    ((TextView) listView.getChildAt(y)).setTextColor(Color.rgb(140, 140, 140));
                }
                ((TextView) view).setTextColor(Color.rgb(60, 60, 255));
                // apply saves in the background. The zero-based position is what
                // deleteCoverageDialog and the work screen use to name the slot's file.
                SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
                editor.putInt("presetsCoverMapPointer", position);
                editor.apply();
            }
        });
    }

    /**
     * Only the positive button has a listener. Cancel passes null, so that button just dismisses
     * the dialog and no file is touched.
     */
    public void deleteCoverageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("\nOK to delete coverage?\n\n");
        builder.setNegativeButton("Cancel         ", null);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The pointer is read when Delete is tapped, not when the dialog opened.
                // deleteFile returns false instead of throwing when the slot has no file yet.
                int activeMapId = getSharedPreferences("prefs", MODE_PRIVATE).getInt("presetsCoverMapPointer", 0);
                deleteFile("presetsCoverMap" + activeMapId);
            }
        });
        AlertDialog alert = builder.create();
        // Gravity is set before show. The text size and button styling come after show, because
        // the message view and the buttons exist only once the dialog has been shown.
        alert.getWindow().setGravity(Gravity.TOP);
        alert.show();
        ((TextView) alert.findViewById(android.R.id.message)).setTextSize(30);
        for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            Button btn = alert.getButton(which);
            btn.setTextSize(30);
            btn.setTextColor(Color.DKGRAY);
        }
    }
}
