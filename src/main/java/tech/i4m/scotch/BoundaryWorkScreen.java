/*
 * Shows a live map of a machine's GPS position over a recorded boundary polygon. The user can pan
 * and zoom, and can add or remove boundary points at the machine's current position. onCreate
 * sizes three half-display bitmaps, reads the saved boundary and starts processLoop. Each loop
 * turns the latest ECU latitude and longitude into grid coordinates, optionally recentres the
 * view, redraws the layers and posts an HTTP request. The reply to that request updates ecuLat and
 * ecuLon for the next loop. zoom, dragX, dragY and the grid shift are shared by machine and
 * boundary drawing so both layers line up. onPause cancels the loop and saves the boundary, and
 * onResume reschedules it.
 */
package tech.i4m.scotch;

import android.content.Intent;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BoundaryWorkScreen extends AppCompatActivity
{
    /**
     * Static, so the value outlives a single activity instance; it lets the coms icon change only
     * when the link state flips, and onCreate resets it to false.
     */
    private static boolean comsOnline;
    /**
     * Gate read by restartProcessLoop; onCreate sets it true.
     */
    private static boolean pageOpen;
    /**
     * When true, every loop and every zoom step recentres the view on the machine; the reset
     * button and any scroll set it back to false.
     */
    private static boolean focusOnMachine;
    private static  boolean logging = true;

    /**
     * Two handlers so onPause can cancel the nav-bar hide and the pending loop separately;
     * loopHandler holds at most one queued processLoop.
     */
    Handler delayHandler = new Handler();
    Handler loopHandler = new Handler();

    ImageView mMapView; // map image view
    ImageView mBoundaryView; // boundary image view
    ImageView mMachineView; // machine/tractor image view

    /**
     * Filled with the full display size in pixels by getRealSize.
     */
    Point point = new Point(); // point size of display

    /**
     * Tap position already halved into bitmap pixels by onSingleTapUp.
     */
    int tapX = 0;
    int tapY = 0;

    /**
     * Shared by all layers: drawMachine and drawBoundary each point canvas at their own bitmap
     * with setBitmap, and path is reset after each boundary draw.
     */
    Canvas canvas = new Canvas(); // for all displays
    Paint mPaint = new Paint(); // for all displays
    Path path = new Path(); // for all displays
    Bitmap gridBitmap;
    Bitmap boundaryBitmap;
    Bitmap machineBitmap;

    int bitmapWidth;
    int halfBitmapWidth;
    int bitmapHeight;
    int halfBitmapHeight;
    /**
     * Always a power of two from 1 to 256; the zoom buttons and autoZoom double or halve it.
     */
    int zoom; // current zoom value
    /**
     * Pixel offsets added after scaling by zoom in displayShiftsX and displayShiftsY.
     */
    int dragX; // current horizontal drag value
    int dragY; // current vertical drag value
    /**
     * machineLat or machineLon equal to zero means no fix, and focus, drawing and adding points
     * are skipped in that case.
     */
    double machineLat;
    double machineLon;
    double machineX;
    double machineY;

    /**
     * Grid origin; lonToGrid and latToGrid measure distances from this point.
     */
    double firstLat;
    double firstLon;
    double metresToGrid = 0.2;
    /**
     * Grid units per degree: 0.2 * 111320 = 22264, so a latitude change of 0.0001 degrees moves
     * 2.2264 grid units.
     */
    double scaleToGrid = metresToGrid * 111320.0;
    /**
     * Cosine of the origin latitude that shrinks longitude differences; at 60 degrees it is 0.5.
     */
    double sphereToFlat = 1.0;
    /**
     * The grid shift is computed only once, the first time an origin is known, and then stays
     * fixed.
     */
    boolean initShiftToGrid = true;
    double shiftToGridX = 0;
    double shiftToGridY = 0;

    Boundary boundary; // class designed to read/write gps readings to phone memory

    /**
     * Written on the HTTP callback thread by showReadings and copied into machineLat and
     * machineLon by getGps on the next loop; zeroed when the link drops.
     */
    double ecuLat = 0; // most recent latitude from ecu
    double ecuLon = 0; // most recent longitude from ecu

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boundary_work_screen);
        hideNavBar();

        // The static flags are reset here because they keep their values across activity
        // instances.
        pageOpen = true;
        comsOnline = false;
        focusOnMachine = false;

        zoom = 1;
        dragX = 0;
        dragY = 0;
        machineLat = 0;
        machineLon = 0;
        machineX = 0;
        machineY = 0;
        firstLat = 0;
        firstLon = 0;
        initShiftToGrid = true;
        shiftToGridX = 0;
        shiftToGridY = 0;

        boundary = new Boundary(); // class designed to read/write gps readings to phone memory

        mMapView = findViewById(R.id.wsbMapView);
        mBoundaryView = findViewById(R.id.wsbBoundaryView);
        mMachineView = findViewById(R.id.wsbMachineView);

        Display display = getWindowManager().getDefaultDisplay();
        display.getRealSize(point);

        // Bitmaps are half the real display size, so taps (onSingleTapUp) and drags (onScroll) are
        // halved to reach bitmap pixels.
        bitmapWidth = point.x / 2;
        bitmapHeight = point.y / 2;
        halfBitmapWidth = bitmapWidth / 2;
        halfBitmapHeight = bitmapHeight / 2;

        initButtons();
        // The bitmap sizes must be set first because setupDrawing allocates bitmaps of that size.
        setupDrawing();

        boundary.read(this);
        firstLat = boundary.getFirstLat(); // gets lat of first coordinate in boundary
        firstLon = boundary.getFirstLon();
        // Origin and cosine are taken from the saved boundary before the first loop, so the first
        // grid shift is based on that boundary.
        sphereToFlat = Math.cos(Math.toRadians(firstLat));

        TextView hectaresText = findViewById(R.id.wsbHectaresText);
        // Locale.US keeps a dot as the decimal separator.
        hectaresText.setText(String.format(Locale.US, "%.1f", boundary.area()));

        // Runs once now, then keeps going because syncWithEcu's finally block schedules the next
        // run.
        processLoop(); // gets gps, syncs with ecu, displays readings
        // Raises zoom to 8 and centres on the machine if a fix is already known.
        autoZoom();

        mGestureDetector = new GestureDetector(this, new BoundaryWorkScreen.gestureHandler());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Posted on delayHandler so onPause can cancel it before it fires.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                hideNavBar();
            }
        }, 100);
        restartProcessLoop(); // onPause stopped the loop
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // removeCallbacksAndMessages(null) drops every pending runnable, so no ECU polling happens
        // while paused.
        loopHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        boundary.write(this); // save boundary to phone memory
    }

    public void hideNavBar()
    {
        try
        {
            View decorView = getWindow().getDecorView();
            // Hide the status bar and navigation bar.
            int uiOptions =
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            decorView.setSystemUiVisibility(uiOptions);
        }
        catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at hideNavBar", e);
            }
        }
    }

    private void initButtons()
    {
        findViewById(R.id.wsbBackBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // finish() removes this screen, so Back from the maps screen does not return here.
                Intent startIntent = new Intent(getApplicationContext(), BoundaryMapsScreen.class);
                startActivity(startIntent);
                finish();
            }
        });
        findViewById(R.id.wsbSettingsBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        findViewById(R.id.wsbZoomIncBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Keeps the map point under the bitmap centre fixed. Screen x is x * zoom + dragX,
                // so the offset from the centre doubles. Example: half width 480, dragX 0, zoom 1
                // gives xOffset 480 and dragX -480. At zoom 2, the point at screen 480 is still x
                // = 480.
                if (zoom == 256) return;
                zoom *= 2; // value used to calculate new screen position
                int xOffset = halfBitmapWidth - dragX;
                dragX = -(xOffset * 2) + halfBitmapWidth;
                int yOffset = halfBitmapHeight - dragY;
                dragY = -(yOffset * 2) + halfBitmapHeight;

                // machine and boundary must be repositioned
                if (focusOnMachine)
                {
                    focusOnMachine();
                }

                drawBitmaps();
            }
        });
        findViewById(R.id.wsbZoomDecBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Inverse of the zoom-in step. Example: dragX -480 gives xOffset 960, and halving
                // gives dragX 0 again; integer division drops any odd pixel.
                if (zoom == 1) return;
                zoom /= 2; // value used to calculate new screen position
                int xOffset = halfBitmapWidth - dragX;
                dragX = -(xOffset / 2) + halfBitmapWidth;
                int yOffset = halfBitmapHeight - dragY;
                dragY = -(yOffset / 2) + halfBitmapHeight;

                // machine and boundary must be repositioned
                if (focusOnMachine) // map does not move if focus has not yet been set
                {
                    focusOnMachine();
                }

                drawBitmaps();
            }
        });
        findViewById(R.id.wsbZoomResetBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reset releases the machine focus and swaps the focus icon back before returning
                // to zoom 1 with no drag.
                focusOnMachine = false;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((ImageView) findViewById(R.id.wsbZoomFocusBtn)).
                                setImageResource(R.drawable.resized_gps_not_fixed);
                    }
                });

                zoom = 1;
                dragX = 0;
                dragY = 0;

                drawBitmaps();
            }
        });
        findViewById(R.id.wsbZoomFocusBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Focus stays on after this click, so processLoop keeps recentring until a scroll
                // or reset clears it.
                focusOnMachine = true;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((ImageView) findViewById(R.id.wsbZoomFocusBtn)).
                                setImageResource(R.drawable.resized_gps_fixed);
                    }
                });

                focusOnMachine();

                drawBitmaps();
            }
        });
        findViewById(R.id.wsbAlertBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        findViewById(R.id.wsbBoundaryAddBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A zero coordinate counts as no fix, so no point is added.
                if (machineLat == 0 || machineLon == 0) return; // no fix
                // The new point is the machine's current position, and the area label is refreshed
                // to match.
                boundary.addCoordinate(new Coordinate(machineLat, machineLon));
                TextView hectaresText = findViewById(R.id.wsbHectaresText);
                hectaresText.setText(String.format(Locale.US, "%.1f", boundary.area()));
            }
        });
        findViewById(R.id.wsbBoundaryRemoveBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The area label is refreshed after Boundary removes a point.
                boundary.removeCoordinate();
                TextView hectaresText = findViewById(R.id.wsbHectaresText);
                hectaresText.setText(String.format(Locale.US, "%.1f", boundary.area()));
            }
        });
    }

    public void restartProcessLoop() // short delay prevents rapid loops
    {
        try
        {
            if (pageOpen)
            {
                // Clearing before posting keeps a single loop queued, so repeated calls cannot
                // stack up parallel loops; the next run starts 450 ms later.
                loopHandler.removeCallbacksAndMessages(null);
                loopHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        processLoop();
                    }
                }, 450);
            }
        }
        catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at restartProcessLoop", e);
            }
        }
    }

    public void processLoop() // what to do every calculation loop
    {
        try
        {
            // getGps runs first so focus and drawing use fresh machine coordinates; a position
            // fetched by this loop's request is only drawn on the next loop.
            getGps();
            if (focusOnMachine)
            {
                focusOnMachine();
            }
            // While no points are recorded, the origin follows the machine; the shift from getGps
            // is not recomputed here.
            if (boundary.isEmpty())
            {
                firstLat = machineLat; // first lat & lon from machine location
                firstLon = machineLon;
                sphereToFlat = Math.cos(Math.toRadians(firstLat));
            }
            drawBitmaps();
            // Runs last because its finally block schedules the next loop.
            syncWithEcu();
        }
        catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at processLoop", e);
            }
        }
    }

    // link to gesture handler inner class
    private GestureDetector mGestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            Thread.sleep(50);
            // Forwards the touch to gestureHandler for taps and scrolls.
            mGestureDetector.onTouchEvent(event);

        }
        catch (Exception e)
        {
            if (logging) Log.d("console", "error at onTouchEvent", e);
        }
        // Returning true marks every touch as consumed by the activity.
        return true;
    }

    public void getGps() // machine position from latest ecu readings
    {
        try
        {
            machineLat = ecuLat;
            machineLon = ecuLon;

            // sphere to flat
            machineX = lonToGrid(machineLon);
            machineY = latToGrid(machineLat);

            // Runs once, when an origin is known. lonToGrid(firstLon) is 0, so the shift places
            // the origin at the bitmap centre, for example shiftToGridX = 480 with a
            // 960-pixel-wide bitmap.
            if (initShiftToGrid && (firstLon != 0 || firstLat != 0))
            {
                shiftToGridX = (-lonToGrid(firstLon) + halfBitmapWidth);
                shiftToGridY = (-latToGrid(firstLat) + halfBitmapHeight);
                initShiftToGrid = false;
            }

            // shifts machine to boundary location every loop
            machineX += shiftToGridX;
            machineY += shiftToGridY;
        }
        catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at getGps", e);
            }
        }
    }

    public void focusOnMachine() // moves screen to center machine location on display
    {
        try
        {
            // With no fix the current drag is left unchanged.
            if (machineLat == 0 || machineLon == 0) return;

            // center of view
            dragX = -(int) (machineX * zoom) + (halfBitmapWidth);
            // Same idea for y through displayShiftsY's flip; the int cast truncates (bitmapHeight
            // - machineY) before it is multiplied by zoom.
            dragY = (-(int) (bitmapHeight - machineY) * zoom) + (halfBitmapHeight);
        }
        catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at focusOnMachine", e);
            }
        }
    }

    public void setupDrawing()
    {
        try
        {
            // One transparent ARGB layer each for grid, boundary and machine, shown stacked in
            // three ImageViews.
            gridBitmap = Bitmap.createBitmap
                    (bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888); // grid
            boundaryBitmap = Bitmap.createBitmap
                    (bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888); // boundary
            machineBitmap = Bitmap.createBitmap
                    (bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888); // machine
        }
        catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at setupDrawing", e);
            }
        }
    }

    // converts lon to grid coordinates
    public double lonToGrid(double lon)
    {
        // Example: a longitude difference of 0.001 with scale 22264 and sphereToFlat 0.5 gives
        // 11.132 grid units.
        return (lon - firstLon) * scaleToGrid * sphereToFlat;
    }

    // converts lat to grid coordinates
    public double latToGrid(double lat)
    {
        // Latitude needs no cosine correction, only the scale.
        return (lat - firstLat) * scaleToGrid;
    }

    public float displayShiftsX(double x)
    {
        // Grid to screen: scale by zoom, then add the drag offset.
        return (float)(x * zoom + dragX);
    }

    public float displayShiftsY(double y)
    {
        // Flips y because bitmap rows grow downward. Example: bitmapHeight 540, y 270, zoom 2 and
        // dragY -540 give screen y 0.
        return (float)((bitmapHeight - y) * zoom + dragY);
    }

    private void drawBitmaps()
    {
        // Each layer has its own view, so the order only affects the shared canvas and paint
        // state.
        drawGrid();
        drawMachine();
        drawBoundary(boundary);
    }

    public void drawGrid()
    {
        try
        {
            // The grid image is freed and decoded again from the resource on each call; zoom and
            // drag are not applied to it.
            gridBitmap.recycle();
            gridBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_wsp);
            canvas.drawBitmap(gridBitmap, 0, 0, mPaint);
            mMapView.setImageBitmap(gridBitmap);
        }
        catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at drawGrid", e);
            }
        }
    }

    public void drawMachine() // draws machine on map view
    {
        try
        {
            // With no fix the machine layer keeps its previous image.
            if (machineLat == 0 || machineLon == 0) return;

            // A fresh transparent bitmap each call clears the old marker.
            machineBitmap.recycle();
            machineBitmap = Bitmap.createBitmap
                    (bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(machineBitmap);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);

            // draws gps position on screen with zoom and drag
            float displayX = displayShiftsX(machineX);
            float displayY = displayShiftsY(machineY);

            // Draws three concentric circles: a black ring of radius 12, white inside to radius
            // 10, and a black centre dot of radius 3.
            mPaint.setColor(Color.rgb(0, 0, 0)); // sets colour to black
            canvas.drawCircle(displayX, displayY, 12, mPaint);
            mPaint.setColor(Color.rgb(255, 255, 255)); // sets colour to white
            canvas.drawCircle(displayX, displayY, 10, mPaint);
            mPaint.setColor(Color.rgb(0, 0, 0)); // sets colour to black
            canvas.drawCircle(displayX, displayY, 3, mPaint);
            // Anti-alias is turned off again because mPaint is shared with the other layers.
            mPaint.setAntiAlias(false);

            mMachineView.setAlpha(1.0f);
            mMachineView.setImageBitmap(machineBitmap);
        }
        catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at drawMachine", e);
            }
        }
    }

    private void drawBoundary(Boundary coordinates)
    {
        // The layer is rebuilt even with fewer than two points, so removing points down to one
        // clears the drawn polygon.
        boundaryBitmap.recycle();
        boundaryBitmap = Bitmap.createBitmap
                (bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(boundaryBitmap);

        if (coordinates.size() >= 2) // at least 2 coordinates required
        {
            mPaint.setAntiAlias(true); // draw with anti-alias

            // makes boundary overlay with the grid
            double x = lonToGrid(coordinates.get(0).longitude) + shiftToGridX;
            double y = latToGrid(coordinates.get(0).latitude) + shiftToGridY;

            // Each point goes through the same grid shift as the machine in getGps, so the boundary
            // and machine line up.
            path.moveTo(displayShiftsX(x), displayShiftsY(y));

            // Builds an open polyline through every point; the fill closes the shape implicitly
            // from the last point back to the first.
            for (int c = 1; c < coordinates.size(); c++)
            {
                // makes boundary overlay with the grid
                x = lonToGrid(coordinates.get(c).longitude) + shiftToGridX;
                y = latToGrid(coordinates.get(c).latitude) + shiftToGridY;

                path.lineTo(displayShiftsX(x), displayShiftsY(y));
            }

            // 127 transparency = 50%
            mPaint.setColor(Color.argb(127, 255, 0, 0)); // red
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, mPaint);

            // A solid three-pixel outline is drawn over the translucent fill using the same path.
            mPaint.setColor(Color.rgb(255, 0, 0));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
            canvas.drawPath(path, mPaint);

            mPaint.setColor(Color.rgb(255, 0, 0));
            mPaint.setStyle(Paint.Style.FILL);

            // Marks every point except the last with a radius-6 dot. With 4 points, dots go at
            // indices 0, 1 and 2, and index 2 also gets the radius-16 circle.
            for (int c = 0; c < coordinates.size() - 1; c++) // -1 because avoids last coordinate
            {
                x = lonToGrid(coordinates.get(c).longitude) + shiftToGridX;
                y = latToGrid(coordinates.get(c).latitude) + shiftToGridY;

                canvas.drawCircle(displayShiftsX(x), displayShiftsY(y), 6, mPaint);

                // draw large circle to highlight last drawn coordinate
                if (c == coordinates.size() - 2)
                {
                    canvas.drawCircle(displayShiftsX(x), displayShiftsY(y), 16, mPaint);
                }
            }
            // path is a field, so it is reset so that the next draw does not append to this
            // outline.
            path.reset();
            mPaint.setAntiAlias(false);
        }
        // Set even when there are fewer than two points, so the view shows the cleared layer.
        mBoundaryView.setImageBitmap(boundaryBitmap);
    }

    public void syncWithEcu()
    {
        try
        {
            // A new client is built on every loop.
            OkHttpClient client = new OkHttpClient();
            // The system property ecu.url overrides the default endpoint.
            String postUrl = System.getProperty("ecu.url", "http://192.168.50.50/"); // ecu

            int postID = getResources().getInteger(R.integer.refreshData);
            // The request body is the JSON that MyJsonHandler builds for the refreshData resource
            // id.
            String jsonString = MyJsonHandler.getJsonString(postID);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonString);
            Request request = new Request.Builder().
                    header("Authorization", "Basic").url(postUrl).post(body).build();

            // enqueue is asynchronous and OkHttp calls back on a background thread, so the icon
            // changes go through runOnUiThread.
            client.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    call.cancel();

                    // Acts only on the online-to-offline transition. Zeroing ecuLat and ecuLon
                    // makes the next getGps report no fix, which stops machine drawing, focus and
                    // adding points.
                    if (comsOnline)
                    {
                        comsOnline = false;
                        ecuLat = 0;
                        ecuLon = 0;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((ImageView) findViewById(R.id.wsbComsImage))
                                .setImageResource(R.drawable.resized_cross);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // Switches the icon to the tick only on the offline-to-online transition.
                    if (!comsOnline)
                    {
                        comsOnline = true;

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((ImageView) findViewById(R.id.wsbComsImage))
                                        .setImageResource(R.drawable.resized_tick);
                            }
                        });
                    }

                    if (response.body() != null)
                    {
                        // The body is read once as a string and parsed for GPS fields.
                        String responseStr = response.body().string();
                        showReadings(responseStr);
                    }
                }
            });
        }
        catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at syncWithEcu", e);
            }
        }
        finally
        {
            // Scheduled whether or not an exception occurred, and without waiting for this
            // request's reply.
            restartProcessLoop(); // continue sync loop
        }
    }

    // assigns all ecu readings to variables
    void showReadings(String responseStr)
    {
        try
        {
            // A missing key or an unparsable number leaves the previous ecuLat or ecuLon in place.
            JSONObject ecuData = new JSONObject(responseStr);

            // gps latitude
            if (ecuData.has("gpsLat"))
            {
                String ecuValue = ecuData.getString("gpsLat"); // latitude
                try { ecuLat = Double.parseDouble(ecuValue); } catch (Exception ignored) { }
            }

            // gps longitude
            if (ecuData.has("gpsLon"))
            {
                String ecuValue = ecuData.getString("gpsLon"); // longitude
                try { ecuLon = Double.parseDouble(ecuValue); } catch (Exception ignored) { }
            }
        }
        catch (Exception ignored)
        {
            if (logging)
            {
                Log.d("console", "error at showReadings");
            }
        }
    }

    // zoom in to 8 and center on machine
    private void autoZoom()
    {
        // 256 is maximum zoom
        if (zoom == 256) return;
        // Uses the same centre-preserving step as the zoom-in button. From zoom 1 and half width
        // 480, three doublings take dragX from 0 to -480, -1440 and then -3360, reaching zoom 8.
        while (zoom < 8 && zoom != 256)
        {
            zoom *= 2; // value used to calculate new screen position
            int xOffset = halfBitmapWidth - dragX;
            dragX = -(xOffset * 2) + halfBitmapWidth;
            int yOffset = halfBitmapHeight - dragY;
            dragY = -(yOffset * 2) + halfBitmapHeight;
        }
        // If there is a fix, this overrides the drag just computed and centres the machine.
        focusOnMachine();
        drawBitmaps();
    }

    // inner class used to detect scroll gesture
    private class gestureHandler extends GestureDetector.SimpleOnGestureListener
    {
        @Override // records tap position
        public boolean onSingleTapUp(MotionEvent e)
        {
            // scale tap to bitmap size
            tapX = (int) e.getX() / 2;
            tapY = (int) e.getY() / 2;

            return super.onSingleTapUp(e);
        }

        @Override // used to drag map around screen
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // turn off focus button image
            focusOnMachine = false;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((ImageView) findViewById(R.id.wsbZoomFocusBtn)).
                            setImageResource(R.drawable.resized_gps_not_fixed);
                }
            });

            // Above zoom 1 the full finger distance is applied. At zoom 1 only half is applied, so
            // a 20-pixel scroll moves dragX by 10.
            if (zoom > 1)
            {
                // scaled up bitmap requires extra drag
                dragX -= distanceX;
                dragY -= distanceY;
            }
            else
            {
                // full size bitmap require less drag
                dragX -= distanceX / 2;
                dragY -= distanceY / 2;
            }
            // Redraws every layer with the new drag.
            drawBitmaps();
            return true;
        }
    }
}
