/*
 * Shows a screen that lists 20 boundary-map slots and lets the user pick, rename or delete one.
 * Each slot's name is kept in preferences under "boundaryMap"+n, and the default name is "Boundary
 * Map n+1". The boundary file for that slot uses the same string as its file name. Tapping a row
 * stores its index as "boundaryMapPointer", which deleteBoundary and Boundary's no-argument read
 * and write use to find their file. The record button opens BoundaryWorkScreen and closes this
 * screen.
 */
package tech.i4m.scotch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BoundaryMapsScreen extends AppCompatActivity {

    Handler handler = new Handler();

    int numBoundaryMaps = 20;
    /**
     * The array is sized from numBoundaryMaps when the field is set up, so changing that count
     * later does not resize it.
     */
    String[] mapsArray = new String[numBoundaryMaps];
    /**
     * Index of the selected slot; it is kept in step with the "boundaryMapPointer" preference by
     * the row-click handler.
     */
    int activeBoundaryMap;

    ArrayAdapter adapter;

    /**
     * While this is false, every caught exception in this class is dropped without any log.
     */
    private static boolean logging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boundary_maps_screen);

        hideNavBar();

        findViewById(R.id.bmsHomeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.bmsRecordBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), BoundaryWorkScreen.class);
                startActivity(startIntent);
                finish();
            }
        });

        findViewById(R.id.bmsRenameBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay and the text field stay visible until Enter is pressed or the
                // overlay is tapped.
                findViewById(R.id.bmsDarkOverlay).setVisibility(View.VISIBLE);
                TextView editText = findViewById(R.id.bmsEditTextRename);
                editText.setText("");
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        findViewById(R.id.bmsDeleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteBoundaryDialog();
            }
        });

        findViewById(R.id.bmsDarkOverlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                findViewById(R.id.bmsDarkOverlay).setVisibility(View.INVISIBLE);
                findViewById(R.id.bmsEditTextRename).setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.bmsEditTextRename).setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View view, int i, KeyEvent event){
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (i == KeyEvent.KEYCODE_ENTER)){
                    TextView editText = findViewById(R.id.bmsEditTextRename);
                    String newMapName = editText.getText().toString();
                    // An empty entry resets the slot to its default name; for example, slot 0
                    // becomes "Boundary Map 1".
                    if (newMapName.length() == 0){
                        newMapName = "Boundary Map " + (activeBoundaryMap + 1);
                    }
                    // Only the display name in preferences changes here; the boundary file under
                    // the same name is left as it was.
                    String prefsActiveMap = "boundaryMap" + activeBoundaryMap;
                    SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(prefsActiveMap, newMapName);
                    editor.apply();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                    findViewById(R.id.bmsDarkOverlay).setVisibility(View.INVISIBLE);
                    editText.setVisibility(View.INVISIBLE);
                    // The names are reloaded into the same array the adapter wraps, so
                    // notifyDataSetChanged is enough to show the new label.
                    for (int n = 0; n < numBoundaryMaps; n++){
                        mapsArray[n] = prefs.getString("boundaryMap" + n, "Boundary Map " + (n+1));
                    }
                    adapter.notifyDataSetChanged();
                }
                // Returning false lets the key event go on to the default handling even after
                // Enter has been dealt with.
                return false;
            }
        });
        initListView();
    }
    @Override
    public void onResume(){
        super.onResume();
        // Immersive mode is applied again 100 ms after each resume, posted on this activity's
        // handler.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                hideNavBar();
            }
        }, 100);
    }
    public void hideNavBar(){
        try {
            View decorView = getWindow().getDecorView();
            //Hide the system bars.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at hideNavBar", e);
            }
        }
    }
    void initListView(){
        try {
            final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            for (int n = 0; n < numBoundaryMaps; n++) {
                mapsArray[n] = prefs.getString("boundaryMap" + n, "Boundary Map " + (n + 1));
            }
            activeBoundaryMap = prefs.getInt("boundaryMapPointer", 0);

            adapter = new ArrayAdapter<String>(this,
                    R.layout.listview_row_style, mapsArray);
            final ListView listView = findViewById(R.id.bmsListView);
            listView.setAdapter(adapter);

            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            // The saved slot is marked as checked when the list first builds. Text colour is only
            // set later, by the click and scroll handlers.
            listView.setItemChecked(activeBoundaryMap, true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ListView recycles its row views, so only the visible children exist. A list
                    // position p maps to child index p - firstVisible; for example, position 7
                    // with first visible 5 is child 2.
                    int visibleCount = listView.getChildCount();
                    int FirstVisible = listView.getFirstVisiblePosition();

                    // Unhighlight all of the visible items...
                    for (int y = 0; y < visibleCount; y++) {
                        TextView txtView = (TextView) listView.getChildAt(y);
                        txtView.setTextColor(Color.rgb(140, 140, 140));
                    }
                    // Highlight the selected item...
                    TextView txtView = (TextView) listView.getChildAt(position - FirstVisible);
                    txtView.setTextColor(Color.rgb(60, 60, 255));
                    // The field and the preference are updated together, so deleteBoundary and
                    // Boundary.read/write act on the slot just chosen.
                    activeBoundaryMap = position;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("boundaryMapPointer", activeBoundaryMap);
                    editor.apply();
                }
            });
            // Recycled rows keep whatever colour they had before, so every scroll greys all
            // visible rows and recolours the active one only if it is on screen.
            listView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    int visibleCount = listView.getChildCount();
                    int FirstVisible = listView.getFirstVisiblePosition();
                    int LastVisible = listView.getLastVisiblePosition();
                    // Unhighlight all of the visible items...
                    for (int j = 0; j < visibleCount; j++) {
                        TextView txtView = (TextView) listView.getChildAt(j);
                        txtView.setTextColor(Color.rgb(140, 140, 140));
                    }
                    if (activeBoundaryMap >= FirstVisible && activeBoundaryMap <= LastVisible) {
                        TextView txtView = (TextView) listView.getChildAt(activeBoundaryMap - FirstVisible);
                        txtView.setTextColor(Color.rgb(60, 60, 255));
                    }
                }
            });
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at initListView", e);
            }
        }
    }

    public void deleteBoundaryDialog(){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("\nOK to delete boundary?\n\n");
            builder.setNegativeButton("Cancel         ", null);
            builder.setPositiveButton("Delete",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteBoundary();
                        }
                    });
            AlertDialog alert = builder.create();
            // Places the dialog at the top of the window.
            alert.getWindow().setGravity(Gravity.TOP);
            alert.show();

            // The message view and buttons are looked up after show(), when the dialog's layout
            // has been built.
            TextView message = alert.findViewById(android.R.id.message);
            message.setTextSize(30);
            Button btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            btn.setTextSize(30);
            btn.setTextColor(Color.DKGRAY);
            btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setTextSize(30);
            btn.setTextColor(Color.DKGRAY);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at deleteBoundaryDialog", e);
            }
        }
    }
    /**
     * Reads the slot from the preference rather than from the activeBoundaryMap field. Only the
     * boundary file is removed; the slot's custom name stays in preferences.
     */
    public void deleteBoundary(){
        try {
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            int activeMapId = prefs.getInt("boundaryMapPointer", 0);
            String boundaryMapName = "boundaryMap" + activeMapId;
            getApplicationContext().deleteFile(boundaryMapName);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at deleteBoundary", e);
            }
        }
    }
}
