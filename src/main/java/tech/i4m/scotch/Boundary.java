/*
 * Keeps a field boundary as a closed ring of coordinates, where the first point is repeated as the
 * last, and stores it on disk. addCoordinate and removeCoordinate edit the ring while keeping that
 * closing point in place. area computes the enclosed area in hectares. read and write save and
 * load the list as JSON in a private app file named "boundaryMap" plus an index. The no-argument
 * forms take that index from the "boundaryMapPointer" preference, and every failure is logged and
 * swallowed.
 */
package tech.i4m.scotch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Boundary extends ArrayList<Coordinate> {
    /**
     * Returns 0.0 when the boundary is empty instead of failing.
     */
    public double getFirstLat(){
        double firstLat = 0.0;
        if (!isEmpty()){
            firstLat = get(0).latitude;
        }
        return firstLat;
    }
    public double getFirstLon(){
        double firstLon = 0.0;
        if (!isEmpty()){
            firstLon = get(0).longitude;
        }
        return firstLon;
    }
    /**
     * The first point is added twice so that the ring is closed at once; for example, adding A
     * gives [A, A]. Later points go in before the closing copy, so adding B then gives [A, B, A].
     */
    public void addCoordinate(Coordinate coordinate){
        if(isEmpty()){
            add(coordinate);
            add(get(0));
        } else {
            add(size() - 1, coordinate);
        }
    }
    /**
     * Takes out the last real point just before the closing copy; for example, [A, B, A] becomes
     * [A, A]. Once only the pair [A, A] is left, the list is cleared rather than holding a lone
     * closing point.
     */
    public void removeCoordinate(){
        if (size() > 2) {
            remove(size() - 2);
        } else{
            clear();
        }
    }
    public double area() {
        double area = 0.0;
        // At least three entries are needed, which means two real points plus the closing one; a
        // smaller list gives 0.
        if (size() > 2) {
            // Each pair of neighbours adds dLon·(2 + sin lat1 + sin lat2). The last pair runs into
            // the closing copy, which closes the polygon.
            for (int i = 0; i < size() - 1; i++) {
                Coordinate p1 = get(i);
                Coordinate p2 = get(i + 1);
                area += Math.toRadians(p2.longitude - p1.longitude)
                        * (2 + Math.sin(Math.toRadians(p1.latitude)) + Math.sin(Math.toRadians(p2.latitude)));
            }
            // Multiplying by the square of the WGS84 equatorial radius over 2 gives square metres,
            // and dividing by 10000 turns that into hectares.
            area = area * 6378137.0 * 6378137.0 / 2.0;
            area = area / 10000;
        }
        // The sign depends on whether the points run clockwise or anticlockwise, so only the
        // magnitude is returned.
        return Math.abs(area);
    }
    public void read(Context context){
        try{
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            int activeMapId = prefs.getInt("boundaryMapPointer",0);
            String boundaryMapName = "boundaryMap" + activeMapId;
            readBoundary(context, boundaryMapName);
        } catch(Exception e){
            Log.d("console", "error at readBoundaryFile", e);
        }
    }
    /**
     * Reads the given slot directly and does not look at the "boundaryMapPointer" preference.
     */
    public void read(Context context, int pointer){
        try{
            String boundaryMapName = "boundaryMap" + pointer;
            readBoundary(context, boundaryMapName);
        } catch(Exception e){
            Log.d("console", "error at readBoundaryFile", e);
        }
    }
    private void readBoundary(Context context, String boundaryMapName){
        try {
            FileInputStream fis = context.openFileInput(boundaryMapName);

            // Takes available() as the whole file length and reads the file in a single read call.
            int stringLength = fis.available();
            byte[] buffer = new byte[stringLength];
            fis.read(buffer);
            fis.close();
            String fileString = new String(buffer, "UTF-8");
            JSONObject jsonObject = new JSONObject(fileString);
            JSONArray coordsArray = jsonObject.getJSONArray("coordinates");
            // The list is cleared only after the file has been opened and parsed, so a missing or
            // broken file leaves the current points untouched.
            clear();
            for (int i = 0; i < coordsArray.length(); i++) {
                JSONArray pointArray = coordsArray.getJSONArray(i);
                Coordinate coordinate = new Coordinate(pointArray.getDouble(0), pointArray.getDouble(1));
                add(coordinate);
            }
        }catch(Exception e){
            Log.d("console", "error at readBoundary", e);
        }
    }
    public void write(Context context){
        try{
            JSONObject jsonObject = new JSONObject();
            JSONArray coordsArray = new JSONArray();
            // Writes every entry, including the closing copy, as a [lat, lon] pair. Because of
            // that, reading the file back gives the closed ring without closing it again.
            for (Coordinate coordinate: this) {
                JSONArray pointsArray = new JSONArray();
                pointsArray.put(coordinate.latitude);
                pointsArray.put(coordinate.longitude);
                coordsArray.put(pointsArray);
            }
            jsonObject.put("coordinates", coordsArray);
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            int activeMapId = prefs.getInt("boundaryMapPointer",0);
            String boundaryMapName = "boundaryMap" + activeMapId;
            String fileContents = jsonObject.toString();
            Log.d("console", fileContents);
            FileOutputStream outputStream = context.openFileOutput(boundaryMapName, Context.MODE_PRIVATE); //MODE_PRIVATE will create the file or replace a file of the same name
            outputStream.write(fileContents.getBytes());
            outputStream.close();
        }catch(Exception e){
            Log.d("console", "error at writeBoundaryFile", e);
        }
    }
}
