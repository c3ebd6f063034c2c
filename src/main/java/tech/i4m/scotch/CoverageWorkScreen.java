/*
 * Runs a live coverage-mapping screen. A repeating loop takes the latest position reported by a
 * networked controller, converts latitude and longitude into a flat grid centred on the first fix,
 * logs the implement's left and right rear edges as a strip of points, and redraws four stacked
 * bitmaps. processLoop calls getGps, logCoverage, drawBitmaps and syncWithEcu, and syncWithEcu's
 * finally block posts the next tick. Its asynchronous reply stores ecuLat and ecuLon, which the
 * following tick's getGps reads. Every draw method maps grid points through the shared zoom and
 * drag offsets, and the strip is saved to and restored from a JSON file.
 */
package tech.i4m.scotch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class CoverageWorkScreen extends AppCompatActivity {

    /**
     * Gates the Log.d calls in this class; boundaryPopup's catch logs without checking it.
     */
    private static boolean logging = true;
    /**
     * Static, so shared by every instance; onCreate resets each one. comsOnline is changed from
     * the OkHttp callbacks, and focusOnMachine makes each loop tick and zoom step recentre the
     * view on the machine.
     */
    private static boolean pageOpen, comsOnline, implementOn, focusOnMachine;

    private GestureDetector mGestureDetector;
    /**
     * delayHandler carries only the delayed hideNavBar call. loopHandler carries the pending
     * processLoop post, and every restart clears it first, so at most one post is waiting.
     */
    Handler delayHandler = new Handler();
    Handler loopHandler = new Handler();
    /**
     * Four ImageViews stacked in the layout. Each is given its own bitmap by drawGrid,
     * drawCoverage, drawMachine or drawBoundary.
     */
    ImageView mMapView;//grid background
    ImageView mCoverageView;//coverage drawn
    ImageView mMachineView;//machine location
    ImageView mBoundaryView;//boundary
    Point point = new Point();
    int tapX = 0;
    int tapY = 0;
    /**
     * The bitmaps are half the real screen size, e.g. 1920x1080 gives 960x540 with halves 480x270.
     * dragX and dragY are pixel offsets added after zoom scaling.
     */
    int bitmapWidth, bitmapHeight, halfBitmapWidth, halfBitmapHeight, dragX, dragY;
    Canvas canvas = new Canvas();
    Paint mPaint = new Paint();
    Path path = new Path();
    Bitmap gridBitmap, coverageBitmap, machineBitmap, boundaryBitmap;
    /**
     * A power of two from 1 to 256; the zoom buttons and autoZoom only double or halve it.
     */
    int zoom;
    /**
     * machineX/Y are grid coordinates after the shiftToGrid offset. firstLat/firstLon are the grid
     * origin, scaleToGrid turns degrees into grid units, and sphereToFlat scales longitude
     * differences only.
     */
    double machineLat, machineLon, lastMachineLat, lastMachineLon, machineX, machineY, lastMachineX, lastMachineY,
            shiftToGridX, shiftToGridY, firstLat, firstLon, metresToGrid, scaleToGrid, sphereToFlat;
    boolean drawImplement, initShiftToGrid;
    Toast toast;
    Boundary boundary;
    //for logging coverage
    double[] cover1y, cover1x, cover2y, cover2x, coverVal;
    /**
     * Index of the last written slot in the five parallel arrays. Slot i holds a left edge point
     * (cover1), a right edge point (cover2) and coverVal: 1 if the implement was on when recorded,
     * 0 if not.
     */
    int logCoverPtr;
    /**
     * Interpolated positions wait here until they lie 0.9 machine lengths behind the machine. Each
     * counter tracks the size of its deque pair.
     */
    ArrayDeque<Double> fifoPreShortAnchorX;
    ArrayDeque<Double> fifoPreShortAnchorY;
    int fifoPreShortAnchorCounter;
    double shortAnchorX;
    double shortAnchorY;
    /**
     * Holds up to four released short anchors. The running sums let the mean be taken without
     * looping over the queue.
     */
    ArrayDeque<Double> fifoAveShortAnchorX;
    ArrayDeque<Double> fifoAveShortAnchorY;
    int fifoAveShortAnchorCounter;
    double sumShortAnchorX;
    double sumShortAnchorY;
    /**
     * The last point released from this queue, at 1.7 machine lengths back, becomes longAnchorX/Y.
     */
    ArrayDeque<Double> fifoPreLongAnchorX;
    ArrayDeque<Double> fifoPreLongAnchorY;
    int fifoPreLongAnchorCounter;
    double longAnchorX;
    double longAnchorY;
    /**
     * Radian constants used by the heading quadrant tests in logCoverage.
     */
    double pi = 3.14159265359;
    double halfPi = 1.5707963268;
    double twoPi = 6.28318530718;
    double oneAndHalfPi = 4.71238898038;
    /**
     * Loaded in getPrefs, which defaults to 12 m width and 1 m length.
     */
    double coverWidthM;
    double machineLengthM;
    /**
     * Heading of the previous moving tick in radians: 0 is east and halfPi is north.
     */
    double lastHeading;
    /**
     * While true, the next moving tick clears the anchor queues and starts a fresh edge rather
     * than extending the strip.
     */
    boolean newSwath;
    /**
     * Set to 1 while implementOn and 0 otherwise by logCoverage, then stored into coverVal.
     */
    int ecuActualRate;
    /**
     * Latest position parsed from the controller's reply. It stays zero until a reply arrives and
     * returns to zero when communication drops.
     */
    double ecuLat, ecuLon;

    /**
     * Resets all state, sizes the drawing surfaces from the screen and wires the buttons. Then it
     * loads preferences, allocates bitmaps, restores saved coverage and starts the loop. Width,
     * length and the grid origin are all in place before the first processLoop uses them.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coverage_work_screen);

        hideNavBar();

        // Each array holds 360000 doubles, about 2.9 MB, so the five together take roughly 14 MB.
        cover1y = new double[360000];//max log points of 360,000
        cover1x = new double[360000];
        cover2y = new double[360000];
        cover2x = new double[360000];
        coverVal = new double[360000];
        logCoverPtr = 0;
        fifoPreShortAnchorX = new ArrayDeque<>();
        fifoPreShortAnchorY = new ArrayDeque<>();
        fifoPreShortAnchorCounter = 0;
        shortAnchorX = 0.0D;
        shortAnchorY = 0.0D;
        fifoAveShortAnchorX = new ArrayDeque<>();
        fifoAveShortAnchorY = new ArrayDeque<>();
        fifoAveShortAnchorCounter = 0;
        sumShortAnchorX = 0.0D;
        sumShortAnchorY = 0.0D;
        fifoPreLongAnchorX = new ArrayDeque<>();
        fifoPreLongAnchorY = new ArrayDeque<>();
        fifoPreLongAnchorCounter = 0;
        longAnchorX = 0.0D;
        longAnchorY = 0.0D;
        coverWidthM = 0.0D;
        machineLengthM = 0.0D;
        lastHeading = 0.0D;
        newSwath = true;
        ecuActualRate = 1;
        ecuLat = 0.0D;
        ecuLon = 0.0D;

        pageOpen = true;
        comsOnline = false;
        implementOn = false;
        focusOnMachine = false;
        zoom = 1;
        dragX = 0;
        dragY = 0;
        machineLat = 0.0D;
        machineLon = 0.0D;
        lastMachineLat = 0.0D;
        lastMachineLon = 0.0D;
        machineX = 0.0D;
        machineY = 0.0D;
        lastMachineX = 0.0D;
        lastMachineY = 0.0D;
        drawImplement = false;
        firstLat = 0.0D;
        firstLon = 0.0D;
        initShiftToGrid = true;
        shiftToGridX = 0.0D;
        shiftToGridY = 0.0D;
        metresToGrid = 0.2D;//20cm
        // 111320 * 0.2 = 22264 grid units per degree.
        scaleToGrid = 111320.0D * metresToGrid;
        // A factor of 1 applies no longitude correction until logCoverage or readCoverFile sets
        // the cosine of the first latitude.
        sphereToFlat = 1.0D;
        boundary = new Boundary();

        mMapView = findViewById(R.id.wspMapView);
        mCoverageView = findViewById(R.id.wspCoverageView);
        mMachineView = findViewById(R.id.wspMachineView);
        mBoundaryView = findViewById(R.id.wspBoundaryView);
        Display display = getWindowManager().getDefaultDisplay();
        display.getRealSize(point);
        // getRealSize includes the system bar areas. Touch coordinates are halved in
        // gestureHandler to match this half-size bitmap.
        bitmapWidth = point.x / 2;
        bitmapHeight = point.y / 2;
        halfBitmapWidth = bitmapWidth / 2;
        halfBitmapHeight = bitmapHeight / 2;

        findViewById(R.id.wspBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), CoverageMapsScreen.class);
                startActivity(startIntent);
                finish();
            }
        });

        findViewById(R.id.wspBoundaryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boundaryPopup();
            }
        });

        findViewById(R.id.wspSpreadBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the pending tick before calling processLoop directly below. That call
                // re-posts through syncWithEcu, so only one loop chain runs.
                loopHandler.removeCallbacksAndMessages(null);
                // logCoverage reads implementOn on the next tick, so the toggle decides whether
                // newly logged edges are marked on or off.
                implementOn = !implementOn;
                if (implementOn) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) findViewById(R.id.wspSpreadIcon)).setImageResource(R.drawable.resized_tick);
                            findViewById(R.id.wspBackIcon).setAlpha(0.2F);
                            findViewById(R.id.wspBackText).setAlpha(0.2F);
                            findViewById(R.id.wspZoomResetBtn).setVisibility(View.INVISIBLE);
                            findViewById(R.id.wspZoomFocusBtn).setVisibility(View.INVISIBLE);
                            findViewById(R.id.wspSettingsBtn).setVisibility(View.INVISIBLE);
                            ((ImageView) findViewById(R.id.wspZoomFocusBtn)).setImageResource(R.drawable.resized_gps_fixed);
                        }
                    });
                    // Keeps each later tick recentring on the machine while working. autoZoom then
                    // zooms in until the cover width is visible.
                    focusOnMachine = true;
                    autoZoom();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) findViewById(R.id.wspSpreadIcon)).setImageResource(R.drawable.resized_cross);
                            findViewById(R.id.wspBackIcon).setAlpha(1.0F);
                            findViewById(R.id.wspBackText).setAlpha(1.0F);
                            findViewById(R.id.wspZoomResetBtn).setVisibility(View.VISIBLE);
                            findViewById(R.id.wspZoomFocusBtn).setVisibility(View.VISIBLE);
                            findViewById(R.id.wspSettingsBtn).setVisibility(View.VISIBLE);
                        }
                    });
                }
                processLoop();
            }
        });

        findViewById(R.id.wspWidthBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), CoverageSettingsScreen.class);
                startActivity(startIntent);
                finish();
            }
        });

        findViewById(R.id.wspSettingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), CoverageSettingsScreen.class);
                startActivity(startIntent);
                finish();
            }
        });

        findViewById(R.id.wspZoomIncBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the 256 cap the press does nothing.
                if (zoom == 256) return;
                int viewCenterX;
                int viewCenterY;
                zoom = zoom * 2;
                // Keeps the point at the view centre fixed while doubling. Example:
                // halfBitmapWidth 480, dragX 0: viewCenterX = 960, dragX = -480, and grid x 480
                // still displays at 480*2 - 480 = 480.
                viewCenterX = halfBitmapWidth - dragX;
                viewCenterX = viewCenterX * 2;
                dragX = -viewCenterX + halfBitmapWidth;
                viewCenterY = halfBitmapHeight - dragY;
                viewCenterY = viewCenterY * 2;
                dragY = -viewCenterY + halfBitmapHeight;
                if (focusOnMachine) focusOnMachine();
                drawBitmaps();
            }
        });

        findViewById(R.id.wspZoomDecBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverse of zoom-in: with zoom 2 and dragX -480, viewCenterX = 960 / 2 = 480 and
                // dragX returns to 0.
                if (zoom == 1) return;
                int viewCenterX;
                int viewCenterY;
                zoom = zoom / 2;
                viewCenterX = halfBitmapWidth - dragX;
                viewCenterX = viewCenterX / 2;
                dragX = -viewCenterX + halfBitmapWidth;
                viewCenterY = halfBitmapHeight - dragY;
                viewCenterY = viewCenterY / 2;
                dragY = -viewCenterY + halfBitmapHeight;
                if (focusOnMachine) focusOnMachine();
                drawBitmaps();
                // Only warns; the zoom-out has already been applied.
                if (implementOn) toastMessage("Caution: Zooming out too far may affect accuracy");
            }
        });

        findViewById(R.id.wspZoomResetBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the focus flag stops processLoop from overriding the reset offsets on
                // the next tick.
                focusOnMachine = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) findViewById(R.id.wspZoomFocusBtn)).setImageResource(R.drawable.resized_gps_not_fixed);
                    }
                });
                zoom = 1;
                dragX = 0;
                dragY = 0;
                drawBitmaps();
            }
        });

        findViewById(R.id.wspZoomFocusBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusOnMachine = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) findViewById(R.id.wspZoomFocusBtn)).setImageResource(R.drawable.resized_gps_fixed);
                    }
                });
                // Recentres and redraws immediately rather than waiting up to a tick.
                focusOnMachine();
                drawBitmaps();
            }
        });

        findViewById(R.id.wspAlertBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // getPrefs and readCoverFile run before processLoop so the first tick has the widths, grid
        // origin and restored strip. setupDrawing creates the bitmaps that the draw methods
        // recycle.
        getPrefs();
        setupDrawing();
        readCoverFile();
        processLoop();
        mGestureDetector = new GestureDetector(this, new gestureHandler());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs hideNavBar 100 ms after resuming. onPause removes this post if the screen leaves
        // first.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNavBar();
            }
        }, 100);
        restartProcessLoop(); // onPause stopped the loop
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop and the pending hide, then saves the strip. Leaving through the back or
        // settings buttons also passes through here, because finish leads to onPause.
        loopHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        if (toast != null) toast.cancel();
        writeCoverFile();
    }

    public void hideNavBar() {
        try {
            // Immersive sticky mode hides the status and navigation bars. A failure is only
            // logged.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at hideNavBar", e);
        }
    }

    public void toastMessage(String messageString) {
        try {
            // Cancelling the previous toast makes a new message replace the old one instead of
            // queueing behind it.
            if (toast != null) toast.cancel();
            toast = Toast.makeText(getApplicationContext(), messageString, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 30);
            // Shown before the styling: from target SDK 30 a text toast has no view (getView() is null).
            toast.show();
            // When getView returns null, the next line throws. The catch logs it, and the plain
            // toast that was already shown stays up.
            View toastView = toast.getView();
            toastView.setBackgroundColor(Color.argb(140, 255, 255, 255));
            toastView.setPadding(60, 50, 60, 50);
            TextView toastText = toastView.findViewById(android.R.id.message);
            toastText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            toastText.setTextColor(Color.rgb(80, 80, 80));
            toastText.setTextSize(30);
            toastText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        } catch (Exception e) {
            if (logging) Log.d("console", "error at toastMessage", e);
        }
    }

    void getPrefs() {
        try {
            final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // Stored as floats and widened to double. The label uses Locale.US so 12.0 shows as
            // "12.00" with a dot.
            coverWidthM = prefs.getFloat("coverWidthM", 12.0F);
            machineLengthM = prefs.getFloat("machineLengthM", 1.0F);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.wspWidthText)).setText(String.format(Locale.US, "%.2f", coverWidthM));
                }
            });
        } catch (Exception e) {
            if (logging) Log.d("console", "error at getPrefs", e);
        }
    }

    public void restartProcessLoop() {
        try {
            // Clears any waiting tick, then posts processLoop 450 ms later. This is the only place
            // a tick is scheduled.
            if (pageOpen) {
                loopHandler.removeCallbacksAndMessages(null);
                loopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processLoop();
                    }
                }, 450);
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at restartProcessLoop", e);
        }
    }

    public void processLoop() {
        try {
            // getGps runs first so logCoverage sees the two latest fixes. Drawing follows logging
            // so the new edge appears this tick. syncWithEcu comes last because its finally block
            // schedules the next tick.
            getGps();
            if (focusOnMachine) focusOnMachine();
            logCoverage();
            drawBitmaps();
            syncWithEcu();

        } catch (Exception e) {
            if (logging) Log.d("console", "error at processLoop", e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Pauses the UI thread 50 ms on each touch event before the gesture detector sees it.
            // Returning true consumes every event.
            Thread.sleep(50);
            mGestureDetector.onTouchEvent(event);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at onTouchEvent", e);
        }
        return true;
    }

    //updates gps lat lon
    public void getGps() {
        // Moves the current fix into the last fields, then takes ecuLat/ecuLon as the new fix and
        // converts it to grid coordinates. lastMachineX/Y keep the shifted values from the
        // previous tick.
        try {
            lastMachineLat = machineLat;
            lastMachineLon = machineLon;
            machineLat = ecuLat;
            machineLon = ecuLon;

            lastMachineX = machineX;
            lastMachineY = machineY;
            machineX = lonToGrid(machineLon);
            machineY = latToGrid(machineLat);
            //on first gps
            if (initShiftToGrid && (firstLon != 0 || firstLat != 0)) {
                shiftToGridX = -lonToGrid(firstLon) + halfBitmapWidth;
                shiftToGridY = -latToGrid(firstLat) + halfBitmapHeight;
                initShiftToGrid = false;
            }
            machineX += shiftToGridX;
            machineY += shiftToGridY;
        } catch (Exception e) {
            if (logging) Log.d("console", "error at getGps", e);
        }
    }

    public void focusOnMachine() {
        try {
            // Without a fix the drag offsets stay as they are.
            if (machineLat == 0 || machineLon == 0) return;
            // Solves displayShiftsX(machineX) = halfBitmapWidth for dragX. Example: machineX 500,
            // zoom 2: dragX = -1000 + 480 = -520. dragY is the mirror of displayShiftsY, which
            // puts the machine at the vertical centre.
            dragX = (int) -(machineX * zoom) + halfBitmapWidth;
            dragY = ((int) (-bitmapHeight + machineY) * zoom) + halfBitmapHeight;
        } catch (Exception e) {
            if (logging) Log.d("console", "error at focusOnMachine", e);
        }
    }

    public void setupDrawing() {
        try {
            // Each draw method recycles and recreates its own bitmap, so these first bitmaps
            // mainly give the first recycle something to release.
            gridBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            coverageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            machineBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            boundaryBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at setupDrawing", e);
        }
    }

    public void drawGrid() {
        try {
            // Decodes the background drawable again on each call and recycles the previous copy.
            // It is not resized to bitmapWidth x bitmapHeight.
            gridBitmap.recycle();
            gridBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.background_wsp);
            canvas.drawBitmap(gridBitmap, 0, 0, mPaint);
            mMapView.setImageBitmap(gridBitmap);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at drawGrid", e);
        }
    }

    public double lonToGrid(double value) {
        // Degrees relative to the origin times 22264, shrunk by sphereToFlat. Example: 0.001
        // degrees at latitude 60 gives 0.001 * 22264 * 0.5 = 11.13 grid units.
        return ((value - firstLon) * scaleToGrid * sphereToFlat);
    }

    public double latToGrid(double value) {
        // Latitude needs no cosine factor: 0.001 degrees gives 22.26 grid units anywhere.
        return ((value - firstLat) * scaleToGrid);
    }

    public float displayShiftsX(double gridX) {
        // Screen x = grid x scaled by zoom plus the pan offset. Example: gridX 480, zoom 1, dragX
        // 0 gives 480.
        return (float) ((gridX * zoom) + dragX);
    }

    public float displayShiftsY(double gridY) {
        // Flips y, because grid y grows north while bitmap y grows down. At zoom 1 with dragY 0,
        // gridY 0 lands on the bottom row (bitmapHeight) and gridY = bitmapHeight lands on row 0.
        return (float) (((bitmapHeight - gridY) * zoom) + dragY);
    }

    private void drawBitmaps() {
        // Each call rebuilds its own layer bitmap, and the views stack them, so this order does
        // not decide which layer sits on top.
        drawGrid();
        drawMachine();
        drawCoverage();
        drawBoundary(boundary);
    }

    public void drawMachine() {
        try {
            // Without a fix, the previous marker bitmap stays on screen.
            if (machineLat == 0 || machineLon == 0) return;
            machineBitmap.recycle();
            machineBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(machineBitmap);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
            float displayX = displayShiftsX(machineX);
            float displayY = displayShiftsY(machineY);
            mPaint.setColor(Color.rgb(0, 0, 0));//black
            // Three concentric circles, radii 12, 10 and 3 px, make a black-ringed white dot with
            // a black centre.
            canvas.drawCircle(displayX, displayY, 12, mPaint);
            mPaint.setColor(Color.rgb(255, 255, 255));//white
            canvas.drawCircle(displayX, displayY, 10, mPaint);
            mPaint.setColor(Color.rgb(0, 0, 0));//black
            canvas.drawCircle(displayX, displayY, 3, mPaint);
            mPaint.setAntiAlias(false);
            mMachineView.setAlpha(1.0F);
            mMachineView.setImageBitmap(machineBitmap);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at drawMachine", e);
        }
    }

    //logs the coverage area into cover1xy and cover2xy
    public void logCoverage() {
        // Turns the movement between the last and current fix into one pair of rear edge points.
        // While a swath continues, it extends or overwrites the strip; on a new swath it starts an
        // unfilled edge. The rear centre is set back machineLengthGrid from the machine, toward
        // averaged older positions, to follow the machine's path.
        try {
            //on first gps log; the origin then stays, so every tick uses the same grid
            if (logCoverPtr == 0 && firstLat == 0 && firstLon == 0) {
                firstLat = machineLat;
                firstLon = machineLon;
                sphereToFlat = Math.cos(Math.toRadians(firstLat));//adjustment factor from sphere to flat
            }
            //exit if no gps has been found
            if ( (machineLat == 0 || machineLon == 0) ) {
                newSwath = true;
                return;
            }
            //exit if this is the very first gps
            if ( (lastMachineLon == 0 && lastMachineLat == 0) ) {
                newSwath = true;
                return;
            }
            //exit if machine hasn't moved
            if (machineLat == lastMachineLat && machineLon == lastMachineLon) {
                return;
            }
            // From here on, drawCoverage also draws the current implement line.
            drawImplement = true;
            if (logCoverPtr > 358000) {
                toastMessage("Coverage file too large, please delete coverage");
            }
            // Stops logging just short of the 360000 array size, leaving room for the ptr + 1
            // write below and the ptr + 1 read in writeCoverFile.
            if (logCoverPtr > 359990) return;
            if (implementOn) ecuActualRate = 1;
            else ecuActualRate = 0;

            //machine heading 0 when going east and 90 degrees when going north in radians
            double machineHeading = Math.atan2((machineY - lastMachineY), (machineX - lastMachineX));
            if (machineHeading < 0) machineHeading += twoPi;//ensuring 0 to 2pi
            //detect u-turn or same line for new swath
            if (lastHeading < halfPi) {//if heading in quadrant1 to 89.99
                if ((machineHeading > lastHeading + halfPi) && (machineHeading < lastHeading + oneAndHalfPi))
                    newSwath = true;
            } else if (lastHeading < pi) {//if heading in quadrant2 (90 to 179.99)
                if ((machineHeading > lastHeading + halfPi) || (machineHeading < lastHeading - halfPi))
                    newSwath = true;
            } else if (lastHeading < oneAndHalfPi) {//if heading in quadrant3 (180 to 269.99)
                if ((machineHeading > lastHeading + halfPi) || (machineHeading < lastHeading - halfPi))
                    newSwath = true;
            } else {//if heading in quadrant4 (270 to 359.99)
                if ((machineHeading < lastHeading - halfPi) && (machineHeading > lastHeading - oneAndHalfPi))
                    newSwath = true;
            }
            lastHeading = machineHeading;

            // Example: 1 m length gives 0.2 grid units, and a 12 m width gives 2.4.
            double machineLengthGrid = machineLengthM * metresToGrid;//length in grid coordinates
            double coverWidthGrid = coverWidthM * metresToGrid;//width in grid coordinates

            if (!newSwath) {
                //draw terminology
                //cAx, cAy is computed smoothed anchor (computed from average of short fifo)
                //shAx, shAy is short anchor point that is recorded into short fifo
                //lgAx, lgAy is long anchor point that is recorded into long fifo
                //|--chRx,chRy---------chCx,chCy---------chLx,chLy-----------------|
                //machine length cen-cen
                //chCx,chCy -> cen-rear

                //short anchor - 4 older points (recorded every 25% of a drive over 0.9 machine length in the past)
                //long anchor - drawn from older point recorded at 1.7 machine length in past

                double deltaDistanceX = machineX - lastMachineX;//x distance between steady points
                double deltaDistanceY = machineY - lastMachineY;

                //recording points along drive into the anchor queues
                fifoPreShortAnchorX.add(lastMachineX + deltaDistanceX * 0.25);//shAx
                fifoPreShortAnchorY.add(lastMachineY + deltaDistanceY * 0.25);//shAy
                fifoPreShortAnchorX.add(lastMachineX + deltaDistanceX * 0.50);//shAx
                fifoPreShortAnchorY.add(lastMachineY + deltaDistanceY * 0.50);//shAy
                fifoPreShortAnchorX.add(lastMachineX + deltaDistanceX * 0.75);//shAx
                fifoPreShortAnchorY.add(lastMachineY + deltaDistanceY * 0.75);//shAy
                fifoPreShortAnchorX.add(machineX);//shAx
                fifoPreShortAnchorY.add(machineY);//shAy
                fifoPreShortAnchorCounter += 4;

                fifoPreLongAnchorX.add(lastMachineX + deltaDistanceX * 0.25);//lgAx
                fifoPreLongAnchorY.add(lastMachineY + deltaDistanceY * 0.25);//lgAy
                fifoPreLongAnchorX.add(lastMachineX + deltaDistanceX * 0.50);//lgAx
                fifoPreLongAnchorY.add(lastMachineY + deltaDistanceY * 0.50);//lgAy
                fifoPreLongAnchorX.add(lastMachineX + deltaDistanceX * 0.75);//lgAx
                fifoPreLongAnchorY.add(lastMachineY + deltaDistanceY * 0.75);//lgAy
                fifoPreLongAnchorX.add(machineX);//lgAx
                fifoPreLongAnchorY.add(machineY);//lgAy
                fifoPreLongAnchorCounter += 4;

                //oldest short anchor point that is machineLengthGrid*0.9 in past
                while (fifoPreShortAnchorCounter > 0 && Math.hypot(machineX - fifoPreShortAnchorX.getFirst(), machineY - fifoPreShortAnchorY.getFirst()) >= machineLengthGrid * 0.9) {
                    shortAnchorX = fifoPreShortAnchorX.removeFirst();
                    shortAnchorY = fifoPreShortAnchorY.removeFirst();
                    fifoPreShortAnchorCounter--;
                    fifoAveShortAnchorX.add(shortAnchorX);
                    fifoAveShortAnchorY.add(shortAnchorY);
                    fifoAveShortAnchorCounter++;
                    sumShortAnchorX += shortAnchorX;
                    sumShortAnchorY += shortAnchorY;
                    //when fifo is 4 full then remove oldest point
                    if (fifoAveShortAnchorCounter > 4) {
                        sumShortAnchorX -= fifoAveShortAnchorX.removeFirst();
                        sumShortAnchorY -= fifoAveShortAnchorY.removeFirst();
                        fifoAveShortAnchorCounter--;
                    }
                }

                //oldest long anchor point that is machineLengthGrid*1.7 in past
                while (fifoPreLongAnchorCounter > 0 && Math.hypot(machineX - fifoPreLongAnchorX.getFirst(), machineY - fifoPreLongAnchorY.getFirst()) >= machineLengthGrid * 1.7) {
                    longAnchorX = fifoPreLongAnchorX.removeFirst();
                    longAnchorY = fifoPreLongAnchorY.removeFirst();
                    fifoPreLongAnchorCounter--;
                }

                double cAx, cAy;//computed average anchor
                //calculate computed anchor xy, or if zero points then use last machine
                if (fifoAveShortAnchorCounter == 0) {
                    cAx = lastMachineX;
                    cAy = lastMachineY;
                } else {
                    cAx = sumShortAnchorX / fifoAveShortAnchorCounter;
                    cAy = sumShortAnchorY / fifoAveShortAnchorCounter;
                }

                //compute the centre of rear point with the computed anchor
                double chHeading = Math.atan2((cAy - machineY), (cAx - machineX));
                if (chHeading < 0) chHeading += twoPi;//ensuring 0 to 2pi
                double chCx = machineX + Math.cos(chHeading) * machineLengthGrid;//center of back machine position
                double chCy = machineY + Math.sin(chHeading) * machineLengthGrid;

                //using swath heading instead of machine heading to catch twisting effect for cover1 and cover2 drawing positions
                double lgHeading = Math.atan2((longAnchorY - machineY), (longAnchorX - machineX));
                if (lgHeading < 0) lgHeading += twoPi;//ensuring 0 to 2pi
                // Offsets half the width perpendicular to the long anchor direction. Driving east
                // (lgHeading pi) with width 2.4: chRx = chCx, chRy = chCy - 1.2, on the south
                // side, which is right of travel.
                double chRx = chCx - Math.sin(lgHeading) * coverWidthGrid * 0.5;//computing right extreme of machine position
                double chRy = chCy + Math.cos(lgHeading) * coverWidthGrid * 0.5;//chR is center of rear right

                // The left edge mirrors the right edge through the rear centre.
                double chLx = chCx + (chCx - chRx);//computing left extreme of machine position
                double chLy = chCy + (chCy - chRy);

                //records the computed machine rear edge positions into cover1xy and cover2xy
                if (ecuActualRate != 0 || coverVal[logCoverPtr] != 0) {
                    logCoverPtr++;//increment points to record new cover element
                    //using only chLxy and chRxy for simplicity
                    cover1x[logCoverPtr] = chLx;
                    cover1y[logCoverPtr] = chLy;
                    cover2x[logCoverPtr] = chRx;
                    cover2y[logCoverPtr] = chRy;
                    coverVal[logCoverPtr] = ecuActualRate;
                } else {
                    cover1x[logCoverPtr] = chLx;
                    cover1y[logCoverPtr] = chLy;
                    cover2x[logCoverPtr] = chRx;
                    cover2y[logCoverPtr] = chRy;
                }

            } else {
                //find the swath rear right end coordinate position
                fifoPreShortAnchorX.clear();
                fifoPreShortAnchorY.clear();
                fifoPreShortAnchorCounter = 0;
                fifoPreLongAnchorX.clear();
                fifoPreLongAnchorY.clear();
                fifoPreLongAnchorCounter = 0;
                fifoAveShortAnchorX.clear();
                fifoAveShortAnchorY.clear();
                fifoAveShortAnchorCounter = 0;
                sumShortAnchorX = 0.0D;
                sumShortAnchorY = 0.0D;
                //compute the centre of rear point
                lastMachineX = machineX - Math.cos(machineHeading) * machineLengthGrid;//back centre
                lastMachineY = machineY - Math.sin(machineHeading) * machineLengthGrid;
                shortAnchorX = lastMachineX;
                shortAnchorY = lastMachineY;
                longAnchorX = lastMachineX;
                longAnchorY = lastMachineY;
                // Example: heading 0 (east) with width 2.4 gives cR = rear + (0, -1.2), the south
                // side, right of travel.
                double cRx = lastMachineX + Math.sin(machineHeading) * (coverWidthGrid * 0.5);//right
                double cRy = lastMachineY - Math.cos(machineHeading) * (coverWidthGrid * 0.5);//right

                double cLx = lastMachineX + (lastMachineX - cRx);//left
                double cLy = lastMachineY + (lastMachineY - cRy);
                //need to add points to keep drawing coherent
                if (coverVal[logCoverPtr] != 0) {
                    logCoverPtr++;//increment points to record new cover element
                    cover1x[logCoverPtr] = cLx;
                    cover1y[logCoverPtr] = cLy;
                    cover2x[logCoverPtr] = cRx;
                    cover2y[logCoverPtr] = cRy;
                    coverVal[logCoverPtr] = 0.0D;
                } else {
                    cover1x[logCoverPtr] = cLx;
                    cover1y[logCoverPtr] = cLy;
                    cover2x[logCoverPtr] = cRx;
                    cover2y[logCoverPtr] = cRy;
                }
                // Later ticks extend this swath until another sharp turn or fix loss.
                newSwath = false;
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at logCoverage", e);
        }
    }

    /**
     * Rebuilds the coverage layer each tick. It fills a quad between slot i-1 and slot i wherever
     * coverVal[i] is nonzero, reusing the shared path and resetting it after each quad.
     */
    public void drawCoverage() {
        try {
            coverageBitmap.recycle();
            coverageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(coverageBitmap);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.argb(127, 0, 180, 255));
            int drawCoverPtr;
            //draws each logged coverage grids (only points pointed by cover1xys, coverVals and logCoverPtr are relevant)
            for (drawCoverPtr = 1; drawCoverPtr <= logCoverPtr; drawCoverPtr++) {
                if (coverVal[drawCoverPtr] == 0) continue;//skip this one for speeding up drawing
                path.moveTo(displayShiftsX(cover2x[drawCoverPtr - 1]), displayShiftsY(cover2y[drawCoverPtr - 1]));
                path.lineTo(displayShiftsX(cover1x[drawCoverPtr - 1]), displayShiftsY(cover1y[drawCoverPtr - 1]));
                path.lineTo(displayShiftsX(cover1x[drawCoverPtr]), displayShiftsY(cover1y[drawCoverPtr]));
                path.lineTo(displayShiftsX(cover2x[drawCoverPtr]), displayShiftsY(cover2y[drawCoverPtr]));
                canvas.drawPath(path, mPaint);
                path.reset();
            }
            // After the loop, drawCoverPtr equals logCoverPtr + 1, so index drawCoverPtr - 1 is
            // the newest edge. The implement is drawn as that edge plus a line from its midpoint
            // to the machine dot.
            if (drawImplement) {
                mPaint.setColor(Color.rgb(0, 0, 0));//black
                float x1 = displayShiftsX(cover1x[drawCoverPtr - 1]);
                float y1 = displayShiftsY(cover1y[drawCoverPtr - 1]);
                float x2 = displayShiftsX(cover2x[drawCoverPtr - 1]);
                float y2 = displayShiftsY(cover2y[drawCoverPtr - 1]);
                canvas.drawLine(x1, y1, x2, y2, mPaint);
                float x3 = (x1 + x2) * 0.5f;
                float y3 = (y1 + y2) * 0.5f;
                float x4 = displayShiftsX(machineX);
                float y4 = displayShiftsY(machineY);
                canvas.drawLine(x3, y3, x4, y4, mPaint);
            }
            mCoverageView.setImageBitmap(coverageBitmap);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at drawCoverage", e);
        }
    }

    /**
     * Converts each boundary point with the same grid transform and shift as the machine, then
     * strokes a red polyline through consecutive points with no closing segment added. With fewer
     * than two points the layer is left empty.
     */
    private void drawBoundary(Boundary coordinates) {
        boundaryBitmap.recycle();
        boundaryBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(boundaryBitmap);
        //draw Boundary
        if (coordinates.size() >= 2) {
            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.rgb(255, 0, 0));//red
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3f);
            double boundaryX;
            double boundaryY;
            double startX = lonToGrid(coordinates.get(0).longitude)+shiftToGridX;
            double startY = latToGrid(coordinates.get(0).latitude)+shiftToGridY;
            path.moveTo(displayShiftsX(startX), displayShiftsY(startY));
            for (int i=1; i < coordinates.size(); i++) {
                boundaryX = lonToGrid(coordinates.get(i).longitude)+shiftToGridX;
                boundaryY = latToGrid(coordinates.get(i).latitude)+shiftToGridY;
                path.lineTo(displayShiftsX(boundaryX), displayShiftsY(boundaryY));
            }
            canvas.drawPath(path, mPaint);
            path.reset();
            mPaint.setAntiAlias(false);
        }
        mBoundaryView.setImageBitmap(boundaryBitmap);
    }

    /**
     * Loads the strip for the map chosen by the presetsCoverMapPointer preference. It also
     * restores the origin and sphereToFlat so new points share the saved grid. If the file is
     * missing or unreadable, the error is logged and the onCreate defaults stay.
     */
    public void readCoverFile() {
        try {
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            int activeMapId = prefs.getInt("presetsCoverMapPointer", 0);
            String coverMapName = "presetsCoverMap" + activeMapId;
            FileInputStream fis = openFileInput(coverMapName);
            // The buffer is sized from available() and filled by a single read.
            int stringLength = fis.available();
            byte[] buffer = new byte[stringLength];
            fis.read(buffer);
            fis.close();
            String fileString = new String(buffer,"UTF-8");
            JSONObject jsonObj = new JSONObject(fileString);
            JSONArray pointsArray = jsonObj.getJSONArray("segmentData");
            JSONArray segmentData;
            int i;
            for (i=0; i<pointsArray.length(); i++) {
                segmentData = pointsArray.getJSONArray(i);
                // Each element is [cover1x, cover1y, cover2x, cover2y, coverVal], stored in the
                // slot of the same index.
                cover1x[i] = segmentData.getDouble(0);
                cover1y[i] = segmentData.getDouble(1);
                cover2x[i] = segmentData.getDouble(2);
                cover2y[i] = segmentData.getDouble(3);
                coverVal[i] = segmentData.getDouble(4);
            }
            // Example: 3 saved elements leave logCoverPtr at 2.
            logCoverPtr = i-1;//logCoverPtr points to the last available which is at length-1 position
            firstLat = jsonObj.getDouble("firstLat");
            firstLon = jsonObj.getDouble("firstLon");
            sphereToFlat = jsonObj.getDouble("sphereToFlat");
        } catch (Exception e) {
            if (logging) Log.d("console", "error at readCoverFile", e);
        }
    }

    /**
     * Serialises slots from index 0 onward, together with the origin and sphereToFlat, into the
     * active map's file and replaces its contents.
     */
    public void writeCoverFile() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray pointsArray = new JSONArray();
            jsonObject.put("firstLat",firstLat);
            jsonObject.put("firstLon",firstLon);
            jsonObject.put("sphereToFlat",sphereToFlat);
            int ptr = 0;
            boolean morePoints = true;
            while (morePoints) {
                JSONArray arr = new JSONArray();
                arr.put(cover1x[ptr]);
                arr.put(cover1y[ptr]);
                arr.put(cover2x[ptr]);
                arr.put(cover2y[ptr]);
                arr.put(coverVal[ptr]);
                pointsArray.put(arr);
                //two empty points in a row mark the end of the logged coverage
                if (coverVal[ptr] == 0.0D && (coverVal[ptr + 1] == 0.0D)) morePoints = false;
                ptr++;
            }
            jsonObject.put("segmentData", pointsArray);
            //write the file
            String fileContents = jsonObject.toString();
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            int activeMapId = prefs.getInt("presetsCoverMapPointer", 0);
            String coverMapName = "presetsCoverMap" + activeMapId;
            FileOutputStream outputStream = openFileOutput(coverMapName, MODE_PRIVATE);
            outputStream.write(fileContents.getBytes());
            outputStream.close();

        } catch (Exception e) {
            if (logging) Log.d("console", "error at writeCoverFile", e);
        }
    }

    /**
     * Posts a JSON request to the address in the ecu.url system property, or its built-in default.
     * The body comes from MyJsonHandler for the refreshData resource id. The call is asynchronous,
     * and the finally block schedules the next tick right away, so a reply may land after that
     * tick has begun.
     */
    public void syncWithEcu() {
        try {
            OkHttpClient client = new OkHttpClient();
            String postUrl = System.getProperty("ecu.url", "http://192.168.50.50/");
            int postID = this.getResources().getInteger(R.integer.refreshData);
            String jsonString = MyJsonHandler.getJsonString(postID);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonString);
            Request request =
                    new Request.Builder()
                            .header("Authorization", "Basic")
                            .url(postUrl)
                            .post(body)
                            .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Only the change from online to offline clears the position and shows the
                    // cross. Repeated failures return early.
                    call.cancel();
                    if (!comsOnline) return;
                    comsOnline = false;
                    ecuLat = 0.0D;
                    ecuLon = 0.0D;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) findViewById(R.id.wspComsImage)).setImageResource(R.drawable.resized_cross);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any response counts as online; the status code is not checked. The first
                    // success after being offline shows the tick.
                    if (!comsOnline) {
                        comsOnline = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.wspComsImage)).setImageResource(R.drawable.resized_tick);
                            }
                        });
                    }
                    if (response.body() != null) {
                        final String responseStr = response.body().string();
                        // Runs on the OkHttp callback thread. The position it stores is used by
                        // the next tick's getGps.
                        showReadings(responseStr);
                    }

                }
            });
        } catch (Exception e) {
            if (logging) Log.d("console", "error at syncWithEcu", e);
        }finally {
            restartProcessLoop();
        }
    }

    void showReadings(String responseStr) {
        try {
            // try parse the string to a JSON object
            JSONObject ecuData = new JSONObject(responseStr);
            if (ecuData.has("gpsLat")) {
                String latText = ecuData.getString("gpsLat");
                try {
                    ecuLat = Double.parseDouble(latText);
                } catch (Exception ignored) {}
            }
            if (ecuData.has("gpsLon")) {
                String lonText = ecuData.getString("gpsLon");
                try {
                    ecuLon = Double.parseDouble(lonText);
                } catch (Exception ignored) {}
            }


        } catch (Exception e) {
            if (logging) Log.d("console", "error at showReadings");
        }

    }

    private void autoZoom() {
        // A zero width would never reach the threshold, and at the cap there is nothing to do.
        if (coverWidthM == 0) return;
        if (zoom == 256) return;
        int autoZoomSensitivity = 20;//zooms in until the drawn cover width reaches the sensitivity
        // Doubles until the drawn width reaches 20 px. Example: 12 m gives 2.4 units, so zoom goes
        // 2 (4.8), 4 (9.6), 8 (19.2), 16 (38.4) and stops at 16.
        while (coverWidthM * metresToGrid * zoom < autoZoomSensitivity) {
            int viewCenterX;
            int viewCenterY;
            zoom = zoom * 2;
            viewCenterX = halfBitmapWidth - dragX;
            // Keeps the view centre fixed, as the zoom-in button does.
            dragX = -(viewCenterX * 2) + halfBitmapWidth;
            viewCenterY = halfBitmapHeight - dragY;
            dragY = -(viewCenterY * 2) + halfBitmapHeight;
            if (zoom == 256) break;
        }
        focusOnMachine();
        drawBitmaps();
    }

    /**
     * Lists "No Boundary" plus 20 names read from preferences boundaryMap0 to boundaryMap19, with
     * default names when unset. Choosing one clears or loads the shared boundary, and the next
     * drawBitmaps shows the change.
     */
    private void boundaryPopup() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            List<String> boundaryNames = new ArrayList<>();
            final String newBoundaryName = "No Boundary";
            boundaryNames.add(newBoundaryName);
            //Gets the list of boundary names from a shared preferences file
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            for (int i = 0; i < 20; i++) {
                String name = prefs.getString("boundaryMap" + i, "Boundary Map " + (i + 1));
                boundaryNames.add(name);
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, boundaryNames) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    TextView textView = (TextView) super.getView(position, convertView, parent);
                    textView.setTextSize(28);
                    textView.setHeight(100);
                    return textView;
                }
            };
            // -1 means no entry is preselected.
            builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int item) {
                    if (item == 0) {
                        boundary.clear();//removes the boundary
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView)findViewById(R.id.wspBoundaryStatusImage)).setImageResource(R.drawable.resized_cross);
                            }
                        });
                    } else {
                        //subtract 1 from item to select the correct name as newBoundaryName was first item
                        Dialog d = (Dialog) dialogInterface;
                        Context context = d.getContext();
                        // Boundary slot index is item - 1, since entry 0 is "No Boundary". The
                        // tick is shown only if the load left points.
                        boundary.read(context, item - 1);
                        if (!boundary.isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageView)findViewById(R.id.wspBoundaryStatusImage)).setImageResource(R.drawable.resized_tick);
                                }
                            });
                        }
                    }
                    // Closes the dialog after any choice.
                    dialogInterface.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.getWindow().setGravity(Gravity.TOP);
            alert.show();
        } catch (Exception e) {
            Log.d("console", "error at boundaryPopup", e);
        }
    }

    /**
     * Records taps and pans the view; the pan only works while the implement is off.
     */
    private class gestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Halved to match the half-size bitmaps.
            tapX = (int) e.getX()/2;
            tapY = (int) e.getY()/2;
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // While working, scrolling is ignored so the view stays on the machine.
            if (!implementOn) {
                focusOnMachine = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) findViewById(R.id.wspZoomFocusBtn)).setImageResource(R.drawable.resized_gps_not_fixed);
                    }
                });
                //reduce the scrolling speed when zoomed out so it doesn't jump too much
                if (zoom > 1) {
                    // The detector reports distance as previous minus current position, so
                    // subtracting it moves the content with the finger.
                    dragX = (int) (dragX - distanceX);
                    dragY = (int) (dragY - distanceY);
                } else {
                    dragX = (int) (dragX - distanceX / 2);
                    dragY = (int) (dragY - distanceY / 2);
                }
                drawBitmaps();
            }
            return true;
        }
    }
}
